/*
 * Presents an AudioInputStream as an AudioSource. The format is always read from the stream, and a
 * new format is passed to the superclass only when it is null or its string form differs. A read
 * returning 0 bytes is reported to listeners and to the caller as -1, the end of the stream.
 */
package com.cloudgarden.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * A class that allows an AudioInputStream to serve
 * as an AudioSource.
 *
 */
public class AudioStreamSource extends DefaultAudioSource {
    AudioInputStream stream;

    public AudioStreamSource(AudioInputStream inputStream) {
        this.stream = inputStream;
    }

    public AudioFormat getAudioFormat() {
        return stream.getFormat();
    }

    public void setAudioFormat(AudioFormat audioFormat) throws IOException {
        if (audioFormat == null ||
            !audioFormat.toString().equals(getAudioFormat().toString())) {
            super.setAudioFormat(audioFormat);
        }
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        beforeTransfer();
        int len = stream.read(buffer, offset, length);
        if (len == 0)
            len = -1;
        notifyTransfer(buffer, offset, len, TransferEvent.READ);
        return len;
    }

}
