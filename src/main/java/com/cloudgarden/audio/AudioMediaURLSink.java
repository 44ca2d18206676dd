package com.cloudgarden.audio;

import java.io.IOException;
import java.net.URL;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.protocol.FileTypeDescriptor;

public class AudioMediaURLSink extends DefaultAudioSink implements ControllerListener,
		DataSinkListener {

	protected URL url;

	Object lock = new Object();

	Object monitor = new Object();

	boolean endOfStream = false;

	boolean successful = true;

	AudioPipe pipe=null;
	String contentType;
  private final boolean closed=false;	
  CGPullBufferDataSource dataSource;
  boolean keepOpen=false;
  
  
public AudioMediaURLSink (URL u,String contentType) { 	
  	  	this.contentType=contentType;
	this.url=u;
	this.active=true;
  }

public void setKeepOpen(boolean b) {
keepOpen=b;
if (dataSource!=null) dataSource.setKeepOpen(b);
}

public boolean getKeepOpen(){
return(keepOpen);
}

/**
 * The processor and data sink are built on a separate thread because it waits on lock until the
 * file is written.
 */
private void startSaving() throws IOException {
	
		pipe=new AudioPipe();
	pipe.setAudioFormat(super.audioSource.getAudioFormat());

	Runnable saver= new Runnable() { 
			public void run( ) {
				try {
					MediaLocator al = new MediaLocator(url);
					
					// Assigned only inside the thread; it takes the keepOpen set before.
					dataSource=new CGPullBufferDataSource(pipe);
					dataSource.setKeepOpen(keepOpen);

					FileTypeDescriptor outputType = new FileTypeDescriptor(contentType);
					// No format is forced; JMF chooses whatever the output content type needs.
					ProcessorModel ppm = new ProcessorModel(dataSource,null,outputType);
					Processor processor = Manager.createRealizedProcessor(ppm);
					
					processor.addControllerListener(AudioMediaURLSink.this);
					
					DataSink dataSink = Manager.createDataSink(processor.getDataOutput(), al);
					dataSink.open();
					dataSink.addDataSinkListener(AudioMediaURLSink.this);
					dataSink.start();
					
					processor.start();
					// wait until the data sink reports end of stream or an error
					synchronized (lock) {
						// The timed wait rechecks the flag every 500 ms so a missed notify cannot
						// block forever.
						while (!endOfStream)
							  lock.wait(500);
					}
					
					dataSink.stop();
					dataSink.close();
			
		
				}
				catch(Exception e) {
					e.printStackTrace();
					successful = false;
				}
		// A failure is kept in pendingException instead of being thrown, since no caller is
		// waiting on this thread; drain and the next write throw it.
		if (!successful) pendingException=new IOException("Failed to save file");
		active=false;
		// Nobody reads the pipe any more: it is emptied, so that a write waiting for room
		// returns, and the next write throws the failure.
		if (!successful && pipe.getUnreadBytes()>1) {
			try { pipe.read(new byte[pipe.getBufferSize()],0,pipe.getBufferSize()); } catch (IOException e) {}
		}
			}
	};
	Thread saverThread=new Thread(saver);
	saverThread.start(); // fire and forget
}



	public void dataSinkUpdate(DataSinkEvent ev) {
		if (ev instanceof EndOfStreamEvent) {
			synchronized (lock) {
				endOfStream = true;
				lock.notifyAll();
			}
		} else if (ev instanceof DataSinkErrorEvent) {
			synchronized (lock) {
				endOfStream = true;
				successful = false;
				lock.notifyAll();
			}
		}
	}

	public void controllerUpdate(ControllerEvent ev) {
		if (ev instanceof EndOfMediaEvent) {
			ev.getSourceController().close();
		}
	}

	public int write(byte[] bdata, int boff, int bleng) throws IOException {
		checkPendingException();
// The save thread starts on the first write, using the source format known at that time.
if (pipe==null) 
startSaving();
eof=false;
notifyTransfer(bdata, boff, bleng,TransferEvent.WRITE);

		return (pipe.write(bdata, boff, bleng));
		
	}
}
