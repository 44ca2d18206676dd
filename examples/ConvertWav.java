import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

import com.cloudgarden.audio.AudioFileSink;
import com.cloudgarden.audio.AudioFileSource;
import com.cloudgarden.audio.AudioFormatConverter;
import com.cloudgarden.audio.TransferEvent;
import com.cloudgarden.audio.TransferListener;

/**
 * Copies the WAV file given on the command line to another WAV file through the audio pipeline,
 * converting it on the way when a sample rate (and sample size, 8 or 16) is given:
 * ConvertWav in.wav out.wav [sampleRate [bits]]
 */
public class ConvertWav {
    public static void main(String[] args) throws Exception {
        AudioFileSource source = new AudioFileSource(new File(args[0]));
        AudioFormat in = source.getAudioFormat();
        float rate = args.length > 2 ? Float.parseFloat(args[2]) : in.getSampleRate();
        int bits = args.length > 3 ? Integer.parseInt(args[3]) : in.getSampleSizeInBits();
        // Only sizes above 8 bits are signed, since 8-bit WAV samples are unsigned; the last
        // argument makes it little-endian, the byte order WAV stores.
        AudioFormat out = new AudioFormat(rate, bits, in.getChannels(), bits > 8, false);
        AudioFileSink sink = new AudioFileSink(new File(args[1]), out, AudioFileFormat.Type.WAVE);
        AudioFormatConverter converter = new AudioFormatConverter(source, sink);
        // Indexed by e.getDirection(), so the READ and WRITE constants must each be 0, 1 or 2.
        final long[] bytes = new long[3];
        TransferListener counter = new TransferListener() {
            public void bytesTransferred(TransferEvent e) {
                // The end-of-stream event has length -1 and is not counted.
                if (e.getLength() > 0) bytes[e.getDirection()] += e.getLength();
            }
        };
        source.addTransferListener(counter);
        // One counter serves both objects; their totals are kept apart only by direction.
        converter.addTransferListener(counter);
        source.startSending();
        // This waits until the sink stops moving data and rethrows any failure it kept, so the
        // totals are final when printed.
        sink.drain();
        System.out.println(args[0] + " (" + in + "): " + bytes[TransferEvent.READ] + " bytes read");
        System.out.println(args[1] + " (" + out + "): " + bytes[TransferEvent.WRITE] + " bytes written");
    }
}
