/*
 * Plays an MP3 file on a background thread and reports completion to one listener. play opens the
 * file as a buffered stream, gets the system default audio device, wraps both in a ThreadedPlayer
 * and starts a new thread running it. The listener is handed over when play creates the player, so
 * addMp3Listener must come before play. pause and stop act on the current player only.
 */
package javazoom.jl.player;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.JavaLayerException;

public class Mp3Player
{
    // the threaded player
    private ThreadedPlayer player = null;
    
    // player thread
    private Thread playerThread = null;
    
    /**
     * Only one listener is held; a later call replaces it.
     */
    Mp3EventListener interestedParty;
    
    public Mp3Player()
    {
        System.out.println( "Creating mp3 player..\n" );   
    }
    
    public void addMp3Listener( Mp3EventListener mel )
    {
        this.interestedParty = mel;
    }
    
    public void play( String filename ) throws IOException, JavaLayerException
    {
        // Closes any earlier playback before the new file starts.
        if( player != null )
            player.close();
        
        System.out.println( "Playing " + filename + "..." );
        
        InputStream is = getInputStream(filename);
        AudioDevice dev = getAudioDevice();
        
        // create threaded player
        player = new ThreadedPlayer( is, dev );
        // A null listener is allowed; ThreadedPlayer then sends no event.
        player.addMp3Listener( this.interestedParty );
        playerThread = new Thread(player);
        playerThread.start(); 
    }
    
    public void pause()
    {
        // pause toggles, so a second call resumes; it does nothing once the thread has finished.
        if( player != null && playerThread.isAlive() )
            player.pause();
    }
    
    public void stop()
    {
        if( player != null )
            player.stop();
        
        // Clearing the reference makes pause and stop do nothing until the next play.
        player = null;
    }
    
    private InputStream getInputStream( String filename )
        throws IOException
    {
        // A missing file throws here, and the exception reaches play's caller.
        FileInputStream fis = new FileInputStream( filename );
        BufferedInputStream bis = new BufferedInputStream( fis );
        return bis;        
    }
    
    private AudioDevice getAudioDevice() throws JavaLayerException
    {
        // use the javalayer factory to create the system default audio device
        return FactoryRegistry.systemRegistry().createAudioDevice();
    }
}
