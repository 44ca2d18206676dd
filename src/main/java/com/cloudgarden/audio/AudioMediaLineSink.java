/*
 * Each write goes into an AudioPipe, which a buffer-based pull source feeds to a realized
 * Processor with raw output; a Player realized on the processor's output plays the result. The
 * pipeline is built in the constructor, and write builds it again if the pipe is null. A failure
 * stored as the pending exception is thrown on the next write. End of media closes the controller
 * and clears active.
 */
package com.cloudgarden.audio;

import java.io.IOException;
import java.net.URL;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.Player;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;

/**
 * Plays the raw audio data written to it through a JMF player.
 */
public class AudioMediaLineSink extends DefaultAudioSink implements ControllerListener,
		DataSinkListener {

	protected URL url;

	/**
	 * lock, endOfStream and successful are set only by dataSinkUpdate; nothing in this class waits
	 * on them.
	 */
	Object lock = new Object();

	Object monitor = new Object();

	boolean endOfStream = false;

	boolean successful = true;

	AudioPipe pipe=null;
	String contentType;
	  private final boolean closed=false;	

	public AudioMediaLineSink( // AudioFormat I require - raw data
			int sampleRate, // 44100 usual CD
			int sampleSizeInBits, // 8, 16
			int channels, // 1 (mono), 2
			boolean signed, // true for 8, 16 bit
			boolean bigEndian) throws LineUnavailableException, IOException
	{
		// For example, 44100, 16, 2, true, false describes 16-bit signed little-endian stereo.
		this(new AudioFormat(sampleRate, sampleSizeInBits, channels, signed,
				bigEndian));
	}

	public AudioMediaLineSink(AudioFormat fmt) throws LineUnavailableException, IOException {

		// Marked active before the pipeline starts, so writes are accepted at once.
		active = true;

		this.audioFormat = fmt;
		
		startPipeline();
	}
	
	public AudioMediaLineSink(AudioSource s) throws LineUnavailableException,
			IOException {
		// The format is read from the source before setSource links this sink to it.
		this(s.getAudioFormat());
		setSource(s);
	}

	/**
	 * Builds a pipe, then a processor, then a player on the processor's output; a failure is
	 * thrown as an IOException, as no one would read the pipe.
	 */
	private void startPipeline() throws IOException {
	
	pipe=new AudioPipe();
	pipe.setAudioFormat(getAudioFormat());
	try {
		// Signed 16-bit big-endian input becomes LINEAR, BIG_ENDIAN, SIGNED; the channel count is
		// passed as 1 whatever audioFormat says.
		int bigEndian=javax.media.format.AudioFormat.LITTLE_ENDIAN;
		int signed=javax.media.format.AudioFormat.SIGNED;
		if (audioFormat.isBigEndian())
		  		bigEndian=javax.media.format.AudioFormat.BIG_ENDIAN;
		if (audioFormat.getEncoding()!=AudioFormat.Encoding.PCM_SIGNED)
		  		signed=javax.media.format.AudioFormat.UNSIGNED;
		  		
		FileTypeDescriptor outputType = new FileTypeDescriptor("raw");
		
		Format[] fmtArray=null;
		fmtArray=new Format[1];
		fmtArray[0]=new javax.media.format.AudioFormat(
			javax.media.format.AudioFormat.LINEAR, 
			                    audioFormat.getSampleRate(),
			                    audioFormat.getSampleSizeInBits(), 
			                    1,
			                    	bigEndian
			                    		, signed
			                    );
		
		DataSource ds=new CGPullBufferDataSource(pipe);
		 ((CGPullBufferDataSource)ds).setKeepOpen(false);
		ProcessorModel ppm = new ProcessorModel(ds,fmtArray,outputType);
		Processor processor = Manager.createRealizedProcessor(ppm);
		// The player takes the processor's output DataSource, so it renders the converted raw
		// audio.
		Player player=Manager.createRealizedPlayer(processor.getDataOutput());
	
		player.addControllerListener(this);
		processor.addControllerListener(this);
		
		// The processor is started before the player that consumes its output.
		processor.start();
		player.start();
		}
	catch(Exception e) {
		throw new IOException(e.toString());
	}
	}
	
	

	public void dataSinkUpdate(DataSinkEvent ev) {
		// Both end of stream and an error set endOfStream and wake any waiter on lock; an error
		// also clears successful.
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
			active = false;
		}
	}

	public int write(byte[] bdata, int boff, int bleng) throws IOException {
		// A stored failure is thrown before any data is queued.
		checkPendingException();
if (pipe==null) 
startPipeline();

// eof is cleared because new data is arriving.
eof=false;
			notifyTransfer(bdata, boff, bleng,TransferEvent.WRITE);
			return (pipe.write(bdata, boff, bleng));
	}
}
