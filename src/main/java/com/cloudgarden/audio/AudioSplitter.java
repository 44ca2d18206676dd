package com.cloudgarden.audio;

import java.io.IOException;
import java.util.Vector;

/**
 * class AudioSplitter
 * Connects 1 source to many sinks.
 *
 * 
 */
public class AudioSplitter 
extends DefaultAudioSink  
implements AudioSource 
{
    
    //Sinks to send data to
    private Vector sinks = new Vector();
    /**
     * Each written chunk goes to every sink in the order they were added.
     */
    private boolean sending = false;
    
    
    byte[] buffer = new byte[5000];
    
    public AudioSplitter(){
    }
    
    public void addSink( AudioSink sink ) 
    throws IOException
    {
        // Duplicates are not checked, so a sink added twice receives every chunk twice.
        sinks.addElement( sink );
        sink.setSource( this );
    }
    
    
    public int getSinkCount(){
        return sinks.size();
    }
    
    public boolean removeSink( AudioSink sink ){
        // Removing a sink does not clear the source set on it.
        return sinks.removeElement(sink);
    }
    
    public int write(byte[] bytes, int start, int length) 
    throws IOException
    {
        beforeTransfer();
        int len = 0;
        
        for(int i = 0; i < sinks.size(); i++){
            int l = ((AudioSink)sinks.elementAt(i)).write(bytes,start,length);
            // Sums positive counts only: two sinks each taking 100 bytes return 200. Zero or
            // negative results are not counted.
            if(l > 0) len+=l;
        }
        
        //a length of -1 marks the end of the stream
        if(length == -1){
            // The -1 has already been passed to every sink; clearing active lets drain return.
            len = -1;
            active = false;
        }
        
        receiving = false;
        
        return len;
    }
        
    /**
     * Start sending the data to the sinks.
     */
    public void startSending() throws IOException {
        // Active stays true until a -1 write or stopSending.
        active = true;
        sending = true;
        //start any sinks that are themselves sources
        for(int i = 0; i < sinks.size(); i++){
            AudioSink as = (AudioSink)sinks.elementAt(i);
            if(as != null && as instanceof AudioSource){
                ((AudioSource)as).startSending();
            }
        }
    }    
    
    public void drain() throws IOException {
        // Polls every 200 ms until the end-of-stream write or stopSending.
        while (active) {
            try {
                Thread.currentThread().sleep(200);
            }
            catch (InterruptedException ex1) {}
        }
    }
    
    /**
     * Does not read anything - always returns 0.
     *
     * @param buffer byte[] The buffer to put the bytes into
     * @param start int The offset in the byte buffer
     * @param length int The number of bytes to read
     * @return int Always 0
     */
    public int read(byte[] buffer, int start, int length) throws IOException {
        return 0;
    }
    
    /**
     * Does not read anything - always returns 0.
     *
     * @param buffer byte[] The buffer to put the bytes into
     * @param length int The number of bytes to read
     * @return int Always 0
     */
    public int read(byte[] buffer, int length) throws IOException {
        return 0;
    }
    
    /**
     * Are we currently sending
     */
    public boolean isSending() {
        // Reports active, not the sending field.
        return active;
    }
    
    /**
     * Stop sending the data
     */
    public void stopSending() {
        active = false;
    }
    
    /**
     * Does nothing - sinks are added with addSink.
     */
    public void setSink(AudioSink sink) {
    }    
    
    /**
     * Not supported - use getSinks instead
     */
    public AudioSink getSink() {
        throw new RuntimeException("Cannot call this method - use the getSinks method instead");
    }
    
    public Vector getSinks(){
        // Returns the list itself, so changes to it change which sinks receive data.
        return sinks;
    }
    
    public void setBufferSize(int size){
        buffer = new byte[size];
    }
   
}
