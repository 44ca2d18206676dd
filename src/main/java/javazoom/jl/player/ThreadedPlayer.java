/*
 * Runs a Player on its own thread so that playback can be paused. run calls play, which decodes
 * through the overridden decodeFrame, and that method waits on this object's monitor while the
 * paused flag is set. pause and close change the flag under the same lock and call notifyAll to
 * wake the waiting decoder. When play returns, run sends an event only if the stream was played to
 * the end.
 */
package javazoom.jl.player;

import java.io.InputStream;

import javazoom.jl.decoder.JavaLayerException;

public class ThreadedPlayer extends Player implements Runnable
{    
    /**
     * The single listener; null means no event is sent.
     */
    Mp3EventListener interestedParty = null;
    
    private boolean paused = false;
    
    public ThreadedPlayer(InputStream stream, AudioDevice device)
            throws JavaLayerException 
    {
        super( stream, device );
    }
    
    public void addMp3Listener( Mp3EventListener listener) {
        interestedParty = listener;
    }

    
    public void notifyMp3EventListener() {
        if (interestedParty != null) {
            interestedParty.mp3EventHandler (new Mp3Event(this));
        }
    }

    /**
     * Halts decoding; a second call resumes it.
     */
    public synchronized void pause() {
        paused = !paused;
        // Wakes a decoder waiting in decodeFrame so it checks the flag again.
        notifyAll();
    }

    /**
     * Ends playback; no completion event follows.
     */
    public void stop() {
        close();
    }

    /**
     * Closes the player; a paused decoding thread wakes and ends, with no completion event.
     */
    public synchronized void close() {
        // Clearing the flag before waking stops the loop in decodeFrame from waiting again, so the
        // thread can end.
        paused = false;
        notifyAll();
        super.close();
    }

    protected boolean decodeFrame() throws JavaLayerException {
        // The lock is held only for the pause check, so pause and close are not blocked while a
        // frame is decoded.
        synchronized (this) {
            while (paused) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Returning false ends decoding when the thread is interrupted during a pause.
                    return false;
                }
            }
        }
        return super.decodeFrame();
    }

    public void run()
    {
        try
        {
            play();            
            // After close or stop the stream is not complete, so no event is sent.
            if( this.isComplete() ) {
               notifyMp3EventListener();
        }
        }
        catch( Exception ex ) {} //TODO: Log this
    }
}
