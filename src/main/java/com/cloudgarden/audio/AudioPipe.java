package com.cloudgarden.audio;

import java.io.IOException;

/**
 * class AudioPipe. This is used to connect an AudioSink to an AudioSource,
 * like a normal Java pipe - data written to the pipe can be read
 * again later.
 * 
 * If pauseInput is set (the default), the write() method will block until
 * there is enough free space in the buffer. Otherwise, the buffered
 * data is discarded when there is no space for new data.
 * 
 * AudioPipes can also be used on their own, like a normal Java pipe.
 * But they are also used by AudioServerSink and AudioServerSource to 
 * transmit data from client to server and from server to client.
 * 
 *
 */
public class AudioPipe extends DefaultAudioConnector {
	/**
	 * The pipe is a ring buffer: writePos chases readPos, and writeWrapped is true while the
	 * writer is one lap ahead of the reader.
	 */
	int unusedHead = 0;
	int unusedTail = 0;
	long unusedTotal = 0;
	long unusedCount = 0;
	private int bufferSize = 20000;
	/**
	 * setBufferSize swaps in a new array without copying the old contents into it.
	 */
	private byte[] buffer = new byte[bufferSize];
	
        //the pipe can run in two modes -
        //a) similar to java pipes, in which bytes received are held
        //until they are read out again. this mode is enabled
        //by setting pauseInput true.
        //b) in which buffered data is discarded if
        //there is no space in the buffer (pauseInput false).
	private boolean pauseInput = true;
	
	private Object readLock = new Object();
	private Object writeLock = new Object();
	
        //if set, the buffer is reset after the next write
	private boolean resetRequested = false;

	private boolean reading = false;//true if between read enter and exit
	private boolean writing = false;//true if between write enter and exit

        //if no more data is being written to the pipe, 
        //then further read requests should return -1
	private boolean inputClosed = false; 

        //set once the end of the stream has been reported,
        //then -1 is returned by every read
	private boolean endOfStream = false;
	
	
	//only the write method changes writePos
	//only the read method changes readPos
	private int writePos = 0;
	private int readPos = 0;
	private boolean writeWrapped = false;
	private int totalWritten = 0;
	
	private static final boolean debugFlag = false;
        
        public void setBufferSize(int bufferSize)
        {
            this.bufferSize = bufferSize;
            buffer = new byte[bufferSize];
        }
        
        public int getBufferSize()
        {
            return bufferSize;
        }
	
	/**
	 * Get total unread bytes in pipe
	 */
	public int getUnreadBytes(){
		// While wrapped, the writer is one lap ahead, e.g. bufferSize 20000, readPos 19000,
		// writePos 500 gives 1500 unread bytes.
		if( writeWrapped )
			return  writePos + bufferSize - readPos;
		else
			return writePos - readPos;
	}
	
	/**
	 * Get number of bytes available for writing
	 */
	public int getFreeBytes(){
		if( writeWrapped )
			return readPos-writePos;
		else
			return (readPos + bufferSize) - writePos;
	}
	
	//move write position forward by given bytes - return true for success
	//if dontDoIt is set, only check whether there is room
	//(synchronized with advanceRead: both change writeWrapped)
	private synchronized boolean tryAdvanceWrite( int byteCount, boolean dontDoIt){
			
		// The >= tests keep at least one byte free, so at most bufferSize-1 bytes are held and
		// equal positions without a wrap always mean empty.
		if( writeWrapped && writePos + byteCount >= readPos ){
			return false;
		}

		if( !writeWrapped && writePos + byteCount >= readPos+bufferSize) {
			return false;
		}
		
		// Returns before any state changes, so the check and the later advance are separate calls.
		if( dontDoIt ) return true;

		writePos += byteCount;
		// Example: writePos 19500 plus 1000 becomes 500, with writeWrapped set.
		if( writePos >= bufferSize ){
			writePos -= bufferSize;
			writeWrapped = true;
		}
		totalWritten += byteCount;
		return true;
	}
	
	//move read position forward by at most the given bytes - returns the bytes available
	//if dontDoIt is set, only count the available bytes
	private synchronized int advanceRead( int byteCount, boolean dontDoIt) {
		int actualBytes = byteCount;
		int unreadBytes = getUnreadBytes();
		if( unreadBytes < actualBytes ) actualBytes = unreadBytes;
		if( actualBytes == 0 || dontDoIt ) return actualBytes;
		
		readPos += actualBytes;
		// The reader crossing the end catches up to the writer's lap, so the wrap flag clears.
		if( readPos >= bufferSize ){
			readPos -= bufferSize;
			writeWrapped = false;
		}
		return actualBytes;
	}
        
        
        public void setPauseInput(boolean pauseInput)
        {
            this.pauseInput = pauseInput;
        }
        
        public boolean getPauseInput()
        {
            return pauseInput;
        }
	
	/**
	 * Read from buffer, or wait until data is available.
	*/
	public int read(byte[] tobuffer, int start,int n) throws IOException{
		
		beforeTransfer();
		int len;
		reading = true;
		
		// Once set, endOfStream makes every later read return -1 at once.
		if( endOfStream ){
			active = false;
			return -1;
		}
		
		//Check if connector is closed
		if( inputClosed  && getUnreadBytes() == 0 ){
			// Clearing inputClosed here means the -1 event is sent to listeners only once.
			inputClosed = false;
			endOfStream = true;
			active = false;
			notifyTransfer( tobuffer, start, -1, TransferEvent.READ);
			return -1;
		}
		
		
		// A read waits for at least two bytes unless input has been closed; after that break len
		// may be 0 or 1.
		while( (len = advanceRead( n , true )) < 2 ){
			//wait until data is available in buffer
			if( inputClosed ) break;
			try {
				synchronized(readLock){
					//checked again under the lock, so a write's notify cannot come in between
					if( advanceRead( n , true ) < 2 && !inputClosed ) readLock.wait(5000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Example of the split copy: readPos 19000 and len 1500 give part2 500, so 1000 bytes come
		// from the end and 500 from the start.
		if( readPos+len < bufferSize )
			System.arraycopy( buffer, readPos, tobuffer, start, len );
		else{
			int part2 = readPos + len - bufferSize;
			System.arraycopy( buffer, readPos, tobuffer, start, len-part2 );
			System.arraycopy( buffer, 0, tobuffer, start+len-part2, part2 );
		}
		
		// readPos moves only after copying, so a writer cannot overwrite bytes still being copied.
		advanceRead( len, false );
		
		// Wakes one writer waiting for free space.
		synchronized( writeLock ){
			writeLock.notify();
		}
		reading = false;
                //notify transfer listeners
		notifyTransfer(tobuffer, start, len, TransferEvent.READ);
		
		return len;
	}
	
	/**
	 * Write to buffer. Callers must themselves guarantee
	 * no overflow, or they will be getting IOExceptions.
	*/
	public int write(byte[] frombuffer, int start,int n) throws IOException{
		
		// A negative length or null array marks the end of input; the reader is woken so it can
		// return -1 once the buffer is drained.
		if( n < 0 || frombuffer == null ){
			inputClosed = true;
			synchronized( readLock ){
				readLock.notify();
			}
			notifyTransfer( frombuffer, start, -1, TransferEvent.WRITE);
			return -1;
		}
		
		writing = true;
		// At most bufferSize-1 bytes fit, so a chunk this large could never be written.
		if( n >= bufferSize )
			throw new IOException("Buffer not big enough for "+n+" bytes");
		
		if( pauseInput ){
			while( !tryAdvanceWrite( n , true ) ){
				//wait until free space in buffer
				try {
					synchronized(writeLock){
						//checked again under the lock, so a read's notify cannot come in between
						if( !tryAdvanceWrite( n , true ) ) writeLock.wait(  );
					}
				} catch (InterruptedException e) {
				}
			}
		}else{
			// Without pausing, all unread data is dropped to make room for the new chunk.
			if( !tryAdvanceWrite( n , true ) ){
				System.out.println("No space for audio data - resetting");
				reset();
			}
		}
		
		if( writePos + n > bufferSize ){
			int part2 = writePos + n - bufferSize;
			System.arraycopy( frombuffer, start, buffer, writePos, n-part2 );
			System.arraycopy( frombuffer, start+n-part2, buffer, 0, part2 );
		}else{
			System.arraycopy(frombuffer, start, buffer, writePos, n);
		}
		
		
		// Advanced only after the copy, so a reader never sees bytes before they are written.
		tryAdvanceWrite( n , false );

		if( resetRequested )
			reset();
		
		synchronized( readLock ){
			readLock.notify();
		}
		writing = false;	
		//notify transfer listeners
		notifyTransfer(frombuffer, start, n, TransferEvent.WRITE);
		return n;
	}

	private void reset() {
		writePos = 0;
		readPos = 0;
		writeWrapped = false;
		resetRequested = false;
	}
}
