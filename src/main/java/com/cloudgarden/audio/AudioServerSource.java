package com.cloudgarden.audio;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;

import javax.sound.sampled.AudioFormat;

/**
 * A remote audio input channel.
 *
 */
public class AudioServerSource extends AudioServer 
implements AudioInputServerI, AudioSource{
    
        /**
         * Remote clients push data in with acceptBytes, and the local side reads it from the pipe
         * or receives it through the sink.
         */
        private boolean receiving = false;
		
		private boolean idle = false;
       
        protected boolean firstWrite = true;
        
        protected boolean eventOnNextWrite = false;
        
		private AudioSink sink;
		//The pipe buffers the data received from clients
		//and passes it on to the sink.
		private AudioPipe pipe = new AudioPipe();
		
		public void setBufferSize (int size) {
			pipe.setBufferSize( size	);
		}

		/**
		 * This constructor does not bind the server.
		 */
		private AudioServerSource()throws RemoteException
		{}
		
		public AudioServerSource(String name, InetAddress allowedAddress,int port) throws
		RemoteException
		{
			super(name,allowedAddress,port);
		}
		
		
		public void setSink(AudioSink sink) 
		throws IOException
		{
			// A null sink always passes, so the pipe can be disconnected; the same sink again is
			// ignored. Format and content type reach the pipe before it is connected.
			if(sink == null || !sink.equals(this.sink)){
				this.sink = sink;
                pipe.setAudioFormat( getAudioFormat() );
                pipe.setContentType( getContentType() );
				pipe.setSink(sink);
				if(sink != null) sink.setSource(this);//set the source of the passed sink to this object
			}
		}
		
		/**
		 * Gets the downstream sink of audio data for this source
		 *
		 * @return AudioSink
		 */
		public AudioSink getSink(){
			return sink;
		}    
    

		/**
		 * This is the method that receives data from clients.
		 */
		public synchronized int acceptBytes(byte[] buffer, int start, int length)
		throws RemoteException
		{
		String clientAddress = null;
        
        if(allowedAddress != null)verifyClientAddress();
        
			try{
				clientAddress = RemoteServer.getClientHost();
			}catch(Exception e){e.printStackTrace();} 
            
			// Once the server is closed, incoming data is dropped and -1 returned.
			if(closed)return -1;
            
				try{
					// Listeners hear of the chunk before the write, even if the write then fails.
					notifyBytesTransferred(clientAddress,buffer,start,length,
						TransferEvent.WRITE);
					int len = pipe.write(buffer,start,length);
					// Cleared only after a successful write.
					firstWrite = false;
					return len;
				}catch (IOException e) {
					throw new RemoteException("Error accepting bytes ",e);
				}
		}

    
		public void stopSending(){
			pipe.stopSending();
            // A sink that is itself a source is stopped too, so the whole chain stops.
            if(sink != null && sink instanceof AudioSource){
                ((AudioSource)sink).stopSending();
            }
		}
		
		public void startSending() throws IOException {
			pipe.startSending();
            if(sink != null && sink instanceof AudioSource){
                ((AudioSource)sink).startSending();
            }            
		}
    
		public boolean isSending(){
			return pipe.isSending();
		}
    
		public void drain() throws IOException {
			pipe.drain();
		}
    
		public int read(byte[] tobuffer, int size) throws IOException {
			return read( tobuffer, 0, size ); 
		}
				
		public int read(byte[] tobuffer, int start, int size)
		throws IOException 
		{
			int len =  pipe.read(tobuffer, start, size); 
			// Listeners also receive the -1 length at end of stream.
			notifyTransfer(tobuffer,start,len,TransferEvent.READ);
			return len;
		}

		public boolean isWaiting(){
			return pipe.isWaiting();
		}
        
		public void setPaused(boolean paused){
			pipe.setPaused( paused );
		}
    
		public boolean isPaused(){
			return pipe.isPaused();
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
            if(sink != null){
                // A converter takes this as its incoming format; other sinks take it as their own
                // format.
                if(sink instanceof AudioConverter){
                    ((AudioConverter)sink).setIncomingAudioFormat(af);
                }else{
                    sink.setAudioFormat(af);
                }
            }
        }
        
        /**
         * Sets the content type (mime type) of audio data, if available,
         * and passes it on to the sink.
         */
        public void setContentType(String contentType)
        {
            this.contentType = contentType;
            try{
                if(sink != null){
                    if(sink instanceof AudioConverter){
                        ((AudioConverter)sink).setIncomingContentType(contentType);
                    }else{
                        sink.setContentType(contentType);
                    }
                }
            }catch(Exception e){
                // Failures in the sink are only printed, since this method declares no exception.
                e.printStackTrace();
            }
        }        
        
        /** Returns ability of service to change format of data */
        public boolean canSetAudioFormat(){
            return sink == null || sink.canSetAudioFormat();
        }        
}
