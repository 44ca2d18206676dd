/*
 * Runs the recognizer through javax.speech.Central against the installed engine, feeding it WAV
 * files that the synthesizer writes once for the whole class. Before each test a recognizer is
 * allocated, and two listeners append result and audio events to a shared vector. After each test
 * the rule grammars are deleted, dictation is disabled and the default input is restored. A
 * typical test loads or builds a grammar, enables it and calls listen() to commit and take focus.
 * It then gives hear() a file and inspects the FinalResult stored by the accepted or rejected
 * callback.
 */
package com.cloudgarden.speech;

import static org.junit.Assert.*;

import com.cloudgarden.audio.AudioFileSource;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.speech.Central;
import javax.speech.EngineAdapter;
import javax.speech.EngineEvent;
import javax.speech.EngineList;
import javax.speech.Word;
import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.FinalDictationResult;
import javax.speech.recognition.FinalResult;
import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.GrammarEvent;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.GrammarListener;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerAudioAdapter;
import javax.speech.recognition.RecognizerAudioEvent;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.RecognizerProperties;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultAdapter;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;
import javax.speech.recognition.RuleToken;
import javax.speech.recognition.SpeakerProfile;
import javax.speech.synthesis.Synthesizer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The recognizer jobs through javax.speech.Central, on the native engine stand-in
 * (stubs/speechengine, pocketsphinx behind it), hearing speech that the synthesizer stand-in
 * speaks into 16 kHz WAV files.
 */
public class RecognizerJobsTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Spoken once in speech() and shared by every test; the class rule keeps the folder for the
     * whole class.
     */
    static File closeTheDoor, whatTimeIsIt, openTheFlibber, iLoveYou, helloWorld, closeTheWindowNow;

    Recognizer rec;
    /**
     * Event names in arrival order from both listeners. Before a further hearing, tests clear this
     * and null last; otherwise heard() would see the old "accepted" and return the old result at
     * once.
     */
    final Vector events = new Vector();
    FinalResult last;
    /**
     * Counts level events above 0.3, so a test can check that the input carried loud audio.
     */
    int levels;

    final ResultAdapter results = new ResultAdapter() {
        public void resultCreated(ResultEvent e) { events.add("created"); }
        public void resultUpdated(ResultEvent e) { events.add("updated"); }
        public void resultAccepted(ResultEvent e) { finish(e, "accepted"); }
        public void resultRejected(ResultEvent e) { finish(e, "rejected"); }
        // The result is stored before the name is added, so a poller that sees "accepted" or
        // "rejected" finds last already set.
        void finish(ResultEvent e, String s) {
            last = (FinalResult) e.getSource();
            events.add(s);
        }
    };

    final RecognizerAudioAdapter audio = new RecognizerAudioAdapter() {
        public void speechStarted(RecognizerAudioEvent e) { events.add("speech started"); }
        public void speechStopped(RecognizerAudioEvent e) { events.add("speech stopped"); }
        public void audioLevel(RecognizerAudioEvent e) { if (e.getAudioLevel() > 0.3) levels++; }
    };

    /**
     * The file name is the text with spaces as underscores, so each phrase gets its own file in
     * the shared folder.
     */
    static File speak(Synthesizer synth, String text) throws Exception {
        File f = new File(dir.getRoot(), text.replace(' ', '_') + ".wav");
        CGAudioManager out = (CGAudioManager) synth.getAudioManager();
        // 16 kHz and 16 bit, the same format as the espeak-ng file that dictates() converts with
        // sox for the recognizer.
        out.setOutputFile(f.getPath(), 16, 16);
        synth.speakPlainText(text, null);
        // Waiting for QUEUE_EMPTY before closing means the whole phrase is written before the file
        // is closed.
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
        out.closeOutputFile();
        return f;
    }

    @BeforeClass
    public static void speech() throws Exception {
        Synthesizer synth = Central.createSynthesizer(null);
        synth.allocate();
        synth.waitEngineState(Synthesizer.ALLOCATED);
        closeTheDoor = speak(synth, "close the door");
        whatTimeIsIt = speak(synth, "what time is it");
        openTheFlibber = speak(synth, "open the flibber");
        iLoveYou = speak(synth, "i love you");
        helloWorld = speak(synth, "hello world");
        closeTheWindowNow = speak(synth, "close the window now");
        // The synthesizer is needed only to make the files, so it is released before any
        // recognizer test runs.
        synth.deallocate();
    }

    @Before
    public void allocate() throws Exception {
        rec = Central.createRecognizer(null);
        rec.allocate();
        // Waiting for ALLOCATED before adding listeners means every test starts on a ready engine.
        rec.waitEngineState(Recognizer.ALLOCATED);
        rec.addResultListener(results);
        rec.getAudioManager().addAudioListener(audio);
    }

    @After
    public void deallocate() throws Exception {
        // Central hands back the same recognizer each time (the first test checks this with
        // assertSame). Grammars, dictation and input left behind here would therefore carry into
        // the next test, so all of them are undone and committed.
        RuleGrammar[] grammars = ((CGRecognizer) rec).listRuleGrammars();
        for (int i = 0; i < grammars.length; i++) rec.deleteRuleGrammar(grammars[i]);
        rec.getDictationGrammar(null).setEnabled(false);
        rec.commitChanges();
        ((CGAudioManager) rec.getAudioManager()).setDefaultInput();
        rec.removeResultListener(results);
        rec.getAudioManager().removeAudioListener(audio);
        rec.deallocate();
        // Waiting for DEALLOCATED means the next test's allocate starts from a fully released
        // engine.
        rec.waitEngineState(Recognizer.DEALLOCATED);
    }

    /** The command grammar jobs.cmd, from jobs/cmd.gram under the temporary folder, importing jobs.things. */
    RuleGrammar commands() throws Exception {
        // Both files go under jobs/, so loading jobs.cmd from the folder root can resolve the
        // import of jobs.things from the same base. cmd tags the verb open or close, and the thing
        // rule supplies window or door.
        File jobs = new File(dir.getRoot(), "jobs");
        jobs.mkdir();
        FileWriter w = new FileWriter(new File(jobs, "things.gram"));
        w.write("#JSGF V1.0;\ngrammar jobs.things;\npublic <thing> = window | door; // what opens\n");
        w.close();
        w = new FileWriter(new File(jobs, "cmd.gram"));
        w.write("#JSGF V1.0;\ngrammar jobs.cmd;\nimport <jobs.things.thing>;\n"
                + "public <cmd> = (open {open} | close {close}) the <thing>;\n");
        w.close();
        return rec.loadJSGF(dir.getRoot().toURI().toURL(), "jobs.cmd");
    }

    void listen() throws Exception {
        // Grammar changes take effect only when committed. Taking focus and waiting for LISTENING
        // means hear() sets the input only once the engine is listening.
        rec.commitChanges();
        rec.requestFocus();
        rec.waitEngineState(Recognizer.LISTENING);
    }

    /** Waits until the result heard in the input is accepted or rejected. */
    FinalResult heard() throws Exception {
        // Polls every 50 ms, at most 400 times (about 20 s), which stays inside the 60 s test
        // timeouts. On failure, the message shows the events recorded so far.
        for (int i = 0; i < 400 && !events.contains("accepted") && !events.contains("rejected"); i++) Thread.sleep(50);
        assertNotNull(events.toString(), last);
        return last;
    }

    FinalResult hear(File wav) throws Exception {
        ((CGAudioManager) rec.getAudioManager()).setInputFile(wav.getPath());
        return heard();
    }

    static String words(ResultToken[] tokens) {
        String s = "";
        // Joins the spoken text of the tokens with single spaces; an empty array gives "".
        for (int i = 0; i < tokens.length; i++) s += (i > 0 ? " " : "") + tokens[i].getSpokenText();
        return s;
    }

    @Test
    public void listsCreatesAllocatesAndDeallocates() throws Exception {
        EngineList all = Central.availableRecognizers(null);
        // Exactly one recognizer mode is installed. It must report US English and dictation
        // support.
        assertEquals(1, all.size());
        RecognizerModeDesc mode = (RecognizerModeDesc) all.elementAt(0);
        assertEquals("PocketSphinx, SAPI5, CMU Sphinx", mode.getEngineName());
        assertEquals(Locale.US, mode.getLocale());
        assertEquals(Boolean.TRUE, mode.isDictationGrammarSupported());
        // A French filter matches no mode, and a US mode with dictation resolves to the recognizer
        // already allocated in allocate().
        assertEquals(0, Central.availableRecognizers(new RecognizerModeDesc(null, null, Locale.FRENCH, null, null, null)).size());
        assertSame(rec, Central.createRecognizer(new RecognizerModeDesc(null, null, Locale.US, Boolean.TRUE, null, null)));

        final Vector states = new Vector();
        rec.addEngineListener(new EngineAdapter() {
            public void engineAllocated(EngineEvent e) { states.add("allocated"); }
            public void engineDeallocated(EngineEvent e) { states.add("deallocated"); }
        });
        // The state is tested right after each call with no wait, so deallocate and allocate must
        // both finish before they return. The listener must see exactly these two events, in this
        // order.
        rec.deallocate();
        assertTrue(rec.testEngineState(Recognizer.DEALLOCATED));
        rec.allocate();
        assertTrue(rec.testEngineState(Recognizer.ALLOCATED));
        assertEquals("[deallocated, allocated]", states.toString());
    }

    @Test(timeout = 60000)
    public void loadsGrammarsCommitsAndListens() throws Exception {
        RuleGrammar g = commands();
        final Vector changes = new Vector();
        g.addGrammarListener(new GrammarListener() {
            public void grammarChangesCommitted(GrammarEvent e) { changes.add("committed"); }
            public void grammarActivated(GrammarEvent e) { changes.add("activated"); }
            public void grammarDeactivated(GrammarEvent e) { changes.add("deactivated"); }
        });
        assertEquals("jobs.cmd", g.getName());
        // Only cmd is listed; the imported thing rule belongs to jobs.things.
        assertEquals("[cmd]", Arrays.asList(g.listRuleNames()).toString());
        g.setEnabled(true);
        listen();
        // After requestFocus the engine must be both listening and holding focus.
        assertTrue(rec.testEngineState(Recognizer.LISTENING | Recognizer.FOCUS_ON));
        // Grammar events arrive asynchronously, so poll for up to 5 s until two are recorded, then
        // compare them in order.
        for (int i = 0; i < 100 && changes.size() < 2; i++) Thread.sleep(50);
        assertEquals("[committed, deactivated]", changes.toString());

        try {
            rec.loadJSGF(new StringReader("#JSGF V1.0;\ngrammar bad;\npublic <a> = (open the;\n"));
            fail("syntax error loaded");
        } catch (GrammarException e) {
            // The unclosed parenthesis gives exactly one syntax detail.
            assertEquals(1, e.getDetails().length);
        }
        try {
            // A block comment left open before the header must also make loading fail.
            rec.loadJSGF(new StringReader("\n/* not closed\n#JSGF V1.0;\ngrammar c;\n"));
            fail("unclosed comment loaded");
        } catch (GrammarException expected) { }
        // This grammar loads even though it has no public rule. Once it is enabled, though, the
        // commit refuses it with the message checked below.
        RuleGrammar empty = rec.loadJSGF(new StringReader("#JSGF V1.0;\ngrammar empty;\n<a> = nothing public;\n"));
        empty.setEnabled(true);
        try {
            rec.commitChanges();
            fail("grammar without public rules committed");
        } catch (GrammarException e) {
            assertTrue(e.getDetails()[0].message, e.getDetails()[0].message.contains("at least one public rule"));
        }
        // Deleted so that this failing grammar does not break the commits that follow.
        rec.deleteRuleGrammar(empty);
        // a grammar from the class path (no base URL), and one with a word the engine lacks: the others still commit
        assertEquals("[time]", Arrays.asList(rec.loadJSGF(null, "jobs.time").listRuleNames()).toString());
        rec.loadJSGF(new StringReader("#JSGF V1.0;\ngrammar polite;\npublic <a> = [please | kindly] open the door;\n"));
        rec.loadJSGF(new StringReader("#JSGF V1.0;\ngrammar unknown;\npublic <a> = open the zorblax;\n"));
        // Setting cmd again with its own rule gives jobs.cmd a pending change, so its listener can
        // show it was committed despite the error.
        g.setRule("cmd", g.getRule("cmd"), true);
        changes.clear();
        try {
            rec.commitChanges();
            fail("grammar with a word outside the dictionary committed");
        } catch (GrammarException e) {
            // The error names the grammar "unknown", the one holding a word the engine lacks.
            assertTrue(e.getDetails()[0].message, e.getDetails()[0].message.contains("unknown"));
        }
        for (int i = 0; i < 100 && changes.size() < 2; i++) Thread.sleep(50);
        // The commit throws, yet jobs.cmd still gets its committed event first.
        assertEquals("committed", changes.firstElement());
        try {
            // With no base URL the name is looked up on the class path; a name found nowhere
            // throws IOException rather than GrammarException.
            rec.loadJSGF(null, "jobs.none");
            fail("grammar that is nowhere loaded");
        } catch (IOException expected) { }
        // a reference to a rule that the imported grammar lacks matches nothing
        assertNull(rec.loadJSGF(new StringReader("#JSGF V1.0;\ngrammar missing;\npublic <a> = open <jobs.things.nothing>;\n"))
                .parse(new String[] {"open", "door"}, null));
    }

    @Test(timeout = 60000)
    public void recognizesAWavFile() throws Exception {
        commands().setEnabled(true);
        // Asks for five alternatives, so the guess count and alternative 1 below can exist.
        rec.getRecognizerProperties().setNumResultAlternatives(5);
        listen();
        FinalRuleResult r = (FinalRuleResult) hear(closeTheDoor);
        // Only the first three and last three events are checked; the events in between are not
        // pinned.
        assertEquals("[speech started, created, updated]", events.subList(0, 3).toString());
        assertEquals("[speech stopped, updated, accepted]", events.subList(events.size() - 3, events.size()).toString());
        // More than three level events above 0.3 show that the file was loud enough to count as
        // speech.
        assertTrue(levels > 3);
        assertEquals("close the door", words(r.getBestTokens()));
        assertTrue(((CGResult) r).getNumberGuesses() > 1);
        assertEquals("<cmd>", r.getRuleName(0));
        // The tag on the open/close alternative gives "close".
        assertEquals("[close]", Arrays.asList(r.getTags()).toString());
        RuleGrammar g = (RuleGrammar) r.getGrammar();
        RuleParse p = g.parse(new String[] {"close", "the", "door"}, null);
        assertEquals("<cmd>", p.getRuleName().getRuleName());
        assertEquals("[close]", Arrays.asList(p.getTags()).toString());
        // Alternative 1 must differ from the best words yet still parse in the same grammar. It
        // must also score lower on engine confidence while keeping a positive confidence.
        String alternative = words(r.getAlternativeTokens(1));
        assertNotEquals("close the door", alternative);
        assertNotNull(alternative, g.parse(alternative.split(" "), null));
        CGResult c = (CGResult) r;
        assertTrue(c.getConfidence(1) > 0 && c.getEngineConfidence(1) < c.getEngineConfidence(0));
    }

    @Test(timeout = 60000)
    public void hearsEachOfTwoEnabledGrammars() throws Exception {
        RuleGrammar greet = rec.loadJSGF(
                new StringReader("#JSGF V1.0;\ngrammar greet;\npublic <hi> = hello world {hi} | good morning;\n"));
        greet.setEnabled(true);
        listen();
        // The score with greet as the only enabled grammar, kept to compare with the score once
        // cmd is enabled too.
        int alone = ((CGResult) hear(helloWorld)).getEngineConfidence(0);
        assertNotEquals(0, alone);
        RuleGrammar cmd = commands();
        cmd.setEnabled(true);
        listen();
        // Clearing events and last makes heard() wait for this new result instead of returning the
        // previous one.
        events.clear();
        last = null;
        FinalRuleResult r = (FinalRuleResult) hear(helloWorld);
        assertEquals("accepted", events.lastElement());
        assertSame(greet, r.getGrammar());
        assertEquals("[hi]", Arrays.asList(r.getTags()).toString());
        // the score is the same whatever else is enabled (but for a search path that may differ a little)
        assertEquals(alone, ((CGResult) r).getEngineConfidence(0), 2);
        events.clear();
        last = null;
        r = (FinalRuleResult) hear(closeTheDoor);
        assertEquals("accepted", events.lastElement());
        assertSame(cmd, r.getGrammar());
        assertEquals("[close]", Arrays.asList(r.getTags()).toString());
    }

    @Test(timeout = 60000)
    public void rejectsASentenceWithWordsOutsideTheGrammar() throws Exception {
        commands().setEnabled(true);
        listen();
        // The grammar has no place for the trailing "now", so the whole sentence must be rejected.
        hear(closeTheWindowNow);
        assertEquals("rejected", events.lastElement());
    }

    @Test(timeout = 60000)
    public void recognizesPushedAudio() throws Exception {
        commands().setEnabled(true);
        listen();
        // Instead of setInputFile, the file is pushed through an AudioFileSource set as the
        // manager's source; startSending begins the flow, and heard() waits as before.
        AudioFileSource source = new AudioFileSource(closeTheDoor);
        ((CGAudioManager) rec.getAudioManager()).setSource(source);
        source.startSending();
        FinalRuleResult r = (FinalRuleResult) heard();
        assertEquals("accepted", events.lastElement());
        assertEquals("close the door", words(r.getBestTokens()));
    }

    @Test(timeout = 60000)
    public void rejectsSpeechThatMatchesNoRule() throws Exception {
        commands().setEnabled(true);
        listen();
        // Runs twice to show that a rejection leaves the recognizer listening and able to reject
        // again.
        for (int i = 0; i < 2; i++) {
            events.clear();
            last = null;
            hear(whatTimeIsIt);
            assertEquals("rejected", events.lastElement());
            assertFalse(events.contains("accepted"));
            assertTrue(rec.testEngineState(Recognizer.LISTENING));
        }
    }

    @Test(timeout = 60000)
    public void dictates() throws Exception {
        DictationGrammar d = rec.getDictationGrammar(null);
        d.setEnabled(true);
        listen();
        FinalDictationResult r = (FinalDictationResult) hear(iLoveYou);
        assertEquals("accepted", events.lastElement());
        assertSame(d, r.getGrammar());
        assertEquals("i love you", words(r.getBestTokens()));
        // Asks for up to 3 alternatives covering best tokens 1 to 2 ("love you"). The first
        // alternative is that same span.
        ResultToken[][] alts = r.getAlternativeTokens(r.getBestToken(1), r.getBestToken(2), 3);
        assertEquals("love you", words(alts[0]));
        assertTrue(alts.length > 1);
        // espeak-ng's own "hello world", whose last word fades below the level of speech: dictation hears it whole
        File said = new File(dir.getRoot(), "said.wav"), input = new File(dir.getRoot(), "said16.wav");
        // espeak-ng writes its own WAV file, and sox converts it to 16 kHz, 16 bit mono; both
        // processes must exit with 0.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-v", "en-us", "-w", said.getPath(), "hello world").inheritIO().start().waitFor());
        assertEquals(0, new ProcessBuilder("sox", said.getPath(), "-r", "16000", "-b", "16", "-c", "1", input.getPath())
                .inheritIO().start().waitFor());
        events.clear();
        last = null;
        assertEquals("hello world", words(hear(input).getBestTokens()));
    }

    @Test(timeout = 60000)
    public void propertiesResultAudioAndSpeakerProfiles() throws Exception {
        RecognizerProperties props = rec.getRecognizerProperties();
        // The timeouts are read back within 0.001, since they are floats.
        props.setCompleteTimeout(0.3f);
        props.setIncompleteTimeout(1.0f);
        props.setNumResultAlternatives(3);
        props.setResultAudioProvided(true);
        assertEquals(0.3f, props.getCompleteTimeout(), 0.001);
        assertEquals(1.0f, props.getIncompleteTimeout(), 0.001);
        try {
            // 1.5 is out of range and vetoed; the test shows that 1.0 and 0.5 are accepted.
            props.setConfidenceLevel(1.5f);
            fail("confidence out of range");
        } catch (PropertyVetoException expected) { }
        commands().setEnabled(true);
        listen();

        FinalResult r = hear(closeTheDoor);
        assertEquals("accepted", events.lastElement());
        // Playback writes to the file named by SOUND_STUB_OUT. Deleting the file first means its
        // length afterwards measures only this playback, which must exceed 16000 bytes.
        File played = new File(System.getenv("SOUND_STUB_OUT"));
        played.delete();
        r.getAudio().play();
        assertTrue(played.length() > 16000);
        r.releaseAudio();
        // After releaseAudio, the result no longer holds audio.
        assertNull(r.getAudio());

        props.setConfidenceLevel(1.0f);
        assertEquals(1.0f, props.getConfidenceLevel(), 0.001);
        events.clear();
        last = null;
        hear(closeTheDoor);
        // At confidence level 1.0 the same phrase that was accepted before is rejected.
        assertEquals("rejected", events.lastElement());
        // Set back because the same recognizer serves the following tests, and teardown does not
        // reset its properties.
        props.setConfidenceLevel(0.5f);

        SpeakerProfile[] profiles = ((RecognizerModeDesc) rec.getEngineModeDesc()).getSpeakerProfiles();
        assertEquals("Default", profiles[0].getName());
        rec.getSpeakerManager().setCurrentSpeaker(profiles[0]);
        assertEquals("Default", rec.getSpeakerManager().getCurrentSpeaker().getName());
        try {
            // This engine refuses to make a new profile with a RuntimeException.
            rec.getSpeakerManager().newSpeakerProfile(new SpeakerProfile("new", "new", "new"));
            fail("SAPI5 engines make no profiles");
        } catch (RuntimeException expected) { }
    }

    @Test(timeout = 60000)
    public void playsTheAudioOfAMultiWordToken() throws Exception {
        rec.getRecognizerProperties().setResultAudioProvided(true);
        RuleGrammar g = rec.newRuleGrammar("hi");
        // A single RuleToken whose text contains a space, so the best result is one token covering
        // both words.
        g.setRule("hi", new RuleToken("hello world"), true);
        g.setEnabled(true);
        listen();
        ResultToken[] t = hear(helloWorld).getBestTokens();
        assertEquals("accepted", events.lastElement());
        assertEquals(1, t.length);
        File played = new File(System.getenv("SOUND_STUB_OUT"));
        played.delete();
        last.getAudio(t[0], t[0]).play();
        // The token's audio spans both words, so the played bytes must exceed half the input
        // file's length.
        assertTrue(played.length() + " bytes", played.length() > helloWorld.length() / 2);
    }

    @Test(timeout = 60000)
    public void lexiconMakesANewWordRecognizable() throws Exception {
        rec.getVocabManager().addWord(new Word("flibber", "flibber", new String[] {"f l ih 1 b er"}, 0));
        // The pronunciation given as lower case with a stress digit is read back in upper case
        // without the digit.
        assertEquals("F L IH B ER", rec.getVocabManager().getWords("flibber")[0].getPronunciations()[0]);
        rec.loadJSGF(new StringReader("#JSGF V1.0;\ngrammar lex;\npublic <a> = open the (flibber | door);\n"))
                .setEnabled(true);
        listen();
        Result r = hear(openTheFlibber);
        assertEquals("accepted", events.lastElement());
        assertEquals("open the flibber", words(r.getBestTokens()));
    }
}
