/*
 * Reads captured audio from a javax TargetDataLine and passes it on as a DefaultAudioSource whose
 * format cannot be changed after construction. Every constructor leaves the line open and started,
 * whether it wraps a given line or builds one from a format or a sink's format. startSending
 * reopens and restarts the line if needed, stopSending and drain stop it, and close releases it.
 * read passes the line's data straight through, with transfer notifications around it.
 */
package com.cloudgarden.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class AudioLineSource extends DefaultAudioSource
{
    TargetDataLine line;


    /**
     * Opens the TargetDataLine if needed and starts it.
     * 
     * @param line The line to read audio from (like a microphone, or an
     *            audio input.)
     */
    public AudioLineSource(TargetDataLine line) throws LineUnavailableException
    {
        super();
        this.line = line;
        // The format is taken from the line as supplied, and the line is then opened if needed and
        // started, so reads can begin at once.
        audioFormat = this.line.getFormat();
        if (!this.line.isOpen())
        {
            this.line.open();
        }
        this.line.start();
    }

    public AudioLineSource(int sampleRate, int sampleSizeInBits, int channels,
                    boolean signed, boolean bigEndian)
                    throws LineUnavailableException
    {
        this(new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian));
    }

    public AudioLineSource(AudioFormat format) throws LineUnavailableException
    {
        super();
        line = (TargetDataLine)AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, format));
        line.open();
        // getAudioFormat returns this stored format rather than asking the line.
        this.audioFormat = format;
        line.start();
    }

    /**
     * Creates a line with the sink's AudioFormat, then calls setSink()
     * @param sink
     * @throws LineUnavailableException
     * @throws IOException
     */
    public AudioLineSource(AudioSink sink)
        throws LineUnavailableException, IOException
    {
        // The line is created and started from the sink's format before the sink is attached.
        this(sink.getAudioFormat());
        setSink(sink);
    }

    public AudioFormat getAudioFormat()
    {
        return audioFormat;
    }

    public TargetDataLine getLine()
    {
        return line;
    }

    public boolean canSetAudioFormat()
    {
        return false;
    }

    public void setAudioFormat(AudioFormat fmt) throws IOException
    {
        // Only a format whose string form matches the line's is accepted, so this can confirm the
        // format but never change it; null is rejected.
        if (fmt == null || !fmt.toString().equals(line.getFormat().toString()))
        {
            throw new IOException(
                            "Cannot change the AudioFormat for an AudioLineSink after it is created");
        }
    }
    
    public int read(byte[] dest, int off, int len) throws IOException
    {
        beforeTransfer();
        int n = line.read(dest, off, len);
        // A read that yields no bytes is reported as -1, which ends the stream for callers instead
        // of returning 0.
        if (n == 0)
            n = -1;
        notifyTransfer(dest, off, n, TransferEvent.READ); // n=-1 ==> EOF;
        return n;
    }
    public void startSending() throws IOException
    {
        try
        {
            if (!line.isOpen())
                line.open();
            if (!line.isRunning())
                line.start();
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }        
        // The line is running before the superclass starts sending, so the first read finds it
        // live.
        super.startSending();
    }

    public void drain() throws IOException
    {
        super.drain();
        line.drain();
        line.stop();
    }
    public void stopSending()
    {
        if (line.isRunning()) line.stop();
        super.stopSending();
    }
    public void close()
    {
        if (line.isOpen()) line.close();
    }
    public void open() throws LineUnavailableException
    {
        if (!line.isOpen()) line.open();
    }


}
