package com.cloudgarden.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes audio data to an audio file.
 * <p>
 * The data passed to write() is buffered in memory
 * and written out to the file when write() is called
 * with a length of -1 (end of stream).
 * 
 * @see com.cloudgarden.audio.AudioSource
 */
public class AudioFileSink extends DefaultAudioSink
{
	private File file;
	private AudioFileFormat.Type fileType;
	private AudioFileFormat fileFormat;
	/**
	 * Created on the first write. It holds the whole stream in memory until a write with length
	 * -1.
	 */
	private ByteArrayOutputStream buffer = null;
	public AudioFileSink(File fileToSet, AudioFileFormat formatToSet ) 
	{
		fileFormat = formatToSet;
		audioFormat = fileFormat.getFormat();
		fileType = fileFormat.getType();
		file = fileToSet;
		active = true;
	}
	public AudioFileSink(File fileToSet, AudioFormat audioFormat, AudioFileFormat.Type fileTypeToSet) 
	{
		// The frame length is unknown until the stream ends.
		this (fileToSet, new AudioFileFormat(fileTypeToSet,audioFormat,AudioSystem.NOT_SPECIFIED));
	}
	public AudioFileSink(	File fileToSet, 
				AudioSource audioSource,
				AudioFileFormat.Type fileTypeToSet)
				throws IOException 
	{
		this (	fileToSet, 
			new AudioFileFormat(fileTypeToSet,audioSource.getAudioFormat(),AudioSystem.NOT_SPECIFIED)	);
		setSource(audioSource);
	}
	public int write(byte[] output, int pos, int length) throws IOException
	{
		checkPendingException();
		if ( buffer == null) buffer = new ByteArrayOutputStream();
		if ( length != -1)
		{
			waiting = false;
			active = true;
			notifyTransfer(output,pos,length,TransferEvent.WRITE);
			buffer.write(output,pos,length);
		}
		else
		{
			// end of stream: write everything buffered so far to the file
			notifyTransfer(output,pos,-1,TransferEvent.WRITE);
			AudioFormat af = getAudioFormat();
			// Only whole frames are counted. For example, 88200 bytes of 16-bit stereo (4-byte
			// frames) give 22050 frames, and any trailing partial frame is dropped.
			int lengthInFrames = buffer.size() /af.getFrameSize();
			ByteArrayInputStream bais = 
				new ByteArrayInputStream(buffer.toByteArray());
			AudioInputStream ais = 
				new AudioInputStream(bais,af,lengthInFrames);
			// The file is written only here. The buffer is not cleared, so a later -1 writes
			// everything buffered so far again.
			AudioSystem.write(ais,fileType,file);
			waiting = false;
			active = false;
		}
		// Returns -1 at end of stream, otherwise the byte count passed in.
		return length;
	}
}
