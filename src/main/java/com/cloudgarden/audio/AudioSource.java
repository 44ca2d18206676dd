package com.cloudgarden.audio;

import java.io.IOException;

/**
 * Interface: AudioSource
 * This interface allows data to travel in
 * a "pull" fashion - the request for data
 * comes from the client, and the server
 * merely responds to this.
 *
 */
public interface AudioSource extends AudioObject{
	
	
    /**
     * Read bytes into the buffer.
     * An offset and length are specified, allowing buffer chunks to be reused.
     *
     * @param buffer byte[] The buffer to put the bytes into
     * @param start int The offset in the byte buffer
     * @param length int The number of bytes to read
     * @return int The number of bytes actually read
     */
    int read(byte[] buffer, int start, int length) throws IOException;
    
    /**
     * Read bytes into the buffer.
     * This request is equivalent to 'read(buffer,0,length)' - bytes read into beginning
     * of buffer.
     *
     * @param buffer byte[] The buffer to put the bytes into
     * @param length int The number of bytes to read
     * @return int The number of bytes actually read
     */
    int read(byte[] buffer, int length) throws IOException;
    
    /**
     * Start sending the data asynchronously to the sink.
     */
    void startSending() throws IOException;
    
    /**
     * Stop sending the data
     */
    void stopSending();
    
    /**
     * Are we currently sending
     */
    boolean isSending();
    
    /**
     * Set the sink that receives the data of this source.
     */
    void setSink(AudioSink as) throws IOException;
    
    /**
     * Get the sink for this source
     */
    AudioSink getSink();
}
