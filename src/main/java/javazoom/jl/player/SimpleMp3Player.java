/*
 * Plays an MP3 file on a background thread, with no listener support. play opens the file as a
 * buffered stream, gets the default audio device and starts a ThreadedPlayer on a new thread.
 * Unlike Mp3Player, play throws nothing: any failure while opening the file, getting the device or
 * building the player is caught and printed. pause toggles the current player and stop ends it,
 * and a new play first closes whatever was playing.
 */
package javazoom.jl.player;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.JavaLayerException;

/**
 * A reference implementation of mp3 player.
 */
public class SimpleMp3Player
{    
    // the threaded player
    private ThreadedPlayer player = null;
    
    // player thread
    private Thread playerThread = null;
    
    public SimpleMp3Player()
    {
        System.out.println( "Creating mp3 player..\n" );   
    }
    
    /**
     * make sure filename exists before passing in
     */
    public void play( String filename )
    {
        // The previous player is closed so its thread ends before the new one starts.
        if( player != null )
            player.close();
        
        // Every exception from the steps below lands in the catch, so play never reports a failure
        // to its caller.
        try
        {   
            InputStream is = getInputStream(filename);
            AudioDevice dev = getAudioDevice();
            
            // create threaded player
            player = new ThreadedPlayer( is, dev );
            // The thread reference lets pause check whether decoding is still running.
            playerThread = new Thread(player);
            playerThread.start(); 
            
            // Printed only after the thread has started, so it appears only when setup succeeded.
            System.out.println( "Playing " + filename + "..." );            
        }
        catch( Exception e )
        {
            // handle problem playing file
            System.out.println( "Problem playing..." + filename );
        }
    }
    
    public void pause()
    {
        // Toggles, so two calls resume playback; it is skipped once the thread has ended.
        if( player != null && playerThread.isAlive() )
            player.pause();
    }
    
    public void stop()
    {
        if( player != null )
            player.stop();
        
        // After this, pause and stop do nothing until play is called again.
        player = null;
    }
    
    private InputStream getInputStream( String filename )
        throws IOException
    {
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
