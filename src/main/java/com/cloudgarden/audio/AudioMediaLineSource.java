/*
 * startSending finds the first JMF capture device that offers a linear format derived from
 * audioFormat. It connects that device's DataSource to a CGDataSink that fills an AudioPipe, and
 * read then drains the pipe. read must follow startSending, because pipe is null until then.
 */
package com.cloudgarden.audio;

import java.io.IOException;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.protocol.DataSource;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A source of audio data coming from a JMF capture device.
 */
public class AudioMediaLineSource extends DefaultAudioSource {
	
	AudioPipe pipe=null; 		
	DataSink dataSink;

	public AudioMediaLineSource(AudioFormat fmt) 
		throws UnsupportedAudioFileException, IOException {
		this.audioFormat=fmt;
	}

	public int read(byte[]bdata,int boff,int bleng) throws IOException { 
		// Any negative count is turned into -1, and that value is also passed to the transfer
		// listeners.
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
		
			int bigEndian=javax.media.format.AudioFormat.LITTLE_ENDIAN;
			int signed=javax.media.format.AudioFormat.SIGNED;
			if (audioFormat.isBigEndian())
			  		bigEndian=javax.media.format.AudioFormat.BIG_ENDIAN;
			// Every encoding other than PCM_SIGNED requests unsigned samples, and the channel
			// count is fixed at 1.
			if (audioFormat.getEncoding()!=AudioFormat.Encoding.PCM_SIGNED)
			  		signed=javax.media.format.AudioFormat.UNSIGNED;
			  		
			Format f=new javax.media.format.AudioFormat(
				javax.media.format.AudioFormat.LINEAR, 
				                    audioFormat.getSampleRate(),
				                    audioFormat.getSampleSizeInBits(), 
				                    1,
				                    	bigEndian
				                    		, signed
				                    );
		
			
			Vector devices=CaptureDeviceManager.getDeviceList(f);
			// Only the first matching device is used; if none match, an IOException is thrown.
			if (devices.size()==0) throw new IOException("No capture device has the format: "+audioFormat);
			CaptureDeviceInfo cdi=(CaptureDeviceInfo)devices.elementAt(0);
			MediaLocator ml=cdi.getLocator();

			DataSource ds =    Manager.createDataSource(ml);
			dataSink=new CGDataSink(pipe);			
			dataSink.setSource( ds);
			dataSink.open();
			// The device source is started before the data sink that consumes it.
			ds.start();
			dataSink.start();
			}
			catch(Exception e) {
				// Each failure is printed and rethrown as an IOException carrying its text, so
				// super.startSending is skipped.
				e.printStackTrace();
				throw new IOException(e.toString());
			}
		super.startSending();
	}
}
