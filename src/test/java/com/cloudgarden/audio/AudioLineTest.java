/*
 * Tests that drive the line sink and line source against a sound device whose output and input are
 * the files named by SOUND_STUB_OUT and SOUND_STUB_IN. The first test plays a WAV tone through
 * AudioLineSink twice, once built from the source and once from an unopened line that gets its
 * source through setSetSource order reversed, comparing the output file byte for byte. It then
 * records through AudioLineSource into a WAV. The second test runs AudioFilterSource's main in a
 * child JVM fed by a fifo and checks its log and buffer.au.
 */
package com.cloudgarden.audio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Playing to and recording from a line, through the sound device stand-in (stubs/sound): what is
 * played lands in $SOUND_STUB_OUT, what is recorded comes from $SOUND_STUB_IN.
 */
public class AudioLineTest {

    /**
     * Both variables must be set before the class loads: getenv returns null for a missing one,
     * and new File(null) throws NullPointerException, failing every test here.
     */
    static final File OUT = new File(System.getenv("SOUND_STUB_OUT"));
    static final File IN = new File(System.getenv("SOUND_STUB_IN"));

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test(timeout = 20000)
    public void playsToALineAndRecordsFromOne() throws Exception {
        // 2 s of a 440 Hz tone at half scale: 2 * 16000 * 2 = 64000 bytes of 16-bit little-endian
        // mono.
        byte[] pcm = Pcm.tone(16000, 2, 440, 0.5);
        OUT.delete();
        AudioFileSource src = new AudioFileSource(Pcm.wav(dir.newFile("in.wav"), pcm, Pcm.MONO16K));
        AudioLineSink line = new AudioLineSink(src);
        src.startSending();
        // The comparison relies on drain returning only once every byte sent has reached the
        // output file.
        line.drain();
        assertArrayEquals("all of it once drained", pcm, Files.readAllBytes(OUT.toPath()));
        line.close();
        // from a line not yet open
        OUT.delete();
        src = new AudioFileSource(Pcm.wav(dir.newFile("in2.wav"), pcm, Pcm.MONO16K));
        // Here the sink wraps a line from AudioSystem that is not yet open, and the source is
        // attached afterwards with setSource, the reverse order from the first part.
        line = new AudioLineSink((SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, Pcm.MONO16K)));
        line.setSource(src);
        src.startSending();
        line.drain();
        assertArrayEquals("from a line not yet open", pcm, Files.readAllBytes(OUT.toPath()));
        line.close();

        final byte[] sung = Pcm.tone(16000, 1, 1000, 0.3);
        // Written raw, with no header: 1 s at 16 kHz, 32000 bytes, which the recording must
        // reproduce.
        Files.write(IN.toPath(), sung);
        final AudioLineSource mic = new AudioLineSource(Pcm.MONO16K);
        // the stand-in has no clock: stop once the input file and as much silence have been read
        mic.addTransferListener(new TransferListener() {
            int read;
            public void bytesTransferred(TransferEvent e) {
                // The total builds up across events, and events whose length is not positive are
                // left out. The stop comes at 2 * 32000 = 64000 bytes.
                if (e.getLength() > 0 && (read += e.getLength()) >= 2 * sung.length)
                    mic.stopSending();
            }
        });
        File rec = dir.newFile("rec.wav");
        AudioFileSink sink = new AudioFileSink(rec, mic, AudioFileFormat.Type.WAVE);
        mic.startSending();
        sink.drain();
        mic.close();
        byte[] got = Pcm.read(rec);
        // The recording may run past the threshold, so only its first 32000 bytes are checked
        // against the input, and the next 32000 against zeros.
        assertArrayEquals(sung, Arrays.copyOf(got, sung.length));
        assertArrayEquals("silence after the input", new byte[sung.length], Arrays.copyOfRange(got, sung.length, 2 * sung.length));
    }

    /**
     * AudioFilterSource.main, in its own JVM (it calls System.exit), captures 5 s from the device
     * and writes buffer.au. Its input is a fifo fed in real time with 50 + 150 Hz hum.
     */
    @Test(timeout = 60000)
    public void humFilterWritesBufferAuWithTheHumReduced() throws Exception {
        // 1 s at 44.1 kHz, 88200 bytes, of 50 Hz at 0.3 plus 150 Hz at 0.1 of full scale.
        final byte[] hum = Pcm.tone(44100, 1, 50, 0.3, 150, 0.1);
        final File fifo = new File(dir.getRoot(), "mic");
        // Needs the mkfifo command, and it must exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // opened read-write, the fifo stays open while the filter closes and reopens the device
        final FileChannel mic = new RandomAccessFile(fifo, "rw").getChannel();
        Thread feeder = new Thread() {
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    // 10 * 88200 bytes, 10 s of hum, in chunks of 8820 bytes (0.1 s). Because
                    // 88200 is a whole multiple of 8820, the chunk at i % hum.length never runs
                    // past the array's end.
                    for (int i = 0; i < 10 * hum.length; i += 8820) {
                        mic.write(ByteBuffer.wrap(hum, i % hum.length, 8820));
                        // At 88200 bytes per second, chunk i is due i * 1000 / 88200 ms after
                        // start (i = 44100 is due at 500 ms). Each chunk is written and then the
                        // thread waits for its due time, so the feeder stays about one chunk ahead
                        // of real time. A negative wait becomes 0 when it falls behind.
                        Thread.sleep(Math.max(0, start + i * 1000L / 88200 - System.currentTimeMillis()));
                    }
                } catch (Exception e) {
                    // interrupted: the filter has ended
                }
            }
        };
        // A daemon thread never keeps the JVM from exiting.
        feeder.setDaemon(true);
        feeder.start();
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), AudioFilterSource.class.getName());
        // The child's working directory is the temporary folder, so its buffer.au lands there, and
        // its stdout and stderr both go to the log file.
        pb.directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(new File(dir.getRoot(), "log"));
        pb.environment().put("SOUND_STUB_IN", fifo.getPath());
        int exit = pb.start().waitFor();
        // Interrupting ends the feeder whether it is sleeping or blocked in a write, because
        // FileChannel is interruptible and closes on interrupt.
        feeder.interrupt();
        mic.close();
        assertEquals(0, exit);
        String log = new String(Files.readAllBytes(new File(dir.getRoot(), "log").toPath()));
        assertTrue(log, log.contains("main freq=") && log.contains("DONE"));
        java.util.regex.Matcher freq = java.util.regex.Pattern.compile("main freq=([0-9.]+)").matcher(log);
        assertTrue(freq.find());
        // The frequency the child printed must be within 1 Hz of 50.
        assertEquals("the hum's frequency", 50, Double.parseDouble(freq.group(1)), 1);
        byte[] out = Pcm.read(new File(dir.getRoot(), "buffer.au"));
        // out.length / 88200 gives seconds, taking the recording as 16-bit mono at 44.1 kHz.
        assertEquals("seconds recorded", 5, out.length / 88200.0, 0.5);
        // AU stores samples big-endian, so buffer.au is read that way and the hum little-endian.
        // The input RMS is sqrt((0.3² + 0.1²) / 2) * 32767 ≈ 7327, so the filtered RMS must be
        // under about 3663.
        assertTrue(log, Pcm.rms(out, true) < Pcm.rms(hum, false) / 2);
    }
}
