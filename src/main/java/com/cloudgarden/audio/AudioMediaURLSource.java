/*
 * startSending opens a JMF DataSource on url and attaches a CGDataSink that fills an AudioPipe.
 * read drains that pipe and turns any negative count into -1. read must follow startSending,
 * because pipe is null until then.
 */
package com.cloudgarden.audio;

import java.io.IOException;
import java.net.URL;

import javax.media.DataSink;
import javax.media.Manager;
import javax.media.protocol.DataSource;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A source of audio data coming from a URL
 */
public class AudioMediaURLSource extends DefaultAudioSource {
	URL url;
	
	AudioPipe pipe=null; 		
	DataSink dataSink;

	public AudioMediaURLSource(URL u,AudioFormat fmt) 
		throws UnsupportedAudioFileException, IOException {
		this.url=u;
		this.audioFormat=fmt;
	}

	public int read(byte[]bdata,int boff,int bleng) throws IOException { 
		int val=pipe.read(bdata,boff,bleng);
		if (val<0) val=-1;
		notifyTransfer(bdata,boff,val,TransferEvent.READ);
		return(val);
	}
	
	public void startSending() throws IOException {
		try {
			pipe=new AudioPipe();
			pipe.setAudioFormat(audioFormat);
			pipe.setContentType(getContentType());
			DataSource ds = Manager.createDataSource(url);
			dataSink=new CGDataSink(pipe);
			dataSink.setSource( ds);
			dataSink.open();
			// The URL source is started before the data sink that consumes it.
			ds.start();
			dataSink.start();
			}
			catch(Exception e) {
				e.printStackTrace();
				throw new IOException(e.toString());
			}
		
		// Reached only when the pipe, source and data sink were all set up without an exception.
		super.startSending();
	}
}
