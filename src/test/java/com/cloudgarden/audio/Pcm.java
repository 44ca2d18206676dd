package com.cloudgarden.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Test input made on the fly: sine tones as 16-bit signed little-endian mono PCM, and WAV files of them. */
class Pcm {

    static final AudioFormat MONO16K = new AudioFormat(16000, 16, 1, true, false);

    /** The sum of the given tones (Hz, amplitude pairs), 16-bit little-endian. */
    static byte[] tone(float rate, double seconds, double... freqAmp) {
        // Two bytes per sample, with rate * seconds truncated: 16000 * 2 gives 64000 bytes.
        byte[] b = new byte[2 * (int) (rate * seconds)];
        for (int i = 0; i < b.length / 2; i++) {
            double v = 0;
            for (int k = 0; k < freqAmp.length; k += 2)
                v += freqAmp[k + 1] * Math.sin(2 * Math.PI * freqAmp[k] * i / rate);
            // Scaled by 32767; the amplitudes must sum to at most 1, or samples outside 16 bits
            // wrap when their bytes are taken.
            int s = (int) Math.round(v * 32767);
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    static File wav(File file, byte[] pcm, AudioFormat format) throws IOException {
        // Frame count is bytes over frame size, e.g. 64000 / 2 = 32000 for MONO16K.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format,
                pcm.length / format.getFrameSize()), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** The sample bytes of an audio file, as stored. */
    static byte[] read(File file) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Stops on a read of 0 as well as on -1.
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Root mean square of 16-bit samples, in the given byte order. */
    static double rms(byte[] b, boolean bigEndian) {
        double sum = 0;
        for (int i = 0; i + 1 < b.length; i += 2) {
            int s = bigEndian ? (b[i] << 8) | (b[i + 1] & 0xff) : (b[i + 1] << 8) | (b[i] & 0xff);
            sum += (double) s * s;
        }
        // Divides by the sample count; an empty array gives 0.0 / 0, which is NaN.
        return Math.sqrt(sum / (b.length / 2));
    }
}
