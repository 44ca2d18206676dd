package com.cloudgarden.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * This changes the sample rate of the incoming audio to the specified rate. It
 * does not change the speed of the audio, just the data rate. We can regard it
 * as interpolating or extrapolating the audio to the new rate. The methods for
 * doing this are not sophisticated. You should probably low pass (anti-alias)
 * a signal before converting upwards in rate, but that is not done here. There
 * are no options to specify the channels.<br>
 * It support only 8 and 16 bit signed or unsigned files.<br>
 * You use an AudioFormatConverter by creating it with an AudioSource and AudioFormat 
 * to convert to. If you call its read() method, it will read and
 * convert data read from the AudioSource. If you call its write() method it will
 * write data to its AudioSink. Something like<br>
 * <code>AudioFormatConverter fmtConv = new AudioFormatConverter(source, sink);<br>
 * int count = 0;<br>
 * while ((count = fmtConv.read(buffer, 0, buffer.length)) != -1)<br>
 * {<br>
 * <br>
 * &nbsp;    // Convert to required format<br>
 * &nbsp;    fmtConv.write(buffer, 0, count);<br>
 * <br>
 * }</code>.<br>
 * The constructor will extract the AudioFormat from the AudioSink. The
 * primary items you need to set are sampleRate, sampleSizeInBits and channels.
 * As an alternative to creating an object, you can call set functions in it to
 * specify the source and format.In this case you must do the following to set 
 * the AudioFormat before any reads:<br>
 * <code>AudioFormat myFormat = new AudioFormat(sampleRate,
 * sampeSizeInBits, channels, true, true);<br>
 * fmtConv.setAudioFormat(myFormat);</code>
 */
public class AudioFormatConverter extends DefaultAudioConverter
{

    AudioFormat sinkFormat = null;

    int incomingSampleRate;

    int incomingBytesPerSample;

    int incomingChannels;

    int incomingFrameSize;
    
    int sinkSampleRate;

    int sinkBytesPerSample;

    int sinkChannels;

    int sinkFrameSize;

    boolean incomingBigEndian;

    boolean sinkBigEndian;

    boolean incomingSigned;

    boolean sinkSigned;

    byte[] buffer = new byte[0];

    float rateRatio;

    boolean linearInterpolation = false;

    boolean smoothing = false;

    /**
     * When upsampling (increasing the sample rate) it interpolates between
     * samples which gives a smoother result but takes more time.
     * @param linearInterpolation Use linear interpolation when upsampling.
     */
    public void useLinearInterpolation(boolean linearInterpolation)
    {
        this.linearInterpolation = linearInterpolation;
    }

    /**
     * When downsampling (reducing the sample rate) it can average the
     * input data when computing an output value. That is it can take the
     * input data between the two sample points and average it, or it can
     * use the data exactly at the time of the sample point.
     * @param smoothing Average the input data when downsampling.
     */
    public void useSmoothing(boolean smoothing)
    {
        this.smoothing = smoothing;
    }

    public void setAudioFormat(AudioFormat format) throws IOException
    {
        int sampleSizeInBits = format.getSampleSizeInBits();
        // Only 8- and 16-bit samples are accepted; the check runs before any sink field changes.
        if (sampleSizeInBits != 8 && sampleSizeInBits != 16)
        {
            throw new IOException("Unacceptable audio format - sample size is "
                            + sampleSizeInBits + " bits");
        }

        super.setAudioFormat(format);
        sinkFormat = format;
        if (format == null) return;
        sinkBigEndian = sinkFormat.isBigEndian();
        // Any encoding other than PCM_SIGNED is treated as unsigned.
        sinkSigned = AudioFormat.Encoding.PCM_SIGNED.equals(sinkFormat
            .getEncoding());
        // Fractional sample rates are truncated to whole hertz.
        sinkSampleRate = (int)sinkFormat.getSampleRate();
        sinkBytesPerSample = sinkFormat.getSampleSizeInBits() / 8;
        sinkChannels = sinkFormat.getChannels();
        sinkFrameSize = sinkChannels * sinkBytesPerSample;
        // The ratio has to be recomputed whenever either side's format changes.
        updateRatio();

    }

    /**
     * Ratio of incoming bytes per second to outgoing bytes per second, so it folds in rate, sample
     * size and channels. For example, 16000 Hz 16-bit mono in and 8000 Hz 8-bit mono out give
     * 16000*2*1 / (8000*1*1) = 4. It only means something once both formats are set, since the
     * unset side counts as zero.
     */
    private void updateRatio()
    {
        // ratio of incoming bytes per second to outgoing bytes per second
        rateRatio = incomingSampleRate * incomingBytesPerSample
                        * incomingChannels * 1.0F / (sinkSampleRate
                        * sinkBytesPerSample * sinkChannels);
    }
    /**
     * This is an empty constructor, which is only reasonably useful if you 
     * explicity call setSource and setAudioFormat which respectively 
     * sets the AudioSource, and the AudioFormat to convert to. It
     * is preferable to use the public AudioFormatConverter(AudioSource sink, AudioFormat format)
     *
     */
    public AudioFormatConverter()
    {
        super();
    }
    
    public AudioFormatConverter(AudioSource source, AudioSink sink) throws IOException
    {
        this(source, sink, false);
    }
    
    public AudioFormatConverter(AudioSource source, AudioSink sink, boolean linearInterpolation) throws IOException
    {
        this(source, sink, linearInterpolation, false);
    }
    public AudioFormatConverter(AudioSource source, AudioSink sink, boolean linearInterpolation, boolean smoothing) throws IOException
    {
        super();
        // Checked first, because setAudioFormat reads the sample size from this format.
        if (sink.getAudioFormat() == null) throw new RuntimeException("The AudioSink's AudioFormat cannot be null in the AudioFormatConverter's constructor");
        setSource(source);
        setSink(sink);
        this.linearInterpolation = linearInterpolation;
        this.smoothing = smoothing;
        this.setAudioFormat(sink.getAudioFormat());
    }

    public AudioFormatConverter(AudioSource source, AudioFormat format) throws IOException
    {
        this(source, format, false);
    }
    public AudioFormatConverter(AudioSource source, AudioFormat format, boolean linearInterpolation) throws IOException
    {
        this(source, format, linearInterpolation, false);
    }
    public AudioFormatConverter(AudioSource source, AudioFormat format, boolean linearInterpolation, boolean smoothing) throws IOException
    {
        super();
        setSource(source);
        // Also validates the sample size, so an unsupported format fails construction.
        setAudioFormat(format);
        this.linearInterpolation = linearInterpolation;
        this.smoothing = smoothing;
    }

    public int read(byte[] dest, int off, int len) throws IOException
    {
        beforeTransfer();
        // buffer must be integral number of frames in length
        int sourceLen = incomingFrameSize * (int)(len * rateRatio / incomingFrameSize);
        // The scratch buffer only ever grows and is reused across calls.
        if (buffer.length < sourceLen)
        {
            buffer = new byte[sourceLen];
        }
        int n = source.read(buffer, 0, sourceLen);
        if (n == -1)
        {
            notifyTransfer(dest, off, -1, TransferEvent.READ);
            return -1;
        }
        // convert fills its destination from index 0, so with an offset it goes through a copy.
        byte[] out = off == 0 ? dest : new byte[len];
        convert(buffer, out, n, len, linearInterpolation, smoothing);
        // Bytes produced from n input bytes, rounded down to whole sink frames. For example, n =
        // 4000 with ratio 4 and a 1-byte sink frame gives 1000.
        n = sinkFrameSize * (int)(n / (rateRatio * sinkFrameSize)); // integral
                                                                    // frames
                                                                    // worth;
        if (out != dest) System.arraycopy(out, 0, dest, off, n);
        notifyTransfer(dest, off, n, TransferEvent.READ);
        return n;
    }

    public int write(byte[] src, int off, int len) throws IOException
    {
        // The format checks are skipped for len -1 so that end of stream can still be passed on
        // before the formats are set.
        if (len != -1)
        {
            if (incomingFormat == null)
            {
                throw new IOException(
                                "The AudioFormat of the AudioSource has not been set");
            }
            if (sinkFormat == null)
            {
                throw new IOException(
                                "The AudioFormat of the AudioSink has not been set");
            }
        }
        beforeTransfer();

        // End of stream: marks this converter inactive and forwards -1 to listeners and to the
        // sink.
        if (len == -1)
        {
            active = false;
            notifyTransfer(buffer, off, -1, TransferEvent.WRITE);
            if (sink != null)
            {
                sink.write(buffer, off, -1);
            }
            return -1;
        }
        active = true;
        int n;

        // Output size for len input bytes. For 16 kHz 16-bit mono in and 8 kHz 16-bit mono out the
        // ratio is 2, so 4000 bytes in give 2000 out.
        n = sinkFrameSize * (int)(len / (rateRatio * sinkFrameSize)); // integral frames
                                                                 // worth
        if (buffer.length < n)
        {
            buffer = new byte[n];
        }
        // convert reads its source from index 0, so with an offset it reads a copy.
        if (off != 0) src = java.util.Arrays.copyOfRange(src, off, off + len);
        convert(src, buffer, len, n, linearInterpolation, smoothing);
        notifyTransfer(buffer, 0, n, TransferEvent.WRITE);
        n = sink.write(buffer, 0, n);
        if (n == -1)
        {
            active = false;
        }
        return n;

    }

    public void convert(byte[] src, byte[] dest, int srcLen, int destLen,
                    boolean linearInterpolation, boolean smoothing) throws IOException
    {
        int convertSignedUnsigned = ((incomingSigned && !sinkSigned) ? 1 : 0);
        int convertUnsignedSigned = ((!incomingSigned && sinkSigned) ? 1 : 0);
        int srcIndex = 0;
        int prevSrcIndex = 0;
        int nextIndex = 0;
        byte highByte;
        byte lowByte;
        byte nextHighByte = 0;
        byte nextLowByte = 0;

        try
        {
            for (int i = 0; i < destLen; i += sinkBytesPerSample)
            {
                // The source position of this output frame, then the same channel in that frame
                // (a mono source gives each output channel its one sample).
                float pos = i / sinkFrameSize * sinkFrameSize * rateRatio;
                srcIndex = incomingFrameSize * (int)(pos / incomingFrameSize)
                    + i % sinkFrameSize / sinkBytesPerSample % incomingChannels * incomingBytesPerSample;
                // Keeps the read inside the bytes actually received when the scaled position runs
                // past the end.
                if (srcIndex > srcLen - incomingBytesPerSample)
                {
                    srcIndex = srcLen - incomingBytesPerSample;
                }
                // From here highByte and lowByte hold the sample's bytes, whatever the source byte
                // order. 8-bit input fills only highByte, so 8-to-16-bit output gets a zero low
                // byte, and 16-to-8-bit output keeps just the high byte.
                if (incomingBytesPerSample == 1)
                {
                    highByte = src[srcIndex];
                    lowByte = 0;
                }
                else
                {
                    if (incomingBigEndian)
                    {
                        highByte = src[srcIndex];
                        lowByte = src[srcIndex + 1];
                    }
                    else
                    {
                        lowByte = src[srcIndex];
                        highByte = src[srcIndex + 1];
                    }
                }
                // A ratio below 1 means fewer input bytes than output bytes, so source samples are
                // repeated, or blended with the next one when linear interpolation is on.
                if (rateRatio < 1f) // interpolate between original values
                {
                    if (linearInterpolation)
                    {
                        nextIndex = srcIndex + incomingFrameSize;
                        if (nextIndex <= src.length - 1)
                        {
                            if (incomingBytesPerSample == 1)
                            {
                                nextHighByte = src[nextIndex];
                                nextLowByte = 0;
                            }
                            else
                            {
                                if (incomingBigEndian)
                                {
                                    nextHighByte = src[nextIndex];
                                    nextLowByte = src[nextIndex + 1];
                                }
                                else
                                {
                                    nextLowByte = src[nextIndex];
                                    nextHighByte = src[nextIndex + 1];
                                }
                            }
                            // Weight of the next sample: the fractional part of the source
                            // position, in frames. High and low bytes are blended separately,
                            // an unsigned high byte as 0 to 255.
                            float weight = pos / incomingFrameSize % 1;
                            int m = incomingSigned ? -1 : 0xff;
                            highByte = (byte)((highByte & m) * (1f - weight) + (nextHighByte & m) * weight);
                            if (incomingBytesPerSample == 2)
                                lowByte = (byte)(lowByte * (1f - weight) + nextLowByte * weight);
                        }
                    }
                }
                else if (rateRatio > 1f)
                { // skip  orignal values
                    // A ratio above 1 skips source samples. With smoothing, each byte lane is
                    // averaged over the samples after prevSrcIndex up to and including srcIndex; for
                    // 16-bit input, prevSrcIndex 0 and srcIndex 6: k is 2, 4 and 6, nSamples 3.
                    if (smoothing)
                    {
                        // When srcIndex has not moved since the last output sample, highByte and
                        // lowByte keep the values read at srcIndex.
                        if (srcIndex != prevSrcIndex)
                        {
                            int value1 = 0;
                            int value2 = 0;
                            int nSamples = (srcIndex - prevSrcIndex) / incomingBytesPerSample;
                            for (int k = (prevSrcIndex + incomingBytesPerSample); k <= srcIndex; k+=incomingBytesPerSample)
                            {
                                value1 += src[k]; 
                            }
                            if (incomingBytesPerSample == 2)
                            {
                                for (int k = (prevSrcIndex + incomingBytesPerSample); k <= srcIndex; k+=incomingBytesPerSample) value2 += src[k+1];
                                if (incomingBigEndian)
                                {
                                    highByte = (byte)(value1/nSamples);
                                    lowByte = (byte)(value2/nSamples);
                                }
                                else
                                {
                                    lowByte = (byte)(value1/nSamples);
                                    highByte = (byte)(value2/nSamples);
                                }
                            }
                            else
                            {
                                highByte = (byte)(value1/nSamples);
                            }

                        }
                    }

                }
                // we now have the required convertSignedUnsigned or convertUnsignedSigned from incoming to dest
                if (convertSignedUnsigned == 1)
                { // signed incoming to unsigned output
                    highByte = (byte)(128 + highByte);

                }
                // The reverse flip: unsigned 128 (byte -128) becomes 0, and unsigned 0 becomes
                // -128.
                if (convertUnsignedSigned == 1)
                {
                    if (highByte >= 0) highByte -= 128;
                    else highByte = (byte)(256 + highByte - 128);

                }
                if (sinkBytesPerSample == 1)
                {
                    dest[i] = highByte;
                }
                else
                {
                    // highByte goes first for big-endian output and second for little-endian.
                    if (sinkBigEndian)
                    {
                        dest[i + 1] = lowByte;
                        dest[i] = highByte;
                    }
                    else
                    {
                        dest[i + 1] = highByte;
                        dest[i] = lowByte;
                    }
                }
                // Start of the span that the next smoothing step averages over.
                prevSrcIndex = srcIndex;
            }
        }
        catch (Exception e)
        {
            throw new IOException("Conversion failed at source index " + srcIndex + " of " + src.length + ": " + e);
        }
    }
    
    public void setIncomingAudioFormat(AudioFormat format) throws IOException
    {        
        int sampleSizeInBits = format.getSampleSizeInBits();
        // Same 8/16-bit rule as for the sink format.
        if (sampleSizeInBits != 8 && sampleSizeInBits != 16)
        {
            throw new IOException("Unacceptable audio format - sample size is "
                            + sampleSizeInBits + " bits");
        }
        incomingFormat =  format;
        incomingBigEndian = incomingFormat.isBigEndian();
        incomingSigned = AudioFormat.Encoding.PCM_SIGNED.equals(incomingFormat
            .getEncoding());
        incomingSampleRate = (int)incomingFormat.getSampleRate();
        incomingBytesPerSample = incomingFormat.getSampleSizeInBits() / 8;
        incomingChannels = incomingFormat.getChannels();
        incomingFrameSize = incomingChannels * incomingBytesPerSample;
        // The ratio has to be recomputed whenever either side's format changes.
        updateRatio();
    }

    /**
     * Marks this converter as active and, if its sink is also an AudioSource,
     * starts that sink sending.
     */
    public void startSending() throws IOException
    {
        active = true;
        if (sink != null && sink instanceof AudioSource)
        {
            ((AudioSource)sink).startSending();
        }
    }
    
}
