/*
 * Keeps the engine state as a bit mask and moves it through allocate, allocated, deallocate and
 * deallocated, plus pause and resume. Each change calls fireEngineEvent, which tells the internal
 * CGNotifiers first and then the registered EngineListeners, all on the caller's thread. A thread
 * that needs a state calls waitEngineState, which registers a CGNotifier and waits on this
 * object's monitor until the state test passes; wakeWaiters calls notifyAll on that same monitor.
 * Asynchronous work goes through postRunnable, either onto a pushed AWT event queue or onto one
 * background thread shared by all engines. Lexicon, audio-format and UI hooks return failure or
 * defaults here.
 */
package com.cloudgarden.speech;

import com.cloudgarden.loader.Loader;

import java.awt.Toolkit;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.speech.AudioManager;
import javax.speech.EngineEvent;
import javax.speech.EngineListener;
import javax.speech.EngineModeDesc;
import javax.speech.EngineStateError;
import javax.speech.Fields;
import javax.speech.VocabManager;
import javax.speech.Word;

/**

 CGEngine - Base class of JSAPI engines

*/
class CGEngine implements javax.speech.Engine
{
	
	public static boolean SUPPORT_SAPI4 = Version.SUPPORT_SAPI4; // set to true to use SAPI 4 engines
	
	protected static final boolean unusedFlag = false;
	
	
    /**
     * Set from another thread; waitEngineState throws it once and clears it after its wait ends,
     * so that failure reaches the waiting caller.
     */
    protected RuntimeException pendingException = null;
    /**
     * Written through CGEngineProperties.setEventsInNewThread.
     */
    protected boolean eventsInNewThread=false;
    private static final boolean enabledFlag=true;

    /**
     * Shared by all engines and pushed onto the AWT system queue at most once. If the push fails
     * it stays null, so the next post retries and then falls back to the event thread.
     */
    private static SpeechEventQueue eventQueue=null;
     

    /**
     * Bit mask of Engine state constants. testEngineState treats a requested state as met only
     * when all of its bits are set here.
     */
    protected long engineState;
    protected javax.speech.EngineModeDesc engineModeDesc;
	protected javax.speech.EngineProperties engineProperties;
	protected Vector engineListeners;
	protected Vector notifiers;
	protected CGAudioManager audioManager;
	protected int sapiVersion = 5; // assume that it is a SAPI5 engine for now
	
	/**
	 * Cached by getSyncObject on its first use under AWT synchronization.
	 */
	private static java.awt.EventQueue awtEventQueue=null;
	private static Integer zeroLock = new Integer(0);

	/**
	 * Makes sure System.runFinalizersOnExit is tried at most once per JVM, whatever the number of
	 * engines.
	 */
	private static boolean finalizersRunOnExit=false;

	private static boolean asyncEnabled = false;
	
	
	static // initialize
	{
		
		// Runs once per class load, so the native library is present before any engine is
		// constructed.
		loadLibs();
		
	}
	
	

	
	public CGEngine()
	{
		
        // New engines start DEALLOCATED with a default mode descriptor, and each engine gets its
        // own CGAudioManager bound to it.
        engineState = DEALLOCATED;
		engineModeDesc = new EngineModeDesc();
		
		audioManager = new CGAudioManager(this);

	}
	public CGEngine(EngineModeDesc mode)
	{
        engineState = DEALLOCATED;
		
		// The caller's descriptor is stored as given.
		engineModeDesc = mode;
		
		audioManager = new CGAudioManager(this);

	}
	protected void finalize()
	{
	
	}
	

  private static void initEventQueue()
	{
		// synchronize with the AWT event queue
		
		
		if(eventQueue!=null)
			return;
		try {
	
					eventQueue = new SpeechEventQueue(false); 
					 // push takes an EventQueue and replaces the system queue with it, so events
					 // posted to eventQueue are dispatched on the AWT event thread.
					 Toolkit.getDefaultToolkit().getSystemEventQueue().push(eventQueue);
        } 
        
		catch(Throwable t)
		{
			System.out.println("Unable to synchronize with awt event queue");
			
			eventQueue=null; // unable to synchronize with the event queue
		}
	
	
	}

	/**
	 * Shared across engines, so the warning prints at most once per JVM.
	 */
	private static boolean shutdownWarned=false;
	
    /**
     * getJavaVersion maps Java 1.3 to 13, so only 1.3 and newer try Runtime.addShutdownHook. If
     * that call fails, the code falls back to runFinalizersOnExit.
     */
    protected void addShutdownHook()
    {
        // addShutdownHook only existed in Java 1.3 and later
        if (getJavaVersion() > 12)
        {
            try
            {
                Runtime.getRuntime().addShutdownHook(new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // CGEngine.this is the engine that registered the hook. Each call
                            // registers a separate thread, so each engine gets its own hook.
                            CGEngine.this.finalize();
                        } catch (Throwable t1)
                        {
                            t1.printStackTrace();
                        }
                    }
                });
            } catch (Throwable t)
            {
                t.printStackTrace();
                if (!shutdownWarned)
                {
                    System.out
                            .println("Unable to add shutdown hook - make sure all engines are deallocated before exit");
                    shutdownWarned = true;
                }
                if (!finalizersRunOnExit)
                {
                    // use RunFinalizersOnExit instead
                    finalizersRunOnExit = true;
                    try
                    {
                        System.runFinalizersOnExit(true);
                    } catch (Throwable t1)
                    {
                        System.out
                                .println("Unable to execute System.runFinalizersOnExit(true) - make sure all engines are deallocated before exit");
                    }
                }
            }
        } else
        {
            if (!shutdownWarned)
            {
                shutdownWarned = true;
                System.out
                        .println("Unable to add shutdown hook - make sure all engines are deallocated before exit");
            }
        }

    }

	/**
	 * Per-engine set-up, first thing in each engine constructor: the speech permission check, and
	 * a shutdown hook so the engine's finalize releases the native engine at exit.
	 */
	protected void initEngine()
	{
		// The permission check comes first, so a SecurityException stops set-up before any
		// shutdown hook is registered.
		checkSpeechPermission();
		addShutdownHook();
	}

	public static void loadLibs()
	{
		
		
		Loader.loadJSAPILibrary();
		
	}
	
	/**
	 * FIFO queue shared by all engines. The worker thread runs the head element and removes it
	 * only afterwards, so each runnable runs in the order it was posted.
	 */
	private static Vector pendingRunnables = new Vector();
	private static SpeechEventThread eventThread = null;
	/**
	 * Used only for the wait/notify handoff between postRunnable and the worker thread.
	 */
	private static Object eventLock = new Object();
	
	
	protected static void postRunnable(Runnable r)
	{
		// post the runnable onto the AWT event queue when synchronizing with AWT,
		// otherwise hand it to the speech event thread
		
		try
		{
			// With AWT synchronization the runnable runs on the AWT event thread. If the queue
			// can't be installed, it drops through to the shared worker thread.
			if(CGEngineCentral.getAWTSynchronization())
			{
				initEventQueue();
				
				if(eventQueue!=null)
				{
				
					eventQueue.postEvent( new RunnableSpeechEvent(eventQueue, r));
					return;
				}
			}

			// The worker is created when none exists yet, when the old one has ended, or when it
			// was interrupted.
			if (eventThread == null ||
				eventThread.isAlive() == false || 
				eventThread.isInterrupted())
			{
					eventThread = new SpeechEventThread()
					{
						public void run()
						{
							
							for(;;)
							{

								if(pendingRunnables.size()!=0)
								{
									Runnable r = (Runnable)pendingRunnables.elementAt(0);
								
									// An exception from one runnable is printed and the loop
									// carries on, so one failing task doesn't stop the others.
									try {     
										r.run();
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
									pendingRunnables.removeElementAt(0);
								}
								else
								{
									// wait for something to do but don't wait forever
									synchronized(eventLock)
									{
										try {     
											// Rechecked under the lock, so a runnable added since
											// the outer check is not slept on. The timeout bounds
											// each wait to 2000 ms.
											if (pendingRunnables.size() == 0)
												eventLock.wait(2000);
										}
									
										catch(Exception e)
										{
											//do nothing	
										}
									
									}
								}
							}
						}
					};
					eventThread.start();
			}
				
			// The element is added before the notify, so the woken worker finds it on its next
			// pass.
			pendingRunnables.addElement(r);
			
			// notify
			
			synchronized(eventLock)
			{
				eventLock.notify();	
			}
		
		}
		catch(Exception e) { e.printStackTrace(); }
		
	}
	

	protected void setEventsInNewThread(boolean b)
	{
		eventsInNewThread=b;
	}

    // need something from the event queue to
    // synchronize on if we are attempting to notify
    // listeners in the SWING event queue (in SWING event thread)
    protected static java.lang.Object getSyncObject()
    {
		// Under AWT synchronization every caller gets the one system event queue. Otherwise each
		// call gets a fresh Integer, so callers synchronizing on it never block each other.
		java.lang.Object syncObj;

		if(CGEngineCentral.getAWTSynchronization() )
		{
			
			if(awtEventQueue!=null)
			{
				syncObj = awtEventQueue; 
			}
			else
			{
				awtEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
				syncObj = awtEventQueue;
			}
		}
		else 
		{
			syncObj = new Integer(0);
		}
		return syncObj;
		
    }
	
	
	
	

	protected static void checkSpeechPermission()
    throws java.lang.SecurityException
    {
        // Version 12 and above (Java 1.2+) go through Security.checkPermission. Older versions,
        // and -1 when the property is missing, only print a notice and throw nothing.
        if (!(getJavaVersion() < 12)) 
        {
            Security.checkPermission();
        }
        else
        {
            System.out.println("Not using Java 1.2 - Unable to create SpeechPermission");
            
        }
    }

	/**
	 * Takes the first three characters as a float and scales by 10.1: "1.8.0" gives 1.8*10.1 =
	 * 18.18, so 18, and "1.2" gives 12. The extra 0.1 keeps a float product just under the whole
	 * number from truncating down. Returns -1 when the property is missing; "17" gives 171.
	 */
	public static int getJavaVersion()
	{
		String javaVerStr = System.getProperty("java.version");
		
		if(javaVerStr==null)
		{
			return -1;
		}
		
		// For example "11.0.2" becomes "11.", giving 11.0*10.1 = 111.1 and so 111. If the first
		// three characters don't parse as a number, the Float constructor throws
		// NumberFormatException.
		javaVerStr = javaVerStr.substring(0,Math.min(3,javaVerStr.length()));
		
		int ver = (int) (new Float(javaVerStr).floatValue() * 10.1f);
		
		return ver;
		
		
	}
	
	protected int getSapiVersion()
	{
		return sapiVersion;
	}
	
	protected boolean isSapi4()
	{
		if(sapiVersion == 4)
			return true;
		else
			return false;
	}
	
	protected boolean isSapi5()
	{
		if(sapiVersion == 5)
			return true;
		else
			return false;
	}
	
	protected static void printError(String s)
	{
		System.err.println(s);
	}

	// methods to be overridden by subclasses
	
	protected int displayUI(int ui)
	{
		// -1 is the result for engines that offer no UI.
		return -1;
	}
	
	protected boolean uiAvailable(int ui)
	{
		// With false, CGEngineProperties.getControlComponent returns null.
		return false;
	}
	



    // maps word category bits to a lexicon category code
    int lexiconCategoryOf(long categories)
    {
		// Checks run in order and the first match wins. DONT_CARE beats everything, and NOUN|VERB
		// gives 3 because nouns are tested before verbs. Bits that match no test also give 2.
		if ( (categories & Fields.wd_DONT_CARE) != 0 )
			return 2;
		else if ( (categories & (Fields.wd_NOUN | Fields.wd_PROPER_NOUN)) != 0 )
			return 3;
		else if ( (categories & Fields.wd_VERB) != 0 )
			return 4;
		else if ( (categories & (Fields.wd_ADJECTIVE | Fields.wd_ADVERB | Fields.wd_PROPER_ADJECTIVE)) != 0 )
			return 5;
		else if ( (categories & (Fields.wd_DETERMINER | Fields.wd_CARDINAL)) != 0 )
			return 6;
		else if ( (categories & 0x20000L) != 0 )
			return 7;
		else
		{
			return 2;
		}
	
	}

	
		
	/**
	 * Makes one lexicon call per pronunciation and keeps going after a failure. It returns false
	 * if any call returns nonzero, and true for an empty array, where no call is made. With the
	 * base addWordToLexicon, any pronunciation makes it return false.
	 */
	protected boolean addWord(Word word)
	{
		String pronArray[] = word.getPronunciations();
		
		boolean success = true;
		
		for(int i = 0; i < pronArray.length; i++)
		{
			String phones = pronArray[i];
			
			int result = addWordToLexicon(
				word.getWrittenForm(),
				phones,
				lexiconCategoryOf(word.getCategories()));
			
			if(result !=0) // error occurred
				success = false;	
			
		}
		
		return success;
		
		
	}
	
	
	
	
	protected void removeWord(Word word)
	{
		
		// The result code is ignored, so removal failures don't reach the caller.
		removeWordFromLexicon(
			word.getWrittenForm(),
			 lexiconCategoryOf(word.getCategories()));
		
		
	}
	

	protected int addWordToLexicon(
		String word, String phones,int categories)
	{
	
		// A nonzero result is a failure, and addWord reads it that way.
		return -1; //  error has occurred - not implemented!
	
	}
	
	protected int removeWordFromLexicon(
		String word,int categories)
	{
	
		return -1; //  error has occurred - not implemented!
	
	}
	
	
	
	protected Word[] getWords(String writtenForm)
	{
		
		return null;
	}
	
	protected static String normalizeText(String text)
	{
		// The text is returned unchanged.
		return text;
	}
	//
    // CGNotifier manages engine state listeners 
    

    void addNotifier(CGNotifier notifier)
    {
		// The vector is created on first add. Duplicates are kept, and removeElement drops only
		// the first occurrence.
		if (notifiers == null)
		{
			notifiers = new Vector();
		}
		notifiers.addElement(notifier);
    }
    

    void removeNotifier(CGNotifier notifier)
    {
		if (notifiers == null)
		{
			return;
		}
		notifiers.removeElement(notifier);
    }
	
    public void addEngineListener(EngineListener el)
    {
		if(engineListeners == null)
		{
			// A listener added twice gets every event twice.
			engineListeners = new Vector();
		}
		engineListeners.addElement(el);
    }
    

    public void removeEngineListener(EngineListener el)
    {
		if(engineListeners == null)
		{
			return;
		}
		engineListeners.removeElement(el);
    }
    
    

	
	
    protected void fireEngineEvent(int eventID) // not in JSAPI
    {
		try {
			
			// Listeners run synchronously on the caller's thread, and exceptions are printed
			// rather than passed on to the state-changing method.
			dispatchEngineEvent(eventID);
    
		} catch(Exception e) {
				e.printStackTrace();

		}
		
		
    }
    protected void dispatchEngineEvent(int eventID)
    {
	try
	{
		// Notifiers are told before EngineListeners. The size is re-read on every pass, so a
		// concurrent removal can make an element be skipped.
		if(notifiers != null)
		{
			// the vector may change while looping; out-of-range elements are skipped
	
			for(int i=0;i < notifiers.size();i++)
			{
				try
				{
	
					CGNotifier notifier = (CGNotifier)notifiers.elementAt(i);
					if(notifier != null)
					{
						notifier.engineStateChanged();
					}
				}
				catch(ArrayIndexOutOfBoundsException e) { }
			}
		}
		
		
		if(engineListeners != null)
		{
			// the vector may change while looping; out-of-range elements are skipped
			
			for(int i=0;i < engineListeners.size();i++)
			{
				try
				{
					EngineListener el = (EngineListener) engineListeners.elementAt(i);
					
					if(el != null)
					{
						notifyEngineListener(el, eventID);
					}
				}
				catch(ArrayIndexOutOfBoundsException e) { }
			}
		}
	}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}
		
		
		
	}
	
    synchronized protected void wakeWaiters()
    {
		// This must hold the monitor because notifyAll requires it. It wakes threads blocked in
		// waitEngineState, which wait on this same object.
		notifyAll();

    }
	
  //
  // dispatch engine events to the EngineListeners in the vector
  //
    protected void notifyEngineListener(EngineListener el, int eventID)
    {
		
		if(el == null)
			return;
			
		// Event ids not listed here are ignored. Each event is built fresh with both state
		// arguments 0.
		switch(eventID)
		{
			case EngineEvent.ENGINE_ALLOCATED :  
				el.engineAllocated(new EngineEvent(this, EngineEvent.ENGINE_ALLOCATED, 0, 0)); break;

			case EngineEvent.ENGINE_DEALLOCATED : 
				el.engineDeallocated(new EngineEvent(this, EngineEvent.ENGINE_DEALLOCATED, 0, 0)); break;

			case EngineEvent.ENGINE_ALLOCATING_RESOURCES : 
				el.engineAllocatingResources(new EngineEvent(this, EngineEvent.ENGINE_ALLOCATING_RESOURCES, 0, 0)); break;

			case EngineEvent.ENGINE_DEALLOCATING_RESOURCES :
				el.engineDeallocatingResources(new EngineEvent(this, EngineEvent.ENGINE_DEALLOCATING_RESOURCES, 0, 0)); break;

			case EngineEvent.ENGINE_PAUSED :
				el.enginePaused(new EngineEvent(this, EngineEvent.ENGINE_PAUSED, 0, 0)); break;

			case EngineEvent.ENGINE_RESUMED :
				el.engineResumed(new EngineEvent(this, EngineEvent.ENGINE_RESUMED, 0, 0)); break;

		}
		
		
    }
	
	
	public void resume() throws javax.speech.AudioException, javax.speech.EngineStateError
	{
		

        // This throws when deallocated or deallocating, and blocks while allocation is in
        // progress. The event fires even if the engine was already resumed.
        checkNotDeallocated();

		engineState &= ~PAUSED;
		engineState |= RESUMED;
		
		fireEngineEvent(EngineEvent.ENGINE_RESUMED);
	
	
	}
	
	
	public void pause() throws javax.speech.EngineStateError
	{
		

        checkNotDeallocated();

		engineState &= ~RESUMED;
		engineState |= PAUSED;
	
		fireEngineEvent(EngineEvent.ENGINE_PAUSED);

	}
	
	
	
	public void allocate() throws javax.speech.EngineException, javax.speech.EngineStateError 
	{
		
        
		// The deallocating check comes first, so an engine that is both deallocating and in
		// another state still gets the error.
		if(testEngineState(DEALLOCATING_RESOURCES)) // cannot allocate while deallocating
			throw new javax.speech.EngineStateError("Engine is still deallocating resources");
		
		if(testEngineState(ALLOCATED))
			return; // already allocated
		
		// Only ALLOCATING_RESOURCES is set here; ALLOCATED comes later, when a subclass calls
		// allocated().
		engineState &= ~DEALLOCATED;
		engineState |= ALLOCATING_RESOURCES ;
		
		fireEngineEvent(EngineEvent.ENGINE_ALLOCATING_RESOURCES);
		
	}
	
	
	public void deallocate() throws javax.speech.EngineException, javax.speech.EngineStateError
	{
		
		if(testEngineState(ALLOCATING_RESOURCES)) // cannot deallocate while allocating
			throw new javax.speech.EngineStateError("Engine is still allocating resources");
		
		if(testEngineState(DEALLOCATED))
			return; // already deallocated
		
		// Only DEALLOCATING_RESOURCES is set here; deallocated() finishes the move.
		engineState &= ~ALLOCATED;
		engineState |= DEALLOCATING_RESOURCES ;
		
		

		fireEngineEvent(EngineEvent.ENGINE_DEALLOCATING_RESOURCES);
		
		
	}
	


	
	
	/////////// private/protected methods ///////////
	
	protected boolean canSetAudioFormat()
	{
		
		return false; // not supported by this engine
		
	}
	
	protected AudioFormat getAudioFormat()
	{
		return null;
	}
	
	protected void setAudioFormat(AudioFormat format)
	
	{
		
		return;
		
	}

	protected void setPriority(int priority)
	{
	
	}
	
	public boolean isAudioDeviceValid() // check if the audio device is valid i.e. not missing
	{
		return true;
	}

	
	protected void allocated() 
	{
		// Pause and resume bits are left as they are.
		engineState &=  ~ALLOCATING_RESOURCES;
		engineState |= ALLOCATED;
		
		fireEngineEvent(EngineEvent.ENGINE_ALLOCATED);
	}
	
	protected void deallocated() 
	{
		// The assignment clears every other bit, including PAUSED and RESUMED.
		engineState = DEALLOCATED;
		fireEngineEvent(EngineEvent.ENGINE_DEALLOCATED);
	}
	
	

	public long getEngineState()
	{
	
		return engineState;
		
	}

	// determine whether the state combination is valid
    protected boolean legalState(long state)
    {
		if( ((state & DEALLOCATED & RESUMED) == 0) &&
			((state & ALLOCATED & DEALLOCATED) == 0) &&
			((state & ALLOCATED & ALLOCATING_RESOURCES) == 0) &&
			((state & DEALLOCATED & DEALLOCATING_RESOURCES) == 0) &&
			((state & PAUSED & RESUMED) == 0) )
		{
			return true;
		}
		else
			return false;
	}

	
	protected void checkNotDeallocated() throws EngineStateError
	{
		// If the wait for allocation is interrupted, the trace is printed and the method returns
		// without the engine being ALLOCATED.
		if(testEngineState(DEALLOCATED) || testEngineState(DEALLOCATING_RESOURCES)) { 
			
			throw new EngineStateError("Engine deallocated");
       } 
            else if (testEngineState(ALLOCATING_RESOURCES) ) 
            {
                // wait until allocation has finished
                try {
                    waitEngineState(ALLOCATED);
                } 
                    catch(InterruptedException e) {
	                    e.printStackTrace(System.err);
	                         
                 }
            }
                
	}
	
    public boolean testEngineState(long state) throws IllegalArgumentException
    {
		if(!legalState(state)) {
			throw new IllegalArgumentException();
		} else {
			// For example, ALLOCATED|PAUSED is true only when both bits are set, and a state of 0
			// is always true.
			if (state == (state & getEngineState()) ) { return(true); }
			else { return(false); }
		}
		
    }

    public void waitEngineState(long state) throws InterruptedException, IllegalArgumentException
    {
		if(!legalState(state)) {
			throw new IllegalArgumentException();
		}
		else if (testEngineState(state)) { 
			return;   }
		else {
			
			CGNotifier notifier = new CGNotifier(this, state);
			
			// The notifier is added and the state is re-tested while holding the monitor, so each
			// wake-up, spurious or not, re-checks the state before returning.
			synchronized(this) { // synchronize to avoid other threads from changing state here
								// while adding notifier
				this.addNotifier(notifier); 
				while(!testEngineState(state)) {
					wait();
				} // while
			}// synch
			// This runs after the monitor is released. An InterruptedException from wait skips it.
			this.removeNotifier(notifier);
			
			if(pendingException != null) // some exceptions should be thrown from here, delayed from
							// another thread

				{
					RuntimeException e = pendingException;
					pendingException = null;
					throw e;
				}
			
		} // else
	   } // sub
			
   

	

	public AudioManager getAudioManager()
	{
			
			return audioManager;
	}
	
	

	public  javax.speech.EngineModeDesc getEngineModeDesc() 
	{
		return engineModeDesc;
	}


	public javax.speech.EngineProperties getEngineProperties()
	{
		return engineProperties;
		
	}
	  	  
	public VocabManager getVocabManager() 
	{
		// Each call returns a new CGVocabManager bound to this engine.
		return new CGVocabManager(this);
	}
	


 }
