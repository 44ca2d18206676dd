package com.cloudgarden.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * This writes audio to an audio line such as a speaker. You
 * create it from a line that has a format set in it, or from a javax AudioFormat
 * or an AudioSource.
 */

public class AudioLineSink extends DefaultAudioSink
{
    SourceDataLine line;

    Line.Info lineInfo;

    int bufferSize = AudioSystem.NOT_SPECIFIED;

    /**
     * Wraps an existing SourceDataLine, opening it if needed.
     * @param line The line to write incoming audio to (like the speaker, or an
     *            audio output.)
     */
    public AudioLineSink(SourceDataLine line) throws LineUnavailableException
    {
        this.line = line;
        lineInfo = line.getLineInfo();
        active = true;
        // The line is opened here if it is not yet, in its own format; write starts it.
        if (!line.isOpen()) line.open();
        audioFormat = line.getFormat();
    }
    /**
     * Constructs an AudioFormat with the given parameters, and creates an
     * SourceDataLine to handle this data. This allows you to construct an AudioLineSink
     * by specifying its audio format with the required number of parameters. Note does NOT allow
     * you to set buffersize which will be appropriate to your computer. 
     * @param sampleRate
     * @param sampleSizeInBits
     * @param channels
     * @param signed
     * @param bigEndian
     */
    public AudioLineSink(int sampleRate, int sampleSizeInBits, int channels,
                    boolean signed, boolean bigEndian)
        throws LineUnavailableException, IOException
    {
        this (new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian), AudioSystem.NOT_SPECIFIED);
    }
    /**
     * Constructs  an SourceDataLine to handle data with this format. You must have already
     * constructed an AudioFormat object with the track format.
     * You do not have an AudioFormat, you should simply call the method accepting the AudioSource.
     * 
     * @param format
     * @throws LineUnavailableException
     */
    public AudioLineSink(AudioFormat format) throws LineUnavailableException, IOException
    {
        this (format, AudioSystem.NOT_SPECIFIED);
    }
    /**
     * Creates and opens a SourceDataLine for the format, with the given buffer
     * size if it is positive.
     */
    public AudioLineSink(AudioFormat format, int bufferSize)
        throws LineUnavailableException, IOException
    {
        super();
        active = true;
        // A positive size goes into the line request; otherwise the mixer picks the buffer size.
        if (bufferSize > 0)
        {
            lineInfo = new DataLine.Info(SourceDataLine.class, format, bufferSize);
        }
        else
        {
            lineInfo = new DataLine.Info(SourceDataLine.class, format);
        }
        line = (SourceDataLine)AudioSystem.getLine(lineInfo);
        // The line is opened here so that write only has to start it.
        if (!line.isOpen())
        {
            line.open();
        }
        audioFormat = format;
    }
    /**
     * Creates a line with the source's AudioFormat, then calls setSource()
     * @param source
     * @throws LineUnavailableException
     * @throws IOException
     */
    public AudioLineSink(AudioSource source) throws LineUnavailableException, IOException
    {
        this(source.getAudioFormat(), AudioSystem.NOT_SPECIFIED);
        setSource(source);
    }

    public boolean canSetAudioFormat()
    {
        return false;
    }

    /**
     * Fetches the format of this line.
     * 
     * @return the current AudioFormat object whose format matches that of the
     *         line.
     */
    public AudioFormat getAudioFormat()
    {
        // This reports the line's own format, not the stored audioFormat field.
        return line.getFormat();
    }

    public void setAudioFormat(AudioFormat fmt) throws IOException
    {
        // The formats are compared by their text form, so only a format equal to the line's
        // passes, and it changes nothing.
        if (fmt == null || !fmt.toString().equals(line.getFormat().toString()))
        {
            throw new IOException(
                            "Cannot change the AudioFormat for an AudioLineSink after it is created");
        }
    }

    /**
     * @return The data line that this AudioLineSink exposes
     */
    public SourceDataLine getLine()
    {
        return line;
    }

    /**
     * Starts the data line if it is not running and writes len bytes from
     * the array starting at off to it. A len of -1 marks the end of the stream.
     */
    public int write(byte[] dest, int off, int len) throws IOException
    {
        // End of stream only updates listeners and the active flag; the line is neither drained
        // nor stopped here.
        if (len == -1)// EOS
        {
            notifyTransfer(dest, off, -1, TransferEvent.WRITE);
            active = false;
            return len;
        }
        active = true;
        try
        {
            // The line is started lazily on the first data write. Failures surface as IOException
            // to fit this method's signature.
            if (!line.isRunning()) line.start();
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
        beforeTransfer();
        notifyTransfer(dest, off, len, TransferEvent.WRITE);
        // SourceDataLine.write blocks until the bytes are queued; the count written is returned.
        return line.write(dest, off, len);
    }

    public void drain() throws IOException
    {
        super.drain();
        // Drain comes before stop so queued audio plays out first.
        line.drain();
        line.stop();
    }
    public void open() throws LineUnavailableException
    {
        // Reopens with the format given at construction, for use after close.
        line.open(audioFormat);
    }
    public void close()
    {
        line.close();
    }


}
