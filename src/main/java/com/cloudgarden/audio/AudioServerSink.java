package com.cloudgarden.audio;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;

import javax.sound.sampled.AudioFormat;

/**
 * A remote audio output channel.
 *
 */
public class AudioServerSink extends AudioServer 
implements AudioOutputServerI, AudioSink{

		
    //true while a client is fetching bytes
    private boolean fetching=false;
    
    /**
     * A local source writes into the pipe here, and remote clients pull the data out with
     * getBytes.
     */
    private boolean receiving = false;
    
    protected boolean idle = false;
    
    protected boolean pollingDisabled = true;

	//this is the true source of data
	private AudioSource source = null;
	//this pipe allows us to receive data from the source.
	private AudioPipe pipe = new AudioPipe();


    public AudioServerSink() 
    throws RemoteException
    {
        super();
    }
    
    public AudioServerSink( String name, InetAddress allowedAddress,int port )
    throws RemoteException
    {
        super(name,allowedAddress,port);
    }    
    
    public void setBufferSize(int size)
    {
        pipe.setBufferSize(size);
    }
    
    
	public void setSource(AudioSource source) 
	throws IOException 
	{
		// Setting the same source again does nothing, so a source that calls setSource back from
		// setSink does not recurse.
		if(this.source != null && this.source.equals(source))return;
		this.source = source;
		//Set the source of the pipe to the passed source.
		pipe.setSource(source);
		//And set the sink of the (real) source to this object.
		source.setSink( this );
	}

    /**
     * Gets the source of audio data for this sink
     *
     * @return AudioSource
     */
    public AudioSource getSource(){
        return source;
    }
    
    /**
     * Pauses or resumes the pipe.
     */
    public void setPaused(boolean paused)
    {
        pipe.setPaused(paused);
    }
    
    public boolean isPaused(){
    	return pipe.isPaused();
    }
        
        
    /**
     * This is the method called by the remote client when
     * a client connects and attempts to read audio data.
     *
     * Returns null when no bytes could be read.
     *
     * @param size int
     * @throws RemoteException
     * @return byte[]
     */
    public byte[] getBytes(int size)
    throws RemoteException
    {
    String clientAddress = null;
    
    	try{
    		clientAddress = RemoteServer.getClientHost();
    	}catch(Exception e){e.printStackTrace();}
        if(allowedAddress != null)verifyClientAddress();
        if(closed) throw new RemoteException("The channel has been closed on the server");
        
        // A non-positive size returns null without touching the pipe.
        if(size <= 0){
            return null;
        }
        //the pipe never holds more than its buffer size
        size = Math.min(size, pipe.getBufferSize());
        
        //a new array for each reply: RMI sends it after this returns, while another client's
        //call may already be in here
        byte[] buffer = new byte[size];
        
        int len = 0;
        // Stays true while the call is blocked in pipe.read; drain waits on it.
        fetching = true;
        try{
        	len = pipe.read(buffer,0,size);
		    notifyBytesTransferred(clientAddress,buffer,0,len,TransferEvent.READ);
		}catch (IOException e) {
		    throw new RemoteException("Error reading from source",e);
		}finally{
		    fetching = false;
		}

        // Both end of stream (-1) and an empty read come back to the client as null.
        if(len <= 0){
            return null;
        }
		// Trimmed so the client receives exactly len bytes.
		if( len != size ){
			byte[] bufferCopy = new byte[len];
			System.arraycopy(buffer,0,bufferCopy,0,len);
			return bufferCopy;
		}else{
			return buffer;
		}
    
    }
    
    /**
     * Polls every 200 ms until no getBytes call is inside the pipe read; it does not wait for the
     * pipe to empty.
     */
    public void drain() throws IOException {
        while (fetching) {
            try {
                Thread.currentThread().sleep(200);
            }
            catch (Exception ex) {}
        }
    }

    
    public boolean isWaiting()
    {
    	return pipe.isWaiting();
    }
    
    public int write(byte[] buffer, int length) 
    throws IOException 
    {
        return write(buffer, 0, length);
    }
    
    
    
	/**
	 * Synchronized so that chunks from different threads enter the pipe whole; listeners hear of a
	 * chunk before the write, which may block.
	 */
	public synchronized int write(byte[] bytes, int offset, int length) 
	throws IOException
	{
		notifyTransfer(bytes,offset,length,TransferEvent.WRITE);
		return pipe.write(bytes, offset, length);
	}
    
    /**
     * Sets the audioFormat of the source of 
     * audio data.
     *     
     * Pass null in to unset format.
     */
    public void setAudioFormat(AudioFormat af)
    throws IOException
    {
        this.audioFormat = af;
        if(source != null) 
            source.setAudioFormat(af);
    }    
    
    
    /** Returns ability of service to change format of data */
    public boolean canSetAudioFormat(){
        return source == null || source.canSetAudioFormat();
    }
    
}
