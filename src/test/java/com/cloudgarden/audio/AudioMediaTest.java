/*
 * Tests of the JMF-backed classes. save pushes the test tone from a WAV through AudioMediaURLSink
 * as a given JMF content type. load reads a file back through AudioMediaURLSource and
 * AudioMediaFormatConverter into a WAV by way of AudioFileSink. The tests cover WAV, AU and GSM
 * round trips, a type that cannot be written, a converter restarted after a stop, a headless child
 * JVM running main, and playing and capturing through AudioMediaLineSink and AudioMediaLineSource.
 */
package com.cloudgarden.audio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.protocol.FileTypeDescriptor;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JMF classes: files written and read through JMF, and lines played and captured through it
 * (sound device stand-in). JMF builds AWT components, so these run with a display (Xvfb).
 */
public class AudioMediaTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * 64000 bytes: 2 s of 440 Hz at 16 kHz, 16-bit mono.
     */
    final byte[] pcm = Pcm.tone(16000, 2, 440, 0.5);

    File save(String type, String name) throws Exception {
        // newFile() creates an empty file with a generated name, which Pcm.wav then fills.
        AudioFileSource src = new AudioFileSource(Pcm.wav(dir.newFile(), pcm, Pcm.MONO16K));
        File f = new File(dir.getRoot(), name);
        AudioMediaURLSink sink = new AudioMediaURLSink(f.toURI().toURL(), type);
        sink.setKeepOpen(false);
        sink.setSource(src);
        src.startSending();
        // If the sink's drain throws, as the MPEG test expects, the exception still propagates
        // after the finally has run.
        try {
            sink.drain();
        } finally {
            src.drain(); // the source's stream ends too, also when the sink has failed
        }
        return f;
    }

    /** Reads a file of the given JMF type through AudioMediaURLSource, converted to PCM of the format. */
    byte[] load(File f, String type, AudioFormat format) throws Exception {
        AudioMediaURLSource src = new AudioMediaURLSource(f.toURI().toURL(), format);
        src.setContentType(type);
        File out = dir.newFile();
        AudioFileSink sink = new AudioFileSink(out, format, AudioFileFormat.Type.WAVE);
        // Nothing else links src to sink here. The converter, kept in no variable, carries the
        // data between them in the requested format.
        new AudioMediaFormatConverter(src, sink).setAudioFormat(format);
        src.startSending();
        sink.drain();
        return Pcm.read(out);
    }

    @Test(timeout = 60000)
    public void writesWavAuAndGsmAndReadsThemBack() throws Exception {
        File wav = save(FileTypeDescriptor.WAVE, "out.wav");
        assertArrayEquals(pcm, Pcm.read(wav));
        assertArrayEquals(pcm, load(wav, FileTypeDescriptor.WAVE, Pcm.MONO16K));
        byte[] au = Pcm.read(save(FileTypeDescriptor.BASIC_AUDIO, "out.au"));
        // AU holds the samples big-endian, so its bytes differ from pcm. The two are compared by
        // RMS, each read in its own byte order.
        assertEquals(Pcm.rms(pcm, false), Pcm.rms(au, true), 0.001);

        File gsm = save(FileTypeDescriptor.GSM, "out.gsm");
        // At 8 kHz a 33-byte GSM frame carries 160 samples, 50 frames per second, so 2 s gives 100
        // frames, 3300 bytes.
        assertEquals("2 s of 33-byte GSM frames at 8 kHz", 100 * 33, gsm.length());
        byte[] back = load(gsm, FileTypeDescriptor.GSM, new AudioFormat(8000, 16, 1, true, false));
        // 2 s * 8000 samples * 2 bytes.
        assertEquals(32000, back.length);
        int crossings = 0;
        // Compares the sign of each sample's high byte (index i + 1) with that of the previous
        // sample (index i - 1), starting from the second sample.
        for (int i = 2; i < back.length; i += 2)
            if ((back[i + 1] < 0) != (back[i - 1] < 0)) crossings++;
        // 440 Hz crosses zero 880 times a second, 1760 in 2 s. The tolerance of 20 allows for
        // lossy GSM.
        assertEquals("440 Hz for 2 s", 1760, crossings, 20);
    }

    @Test(timeout = 60000)
    public void unwritableTypeFailsTheDrain() throws Exception {
        try {
            save(FileTypeDescriptor.MPEG, "out.mpg");
            fail("no MPEG video multiplexer, yet no error");
        } catch (IOException e) {
            // The message must match exactly, not just contain the text.
            assertEquals("Failed to save file", e.getMessage());
        }
    }

    @Test(timeout = 60000)
    public void converterSendsAgainAfterAStop() throws Exception {
        AudioFileSource src = new AudioFileSource(Pcm.wav(dir.newFile(), pcm, Pcm.MONO16K));
        File out = dir.newFile();
        AudioFileSink sink = new AudioFileSink(out, Pcm.MONO16K, AudioFileFormat.Type.WAVE);
        AudioMediaFormatConverter conv = new AudioMediaFormatConverter(src, sink);
        conv.setAudioFormat(Pcm.MONO16K);
        conv.startSending();
        // Stopped at once, before much or any of the file has passed through.
        conv.stopSending();
        sink.drain(); // the stop has ended that stream
        src.startSending(); // and the converter again
        src.drain();
        sink.drain();
        // all of it, but for a buffer that the stopped processor may have been waiting for
        int got = Pcm.read(out).length;
        // 4000 bytes is 0.125 s of the 16 kHz 16-bit tone.
        assertTrue(got + " bytes", got >= pcm.length - 4000);
    }

    /** Without a display JMF builds no player: the line sink says so instead of taking audio nobody plays. */
    @Test(timeout = 60000)
    public void lineSinkWithoutAPlayerFails() throws Exception {
        File log = dir.newFile();
        // Runs this class's main in a headless JVM with the same classpath.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), AudioMediaTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            // waitFor returns false if the child is still running after 30 s. destroy then ends
            // it, and also runs harmlessly when it has already exited.
            assertTrue("still writing", p.waitFor(30, TimeUnit.SECONDS));
        } finally {
            p.destroy();
        }
        String out = new String(Files.readAllBytes(log.toPath()));
        // Exit 1 means main caught an exception, and the printed exception must name
        // HeadlessException.
        assertEquals(out, 1, p.exitValue());
        assertTrue(out, out.contains("HeadlessException"));
    }

    /** Plays 2 s of the test tone through AudioMediaLineSink; exit 1 when it fails. */
    public static void main(String[] args) {
        try {
            AudioMediaLineSink player = new AudioMediaLineSink(Pcm.MONO16K);
            byte[] pcm = Pcm.tone(16000, 2, 440, 0.5);
            // 64000 / 4000 = 16 writes of 0.125 s each, none partial.
            for (int i = 0; i < pcm.length; i += 4000)
                player.write(pcm, i, 4000);
        } catch (Exception e) {
            System.out.println(e);
            System.exit(1);
        }
        // System.exit ends the JVM even if other threads are still running.
        System.exit(0);
    }

    @Test(timeout = 60000)
    public void playsAndCapturesThroughJmf() throws Exception {
        // The same output file the line tests use. The played bytes must land there unchanged.
        File out = new File(System.getenv("SOUND_STUB_OUT"));
        out.delete();
        AudioFileSource src = new AudioFileSource(Pcm.wav(dir.newFile(), pcm, Pcm.MONO16K));
        AudioMediaLineSink player = new AudioMediaLineSink(src);
        src.startSending();
        player.drain();
        assertArrayEquals("all of it once drained", pcm, Files.readAllBytes(out.toPath()));

        // the capture devices JMF's registry set-up would list
        CaptureDeviceInfo[] devices = com.sun.media.protocol.javasound.DataSource.listCaptureDeviceInfo();
        // Registers each device with CaptureDeviceManager before the capture below.
        for (int i = 0; i < devices.length; i++)
            CaptureDeviceManager.addDevice(devices[i]);
        // 1 s at 22050 Hz is 44100 bytes, matching the mic's format below.
        final byte[] sung = Pcm.tone(22050, 1, 1000, 0.3);
        Files.write(new File(System.getenv("SOUND_STUB_IN")).toPath(), sung);
        final AudioMediaLineSource mic = new AudioMediaLineSource(new AudioFormat(22050, 16, 1, true, false));
        mic.addTransferListener(new TransferListener() {
            int read;
            public void bytesTransferred(TransferEvent e) {
                // Stops once one input's worth has been read, not twice as much as in
                // AudioLineTest. Only that much is compared.
                if (e.getLength() > 0 && (read += e.getLength()) >= sung.length)
                    mic.stopSending();
            }
        });
        File rec = dir.newFile();
        AudioFileSink sink = new AudioFileSink(rec, mic, AudioFileFormat.Type.WAVE);
        mic.startSending();
        sink.drain();
        assertArrayEquals(sung, Arrays.copyOf(Pcm.read(rec), sung.length));
    }
}
