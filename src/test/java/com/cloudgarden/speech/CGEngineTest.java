/*
 * Exercises the engine base class on its own, with no native engine behind it. A subclass
 * overrides the lexicon hook to capture what would be passed on. The other tests check the Java
 * version reading, the blocking wait on engine state, and event dispatch on the AWT thread. Each
 * test that changes a global (the java.version property, the AWT synchronization flag) restores it
 * in a finally block, so later tests start from the usual values.
 */
package com.cloudgarden.speech;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.util.Vector;

import javax.speech.Engine;
import javax.speech.Fields;
import javax.speech.Word;

import org.junit.Test;

/** Engine state waits and the lexicon categories, on the engine base without a native engine. */
public class CGEngineTest {

    /** Records the lexicon calls that a native engine would get. */
    static class LexiconEngine extends CGEngine {
        /**
         * Each entry is "word phones category", so one string comparison checks both the order of
         * the calls and the values passed.
         */
        Vector calls = new Vector();

        protected int addWordToLexicon(String word, String phones, int category) {
            calls.addElement(word + " " + phones + " " + category);
            return 0;
        }
    }

    @Test
    public void wordCategoriesMapToLexiconCodes() {
        LexiconEngine e = new LexiconEngine();
        long[] categories = {Fields.wd_DONT_CARE, Fields.wd_PROPER_NOUN, Fields.wd_VERB, Fields.wd_ADJECTIVE,
            Fields.wd_CARDINAL, Fields.wd_UNKNOWN};
        for (int i = 0; i < categories.length; i++)
            e.getVocabManager().addWord(new Word("w" + i, "w" + i, new String[] {"p"}, categories[i]));
        // Both DONT_CARE and UNKNOWN come out as 2. The other four categories come out as 3 to 6,
        // in the order listed.
        assertEquals("[w0 p 2, w1 p 3, w2 p 4, w3 p 5, w4 p 6, w5 p 2]", e.calls.toString());
    }

    @Test
    public void javaVersionWithoutMinorNumber() {
        String version = System.getProperty("java.version");
        System.setProperty("java.version", "17");
        try {
            assertEquals(171, CGEngine.getJavaVersion());
        } finally {
            System.setProperty("java.version", version);
        }
    }

    @Test(timeout = 5000)
    public void waitEngineStateWakesOnTheEvent() throws Exception {
        final CGEngine e = new CGEngine();
        e.allocate();
        // allocate returns while the engine is still in ALLOCATING_RESOURCES. The thread below
        // calls allocated() after 200 ms, so waitEngineState has to block until that change
        // instead of returning at once.
        assertTrue(e.testEngineState(Engine.ALLOCATING_RESOURCES));
        new Thread() {
            public void run() {
                try { Thread.sleep(200); } catch (InterruptedException ignored) { }
                e.allocated();
            }
        }.start();
        e.waitEngineState(Engine.ALLOCATED);
        assertTrue(e.testEngineState(Engine.ALLOCATED));
    }

    @Test(timeout = 5000)
    public void awtSynchronizationRunsEventsOnTheEventThread() throws Exception {
        final Vector onAwt = new Vector();
        CGEngineCentral.setAWTSynchronization(true);
        try {
            CGEngine.postRunnable(new Runnable() {
                public void run() {
                    onAwt.add(Boolean.valueOf(EventQueue.isDispatchThread()));
                }
            });
            while (onAwt.isEmpty()) Thread.sleep(20);
        } finally {
            CGEngineCentral.setAWTSynchronization(false);
        }
        assertEquals("[true]", onAwt.toString());
    }
}
