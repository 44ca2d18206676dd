/*
 * Implements the javax.speech Synthesizer over native SAPI4 or SAPI5 engines, with each wrapper
 * method calling the native variant that matches sapiVersion. Spoken items sit in a queue whose
 * front element is the one being spoken. enqueue starts speech when the first item arrives, and
 * the native callbacks streamEnded and markerReached move the queue forward. Native callbacks are
 * turned into speakable events and posted to listeners through CGEngine.postRunnable. SAPI4
 * engines also need one static native main event loop, run on a MainLoopThread; it is started
 * before creating or allocating an engine and stopped when the allocated count falls to zero.
 * Engine enumeration runs through a default instance whose native calls report each voice back
 * through addSynthVoice into the static engine list.
 */
package com.cloudgarden.speech;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.speech.AudioException;
import javax.speech.EngineException;
import javax.speech.EngineList;
import javax.speech.EngineListener;
import javax.speech.EngineModeDesc;
import javax.speech.EngineProperties;
import javax.speech.EngineStateError;
import javax.speech.Fields;
import javax.speech.Word;
import javax.speech.recognition.RuleToken;
import javax.speech.synthesis.JSMLException;
import javax.speech.synthesis.Speakable;
import javax.speech.synthesis.SpeakableListener;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerEvent;
import javax.speech.synthesis.SynthesizerListener;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.SynthesizerProperties;
import javax.speech.synthesis.SynthesizerQueueItem;
import javax.speech.synthesis.Voice;

class CGSynthesizer extends CGEngine
    implements Synthesizer{

  /**
   * Turns on console tracing throughout the engine and its helper threads.
   */
  static boolean debug=false;

  /* Marker appended to every spoken item */
  private long markerId=1;

  private long startMarkerId=3;

  /* Marker put at the front of the queue by cancel and cancelAll */
  private long endMarkerId=2;

  /**
   * Set to 4 or 5 just before each native enumeration, so addSynthVoice tags the mode descriptions
   * and voices it builds with the right version.
   */
  static private int enumSapiVersion; //used while enumerating engines

  /** cleared when the native main event loop reports an error */
  static boolean sapi4Enabled=true;

  /**
   * Replaced by a new thread each time startMainLoop starts a loop.
   */
  private static Thread mainLoopThread;

  /**
   * Set true by startMainLoop before the loop thread starts, and set false by MainLoopThread when
   * the native loop returns; stopMainLoop polls it.
   */
  static boolean mainLoopRunning=false;

  /**
   * startMainLoop waits while this is set, so a new loop never starts before the previous one has
   * exited.
   */
  private static boolean quitRequested=false; //indicates quit has been requested, but
  //main loop has not yet exited

  static boolean mainLoopReady=false;

  /**
   * Incremented by allocated and decremented by deallocated; reaching zero stops the main loop.
   */
  private static int allocatedCount=0; //number of CGSynthesizer's which are allocated

  /**
   * Element 0 is the item being spoken and is only removed once its stream ends. Every access
   * synchronizes on the vector itself.
   */
  private Vector queue=new Vector();

  /**
   * Null when no ListenThread has been started, or after deallocation.
   */
  private Thread listenThread;
  
  /**
   * Native engine handle returned by create4 or create5 and passed to every native call.
   */
  int engineId=-1;

  /**
   * The item last handed to the native speak call; callbacks do nothing while it is null, and it
   * goes back to null when the queue empties.
   */
  private SynthesizerQueueItem currentItem;

  /**
   * Kept one larger than the highest engineId handed out.
   */
  private static int engineCount=0;

  /**
   * Created on first add; these listeners get every speakable event, in addition to each item's
   * own listener.
   */
  private Vector speakableListeners;

  /**
   * Number of upcoming stream ends that streamEnded should swallow instead of advancing the queue;
   * cancel and cancelAll increment it.
   */
  private int pendingSkips;


  /** all synthesizer mode descriptions found while enumerating */
  private static EngineList engineList;
  /**
   * Maps a mode description that asked for a running engine to the engine created for it, so
   * createEngine can hand out the same instance again.
   */
  private static Hashtable runningDescs= new Hashtable();
  private SynthesizerModeDesc modeDesc;

  /**
   * "NONE" means output is not going to a file; the name is used in error messages.
   */
  private String outputFileName="NONE";

  /**
   * True between a stream start and its end; under SAPI5 it filters out repeated start or end
   * notifications.
   */
  private boolean streamActive=false;

  /** The default instance */
  private static CGSynthesizer defaultInstance=null;

  /**
   * Filled by addWordPron during a getWords call.
   */
  private Vector wordResults;

  private String lastWordQuery;

  /**
   * Null until setAudioFormat or the synAudioFormat callback sets it.
   */
  private AudioFormat audioFormat=null;


  public static native long getRegDate();
  public static native String getVersionNumber();
  public static native int handleLicense
    (byte[] input, int inlen,byte[] output, int outlen );

  /**
   * SAPI4 speak; the wrapper nativeSpeak chooses between this and msSpeak5.
   */
  private native long msSpeak4(int engineId,String text,boolean purge,boolean force,boolean isXML,int length) ;

  /**
   * Native SAPI4 entry points; each one after create4 takes the handle that create4 returned.
   */
  private native int create4();
  private native int nallocate4(int engineId, long voiceId); 
  private native void ndeallocate4(int engineId);

  private native void npause4(int engineId);
  private native void nresume4(int engineId);

  private native void listen4(int engineId);

  private native void quit4(int engineId);
  
  private native void getVoices4(int engineId);

  private native int setVoiceByID4(int engineId, long voiceId);

  private native int setRate4(int engineId, int rate);

  private native int setPitch4(int engineId, int pitch);

  private native void setVolume4(int engineId, int volume);

  private native void setPriority4(int engineId, int priority);

  private native int getRate4(int engineId);
  private native int getPitch4(int engineId);
  private native int getVolume4(int engineId);

  /**
   * Returns 0 on success, as checked by setOutputFile and closeOutput.
   */
  private native long setOutputFile4(int engineId,String name, int frequency, int bits);
  private native long closeOutputFile4(int engineId);

  private native long setOutputStream4(int engineId, int start);

  private native long readFromStream4(int engineId,byte[] buffer, int length);

  private native long getAudioFormat4(int engineId);

  private native long setAudioFormat4(int engineId,int frequency,int sampleSize,int channels);

  private native int audioDeviceValid4(int engineId);

  private native int displayUI4(int engineId, int ui);

  private native int uiAvailable4(int engineId, int ui);

  private native int addWordToLexicon4(int engineId,String lexWord,String  lexPron,int language);

  private native int addIPAWordToLexicon4(int engineId,String lexWord,String  IPAPron,int language);

  private native int removeWordFromLexicon4(int engineId,String lexWord,int language);

  private native int getWordFromLexicon4(int engineId,String lexWord,int langId);

  public native int getSynthesizers4(int ordererId);

  /**
   * Native SAPI5 entry points, mirroring the SAPI4 set; there are no pitch or priority calls.
   */
  private native long msSpeak5(int engineId,String text,boolean purge,boolean force,boolean isXML,int length) ;
  private native int create5();
  private native int nallocate5(int engineId, long voiceId);
  private native void ndeallocate5(int engineId);

  private native void npause5(int engineId);
  private native void nresume5(int engineId);

  private native void listen5(int engineId);

  private native void quit5(int engineId);

  private native void getVoices5(int engineId);  

  private native void setVoiceByID5(int engineId, long voiceId); 

  private native void setRate5(int engineId, int rate); 

  private native void setVolume5(int engineId, int volume);

  private native int getRate5(int engineId);
  private native int getVolume5(int engineId);

  private native long setOutputFile5(int engineId,String name, int frequency, int bits);
  private native long closeOutputFile5(int engineId);

  private native long setOutputStream5(int engineId, int start);

  private native long readFromStream5(int engineId,byte[] buffer, int length);


  private native long getAudioFormat5(int engineId);

  private native long setAudioFormat5(int engineId,int frequency,int sampleSize,int channels);

  private native int audioDeviceValid5(int engineId);

  private native int displayUI5(int engineId, int ui);

  private native int uiAvailable5(int engineId, int ui);

  private native int addWordToLexicon5(int engineId,String lexWord,String  lexPron,int language);

  private native int getWordFromLexicon5(int engineId,String lexWord,int langId);

  private native int removeWordFromLexicon5(int engineId,String lexWord,int language);

  public native int getSynthesizers5();

    /**
     * Called only on MainLoopThread; when it returns, that thread clears mainLoopRunning, and a
     * nonzero result disables SAPI4.
     */
    static native int enterMainEventLoop();

  private static native int quitMainEventLoop();


    /**
     * desc must be null or a SynthesizerModeDesc, because it is cast without a check.
     */
    public CGSynthesizer(EngineModeDesc desc){
      initEngine();
      audioFormat=null;
      if(debug) System.out.println("Making new synth, desc="+desc);
      // Default version comes from build support; a CGSynthesizerModeDesc overrides it below.
      if (!CGEngine.SUPPORT_SAPI4)
        sapiVersion=5;
      else
      sapiVersion=4;
      engineProperties=new CGSynthesizerProperties(this);
      engineState=DEALLOCATED|QUEUE_EMPTY;
      // A null desc becomes an empty SynthesizerModeDesc, which is how getSynthesizers builds its
      // default instance.
      if(desc==null) desc=new SynthesizerModeDesc();
      modeDesc=(SynthesizerModeDesc)desc;
      if(desc instanceof CGSynthesizerModeDesc) {
          CGSynthesizerModeDesc  cgdesc = (CGSynthesizerModeDesc)desc;
          sapiVersion=cgdesc.getSapiVersion();
      }
      // The SAPI4 main loop must be running before the native engine is created.
      if(isSapi4()) {
          startMainLoop();
      }
        engineId=createNative();
        if(engineId+1>engineCount)engineCount=engineId+1;
      if (debug) System.out.println("Made new SAPI"+sapiVersion+" synth");

    }

  /**
   * Stops the listen thread and quits the native engine; only the default instance also stops the
   * shared main loop. UnsatisfiedLinkError is caught because the native library may already be
   * gone.
   */
  public void finalize(){
    try{
      if(listenThread != null) listenThread.interrupt();
      listenThread = null;
      quitNative(engineId);
      if(equals(defaultInstance)) stopMainLoop();
    }
    catch(UnsatisfiedLinkError e){
        System.out.println("DLL already unloaded when deallocate method called");
      }
      catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void allocated(){
    allocatedCount++;
    super.allocated();
  }

  /**
   * The last deallocation stops the SAPI4 main loop; a later allocate restarts it.
   */
  protected  void deallocated(){
    listenThread=null;
    allocatedCount--;
    if(allocatedCount==0) stopMainLoop();
    super.deallocated();
  }

  /**
   * Stops the native main event loop.
   */
  public static void shutdown() {
    stopMainLoop();
  }

      /**
       * Synchronized on the class. It does nothing unless the default instance exists and the loop
       * is running. quitRequested makes any concurrent startMainLoop wait, and the loop below
       * polls every 200 ms until MainLoopThread reports that the native loop has returned.
       */
      private synchronized static void stopMainLoop() {

    if (debug) System.out.println("quitSapi4MainLoop entered");
    if(CGSynthesizer.defaultInstance!=null&&mainLoopRunning) {
      quitRequested=true;
      quitMainEventLoop();
      while(mainLoopRunning) {
        try{Thread.currentThread().sleep(200);}catch(Exception e){};
      }
      if (debug) System.out.println("quitSapi4MainLoop finished");
      quitRequested=false;
    }
  }


  /**
   * mainLoopRunning is set before anything else, so a second caller returns at once instead of
   * starting a second loop.
   */
  private static void startMainLoop() {
    if (debug) System.out.println("startSapi4MainLoop "+mainLoopRunning);
    if (mainLoopRunning) return;
    mainLoopRunning=true;
    while(quitRequested) {   //wait until a previous main event loop has exited
      try{Thread.currentThread().sleep(200);}catch(Exception e){};
    }
    
    Object syncObj = new Object();
    mainLoopReady=false;
    mainLoopThread = new MainLoopThread(syncObj);
    mainLoopThread.start();
    // mainLoopReady is checked again inside the lock, so a notify sent before this thread waits is
    // not missed; the wait gives up after 4 seconds.
    if (!mainLoopReady) {
      synchronized(syncObj) {
        try{
          if (debug) System.out.println("waiting");
          if(!mainLoopReady) syncObj.wait(4000);
          if (debug) System.out.println("wait over");
        }
        catch(Exception e){
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The result is a native id; speakNextItem treats 0 as an item that produced no stream and ends
   * it at once.
   */
  private long nativeSpeak(int engineId,String text,boolean purge, boolean force,boolean isXML,int length){
      if(isSapi4()) {
          return msSpeak4(engineId,text,purge,force,isXML,length);
      }
      else {
        return msSpeak5(engineId,text,purge,force,isXML,length);
      }
}

  private int createNative() {
  if(isSapi4()) {
  return create4();
}
else {
  return create5();
}
}

  private int allocateNative(long voiceId)   {
  if(isSapi4()) {
  return nallocate4(engineId,voiceId);
}
else {
  return nallocate5(engineId,voiceId);
}
}

  private void deallocateNative(int engineId)  {
  if(isSapi4()) {
  ndeallocate4(engineId);
}
else {
  ndeallocate5(engineId);
}
}

  private void pauseNative(int engineId){
  if(isSapi4()) {
  npause4(engineId);
}
else {
  npause5(engineId);
}
}

  private void resumeNative(int engineId){
  if(isSapi4()) {
  nresume4(engineId);
}
else {
  nresume5(engineId);
}
}

        /** the listen method, which occurs in its own thread */
  final void   listenNative(int engineId){
  if(isSapi4()) {
  listen4(engineId);
}
else {
  listen5(engineId);
}
}

  /**
   * The native check reports 1 for a usable audio device; any other value means false.
   */
  public boolean isAudioDeviceValid() {
      if(isSapi4()) {
      if(audioDeviceValid4(engineId)==1) return true; else return false;
    }
    else {
      if(audioDeviceValid5(engineId)==1) return true; else return false;
    }
 }


  /**
   * Used by finalize, by deallocate for SAPI4, and by DeallocateThread for SAPI5.
   */
  final void quitNative(int engineId){
      try {
      if(isSapi4()) {
      quit4(engineId);
     }
     else {
        quit5(engineId);
     }
    }
  catch (UnsatisfiedLinkError e) {
      System.out.println("DLL already unloaded when deallocate method called");
  }


  }

  private void getVoicesNative(int engineId){
  if(isSapi4()) {
  getVoices4(engineId);
}
else {
  getVoices5(engineId);
}
}

  private void setVoiceNative(int engineId, long voiceId){
  if(isSapi4()) {
  setVoiceByID4(engineId,voiceId);
}
else {
  setVoiceByID5(engineId,voiceId);
}
}

  /**
   * SAPI4 passes the value straight through and succeeds when the native call returns 0. SAPI5
   * maps it to -10..10 as (value-160)/15, truncated and clamped: 200 gives 2, 400 gives 16 and is
   * clamped to 10. SAPI5 always reports success.
   */
  public boolean setRate(float value ){
  if(isSapi4()) {
  if(setRate4(engineId,(int)value)==0) return true; else return false;
}
else {
  int sv=(int)((value-160)/15);
  if (sv<-10) sv=-10;   // SAPI5 rates range from -10 to 10
  if (sv>10) sv=10;
  setRate5(engineId,sv);
  return true;
}
}

  /**
   * Inverse of the SAPI5 mapping in setRate, so rounding shows: setting 200 stores 2, and reading
   * back gives 15*2+160 = 190.
   */
  public float getRate( ){
  if(isSapi4()) {
  return getRate4(engineId);
}
else {
  return 15*getRate5(engineId)+160;
}
}
  
  /**
   * Only SAPI4 has a priority call; on SAPI5 this does nothing.
   */
  protected void setPriority(int priority) {
  if(isSapi4()) {
  setPriority4(engineId,priority);
}
}


  /**
   * Pitch is only supported on SAPI4; SAPI5 always returns false here and -1 from getPitch.
   */
  public boolean setPitch(float value){
  if(isSapi4()) {
  if(setPitch4(engineId,(int)value)==0) return true;else return false;
}else return false;
}

  public float getPitch(){
  if(isSapi4()) {
  return getPitch4(engineId);
}
else {

  return -1;
}
}

  /**
   * Volume in 0..1 is scaled to a whole percent and truncated, for example 0.5 becomes 50;
   * getVolume scales back by 0.01.
   */
  public void setVolume( float value ){
  int sv=(int)(100*value );
  if(isSapi4()) {
  setVolume4(engineId,sv);
}
else {
  setVolume5(engineId,sv);
}
}

  public float getVolume(){
  int v=0;
  if(isSapi4()) {
  v=getVolume4(engineId);
}
else {
  v=getVolume5(engineId);
}
return v*0.01f;
}

  private long setOutputFileNative(int engineId,String name, int frequency, int bits){
  if(isSapi4()) {
  return setOutputFile4(engineId,name,frequency,bits);
}
else {
  return setOutputFile5(engineId,name,frequency,bits);
}
}

  private long closeOutputFileNative(int engineId){
  if(isSapi4()) {
  return closeOutputFile4(engineId);
}
else {
  return closeOutputFile5(engineId);
}
}

  private long setOutputStreamNative(int engineId,int start){
  if(isSapi4()) {
  return setOutputStream4(engineId,start);
}
else {
    return setOutputStream5(engineId,start);
}
}

  private long readFromStreamNative(int engineId, byte[] buffer, int length){
  if(isSapi4()) {
  return readFromStream4(engineId,buffer,length);
}
else {
  return readFromStream5(engineId,buffer,length);
}
}


  private int displayUINative(int engineId,int ui){
  if(isSapi4()) {

  return displayUI4(engineId,ui);
}
else {
  return displayUI5(engineId,ui);
}
}

  private int uiAvailableNative(int engineId,int ui){
  if(isSapi4()) {

  return uiAvailable4(engineId,ui);
}
else {
  return uiAvailable5(engineId,ui);
}
}

  /**
   * Returns null unless allocated. The native lookup is expected to call addWordPron for each
   * match during the call, since wordResults is copied right after it returns. The method is
   * synchronized so concurrent lookups don't share wordResults. A null spelling is looked up as an
   * empty string, always with language 0.
   */
  public synchronized Word[] getWords(String spelling){
  if(!testEngineState(Synthesizer.ALLOCATED)) return null;
  wordResults=new Vector();
  lastWordQuery=spelling;
  if(spelling==null) spelling="";
  if(isSapi4()){
    getWordFromLexicon4(engineId,spelling,0);
  }
  else getWordFromLexicon5(engineId,spelling,0);

  Word[] res=new Word[wordResults.size()];
  wordResults.copyInto(res);
  return res;
}

  /** Called from native code for each word found while looking up words */
  protected void addWordPron(String spelling, String pron,long pos,long ambig)  {
  if (debug) System.out.println("Got word spelling, pron, pos= "+spelling +", "+pron+", "+pos+" cnt="+ambig);
  // The spelling serves as both the written and the spoken form, with the single pronunciation
  // reported.
  wordResults.addElement(new Word(spelling,spelling,new String[]{pron},pos));
}

  /**
   * SAPI4 first tries the pronunciation as IPA and falls back to the plain form if that call
   * returns nonzero; 0 means success.
   */
  private int addLexiconWordNative(int engineId, String lexWord,String  lexPron,int language){
  if(isSapi4()) {
  if(addIPAWordToLexicon4(engineId,lexWord,lexPron,language)==0)
    return 0;
  return addWordToLexicon4(engineId,lexWord,lexPron,language);
  }
  return addWordToLexicon5(engineId,lexWord,lexPron,language);
}

  private int removeLexiconWordNative(int engineId,String lexWord,int language) {
  if(isSapi4()) {
  return removeWordFromLexicon4(engineId,lexWord,language);
}
else {
  return removeWordFromLexicon5(engineId,lexWord,language);
}
}


  public int getID(){
  return engineId;
}

  /** Enumerates the installed voices and adds a SynthesizerModeDesc
      for each engine found to the engine list.
  */

  public static int  getSynthesizers() {
    // Runs the enumeration only once, because engineList is assigned before any work; later calls
    // return 0 at once. A default instance is created to carry the native enumeration calls, which
    // report each voice through addSynthVoice. SAPI4 is enumerated only when supported and not
    // disabled by a main loop error; SAPI5 is always enumerated.
    if(engineList!=null) return 0;
    if(debug) System.out.println("getSynthesizers, engineList = "+engineList);
    engineList=new EngineList();
    if(defaultInstance==null) defaultInstance=new CGSynthesizer(null);
    if(CGEngine.SUPPORT_SAPI4&&sapi4Enabled)  {
      startMainLoop();
      if(CGEngine.SUPPORT_SAPI4) {
        enumSapiVersion=4;
        defaultInstance.getSynthesizers4(defaultInstance.getID());
      }
    }
    enumSapiVersion=5;
    defaultInstance.getSynthesizers5();
    if(debug) System.out.println("num engines = "+engineList.size());
    return 0;
  }

  /**
   * The native stream call takes -1 to restore the default output and 1 to route output to the
   * stream; any nonzero result raises IOException.
   */
  public void setOutputToStream(boolean setIt) throws AudioException, EngineStateError, IOException{
    checkNotDeallocated();
    if(!setIt) {
      long ok=setOutputStreamNative(engineId,-1);
      if (ok==0) return;
      else {
        throw new IOException("Unable to set synthesizer output to default stream");
      }
    }
    long ok=setOutputStreamNative(engineId,1);
    if (ok==0) {
    }
    else {
      throw new IOException("Unable to set synthesizer output to stream"+" ErrID="+ok);
    }
  }

  /**
   * Native callback that caches the engine's format as signed, little-endian samples.
   */
  protected void synAudioFormat (long channels,long sampleRate,long sampleSizeBits) {
      try {
        audioFormat= new AudioFormat((int)sampleRate,(int)sampleSizeBits,(int)channels ,true,false);
      }
      catch (Exception e) {
        e.printStackTrace();
        System.exit(0);
    }
  }

  /**
   * SAPI5 returns the cached format if there is one, otherwise asks the engine. SAPI4 always asks.
   * The native query is expected to set audioFormat through synAudioFormat; if it does not, the
   * result is null.
   */
  public AudioFormat getAudioFormat() {
      if (isSapi5()) {
        if (audioFormat!=null) return audioFormat;
        else getAudioFormat5(engineId);
    }
    else {
        getAudioFormat4(engineId);
    }
    return audioFormat;
  }

  /**
   * The sample rate is truncated to int, and the format is cached whatever the native call
   * returns.
   */
  public void setAudioFormat(AudioFormat format ) {

    if (isSapi5()) {
        setAudioFormat5(engineId,(int)format.getSampleRate(),
		      format.getSampleSizeInBits(),format.getChannels());
    }
    else {
      setAudioFormat4(engineId,(int)format.getSampleRate(),
		      format.getSampleSizeInBits(),format.getChannels());
    }
    audioFormat=format;
  }

  public boolean canSetAudioFormat(){
      if (isSapi4())
    return false;
  else return true;
}


  public long readFromStream(byte[] buffer, int length)  {
  return readFromStreamNative(engineId,buffer,length);
}

  public int addWordToLexicon(String  lexWord,String  lexPron,int language)  {
  return addLexiconWordNative(engineId,lexWord,lexPron,language);
}

  public int removeWordFromLexicon(String  lexWord,int language)  {
  return removeLexiconWordNative(engineId,lexWord,language);
}


  public int displayUI(int ui)  {
  return displayUINative(engineId,ui);
}

  public boolean uiAvailable(int ui)  {
  if(uiAvailableNative(engineId,ui)==1) return true;
  else return false;
}

  public String getToken( String text ){
    XMLTag tag=new XMLTag();
    tag.setName(text);
    return tag.getPrefix()+new RuleToken(text).getText();
  }

  /**
   * Requires an allocated engine; a nonzero native result raises IOException.
   */
  public void closeOutput() throws EngineStateError, IOException{
    checkNotDeallocated();
    long ok=closeOutputFileNative(engineId);
    if(ok!=0) throw new IOException("Unable to close synthesizer output for file "+outputFileName);

  }

  /**
   * A null name switches file output off by passing "NONE" with bits -1. Otherwise the name must
   * end in .wav or .wave in any case, bits must be 8 or 16, and frequency must be one of 8, 11,
   * 16, 22 or 44; "out.WAV" with 16 and 22 passes, while 48 is rejected with AudioException.
   */
  public void setOutputFile(String name, int frequency, int bits) throws AudioException, EngineStateError, IOException{
    checkNotDeallocated();
    if(name==null){
      name="NONE";
      bits=-1;
      outputFileName=name;
      long ok= setOutputFileNative(engineId,name,frequency,bits);
      if (ok==0) return;
      else throw new IOException("Unable to send synthesizer output to file "+name);

    }

    if ((name.toLowerCase().endsWith(".wav")
         || name.toLowerCase().endsWith(".wave"))
        &&(bits==8 || bits==16)
        &&(frequency==8 || frequency == 11 || frequency == 22 ||frequency==16||frequency==44 )) {
         // outputFileName is updated before the native call, so it holds the new name even if that
         // call fails.
         outputFileName=name;
    } else {
        throw new AudioException(
            "The file name must end in .wav or "
            +".wave, bits must equal 8 or"+
            " 16 and frequency must equal 8, 11, 16, 22 or 44");
    }
    long ok= setOutputFileNative(engineId,name,frequency,bits);
    if (ok==0) return;
    else  throw new IOException("Unable to send synthesizer output to file "+name);

  }


  /**
   * On SAPI4 this waits for the queue to empty before anything else, even for a null voice. Among
   * the mode's voices, the last one that matches wins, and the first voice is used if none
   * matches. If the chosen voice belongs to the other SAPI version, the engine is deallocated,
   * switched to that version, reallocated and resumed before the native voice change.
   */
  public Voice setVoice(Voice voice) {
      if (debug) System.out.println("setVoice "+voice);
      if(isSapi4()) {
	  try {
	      waitEngineState(Synthesizer.QUEUE_EMPTY);
	  } catch(Exception e) {e.printStackTrace();}
      }
      if (voice==null) return null;
      CGVoice myVoice=null;
      Voice [] voices=modeDesc.getVoices();
      for(int i=0;i<voices.length;i++) {
	if(voices[i].match(voice)) myVoice=(CGVoice)voices[i];
      }
      if(myVoice==null) {
	  myVoice=(CGVoice)voices[0];
	  System.err.println("Unable to find voice "+voice+" \n... using "+myVoice);
      }
      if (myVoice.getSapiVersion()!=sapiVersion) {
	  // the voice belongs to the other SAPI version, so reallocate the engine
	  try {
	      waitEngineState(Synthesizer.QUEUE_EMPTY);
	  if(CGSynthesizer.debug) System.out.println("Switching from SAPI"+sapiVersion+
						     " to SAPI"+myVoice.getSapiVersion());
	  deallocate();
	  waitEngineState(Synthesizer.DEALLOCATED);
      } catch(Exception e) {e.printStackTrace();}
      listenThread.interrupt();
      listenThread=null;
      sapiVersion=myVoice.getSapiVersion();
      try {
      allocate();
      waitEngineState(Synthesizer.ALLOCATED);
      resume();
      } catch(Exception e){e.printStackTrace();}
      }

      setVoiceNative(engineId,myVoice.getId());
      return myVoice;
  }

 
    /** Returns a copy of the list of synthesizer mode descriptions,
	enumerating the engines first if needed.
    */
  public static EngineList getEngineList() {
      // Callers get their own list object; the mode descriptions inside are shared with the static
      // list.
      getSynthesizers();
      return (EngineList) engineList.clone();
  }

  /**
     Returns the running engine registered for desc, or creates a new one
     (registering it if desc asks for a running engine).
  */
    public Synthesizer createEngine(CGSynthesizerModeDesc desc)  {
	// A running engine is reused only when the desc asks for one and an equal desc was registered
	// earlier; otherwise a new engine is built and, if running was requested, registered.
	if(debug) System.out.println("createEngine, desc="+desc);
	CGSynthesizer engine;
	if(desc.getRunning()==Boolean.TRUE&&runningDescs.containsKey(desc)) {
	    engine=(CGSynthesizer)runningDescs.get(desc);
	}
	else {
	  engine= new CGSynthesizer(desc);
	  if(desc.getRunning()==Boolean.TRUE) runningDescs.put(desc,engine);
	}
	return engine;
    }

  /** Called from native code for each voice found while enumerating engines.
      Adds the voice to the matching mode description in the engine list.
   */
  protected synchronized void addSynthVoice (long id, String age, String speakingStyle, String gender, String modelName,String language){
    // Null fields become "Unknown". The title is the model name plus the SAPI version, so voices
    // of the same model and version are grouped under one mode description. orderByMatch brings a
    // matching description to the front; if the front one matches, the voice joins it, otherwise
    // the new description is appended. The description is marked running if runningDescs already
    // has it.
    try{
      Locale locale=LangToLocale.getLocaleFromId(language);
      if (debug) System.out.println("addSynthVoice "+id+", "+age+
				    ", "+speakingStyle+", "+gender+", "+modelName+
				    ", "+language+", "+locale);
      if (modelName == null){
	modelName="Unknown";
      }
      if (speakingStyle == null){
        speakingStyle="Unknown";
      }
      if (age == null){
         age="Unknown";
      }
       if (gender == null){
         gender="Unknown";
      }

      String title=(modelName+" SAPI"+enumSapiVersion);
      CGSynthesizerModeDesc cgDesc=new CGSynthesizerModeDesc(this,modelName,title, 
							     locale,
							     null, null, 
							     enumSapiVersion);
      engineList.orderByMatch(cgDesc);
      if(engineList.size()>0&&((CGSynthesizerModeDesc)engineList.elementAt(0)).match(cgDesc)) {
        cgDesc=(CGSynthesizerModeDesc)engineList.elementAt(0);
      }
      else engineList.addElement(cgDesc);
      Boolean ready=Boolean.FALSE;
      if (runningDescs.containsKey(cgDesc)) ready=Boolean.TRUE;

      // The native id is kept on the voice so setVoice can select it later through setVoiceNative.
      CGVoice voice=new CGVoice(id,enumSapiVersion);
      voice.setName(speakingStyle+", SAPI"+enumSapiVersion+", "+modelName);
      voice.setStyle(speakingStyle);
      // Gender and age are mapped to javax.speech Voice constants; unknown values fall back to
      // female and a neutral age.
      if(gender.equals("Male"))voice.setGender(Fields.vc_GENDER_MALE);
      else  if(gender.equals("Female"))voice.setGender(Fields.vc_GENDER_FEMALE);
      else  voice.setGender(Fields.vc_GENDER_FEMALE);  
      if(age.equals("Senior"))voice.setAge(Fields.vc_AGE_OLDER_ADULT);
      else if(age.equals("Adult"))voice.setAge(Fields.vc_AGE_MIDDLE_ADULT);
         else if(age.equals("Teen"))voice.setAge(Fields.vc_AGE_TEENAGER);
         else if(age.equals("Child"))voice.setAge(4);
         else voice.setAge(Fields.vc_AGE_NEUTRAL);
        cgDesc.addVoice(voice);
        cgDesc.setRunning(ready);
      }
      catch(Exception e){
        e.printStackTrace(System.err);
      }
    }

  /**
   * Adds a plain Voice to this engine's own mode description; gender and age must be non-null. Any
   * gender other than "Male" counts as female, and any age other than "Adult" counts as neutral.
   */
  protected void addVoice (String age, String voiceName, String gender, String speakingStyle){
    Voice voice=new Voice();
    voice.setName(voiceName);
    voice.setStyle(speakingStyle);
    if(gender.equals("Male"))voice.setGender(Fields.vc_GENDER_MALE);
     else voice.setGender(Fields.vc_GENDER_FEMALE);
    if(age.equals("Adult"))voice.setAge(Fields.vc_AGE_MIDDLE_ADULT);
     else voice.setAge(Fields.vc_AGE_NEUTRAL);

    modeDesc.addVoice(voice);
}


  /** Called from native code when an audio stream ends */
  protected void streamEnded(long marker) {
      // Ignored when nothing is being spoken, or under SAPI5 when no stream is active, which drops
      // repeated ends. An item with a null source does not move the queue. While pendingSkips is
      // positive, one skip is used up instead. Otherwise the front item is removed,
      // SPEAKABLE_ENDED is sent only if more items remain, and the next item is spoken.
      try {
	  if(debug) System.out.println("stream ended , ignoreNext="+pendingSkips+
	                               " currentItem="+currentItem);
	  if (currentItem==null) {
	      return;
	  }
	  if (isSapi5() ) {
	      if (!streamActive) return;
	  }
	  streamActive=false;
	  if (currentItem.getSource()==null) return;
	  if(pendingSkips==0){
	      synchronized(queue){
		  if(queue.size()>0) {
		      queue.removeElementAt(0);
		      // the last item's end is sent by speakNextItem with the empty queue
		      if(queue.size()>0) dispatchEvent(new CGSpeakableEvent(currentItem.getSource(), Fields.spev_SPEAKABLE_ENDED),
		                                       currentItem.getSpeakableListener());
		      speakNextItem(false);
		  }
	      }
	  }
	  else {
	      pendingSkips--;
	}
      }
      catch(Throwable e){
	  e.printStackTrace();
      }

  }

    /** Called from native code when an audio stream starts */
  protected void streamStarted(long streamNum){
    // Under SAPI5, a start that arrives while a stream is already active is ignored.
    if (currentItem==null) return;
    if (isSapi5()) {
      if (streamActive) return;
    }
    streamActive=true;
  }



  /**
   * Phoneme events carry the time as their last value, and viseme events as their first.
   */
  protected void phonemeReached(long timeFromEventStart){
    if (currentItem==null) return;
    Object source=currentItem.getSource();
    if(source==null) return;
    if(debug) System.out.println("phonemeReached "+timeFromEventStart);
    dispatchEvent(new CGSpeakableEvent(source, CGSpeakableEvent.PHONEME, 
				       -1, (int)timeFromEventStart), 
		  currentItem.getSpeakableListener());
  }


  protected void visemeReached(long timeFromEventStart){
   if (currentItem==null) return;
    Object source=currentItem.getSource();
    if(source==null) return;
    if(debug) System.out.println("viseme "+timeFromEventStart);
    dispatchEvent(new CGSpeakableEvent(source, CGSpeakableEvent.VISEME, 
				       (int)timeFromEventStart, -1), 
		  currentItem.getSpeakableListener());
  }

  /** Called from native code with the mouth parameters packed one byte each */
  protected void mouthShape(long timeFromEventStart, long mouthParamBits0, long mouthParamBits1, long pau){
    // Each long packs four byte-wide values from the low byte up: bits0 0x40302010 gives height
    // 16, width 32, upturn 48 and jaw 64; bits1 holds upper teeth, lower teeth, tongue tip and
    // tongue width the same way. An upturn of 0 is replaced by 128. The same values go out as both
    // a MOUTH_SHAPE and a PHONEME event.
    if (currentItem==null) return;
    try {
      Object source=currentItem.getSource();
      if(source==null) return;
      int mouthHeight= (int)(mouthParamBits0&0xFF);
      int mouthWidth= (int)((mouthParamBits0>>8)&0xFF);
      int mouthUpturn= (int)((mouthParamBits0>>16)&0xFF);
      if(mouthUpturn==0) mouthUpturn=128;
      int jawOpen= (int)((mouthParamBits0>>24)&0xFF);
      int teethUpperVisible=(int)(mouthParamBits1&0xFF);
      int teethLowerVisible=(int)((mouthParamBits1>>8)&0xFF);
      int tongueTipElevation=(int)((mouthParamBits1>>16)&0xFF);
      int tongueWidth=(int)((mouthParamBits1>>24)&0xFF);
      if(debug) System.out.println("sentType ="+timeFromEventStart+" mouthHeight "+mouthHeight+" mouthWidth "+mouthWidth+
				   " mouthUpturn "+mouthUpturn+" jawOpen "+jawOpen+ " phoneme "+pau );
		  
      dispatchEvent( new CGSpeakableEvent(source, CGSpeakableEvent.MOUTH_SHAPE,
					  (int)timeFromEventStart,
					  mouthHeight, mouthWidth, mouthUpturn, jawOpen,
					  teethUpperVisible,teethLowerVisible, tongueTipElevation, tongueWidth,
					  (int)pau),
		    currentItem.getSpeakableListener());
      dispatchEvent(new CGSpeakableEvent(source, CGSpeakableEvent.PHONEME, 
					 (int)timeFromEventStart, mouthHeight, mouthWidth, mouthUpturn, jawOpen,
					 teethUpperVisible,teethLowerVisible, tongueTipElevation, tongueWidth,
					 (int)pau ),
		    currentItem.getSpeakableListener());
    }
    catch (Exception e) {e.printStackTrace();}
  }

    private String stripMarkers(String text) {
	int pos=  text.indexOf("\\");
	if (pos<0) return text;
	StringBuffer fr=new StringBuffer();
	while(text.length()>0 && pos>=0) {
	    fr.append(text.substring(0,pos));
	    text=text.substring(text.indexOf("\\",pos+1)+1);
	    pos=text.indexOf("\\");
	}
	return fr.toString();
    }

  /**
   * For modes whose name contains either of the two checked strings, and when the property allows
   * it, a reported position p becomes 2p-1, is clamped into the text and moved past a space, so 3
   * becomes 5. A count of -1 runs the word to the next space or the end: in "hello world",
   * position 6 gets count 5. Words that reach past the text are dropped. The event carries start
   * and end offsets.
   */
  protected void wordReached(long timeFromEventStart, long charPosition, long charCount){
      try {
	  if (currentItem==null) return;
	  Object source=currentItem.getSource();
	  if(source==null) return;
	  String fullText=currentItem.getText();
	  String modName=modeDesc.getModeName().toLowerCase();
	  boolean bug=modName.indexOf("telia")>=0||modName.indexOf("infovox")>=0;
	  if (CGEngineProperties.useFixForInfovox330()&&bug) {
	      // these engines report character positions that need remapping
	      charPosition= charPosition*2-1;
	      if (charPosition < 0) charPosition = 0;
	      if (charPosition >= fullText.length())
		  charPosition = fullText.length()-1;
	      if (fullText.substring((int)charPosition,(int)charPosition+1).equals(" ")) {
		  charPosition++;
	      }
	  }
	  // no length given: the word runs to the next space
	  if (charCount == -1) {
	      long nextPrintable = fullText.indexOf(" ", (int)charPosition);
	      if (nextPrintable == -1) nextPrintable = fullText.length();
	      charCount=nextPrintable-charPosition;
	  }
	  if (charPosition + charCount > fullText.length()) return;
	  if (charPosition > fullText.length()) return;
	  dispatchEvent(new CGSpeakableEvent(source, Fields.spev_WORD_STARTED, fullText,
					   (int)charPosition,(int)(charPosition+charCount)),
		      currentItem.getSpeakableListener());
      }
      catch ( Exception e ) { e. printStackTrace();}
  }

 
  /**
   * Markers reported by name are passed through unchanged as MARKER_REACHED events.
   */
  protected void markerReached(long timeFromEventStart,String markerstring){
    if (currentItem==null) return;
      Object source=currentItem.getSource();
      if(source==null) return;
      dispatchEvent(new CGSpeakableEvent(source, Fields.spev_MARKER_REACHED, markerstring, Fields.spev_ELEMENT_EMPTY),
		  currentItem.getSpeakableListener());
  }

  protected void markerReached(long timeFromEventStart,long markerId,long char4Err){
   // The end marker queued by cancel or cancelAll sets one skip and then calls streamEnded, which
   // uses up that skip, so the marker's own end is not counted. Other ids are turned back into
   // mark names through XMLTag.
   if (markerId==endMarkerId) {
      // the marker put in the queue by cancel or cancelAll was reached
      pendingSkips=1;
      streamEnded(0);
      return;
    }
      String id=XMLTag.lookupMark((int)markerId);
      if (currentItem==null) return;
      Object source=currentItem.getSource();
      if(source==null) return;
      dispatchEvent(new CGSpeakableEvent(source, Fields.spev_MARKER_REACHED, id, Fields.spev_ELEMENT_EMPTY),
		  currentItem.getSpeakableListener());
  }



  /**
   * Listeners are always called later through CGEngine.postRunnable, never on the native callback
   * thread.
   */
  private void dispatchEvent(final CGSpeakableEvent ev,final SpeakableListener listener){
      // The event and listener are captured now, so later changes to currentItem do not affect
      // delivery.
      CGEngine.postRunnable(new Runnable(){public void run(){notifyListeners(ev,listener);}});
 }


  /**
   * Registered listeners are called first, in the order they were added, then the item's own
   * listener. An exception from one listener is printed and stops delivery of that event to the
   * remaining listeners.
   */
  private void notifyListeners(CGSpeakableEvent ev,SpeakableListener listener){
  try{
    if(speakableListeners!=null||listener!=null){
          if(speakableListeners!=null){
            for(int i=0;i<speakableListeners.size();i++){
              SpeakableListener speakableListener= (SpeakableListener) speakableListeners.elementAt(i);
              dispatchToListener(speakableListener,ev);
            }
          }
          if(listener!=null) {
              dispatchToListener(listener,ev);
          }
        }
      }
  catch (Exception e){
    e.printStackTrace(System.err);
  }

 }



    /**
     * The three events specific to this package reach only CGSpeakableListener implementations;
     * unknown ids are ignored.
     */
    private void dispatchToListener(SpeakableListener listener,CGSpeakableEvent ev){
        if(listener==null) return;
        switch (ev.getId()) {
            case Fields.spev_SPEAKABLE_STARTED:
                listener.speakableStarted(ev);
                break;
            case Fields.spev_SPEAKABLE_ENDED:
                listener.speakableEnded(ev);
                break;
            case Fields.spev_WORD_STARTED:
                listener.wordStarted(ev);
                break;
            case Fields.spev_MARKER_REACHED:
              listener.markerReached(ev);
                break;
            case CGSpeakableEvent.MOUTH_SHAPE:
              if(listener instanceof CGSpeakableListener) {
                (( CGSpeakableListener) listener).mouthShape(ev);
              }
                break;
            case CGSpeakableEvent.VISEME:
		if (listener instanceof CGSpeakableListener) {
                (( CGSpeakableListener)listener).viseme(ev);
		}
                break;
            case CGSpeakableEvent.PHONEME:
		if (listener instanceof CGSpeakableListener) {
                (( CGSpeakableListener)listener).phoneme(ev);
		}
    	    break;
            default:
                break;
	}
    }

    public boolean legalState(long test){
	boolean ok=super.legalState(test);
	if((test&DEALLOCATED&QUEUE_NOT_EMPTY)!=0||
	       (test&QUEUE_EMPTY&QUEUE_NOT_EMPTY)!=0) return false;
	else return ok;
    }  


  /**
   * The base class handles engine events; SynthesizerListeners also get queue events, each with a
   * new SynthesizerEvent whose top-of-queue flag is false.
   */
  protected void notifyEngineListener(EngineListener listener,int code){
    if(listener==null) return;
    super.notifyEngineListener(listener,code);
    if(!(listener instanceof SynthesizerListener)) return;
    switch(code){
      case Fields.syev_QUEUE_EMPTIED:
        ((SynthesizerListener)listener).queueEmptied(new SynthesizerEvent(this,code,false,0,0));
        break;
      case Fields.syev_QUEUE_UPDATED:
        ((SynthesizerListener)listener).queueUpdated(new SynthesizerEvent(this,code,false,0,0));
        break;
    }
  }


  public void pause()throws EngineStateError {
      pauseNative(engineId);
      super.pause();
  }

  public void resume()throws AudioException, EngineStateError {
      resumeNative(engineId);
      super.resume();
  }

  /**
   * A result of 1 means the engine is listening. The runnable is run directly on the calling
   * thread, not posted. It picks the first voice of the current SAPI version as the default; a
   * failure while setting it is stored in pendingException rather than thrown, and the engine is
   * marked allocated either way.
   */
  protected void listenCallback(long result){
    if (result==1) {
      new Runnable() {
        public void run() {
	  if(debug) System.out.println("listenCallback "+Thread.currentThread());
            Voice [] voices;
            CGVoice defaultvoice=null;
            voices=modeDesc.getVoices();
            if(voices!=null){
		for(int i=0;i<voices.length&&defaultvoice==null;i++){
		    if(((CGVoice)voices[i]).getSapiVersion()==sapiVersion) {
			defaultvoice=(CGVoice)voices[i];
		}
            }
            }
            try{
            if(defaultvoice!=null)((CGSynthesizerProperties)engineProperties).setVoice(defaultvoice);
            }
            catch(Exception e){
                CGSynthesizer.this.pendingException=(e instanceof RuntimeException)
                    ? (RuntimeException)e : new RuntimeException(e.toString());
            }
            CGSynthesizer.this.allocated();
	}
      } .run();
    }
    else {
      System.out.println("NOT Listening");
    }
  }



  /** Starts the listening thread, if not already started */

  protected void startListening(long engineId){
      // Only one ListenThread is started per allocation. The method blocks until ALLOCATED. Under
      // SAPI5 it then queues a blank item, force-speaks it and waits for the queue to empty.
      if(debug) System.out.println("startListening "+this);
      if(listenThread==null) {
	     listenThread = new ListenThread(this);
          listenThread.start();
      }
      try{
	  waitEngineState(ALLOCATED);
      }
      catch (Exception e) {e.printStackTrace();}
      if (isSapi5() ) {
	  synchronized(queue) {
	      queue.addElement(new SynthesizerQueueItem(" "," ",true, null));
	  }
	  speakNextItem(true);
	  try{
	      waitEngineState(QUEUE_EMPTY);
	  }
	  catch (Exception e) {e.printStackTrace();}
      }
  }

  /**
   * Already allocated engines return after the base check. The state is set to
   * ALLOCATING_RESOURCES before the native allocation with voice -1. pendingSkips is reset so
   * skips left from before are dropped. startListening blocks until allocation completes.
   */
  public void allocate()throws EngineException,EngineStateError {
      super.allocate();
      if(testEngineState(ALLOCATED)) return;
      if(isSapi4()) {
	  startMainLoop();
      }
      engineState=ALLOCATING_RESOURCES|QUEUE_EMPTY;
      allocateNative(-1);
      pendingSkips=0;
      startListening(0);

   }

  /**
   * The finally block tears the engine down even when the base check or the non-empty queue check
   * throws. SAPI4 quits and reports deallocation right away. SAPI5 quits on a DeallocateThread;
   * the ListenThread's native listen then returns and calls deallocated.
   */
  public void deallocate()throws EngineException,EngineStateError {
      try{
      super.deallocate();
      if(testEngineState(QUEUE_NOT_EMPTY))
          throw new EngineStateError("Queue is not empty");
      }
      catch (EngineException e) {throw e;}
      catch (EngineStateError er) {throw er;}
      finally{
      if(isSapi4()) {
	  quitNative(engineId);
	  deallocated();
      } else {
	  DeallocateThread deallocThread=new DeallocateThread(this);
	  deallocThread.start();
      }
    }
  }


  /**
   * Duplicate adds are kept, so a listener added twice receives each event twice; removal drops
   * one occurrence.
   */
  public void addSpeakableListener(  SpeakableListener listener ){
    if(speakableListeners==null) speakableListeners=new Vector();
    speakableListeners.addElement(listener);
  }

  public void removeSpeakableListener(  SpeakableListener listener ){
    if(speakableListeners==null) return;
    speakableListeners.removeElement(listener);
  }


  protected void printFromNative(long id,String msg) {
    System.out.println("From Native code "+id+" "+msg);
  }



  /**
   * Speaks the item at the front of the queue, or marks the queue empty
   * when there is none.
   * */
  private void speakNextItem(boolean force){
    // The decision is made under the queue lock. On an empty queue, force sends a blank purge
    // (with the end-of-item marker for SAPI4), and the queue is marked empty, the finished item
    // gets SPEAKABLE_ENDED, and QUEUE_EMPTIED fires. Otherwise the front item is spoken without
    // being removed; streamEnded removes it later.
    SynthesizerQueueItem next;
    synchronized(queue){
	if(queue.size()==0){
            if (force) {
                String empty=" ";
                if (isSapi4()) empty+="\\Mrk="+markerId+"\\";
                nativeSpeak(engineId,empty,true,true,false,1);
            }
          engineState&=~QUEUE_NOT_EMPTY;
          engineState|=QUEUE_EMPTY;
          if(currentItem!=null){
              Object obj=currentItem.getSource();
              if(obj!=null){
                  dispatchEvent(new CGSpeakableEvent(obj, Fields.spev_SPEAKABLE_ENDED), 
                                currentItem.getSpeakableListener());
              }
          }
          fireEngineEvent(Fields.syev_QUEUE_EMPTIED);
          currentItem=null;
            return;
        }
	engineState&=~QUEUE_EMPTY;
	engineState|=QUEUE_NOT_EMPTY;
	next=(SynthesizerQueueItem)queue.elementAt(0);
    }
    
    String str=next.getText();
    // SAPI4 items get the item marker appended so the engine reports their end.
    if (isSapi4()) str+= " \\Mrk="+markerId+"\\";
    next.isPlainText();
    int startOffset=0;
    if (debug) System.out.println("speakNextItem "+str+":");
    currentItem=next;
    Object obj=currentItem.getSource();
    if(obj!=null){
	dispatchEvent(new CGSpeakableEvent( obj,  Fields.spev_SPEAKABLE_STARTED),
		      currentItem.getSpeakableListener());
    }
    // purge is always true here because startOffset stays 0.
    long id=nativeSpeak(engineId,str,startOffset==0,force,false,str.length());
    if(id==0) {
        // Setting streamActive first keeps SAPI5 streamEnded from ignoring this immediate end.
        streamActive=true;
        streamEnded(0);
    }
        fireEngineEvent(Fields.syev_QUEUE_UPDATED);

  }



  /**
   * Only the item that makes the queue size 1 starts speech; later items wait until streamEnded
   * reaches them.
   */
  private void enqueue(SynthesizerQueueItem item){
      engineState&=~QUEUE_EMPTY;
      engineState|=QUEUE_NOT_EMPTY;
      synchronized(queue){
	  queue.addElement(item);
	  if(queue.size()==1) speakNextItem(false);
      }
  }



  /**
   * Does nothing if the queue is empty. The front item is replaced by filler: for SAPI4 it carries
   * the end marker, and for SAPI5 it is a blank plain item. One skip is added so the cancelled
   * stream's end does not advance the queue. All other items are removed, the filler is
   * force-spoken, and the call waits for QUEUE_EMPTY plus 100 ms.
   */
  public void cancelAll() throws EngineStateError{
      checkNotDeallocated();
      if(debug) System.out.println("cancelAll");
      SynthesizerQueueItem front;
      if (isSapi4()) {
	  front=new SynthesizerQueueItem(" \\Mrk="+endMarkerId+"\\ "," \\Mrk="+endMarkerId+"\\ ",false,null);
      } else {
	  front=new SynthesizerQueueItem(" "," ",true,null);
      }
      synchronized(queue){
	  if(queue.size()==0) return;
	  queue.setElementAt(front,0);
	  pendingSkips++; 
	  int size=queue.size();
	  //clear the queue
	  for(int i=1;i<size;i++) queue.removeElementAt(1);
      }
      speakNextItem(true);
      try{
	  waitEngineState(QUEUE_EMPTY);
	  Thread.currentThread().sleep(100);
      }
      catch (Exception e) {e.printStackTrace();}
  }

  /**
   * Returns quietly when the queue is empty or the engine deallocated. Like cancelAll, it replaces
   * only the front item and adds a skip, but keeps the rest of the queue and does not wait.
   */
  public void cancel() throws EngineStateError {
    if(testEngineState(QUEUE_EMPTY)||testEngineState(DEALLOCATED)) return;
    checkNotDeallocated();
    if(debug) System.out.println("cancel");
    SynthesizerQueueItem front;
    if(isSapi4()) front=
	  new SynthesizerQueueItem(" \\Mrk="+endMarkerId+"\\ "," \\Mrk="+endMarkerId+"\\ ",false,null);
    else front=new SynthesizerQueueItem(" "," ",true,null);
    synchronized(queue){
      if(queue.size()==0) return;
      queue.setElementAt(front,0);
      pendingSkips++;
    }
    speakNextItem(true);
  }


  /**
   * The front item is cancelled through cancel(); any other item is removed without events. An
   * item not in the queue, or an argument that is not a SynthesizerQueueItem, raises
   * IllegalArgumentException.
   */
  public void cancel(Object obj) throws IllegalArgumentException,EngineStateError {
    checkNotDeallocated();
    if(obj instanceof SynthesizerQueueItem){
      synchronized(queue){
      int pos=queue.indexOf(obj);
      if(pos==0){
        cancel();
      }
      else if(pos==-1) throw new IllegalArgumentException("The SynthesizerQueueItem was not part of the queue");
      else{
        queue.removeElementAt(pos);
      }
    }
    }else throw new IllegalArgumentException("The implementation of this method needs a SynthesizerQueueItem as an argument");

  }

  /**
   * The enumeration runs over the live vector, not a snapshot.
   */
  public Enumeration enumerateQueue() throws EngineStateError {
    checkNotDeallocated();
    return queue.elements();
  }

  public EngineProperties getEngineProperties(){
    return getSynthesizerProperties();
  }


  public EngineModeDesc getEngineModeDesc(){
    return modeDesc;
  }


  public SynthesizerProperties getSynthesizerProperties(){
    return (SynthesizerProperties) engineProperties;
  }



  /**
   * Always returns null once the allocated check passes.
   */
  public String  phoneme( String text ) throws EngineStateError {
    checkNotDeallocated();
    return null;
  }


  public void speakPlainText( String text, SpeakableListener listener ) throws EngineStateError {
      // Audio sending is started before the state check, so it starts even if that check then
      // throws.
      try {audioManager.startSending(); }
      catch (Exception e) {e.printStackTrace();}
    checkNotDeallocated();
    if(text==null) return;
    text=CGEngine.normalizeText(text);
    // The normalized text is both the item's source and its spoken text.
    enqueue(new SynthesizerQueueItem(text,text,true,listener));
  }



  public void speak( Speakable speakable, SpeakableListener listener ) throws JSMLException, EngineStateError {
      try {audioManager.startSending(); }
      catch (Exception e) {e.printStackTrace();}
    checkNotDeallocated();
    // The JSML is rendered for the current SAPI version; the Speakable itself becomes the event
    // source.
    String text=speakable.getJSMLText();
    if(text==null) return;
    XMLTag tag= new XMLTag();
    tag.parseDocument(text);
    text=tag.render(getSapiVersion());
      if(debug) System.out.println("Speaking: SAPI"+getSapiVersion()+" text=\n"+text);
      enqueue(new SynthesizerQueueItem(speakable,text,false,listener));
  }



  public void speak( URL url, SpeakableListener listener ) throws JSMLException, IOException, MalformedURLException,EngineStateError {
      try {audioManager.startSending(); }
      catch (Exception e) {e.printStackTrace();}
    checkNotDeallocated();
    // The whole resource is read using the platform default charset and rendered like JSML; the
    // URL becomes the event source.
    InputStreamReader in=new InputStreamReader(url.openStream());
    char[] arr=new char[1000];
    StringBuffer buffy=new StringBuffer();
    int pos=0;
    while((pos=in.read(arr,0,1000))>0) buffy.append(arr,0,pos);
    XMLTag tag=new XMLTag();
    tag.parseDocument(buffy.toString());
    String text=tag.render(getSapiVersion());
    if (debug) System.out.println("Speaking: SAPI"+getSapiVersion()+" text=\n"+text);
    enqueue(new SynthesizerQueueItem(url,text,false,listener));
  }


  public void speak( String jsml, SpeakableListener  listener ) throws JSMLException, EngineStateError {
      try {audioManager.startSending(); }
      catch (Exception e) {e.printStackTrace();}
    // A null string returns before the allocated check; the rendered text becomes the event
    // source.
    if(jsml==null) return;
    checkNotDeallocated();
    XMLTag tag=new XMLTag();
    tag.parseDocument(jsml);
    String text=tag.render(getSapiVersion());
      if (debug) System.out.println("Speaking: SAPI"+getSapiVersion()+" text=\n"+text);
      enqueue(new SynthesizerQueueItem(text,text,false,listener));
  }


}
