/*
 * Plays tone.mp3 through Mp3Player and SimpleMp3Player and judges playback by two signals: the
 * events each Mp3Player fires into the queue, and the length of the file into which the sound
 * device writes the decoded PCM. A full file and one event mean the play ran to its end; a short
 * file or no event mean it was paused, stopped or replaced.
 */
package javazoom.jl.player;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Plays tone.mp3 (10 s, 22050 Hz mono) to the sound device stand-in (stubs/sound). */
public class Mp3PlayerTest {

    /**
     * Resolved against the working directory, so the tests must run from the project root.
     */
    static final String MP3 = new File("src/test/resources/tone.mp3").getAbsolutePath();
    /**
     * The device's output file comes from SOUND_STUB_OUT; without it System.getenv gives null and
     * loading this class fails with a NullPointerException.
     */
    static final File OUT = new File(System.getenv("SOUND_STUB_OUT"));
    /**
     * 10 × 22050 × 2 = 441000 bytes; the file counts as complete at that length or more.
     */
    static final long PCM_BYTES = 10 * 22050 * 2; // ten seconds of 16-bit mono

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty queue.
     */
    final LinkedBlockingQueue<Mp3Event> events = new LinkedBlockingQueue<Mp3Event>();

    Mp3Player listenedPlayer() {
        Mp3Player p = new Mp3Player();
        p.addMp3Listener(new Mp3EventListener() {
            public void mp3EventHandler(Mp3Event e) {
                events.add(e);
            }
        });
        return p;
    }

    @Test
    public void playsToTheEndAndFiresOnce() throws Exception {
        // Deleted first so the length measured is that of this play alone.
        OUT.delete();
        listenedPlayer().play(MP3);
        Mp3Event e = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("completion event", e);
        assertTrue(e.getSource() instanceof ThreadedPlayer);
        // Half a second without a second event shows the end fires only once.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        assertTrue("decoded PCM in the device's file: " + OUT.length(), OUT.length() >= PCM_BYTES);
    }

    @Test
    public void secondPlayClosesTheFirst() throws Exception {
        Mp3Player p = listenedPlayer();
        p.play(MP3);
        // Lets the first play get going before the second one replaces it.
        Thread.sleep(300);
        p.play(MP3);
        assertNotNull(events.poll(10, TimeUnit.SECONDS));
        assertNull("the closed first player does not complete", events.poll(1, TimeUnit.SECONDS));
    }

    @Test(expected = IOException.class)
    public void missingFileThrows() throws Exception {
        listenedPlayer().play("no-such-file.mp3");
    }

    @Test
    public void pauseHaltsUntilResumed() throws Exception {
        OUT.delete();
        Mp3Player p = listenedPlayer();
        p.play(MP3);
        // Called again further down to resume, so pause toggles between halting and playing.
        p.pause();
        Thread.sleep(1000);
        assertTrue("halted: " + OUT.length(), OUT.length() < PCM_BYTES);
        assertNull(events.poll(10, TimeUnit.MILLISECONDS));
        p.pause(); // resumes
        assertNotNull(events.poll(10, TimeUnit.SECONDS));
        assertTrue(OUT.length() >= PCM_BYTES);
    }

    @Test
    public void stopGivesNoEvent() throws Exception {
        Mp3Player p = listenedPlayer();
        p.play(MP3);
        p.pause();
        Thread.sleep(200);
        p.stop();
        assertNull(events.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void pausedPlayerReplacedEndsItsThread() throws Exception {
        Mp3Player p = listenedPlayer();
        p.play(MP3);
        p.pause();
        Thread.sleep(200);
        p.play(MP3);
        assertNotNull(events.poll(10, TimeUnit.SECONDS));
        assertNull("the closed first player does not complete", events.poll(1, TimeUnit.SECONDS));
        // A thread WAITING with a ThreadedPlayer frame on its stack means the replaced paused
        // player never ended.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                assertFalse("paused player thread left waiting: " + t,
                        e.getClassName().equals(ThreadedPlayer.class.getName()) && t.getState() == Thread.State.WAITING);
    }

    @Test
    public void simplePlayerPlaysPausesAndStops() throws Exception {
        OUT.delete();
        SimpleMp3Player p = new SimpleMp3Player();
        p.play(MP3);
        // The whole tone must have reached the file within two seconds of play.
        Thread.sleep(2000);
        assertTrue(OUT.length() >= PCM_BYTES);
        OUT.delete();
        p.play(MP3);
        p.pause();
        Thread.sleep(1000);
        assertTrue(OUT.length() < PCM_BYTES);
        p.stop();
    }

    @Test
    public void simplePlayerReportsMissingFile() {
        // SimpleMp3Player prints the missing file instead of throwing; the old stream is restored
        // in finally so later output is not captured.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            new SimpleMp3Player().play("no-such-file.mp3");
        } finally {
            System.setOut(old);
        }
        assertTrue(buf.toString().contains("Problem playing...no-such-file.mp3"));
    }
}
