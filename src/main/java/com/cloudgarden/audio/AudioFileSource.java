/*
 * Streams the audio of a file to downstream sinks by reading from an AudioInputStream opened
 * through AudioSystem. The format comes from the file header at construction. Each read pulls
 * bytes straight from that stream, reports them as a transfer and marks the source inactive at end
 * of file. reopen closes the stream and opens the file again to start from the beginning, and
 * stopSending closes the stream before the base class stops.
 */
package com.cloudgarden.audio;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Transmits audio data
 * from an audio file.
 */
public class AudioFileSource extends DefaultAudioSource
{
	File file;
	AudioInputStream audioStream;
	int position = 0;
	public AudioFileSource ( File fileToSet ) throws UnsupportedAudioFileException, IOException
	{
		file = fileToSet;
		audioStream = AudioSystem.getAudioInputStream(fileToSet);
		audioFormat = audioStream.getFormat();
		active = true;
	}
	public void reopen() throws UnsupportedAudioFileException, IOException
	{
		// The old stream is closed before the file is opened again; audioFormat is not re-read, so
		// it keeps the value taken at construction.
		audioStream.close();
		position = 0;
		audioStream = AudioSystem.getAudioInputStream(file);
		active = true;
	}
	public static AudioFormat convertToLittleEndian(AudioFormat format)
	{
		// Keeps rate, sample size and channels and forces signed little-endian PCM; for example,
		// 44100 Hz 16-bit stereo big-endian becomes 44100 Hz 16-bit stereo signed little-endian.
		return new AudioFormat(
				format.getSampleRate(),
				format.getSampleSizeInBits(),
				format.getChannels(),
				true, /* signed */
				false /* big endian*/	);
	}
	public static AudioInputStream convertToLittleEndian( AudioInputStream stream)
	{
		// AudioSystem throws IllegalArgumentException if it has no converter from the stream's
		// format to the little-endian one.
		return 
		AudioSystem.getAudioInputStream(
			convertToLittleEndian(stream.getFormat()),stream);
	}
	public int read(byte[] output, int pos, int bytesNeeded) throws IOException
	{
		int bytesRead = audioStream.read(output,pos,bytesNeeded) ;
		// Any negative result is normalized to -1 and ends the source, so listeners and callers
		// see a single end-of-stream value.
		if ( bytesRead < 0) 
		{
			bytesRead = -1;
			active = false;
		}
		notifyTransfer(output,pos,bytesRead,TransferEvent.READ);
		return bytesRead;
	}
	public void startSending() throws IOException
	{
		// fails early if the file can no longer be opened
		FileReader fr = new FileReader(file);
		fr.close();
		super.startSending();
	}
	public void stopSending()
	{
		try
		{
			// Errors while closing are ignored so that the base class still stops sending.
			audioStream.close();
		}
		catch (IOException e)
		{
			//IGNORE
		}
		super.stopSending();
	}
}
