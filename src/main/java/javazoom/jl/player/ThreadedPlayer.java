package javazoom.jl.player;

import java.io.InputStream;

import javazoom.jl.decoder.JavaLayerException;

public class ThreadedPlayer extends Player implements Runnable
{    
    Mp3EventListener interestedParty = null;
    
    public ThreadedPlayer(InputStream stream, AudioDevice device)
            throws JavaLayerException 
    {
        super( stream, device );
    }
    
    public void addMp3Listener( Mp3EventListener mp3) {
        interestedParty = mp3;
    }

    
    public void notifyMp3EventListener() {
        if (interestedParty != null) {
            // The listener runs on the playback thread, not on the caller's thread.
            interestedParty.mp3EventHandler (new Mp3Event(this));
        }
    }

    public void run()
    {
        try
        {
            play();            
            // The listener is told only when playback ran to the end, not when it was stopped or
            // an exception was thrown.
            if( this.isComplete() ) {
               notifyMp3EventListener();
        }
        }
        catch( Exception ex ) {} //TODO: Log this
    }
}
