/*
 * Tests that copy and convert the 2 s test tone from WAV files. It goes straight from source to
 * sink, through an AudioPipe whose reads are counted, and through an AudioSplitter to WAV and AU
 * sinks. AudioFormatConverter is tested both pushed by a source into a sink and pulled with read,
 * at buffer offsets, in stereo and with interpolation. AudioFilterSource is tested at an offset
 * and for its frequency search. A last test checks that sample sizes other than 8 or 16 bits are
 * refused. Expected bytes are worked out from pcm by index arithmetic.
 */
package com.cloudgarden.audio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Copying and converting WAV files: sources, sinks, pipe, splitter and AudioFormatConverter. */
public class AudioPipelineTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    final byte[] pcm = Pcm.tone(16000, 2, 440, 0.5);

    /**
     * The name is fixed, and TemporaryFolder.newFile throws if the file exists, so each test can
     * call this only once.
     */
    File input() throws IOException {
        return Pcm.wav(dir.newFile("in.wav"), pcm, Pcm.MONO16K);
    }

    @Test(timeout = 20000)
    public void copiesDirectlyThroughAPipeAndSplitToTwoFiles() throws Exception {
        File in = input();
        AudioFileSource src = new AudioFileSource(in);
        File direct = dir.newFile("direct.wav");
        // The sink is built on the source itself, with nothing in between.
        AudioFileSink sink = new AudioFileSink(direct, src, AudioFileFormat.Type.WAVE);
        src.startSending();
        sink.drain();
        assertArrayEquals(pcm, Pcm.read(direct));

        src = new AudioFileSource(in);
        AudioPipe pipe = new AudioPipe();
        pipe.setAudioFormat(src.getAudioFormat());
        // A one-element array, because the anonymous listener cannot assign to a captured local.
        final int[] read = new int[1];
        pipe.addTransferListener(new TransferListener() {
            public void bytesTransferred(TransferEvent e) {
                // Only READ events count, so the total is what the file sink pulled out of the
                // pipe. It must equal the 64000 bytes put in.
                if (e.getDirection() == TransferEvent.READ && e.getLength() > 0)
                    read[0] += e.getLength();
            }
        });
        // The source pushes into the pipe, and the file sink built on the pipe pulls from it.
        src.setSink(pipe);
        File piped = dir.newFile("piped.wav");
        sink = new AudioFileSink(piped, pipe, AudioFileFormat.Type.WAVE);
        src.startSending();
        sink.drain();
        assertArrayEquals(pcm, Pcm.read(piped));
        assertEquals(pcm.length, read[0]);

        src = new AudioFileSource(in);
        AudioSplitter splitter = new AudioSplitter();
        src.setSink(splitter);
        File wav = dir.newFile("split.wav"), au = dir.newFile("split.au");
        AudioFileSink s1 = new AudioFileSink(wav, Pcm.MONO16K, AudioFileFormat.Type.WAVE);
        // The same samples, in the same format, go to a second sink that writes AU.
        AudioFileSink s2 = new AudioFileSink(au, Pcm.MONO16K, AudioFileFormat.Type.AU);
        splitter.addSink(s1);
        splitter.addSink(s2);
        src.startSending();
        s1.drain();
        s2.drain();
        assertArrayEquals(pcm, Pcm.read(wav));
        byte[] big = Pcm.read(au);
        assertEquals(pcm.length, big.length);
        for (int i = 0; i < big.length; i += 2)
            assertTrue("AU holds the same samples big-endian", big[i] == pcm[i + 1] && big[i + 1] == pcm[i]);
    }

    @Test(timeout = 20000)
    public void convertsRateSizeSignAndByteOrderPushedAndPulled() throws Exception {
        File in = input();
        // pushed: 16 kHz 16-bit signed to 8 kHz 8-bit unsigned; every other sample's high byte, top bit flipped
        AudioFileSource src = new AudioFileSource(in);
        File out = dir.newFile("u8.wav");
        AudioFileSink sink = new AudioFileSink(out, new AudioFormat(8000, 8, 1, false, false), AudioFileFormat.Type.WAVE);
        new AudioFormatConverter(src, sink);
        src.startSending();
        sink.drain();
        byte[] u8 = Pcm.read(out);
        // 32000 samples halved in rate gives 16000, at 1 byte each: 64000 / 4.
        assertEquals(pcm.length / 4, u8.length);
        for (int i = 0; i < u8.length; i++)
            assertEquals((byte) (pcm[4 * i + 1] + 128), u8[i]);

        // pulled: 16 kHz little-endian to 32 kHz big-endian; each sample twice, bytes swapped
        AudioFormatConverter conv = new AudioFormatConverter(new AudioFileSource(in), new AudioFormat(32000, 16, 1, true, true));
        ByteArrayOutputStream pulled = new ByteArrayOutputStream();
        byte[] b = new byte[4000];
        for (int n; (n = conv.read(b, 0, b.length)) != -1;)
            pulled.write(b, 0, n);
        byte[] be = pulled.toByteArray();
        // Doubling the rate at the same sample size doubles the bytes: 128000.
        assertEquals(2 * pcm.length, be.length);
        for (int i = 0; i < be.length; i += 2) {
            // Output bytes i and i + 1 (sample i / 2) repeat input sample i / 4, which starts at
            // byte 2 * (i / 4). For i = 4 and i = 6, both give j = 2.
            int j = 2 * (i / 4);
            assertTrue(be[i] == pcm[j + 1] && be[i + 1] == pcm[j]);
        }
    }

    /** At an offset the same bytes as at 0 (those before it kept); stereo; 8-bit WAV samples at twice the rate. */
    @Test(timeout = 20000)
    public void convertsAtAnOffsetInStereoAndInterpolated() throws Exception {
        File in = input();
        AudioFormat be = new AudioFormat(32000, 16, 1, true, true);
        byte[] at0 = new byte[4000], at100 = new byte[4100];
        new AudioFormatConverter(new AudioFileSource(in), be).read(at0, 0, 4000);
        // Marks the bytes before the offset, so any write there shows up.
        Arrays.fill(at100, 0, 100, (byte) 7);
        assertEquals(4000, new AudioFormatConverter(new AudioFileSource(in), be).read(at100, 100, 4000));
        assertArrayEquals(at0, Arrays.copyOfRange(at100, 100, 4100));
        assertEquals(7, at100[99]);
        // pushed at an offset into a pipe
        AudioPipe pipe = new AudioPipe();
        // Set up by setters rather than the source-and-format constructor, with a pipe as the
        // sink.
        AudioFormatConverter conv = new AudioFormatConverter();
        conv.setIncomingAudioFormat(Pcm.MONO16K);
        conv.setAudioFormat(be);
        conv.setSink(pipe);
        System.arraycopy(pcm, 0, at100, 100, 2000);
        // 2000 bytes in, 1000 samples, come out as 2000 samples at double rate. The 4000 that
        // write returns is the converted count, not the count given.
        assertEquals(4000, conv.write(at100, 100, 2000));
        byte[] got = new byte[4000];
        assertEquals(4000, pipe.read(got, 0, 4000));
        assertArrayEquals(at0, got);

        // stereo at half the rate, the tone on the left and silence on the right: each keeps its side
        byte[] st = new byte[2 * pcm.length];
        // Sample i / 2 of pcm goes to the left half of stereo frame i / 2 (bytes 2i and 2i + 1).
        // The right half stays zero.
        for (int i = 0; i < pcm.length; i += 2)
            System.arraycopy(pcm, i, st, 2 * i, 2);
        AudioFormatConverter half = new AudioFormatConverter(new AudioFileSource(Pcm.wav(dir.newFile("st.wav"), st,
                new AudioFormat(16000, 16, 2, true, false))), new AudioFormat(8000, 16, 2, true, false));
        // 128000 stereo bytes at half the rate come to 64000, pcm's length.
        byte[] st8 = new byte[pcm.length];
        assertEquals(st8.length, half.read(st8, 0, st8.length));
        for (int i = 0; i < st8.length; i += 4)
            assertTrue(st8[i] == st[2 * i] && st8[i + 1] == st[2 * i + 1] && st8[i + 2] == 0 && st8[i + 3] == 0);

        // 8-bit unsigned (as WAV holds it) at twice the rate, interpolated: each new sample halfway
        byte[] u8 = new byte[8000];
        for (int i = 0; i < u8.length; i++)
            u8[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000));
        File u8wav = Pcm.wav(dir.newFile("u8.wav"), u8, new AudioFormat(8000, 8, 1, false, false));
        // 1 s at 8 kHz read at 16 kHz, the third argument true. The checks below show the inserted
        // samples as midpoints.
        AudioFormatConverter up = new AudioFormatConverter(new AudioFileSource(u8wav), new AudioFormat(16000, 8, 1, false, false), true);
        byte[] u16k = new byte[16000];
        assertEquals(16000, up.read(u16k, 0, 16000));
        for (int i = 0; i + 1 < u8.length; i++) {
            assertEquals(u8[i], u16k[2 * i]);
            // Even outputs repeat the input, and odd ones lie within 1 of their neighbours' mean:
            // 100 and 103 give 101.5, so 101 or 102 passes. The last input sample has no neighbour
            // and is skipped.
            assertEquals(((u8[i] & 0xff) + (u8[i + 1] & 0xff)) / 2.0, u16k[2 * i + 1] & 0xff, 1);
        }
        // pushed to 16 kHz 16-bit signed: each sample twice, the last of each chunk too
        AudioFileSource src = new AudioFileSource(u8wav);
        File out = dir.newFile("s16.wav");
        AudioFileSink sink = new AudioFileSink(out, new AudioFormat(16000, 16, 1, true, false), AudioFileFormat.Type.WAVE);
        new AudioFormatConverter(src, sink);
        src.startSending();
        sink.drain();
        byte[] s16 = Pcm.read(out);
        for (int i = 0; i < u8.length; i++)
            assertTrue(i + "", s16[4 * i + 1] == (byte) (u8[i] ^ 0x80) && s16[4 * i + 3] == (byte) (u8[i] ^ 0x80));
    }

    @Test(timeout = 20000)
    public void filtersAtAnOffsetAndFindsAStrongHum() throws Exception {
        File in = input();
        byte[] at0 = new byte[4000], at100 = new byte[4100];
        // The filtered bytes at offset 0, for comparison with those at offset 100.
        new AudioFilterSource(new AudioFileSource(in)).read(at0, 0, 4000);
        Arrays.fill(at100, 0, 100, (byte) 7);
        new AudioFilterSource(new AudioFileSource(in)).read(at100, 100, 4000);
        assertArrayEquals(at0, Arrays.copyOfRange(at100, 100, 4100));
        assertEquals(7, at100[99]);
        // 50 Hz at a third of full scale: the folded variances pass 2^31 (49.9 Hz folds at 320 samples too)
        File hum = Pcm.wav(dir.newFile("hum.wav"), Pcm.tone(16000, 2, 50, 0.3), Pcm.MONO16K);
        // Searches 45 to 55 Hz in 0.1 Hz steps over 16000 samples, which is 1 s at 16 kHz.
        assertEquals(50, new AudioFilterSource(new AudioFileSource(hum)).getMainFrequency(45, 55, .1, 16000), 0.15);
        // 2.5 s asked for, 2 s there: measured on those
        assertEquals(50, new AudioFilterSource(new AudioFileSource(hum)).getMainFrequency(45, 55, .1, 40000), 0.5);
    }

    @Test
    public void refusesSamplesOtherThan8Or16Bits() throws Exception {
        AudioFormat f24 = new AudioFormat(16000, 24, 1, true, false);
        // 3000 bytes are 1000 frames of 3 bytes each.
        File in = Pcm.wav(dir.newFile("in24.wav"), new byte[3000], f24);
        try {
            // The constructor itself rejects the source's format, before any data moves.
            new AudioFormatConverter(new AudioFileSource(in), Pcm.MONO16K);
            fail("24-bit source accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unacceptable audio format"));
        }
        try {
            new AudioFormatConverter(new AudioFileSource(input()), f24);
            fail("24-bit target accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unacceptable audio format"));
        }
    }
}
