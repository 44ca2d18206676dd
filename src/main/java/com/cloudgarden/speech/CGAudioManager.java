/*
 * Connects a speech engine to pluggable audio streams, acting as the audio manager, as a source of
 * synthesizer output and as a sink for recognizer input. For a synthesizer, setSink attaches a
 * downstream AudioSink and startSending runs a thread that pulls bytes from the engine through
 * read and pushes them to the sink, ending with a length -1 write. For a recognizer, setSource
 * attaches an upstream AudioSource whose writes arrive in write and go to the engine's input
 * stream. getDataSink and getDataSource wrap an AudioPipe for JMF, and the paused, sending and
 * drained flags are shared between callers and the sending thread, which poll them every 200 ms.
 */
package com.cloudgarden.speech;

import com.cloudgarden.audio.AudioConverter;
import com.cloudgarden.audio.AudioLineSource;
import com.cloudgarden.audio.AudioPipe;
import com.cloudgarden.audio.AudioSink;
import com.cloudgarden.audio.AudioSource;
import com.cloudgarden.audio.CGDataSink;
import com.cloudgarden.audio.CGPullBufferDataSource;
import com.cloudgarden.audio.TransferEvent;
import com.cloudgarden.audio.TransferListener;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.media.DataSink;
import javax.media.protocol.DataSource;
import javax.sound.sampled.AudioFormat;
import javax.speech.AudioException;
import javax.speech.AudioListener;
import javax.speech.AudioManager;
import javax.speech.Engine;
import javax.speech.EngineException;
import javax.speech.EngineStateError;
import javax.speech.Fields;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerAudioEvent;
import javax.speech.recognition.RecognizerAudioListener;
import javax.speech.synthesis.Synthesizer;

public class CGAudioManager implements AudioManager, AudioSource, AudioSink {

	private static final boolean debugEnabled = false;
	private AudioFormat audioFormat;
	/**
	 * Created lazily on first add; while it is null, fireAudioEvent returns without doing
	 * anything.
	 */
	Vector audioListeners;

	Engine engine; // the parent CGEngine;
	AudioSink sink=null;
	private AudioSource source=null;
	private Object dataSource = null,dataSink=null;

	/**
	*  Constructor
	*/
	CGAudioManager(Engine engine) {
		audioFormat = null;
		audioListeners = null;
		this.engine = engine;
	}

	/**
	*  Add the specified audio listener to receive audio events from this Engine.
	*
	*  @param listener  the audio listener to add
	*/
	public void addAudioListener(AudioListener listener) {
		if (audioListeners == null)
			audioListeners = new Vector();
		audioListeners.addElement(listener);
	}
	/**
	*  Remove the specified audio listener so it no longer receives audio events
	*  from this Engine.  If listener is not currently registered, it is ignored.
	*
	*  @param listener  the audio listener to remove
	*/
	public void removeAudioListener(AudioListener listener) {
		if (audioListeners == null)
			return;
		audioListeners.removeElement(listener);
	}

	/**
	*  Issue an audio event
	*/
	void fireAudioEvent(final int id, final float level) {
		// Any exception while scheduling delivery is printed and swallowed, so the engine's caller
		// never sees it.
		try {
			if (audioListeners == null)
				return;
			// With eventsInNewThread each event gets its own thread, so listener call order is not
			// guaranteed; otherwise events go through the engine queue in order.
			if (((CGEngine)engine).eventsInNewThread)
				new SpeechEventThread(){
				public void run(){
					notifyAudioListeners(id,level);
				}
			}.start();

			else {

				CGEngine.postRunnable(new Runnable(){

					public void run(){


						notifyAudioListeners(id,level);
					}
				});

			}
		}
		catch (Exception e){
			e.printStackTrace(System.err);
		}
	} 
	final void notifyAudioListeners(int id, float level){
		for (int i = 0; i < audioListeners.size(); i++)
			dispatchAudioEvent(((AudioListener)audioListeners.elementAt(i)),id,level);

	}

	/**
	 * Only RecognizerAudioListeners receive events, and ids other than the three handled cases are
	 * dropped; the engine is cast to Recognizer, and only the audio-level event carries the level
	 * value.
	 */
	void dispatchAudioEvent(AudioListener listener, int id, float audioLevel) {
		RecognizerAudioListener listen = null;
		if (listener instanceof RecognizerAudioListener) {
			listen = (RecognizerAudioListener) listener;
		}

		if (listen == null)
			return;
		RecognizerAudioEvent e;
		switch (id) {
		case Fields.raev_SPEECH_STARTED:
			listen.speechStarted(
				new RecognizerAudioEvent(
				(Recognizer) engine,
				id));
			break;

		case Fields.raev_SPEECH_STOPPED:
			listen.speechStopped(
				new RecognizerAudioEvent(
				(Recognizer) engine,
				id));
			break;

		case Fields.raev_AUDIO_LEVEL:
			e = new RecognizerAudioEvent((Recognizer) engine, id, audioLevel);
			listen.audioLevel(e);
			break;
		}
	}

	Vector transferListeners = new Vector();
	public void addTransferListener(TransferListener listener) {
		if (!transferListeners.contains(listener))
			transferListeners.addElement(listener);
	}
	public void removeTransferListener(TransferListener listener) {
		transferListeners.remove(listener);
	}

	/**
	 * One event is built and shared by all listeners; it holds the caller's buffer rather than a
	 * copy, and an exception from one listener stops delivery to the listeners after it.
	 */
	public void bytesTransferred(byte[] buffer,int offset, int length,int direction) {
		try {
			final TransferEvent e = new TransferEvent(this,
				TransferEvent.BYTES_TRANSFERRED,buffer,offset,length,direction);

			for (int i=0;i < transferListeners.size(); i++)
				((TransferListener)transferListeners.elementAt(i)).bytesTransferred(e);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public AudioFormat getAudioFormat() {
		audioFormat = ((CGEngine)engine).getAudioFormat();
		return audioFormat;
	}

	public boolean canSetAudioFormat() {
		return ((CGEngine)engine).canSetAudioFormat();
	}

	public void setAudioFormat(AudioFormat audioFormat) throws IOException {

		// Formats are compared through toString, so a format that prints the same returns early
		// without asking the engine.
		if ((audioFormat != null) && (audioFormat.toString().equals(getAudioFormat().toString()))){
			return; //ignore if not different
		}

		if (!canSetAudioFormat()) throw new IOException("Unable to set AudioFormat to "+audioFormat+"\nCurrent format is "+getAudioFormat());

		((CGEngine)engine).setAudioFormat(audioFormat);
		// no exception thrown : assume it has set it correctly
		this.audioFormat=audioFormat;

	}


	public boolean isAudioDeviceValid() {

		return ((CGEngine)engine).isAudioDeviceValid();
	}

	/**
	 * drained is true once no engine output waits to be read: read sets it at end of stream, write
	 * sets it on an end marker, and the sending thread sets it when it stops.
	 */
	boolean paused=false,waiting=true,drained=true;


	public void setPaused(boolean paused){
		this.paused=paused;

	}

	/**
	 * Polls every 200 ms; read and write both call it first, so setPaused(true) stalls data in
	 * either direction until it is cleared.
	 */
	private void awaitUnpaused(){
		while (paused){
			try {
				Thread.currentThread().sleep(200);
			} catch (InterruptedException ignored){}
		}
	}

	public void setInputFile(String s)
		throws
		AudioException,
		EngineException,
		EngineStateError,
		IOException {
		((CGRecognizer) engine).setInput(new File(s));
	}

	public void setDefaultInput() {
		try {
			((CGRecognizer) engine).setInputFromStream(false);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Clearing dataSink makes the next getDataSink build a fresh pipe.
	 */
	public void closeInput() {
		((CGRecognizer) engine).closeInputStream();
		if (dataSink != null) {
			((DataSink) dataSink).close();
		}
		dataSink=null;
	}

	public void setOutputFile(String s, int encoding, int sampleRate)
		throws
		AudioException,
		EngineException,
		EngineStateError,
		IOException {
		((CGSynthesizer) engine).setOutputFile(s, encoding, sampleRate);
	}

	public void closeOutputFile()
		throws EngineException, IOException 
	{
		if (!(engine instanceof Synthesizer)) throw new EngineException("This method can only be called on a Synthesizer");
		((CGSynthesizer)engine).closeOutput();
	}

	public void setDefaultOutput()
		throws
		AudioException,
		EngineException,
		EngineStateError,
		IOException {
			((CGSynthesizer) engine).setOutputToStream(false);
		}

		
		/**
		 * Closes the engine output, then blocks until drained is true before stopping and
		 * forgetting the JMF data source, so output already produced can be read out first.
		 */
		public void closeOutput() {
			
			try {
				((CGSynthesizer)engine).closeOutput();
			}
			
			catch (Exception e){
				e.printStackTrace();
			}
			
			while (!drained){
				try {Thread.currentThread().sleep(200);} catch (Exception ignored){}
			}
			try {
				if (dataSource!= null) {
					((DataSource)dataSource).stop();
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
			dataSource = null;
		}

		public DataSink getDataSink()
			throws EngineException, IOException {
			if (!(engine instanceof Recognizer )) throw new EngineException("This method can only be called on a Recognizer");
			if (dataSink != null){
				return (DataSink) dataSink;
			}
			// The pipe takes the engine's format and becomes the recognizer's source, so data
			// written to the returned JMF sink passes through this manager's write into the
			// engine.
			AudioPipe audioPipe = new AudioPipe();
			audioPipe.setAudioFormat(getAudioFormat());
			setSource(audioPipe); // the audio pipe will pipe the data to the engine

			dataSink = new CGDataSink(audioPipe); // from the jmf glue

			return (DataSink) dataSink;
		}

		public DataSource getDataSource()
			throws EngineException, IOException {
			if (!(engine instanceof Synthesizer )) throw new EngineException("This method can only be called on a Synthesizer");
			if (dataSource != null){
				return (DataSource) dataSource;
			}

			AudioPipe audioPipe = new AudioPipe();

			// setSink gives the pipe the engine's format and attaches this manager as its source;
			// the JMF data source then pulls speech from the pipe.
			setSink(audioPipe); // the synthesizer will pipe the data into the audioPipe
			dataSource = new CGPullBufferDataSource(audioPipe); // from the jmf glue

			return (DataSource) dataSource;
		}
		/**
		 * A null sink switches the engine back to non-streaming output; a converter is told the
		 * incoming format instead of having its own format replaced.
		 */
		public void setSink(AudioSink audioSink) throws IOException {
			if (!(engine instanceof Synthesizer))throw new RuntimeException("This method can only be called on a Synthesizer");

			sink=audioSink;
			boolean streaming = false;
			if (audioSink != null){
				streaming =true;

				if (audioSink instanceof AudioConverter){
					((AudioConverter)audioSink).setIncomingAudioFormat((getAudioFormat()));
				}
				else {
					audioSink.setAudioFormat(getAudioFormat());
				}

				audioSink.setSource(this);
			}

			try {
				((CGSynthesizer)engine).setOutputToStream(streaming);
			}
			catch (Exception e){e.printStackTrace();}
		}

		public boolean isSending(){
			return sendingActive;
		}

		public void setSource(AudioSource audioSource) throws IOException {

			if (!(engine instanceof Recognizer)) throw new RuntimeException("This method can only be called on a Recognizer");

			if (source != null && source.equals(audioSource)) return;

			Recognizer recognizer = (Recognizer) engine;
			// suspend the recognizer while the input is switched
			boolean resumed = recognizer.testEngineState(Engine.RESUMED);
			if (resumed) recognizer.suspend();

			if (source != null) { // closing previous one
				source.stopSending();
				if (source instanceof AudioLineSource) ((AudioLineSource)source).close();
			}

			source = audioSource;
			sending = true;

			boolean stream = false;
			if (audioSource != null){
				stream = true;
				audioSource.setSink(this);
			}

			try {
				((CGRecognizer) engine).setInputFromStream(stream);
			}
			catch (Throwable t){
				t.printStackTrace();
			}

			if (audioSource != null) {
				// If the engine can change format it adopts the source's format; otherwise the
				// source is told to use the engine's.
				if (canSetAudioFormat()){
					setAudioFormat(audioSource.getAudioFormat());
				}
				else {
					audioSource.setAudioFormat(getAudioFormat());
				}
			}

			if (resumed) {
				try {
					recognizer.resume();
				}
				catch (Throwable t){
					throw new IOException(t.toString());
				}
			}
		}

		/**
		 * The second argument is used as the length, and data lands at the start of buffer.
		 */
		public int read(byte[] buffer, int offset) throws IOException {return read(buffer,0,offset);}

		public int read(byte[] buffer, int offset, int length) throws IOException {
			int res=0;

			awaitUnpaused();

			// A nonzero offset reads into a temporary array and then copies all length bytes,
			// whatever the engine returned; for example offset 100 and length 400 fill
			// buffer[100..499].
			if (offset == 0)
				res = (int)((CGSynthesizer)engine).readFromStream(buffer,length);
			else {
				byte[] temp = new byte[length];
				res = (int)((CGSynthesizer)engine).readFromStream(temp,length);
				System.arraycopy(temp,0,buffer,offset,length);
			}

			// A read of 0 bytes returns -1 and marks the output drained.
			if (res==0) res=-1;
			if (res == -1) {
				drained=true;
			}
			else drained=false;

			bytesTransferred(buffer,offset,res,TransferEvent.READ);

			return res;

		}

		public int write(byte[] buffer, int len) throws IOException {return write(buffer,0,len);}

		public int write(byte[] buffer,int offset, int len) throws IOException {
			awaitUnpaused();
            // A null buffer is the end-of-data marker that stopSending sends; it becomes an empty
            // array with length -1.
            if (buffer == null) {
                buffer = new byte[0];
                len=-1;
            }
			if (!sending && len != -1) setSource(source);

			bytesTransferred(buffer,offset,len,TransferEvent.WRITE);
			drained=false;
			if (len==-1){
				sending = false;
				drained=true;
			}


			// writeToStream takes no offset, so a region starting past index 0 is first copied
			// into its own array of len bytes.
			if (offset != 0){
				byte[] temp = new byte[len];
				System.arraycopy(buffer,offset,temp,0,len);
				buffer = temp;
			}

			return (int) ((CGRecognizer) engine).writeToStream(buffer,len);
		}

		/**
		 * Shared with the sending thread, which rereads the field and its length on each pass, so
		 * setBufferSize also affects a running thread's next read.
		 */
		byte[] buffer = new byte[2000];
		Object lock = new Object();
		public void setBufferSize(int len){
			buffer = new byte[len];
		}

		// Recognizer does nothing
		boolean sending = false, sendingActive = false;
		boolean flagUnused = false;
		Thread sendingThread = null, monitorThread = null;
		/**
		 * Does nothing for a recognizer or without a sink; a second call while the thread runs
		 * only repeats the chained start.
		 */
		public void startSending() throws IOException {
			if (engine instanceof Recognizer ) return;

			if (sink != null){
				if (!sendingActive) {
					sendingActive = true;
					sending = true;
					sendingThread = new Thread(){
						public void run(){
							int len = -2, thisLen=0;
							// The loop ends on -1 from read or from the sink, on an IOException,
							// or when stopSending clears sending; other exceptions are ignored and
							// the loop goes on.
							while (sending){
								try {
									thisLen=read(buffer,0,buffer.length);
									len=sink.write(buffer,0,thisLen);
									
									if (thisLen==-1 || len == -1) break;
								}
								catch (IOException ioe){
									ioe.printStackTrace();
									break;
								}
								catch (Exception e){
								}
							}
							sending = false;
							sendingActive = false;
							drained = true; // nothing reads the engine's output any more
								try {
									sink.write(buffer,0,-1);
								}
								catch (Exception ignored){
									ignored.printStackTrace();
								}
						}
					};
					sendingThread.start();

				}
			}

			// A sink that is itself a source is started too, so one call starts a whole chain of
			// stages.
			if (sink != null && sink instanceof AudioSource){
				((AudioSource)sink).startSending();
			}
		}

		/**
		 * Clears both flags, interrupts the thread, sends the sink a null end marker and stops a
		 * chained sink in turn; recognizers are left alone.
		 */
		public void stopSending() {
			if (engine instanceof Recognizer ) return;
			sending = false;
			sendingActive = false;
			if (sendingThread != null) sendingThread.interrupt();
			try {
				if (sink != null) sink.write(null,0,-1);
			}
			catch (Exception ignored){}

			if (sink != null && sink instanceof AudioSource){
				((AudioSource)sink).stopSending();
			}

		}

		public void drain() throws IOException {
			// Waits until sending is false: for a synthesizer when the sending thread ends, for a
			// recognizer when write receives an end marker.
			while (sending){
				try {
					Thread.currentThread().sleep(200);
				}
				catch (Exception ignored){}
			}

		}

		public boolean isWaiting(){
			return waiting;
		}

		

		public AudioSource getSource(){return source;}

		public AudioSink getSink(){return sink;}


		public boolean isPaused(){
			return paused;
		}

		/**
		 * Content type is fixed at raw, and setContentType ignores its argument.
		 */
		public String getContentType(){
			return "raw";
		}
		public void setContentType(String contentType){
			//ignore
		}
}
