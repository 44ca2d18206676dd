/*
 * Drives the installed synthesizer through Central. Each test gets a synthesizer allocated for it,
 * with a speakable recorder and a queue listener writing to the shared events vector and emptied
 * counter; teardown cancels everything and deallocates. Speech goes to the sound output, to WAV
 * files read back as 16 bit samples for length and peak comparisons, or to an audio sink.
 * awaitEmptied resets the counter after each wait, so the next wait sees only a later emptying.
 */
package com.cloudgarden.speech;

import static org.junit.Assert.*;

import com.cloudgarden.audio.AudioFileSink;
import com.cloudgarden.audio.AudioPipe;
import com.cloudgarden.audio.TransferEvent;
import com.cloudgarden.audio.TransferListener;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.speech.AudioException;
import javax.speech.Central;
import javax.speech.EngineAdapter;
import javax.speech.EngineEvent;
import javax.speech.EngineList;
import javax.speech.EngineStateError;
import javax.speech.VocabManager;
import javax.speech.Word;
import javax.speech.synthesis.JSMLException;
import javax.speech.synthesis.Speakable;
import javax.speech.synthesis.SpeakableAdapter;
import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerEvent;
import javax.speech.synthesis.SynthesizerListener;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.SynthesizerProperties;
import javax.speech.synthesis.Voice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The synthesizer jobs through javax.speech.Central, on the native engine stand-in
 * (stubs/speechengine, espeak-ng behind it).
 */
public class SynthesizerJobsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    Synthesizer synth;
    final Vector events = new Vector();
    /**
     * Queue emptied events since the last awaitEmptied, which resets it to zero.
     */
    int emptied;

    /**
     * Records speakable events as short strings, in the order they come; the engine's own blank
     * items (source " ", spoken on allocation and cancel) are left out.
     */
    final SpeakableAdapter recorder = new SpeakableAdapter() {
        public void speakableStarted(SpeakableEvent e) { add(e, "started"); }
        public void speakableEnded(SpeakableEvent e) { add(e, "ended"); }
        public void wordStarted(SpeakableEvent e) {
            // The word is cut from the speakable's text and suffixed with its start offset; for
            // "Hello from the world" the third word gives "the@11".
            add(e, e.getText().substring(e.getWordStart(), e.getWordEnd()) + "@" + e.getWordStart());
        }
        public void markerReached(SpeakableEvent e) { add(e, "mark " + e.getText()); }
        void add(SpeakableEvent e, String s) {
            if (!" ".equals(e.getSource())) events.add(s);
        }
    };

    class QueueRecorder extends EngineAdapter implements SynthesizerListener {
        public void queueEmptied(SynthesizerEvent e) { emptied++; }
        public void queueUpdated(SynthesizerEvent e) { }
        /**
         * Pause and resume go into the same vector as the words, so a test can check their order
         * relative to speech.
         */
        public void enginePaused(EngineEvent e) { events.add("paused"); }
        public void engineResumed(EngineEvent e) { events.add("resumed"); }
    }

    @Before
    public void allocate() throws Exception {
        synth = Central.createSynthesizer(null);
        synth.allocate();
        synth.waitEngineState(Synthesizer.ALLOCATED);
        synth.addSpeakableListener(recorder);
        synth.addEngineListener(new QueueRecorder());
    }

    @After
    public void deallocate() throws Exception {
        synth.cancelAll();
        synth.deallocate();
        synth.waitEngineState(Synthesizer.DEALLOCATED);
    }

    /** Waits for the queue to empty and its events (which come later) to arrive, the last one given. */
    void awaitEmptied(String last) throws InterruptedException {
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
        // Waits at most 10 s (200 × 50 ms) for an emptied event and, if last is given, for that
        // event too. Then last must be the final event, so nothing came after it.
        for (int i = 0; i < 200 && (emptied == 0 || last != null && !events.contains(last)); i++) Thread.sleep(50);
        assertTrue(events.toString(), emptied > 0 && (last == null || last.equals(events.lastElement())));
        emptied = 0;
    }

    /** Speaks text (JSML if it starts with '<') into a WAV file and returns its samples (16 bit, mono). */
    short[] speakToFile(String text, int kHz) throws Exception {
        File f = dir.newFile("speech.wav");
        CGAudioManager audio = (CGAudioManager) synth.getAudioManager();
        audio.setOutputFile(f.getPath(), kHz, 16);
        if (text.startsWith("<")) synth.speak(text, null);
        else synth.speakPlainText(text, null);
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
        audio.closeOutputFile();
        AudioInputStream in = AudioSystem.getAudioInputStream(f);
        // 22 stands for 22050 Hz; any other value is kHz times 1000, for example 16 gives 16000.
        assertEquals(kHz == 22 ? 22050 : kHz * 1000, in.getFormat().getSampleRate(), 0);
        short[] samples = toSamples(readAll(in));
        in.close();
        f.delete();
        return samples;
    }

    static byte[] readAll(AudioInputStream in) throws Exception {
        // Size is the frame count times the frame size. The loop runs because one read may return
        // fewer bytes than asked.
        byte[] b = new byte[(int) (in.getFrameLength() * in.getFormat().getFrameSize())];
        int n = 0;
        while (n < b.length) n += in.read(b, n, b.length - n);
        return b;
    }

    static short[] toSamples(byte[] b) {
        short[] s = new short[b.length / 2];
        // Little endian: the low byte is masked to 0..255 and the signed high byte is shifted up
        // 8, so its sign carries over. For example, bytes 0x00, 0xFF give -256.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        return s;
    }

    static int peak(short[] s) {
        int p = 0;
        // Samples are widened to int before Math.abs, so -32768 gives 32768.
        for (int i = 0; i < s.length; i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    @Test
    public void listsModesWithVoicesAndFiltersThem() {
        EngineList all = Central.availableSynthesizers(null);
        // There must be more than one mode, and each must offer at least one voice.
        assertTrue(all.size() > 1);
        for (int i = 0; i < all.size(); i++)
            assertTrue(((SynthesizerModeDesc) all.elementAt(i)).getVoices().length > 0);
        EngineList us = Central.availableSynthesizers(new SynthesizerModeDesc("eSpeak NG", null, Locale.US, null, null));
        // Filtering by name and US locale must give a non-empty proper subset of the modes, all in
        // US English.
        assertTrue(us.size() > 0 && us.size() < all.size());
        for (int i = 0; i < us.size(); i++)
            assertEquals(Locale.US, ((SynthesizerModeDesc) us.elementAt(i)).getLocale());
        assertEquals(0, Central.availableSynthesizers(new SynthesizerModeDesc(null, null, new Locale("xx"), null, null)).size());
    }

    @Test(timeout = 30000)
    public void allocatesAgainAfterDeallocateAndRefusesSpeechInBetween() throws Exception {
        final Vector ids = new Vector();
        synth.addEngineListener(new EngineAdapter() {
            public void engineAllocatingResources(EngineEvent e) { ids.add("allocating"); }
            public void engineAllocated(EngineEvent e) { ids.add("allocated"); }
            public void engineDeallocatingResources(EngineEvent e) { ids.add("deallocating"); }
            public void engineDeallocated(EngineEvent e) { ids.add("deallocated"); }
        });
        synth.deallocate();
        synth.waitEngineState(Synthesizer.DEALLOCATED);
        // Engine events arrive asynchronously, so wait for the two deallocation events before
        // going on.
        for (int i = 0; i < 100 && ids.size() < 2; i++) Thread.sleep(50);
        try {
            synth.speakPlainText("too late", null);
            fail("spoke while deallocated");
        } catch (EngineStateError expected) { }
        synth.allocate();
        synth.waitEngineState(Synthesizer.ALLOCATED);
        for (int i = 0; i < 100 && ids.size() < 4; i++) Thread.sleep(50);
        // Events for both deallocation and reallocation arrive in this order.
        assertEquals("[deallocating, deallocated, allocating, allocated]", ids.toString());
        synth.speakPlainText("again", null);
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
    }

    @Test
    public void speaksTextAndJsmlWithWordsAndMarks() throws Exception {
        synth.speakPlainText("Hello from the world", null);
        awaitEmptied("ended");
        // Offsets are character positions in the text: 0, 6, 11 and 15.
        assertEquals("[started, Hello@0, from@6, the@11, world@15, ended]", events.toString());

        events.clear();
        File url = dir.newFile("a.jsml");
        FileWriter w = new FileWriter(url);
        w.write("<jsml>from a file</jsml>");
        w.close();
        synth.speak("<jsml>one <marker mark=\"here\"/>two<break size=\"small\"/>three</jsml>", null);
        synth.speak(new Speakable() {
            public String getJSMLText() { return "<jsml><emp>four</emp></jsml>"; }
        }, null);
        synth.speak(url.toURI().toURL(), null);
        awaitEmptied("ended");
        // Offsets are stripped, leaving only order. The three queued items each give a
        // started/ended pair in turn, the marker falls between one and two, and the break adds no
        // event.
        String heard = events.toString().replaceAll("@\\d+", "");
        assertEquals("[started, one, mark here, two, three, ended, started, four, ended, started, from, a, file, ended]", heard);

        try {
            synth.speak("<jsml><emp>not closed</jsml>", null);
            fail("malformed JSML spoken");
        } catch (JSMLException expected) { }
    }

    @Test
    public void cancelsPausesAndEmptiesTheQueue() throws Exception {
        synth.speakPlainText("first of several words to speak slowly", null);
        synth.speakPlainText("second", null);
        synth.speakPlainText("third", null);
        Vector queued = new Vector();
        for (Enumeration e = synth.enumerateQueue(); e.hasMoreElements();) queued.add(e.nextElement());
        // enumerateQueue lists all three items while the first is still playing.
        assertEquals(3, queued.size());
        // The third item is cancelled before it starts. After the pause and resume, the bare
        // cancel() 300 ms later must stop the first item before its last word, and second must
        // then play in full.
        synth.cancel(queued.elementAt(2));
        synth.pause();
        assertTrue(synth.testEngineState(Synthesizer.PAUSED));
        synth.resume();
        Thread.sleep(300);
        synth.cancel();
        awaitEmptied("ended");
        String heard = events.toString();
        assertTrue(heard, heard.indexOf("paused") >= 0 && heard.indexOf("paused") < heard.indexOf("resumed") && heard.contains("first@0"));
        assertFalse(heard, heard.contains("slowly") || heard.contains("third"));
        assertTrue(heard, heard.contains("second@0"));

        events.clear();
        synth.speakPlainText("one more long sentence to cancel", null);
        synth.speakPlainText("and the rest", null);
        Thread.sleep(300);
        synth.cancelAll();
        // cancelAll leaves the queue empty by the time it returns, checked with no wait; "and the
        // rest" never starts.
        assertTrue(synth.testEngineState(Synthesizer.QUEUE_EMPTY));
        awaitEmptied(null);
        assertFalse(events.toString(), events.toString().contains("rest"));
    }

    @Test
    public void voiceRateAndVolumeChangeTheAudio() throws Exception {
        SynthesizerProperties props = synth.getSynthesizerProperties();
        String text = "a short test of the voice";
        short[] normal = speakToFile(text, 22);
        assertTrue(peak(normal) > 3000);

        props.setSpeakingRate(props.getSpeakingRate() + 100);
        short[] fast = speakToFile(text, 22);
        // Raising the rate by 100 must cut the sample count below 80% of normal; the rate is put
        // back afterwards for the volume and voice checks.
        assertTrue(fast.length + " " + normal.length, fast.length < normal.length * 0.8);
        props.setSpeakingRate(props.getSpeakingRate() - 100);

        props.setVolume(0.25f);
        short[] quiet = speakToFile(text, 22);
        // Volume 0.25 must at least halve the peak. With the volume back at 1.0, JSML pros
        // vol="-50%" must bring the peak below 70% of normal.
        assertTrue(peak(quiet) + " " + peak(normal), peak(quiet) < peak(normal) * 0.5);
        props.setVolume(1.0f);
        quiet = speakToFile("<jsml><pros vol=\"-50%\">" + text + "</pros></jsml>", 22);
        assertTrue(peak(quiet) + " " + peak(normal), peak(quiet) < peak(normal) * 0.7);

        Voice[] voices = ((SynthesizerModeDesc) synth.getEngineModeDesc()).getVoices();
        assertTrue(voices.length > 1);
        Vector heard = new Vector();
        // Each voice must give samples unlike every earlier voice; the arrays are compared through
        // their string form.
        for (int i = 0; i < voices.length; i++) {
            props.setVoice(voices[i]);
            String samples = java.util.Arrays.toString(speakToFile(text, 22));
            assertFalse(voices[i].getName(), heard.contains(samples));
            heard.add(samples);
        }
    }

    @Test
    public void speaksToWavFilesOfTheAskedFormat() throws Exception {
        short[] one = speakToFile("one", 16);
        short[] more = speakToFile("one two three four", 16);
        // "one" at 16 kHz must last more than 1600 samples (0.1 s), and four words more than twice
        // as many.
        assertTrue(one.length > 1600 && more.length > one.length * 2);
        try {
            ((CGAudioManager) synth.getAudioManager()).setOutputFile(dir.getRoot() + "/speech.txt", 16, 16);
            fail("not a wav name");
        } catch (AudioException expected) { }
    }

    @Test
    public void streamsToAnAudioSink() throws Exception {
        CGAudioManager audio = (CGAudioManager) synth.getAudioManager();
        File f = new File(dir.getRoot(), "sink.wav");
        AudioFormat format = audio.getAudioFormat();
        final int[] counted = {0};
        audio.addTransferListener(new TransferListener() {
            public void bytesTransferred(TransferEvent e) {
                // Only positive lengths are added, so the total can be compared with the bytes
                // found in the file.
                if (e.getLength() > 0) counted[0] += e.getLength();
            }
        });
        audio.setSink(new AudioFileSink(f, format, AudioFileFormat.Type.WAVE));
        synth.speakPlainText("streamed speech", null);
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
        audio.closeOutput();
        // Polls for up to 5 s until the sink's file exists before reading it.
        for (int i = 0; i < 100 && !f.exists(); i++) Thread.sleep(50);
        AudioInputStream in = AudioSystem.getAudioInputStream(f);
        assertEquals(format.getSampleRate(), in.getFormat().getSampleRate(), 0);
        byte[] b = readAll(in);
        assertTrue(b.length > 10000 && peak(toSamples(b)) > 3000);
        // Every byte reported to the listener must be in the file, and no more.
        assertEquals(b.length, counted[0]);
        // The sink is removed so it does not stay attached to the synthesizer.
        audio.setSink(null);
    }

    @Test(timeout = 30000)
    public void closeOutputReturnsWhenTheSinkStopsEarly() throws Exception {
        CGAudioManager audio = (CGAudioManager) synth.getAudioManager();
        AudioPipe pipe = new AudioPipe();
        pipe.setBufferSize(1000); // smaller than the manager's reads, so its first write throws
        audio.setSink(pipe);
        audio.startSending();
        synth.speakPlainText("stopped early", null);
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
        // The test passes if closeOutput returns within the 30 s timeout even though the sink
        // failed on its first write.
        audio.closeOutput();
        audio.setSink(null);
    }

    @Test
    public void lexiconAddsListsAndRemovesWords() throws Exception {
        VocabManager vm = synth.getVocabManager();
        String pron = "b'i:p b'i:p b'i:p";
        vm.addWord(new Word("zork", "zork", new String[] {pron}, 0));
        Word[] words = vm.getWords("zork");
        assertEquals(1, words.length);
        // The pronunciation given is read back unchanged.
        assertEquals(pron, words[0].getPronunciations()[0]);
        // The added pronunciation is much longer than the word's usual one. After removeWord,
        // getWords falls back to the engine's own pronunciation, and the audio must shrink to
        // under half.
        int added = speakToFile("zork", 22).length;
        vm.removeWord(words[0]);
        assertEquals("z'o@k", vm.getWords("zork")[0].getPronunciations()[0]);
        assertTrue(speakToFile("zork", 22).length < added / 2);
    }

    @Test
    public void hasNoEngineDialog() {
        CGEngineProperties props = (CGEngineProperties) synth.getSynthesizerProperties();
        // No control component is offered for ENGINE_PROPS_UI.
        assertNull(props.getControlComponent(CGEngineProperties.ENGINE_PROPS_UI));
    }
}
