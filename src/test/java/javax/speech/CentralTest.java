/*
 * Registers two test engine centrals with Central by class name before any test runs, then checks
 * what Central does with them. It checks the errors of a bad registration, the order in which it
 * asks each central for modes, the mode description it hands them, and which listed mode it
 * creates an engine from. Each central records what it was asked for in the shared asked vector,
 * and the engines it creates are checked only through getEngineModeDesc. Tests that list modes are
 * skipped when the native engine library lacks its calls.
 */
package javax.speech;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Vector;

import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerModeDesc;

import org.junit.BeforeClass;
import org.junit.Test;

/** Central with two engine centrals of its own, registered by name as a program does. */
public class CentralTest {

    /**
     * Every createEngineList call of either test central adds to this, and only
     * listsAskEachCentralInOrderWithTheConvertedMode clears it, so a count means something only
     * right after that clear.
     */
    static final Vector asked = new Vector();

    /** An engine whose only answer is the mode it was created for. */
    static Engine engineFor(final Class type, final EngineModeDesc mode) {
        // Any method other than getEngineModeDesc answers null, which the proxy turns into a
        // NullPointerException for a method with a primitive result, so the tests call only
        // getEngineModeDesc on these engines.
        return (Engine) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return m.getName().equals("getEngineModeDesc") ? mode : null;
            }
        });
    }

    public static class RecMode extends RecognizerModeDesc implements EngineCreate {
        public RecMode(String engine, String mode, Locale l) { super(engine, mode, l, Boolean.TRUE, null, null); }
        /**
         * The created engine hands back this very mode, so a test can cast getEngineModeDesc to
         * RecMode and see which listed mode Central picked.
         */
        public Engine createEngine() { return engineFor(Recognizer.class, this); }
    }

    public static class SynMode extends SynthesizerModeDesc implements EngineCreate {
        public SynMode(String engine, String mode, Locale l) { super(engine, mode, l, Boolean.TRUE, null); }
        public Engine createEngine() { return engineFor(Synthesizer.class, this); }
    }

    /** Lists the modes of engine "TestEngine A" that match what it is asked for. */
    public static class CentralA implements EngineCentral {
        String engine = "TestEngine A";
        /**
         * Builds the full list for the kind of description asked for and then lets requireMatch
         * drop what fails mustMatch; for example, asked for engine "TestEngine B" on synthesizers,
         * CentralA's "voices" mode of "TestEngine A" is dropped and the list comes back empty.
         */
        public EngineList createEngineList(EngineModeDesc mustMatch) {
            asked.addElement(mustMatch);
            EngineList l = new EngineList();
            // Central turns a plain EngineModeDesc into a RecognizerModeDesc or
            // SynthesizerModeDesc before asking, as the listing test asserts, so this check picks
            // the right kind.
            if (mustMatch instanceof RecognizerModeDesc) {
                l.addElement(new RecMode(engine, "dictation", Locale.US));
                l.addElement(new RecMode(engine, "command", Locale.UK));
            } else {
                l.addElement(new SynMode(engine, "voices", Locale.US));
            }
            l.requireMatch(mustMatch);
            return l;
        }
    }

    /**
     * Same modes as CentralA under another engine name; the constructor runs after the field
     * initializer, so engine is already replaced when Central asks for a list.
     */
    public static class CentralB extends CentralA {
        public CentralB() { engine = "TestEngine B"; }
    }

    /**
     * Central registers the speech engines' central first; it lists modes only when the native
     * engine library has both the synthesizer and the recognizer calls.
     */
    static boolean engineCentralLists;

    /**
     * Lists with a null requirement through both calls; a missing native call surfaces as
     * UnsatisfiedLinkError, which makes the listing tests skip rather than fail.
     */
    static boolean engineCentralLists() {
        try {
            Central.availableSynthesizers(null);
            Central.availableRecognizers(null);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    @BeforeClass
    public static void register() throws EngineException {
        engineCentralLists = engineCentralLists();
        // Registration order is the order Central asks in, so A's modes come before B's in every
        // list.
        Central.registerEngineCentral(CentralA.class.getName());
        Central.registerEngineCentral(CentralB.class.getName());
        Central.registerEngineCentral(CentralA.class.getName()); // ignored: already registered
    }

    @Test
    public void registerErrors() {
        try {
            // Central reports a class it cannot load, and a class that is not an EngineCentral, as
            // EngineException with these exact messages.
            Central.registerEngineCentral("no.such.Central");
            fail();
        } catch (EngineException e) {
            assertEquals("Unable to find class no.such.Central", e.getMessage());
        }
        try {
            Central.registerEngineCentral("java.lang.String");
            fail();
        } catch (EngineException e) {
            assertEquals("The class java.lang.String does not implement EngineCentral", e.getMessage());
        }
    }

    @Test
    public void listsAskEachCentralInOrderWithTheConvertedMode() {
        assumeTrue(engineCentralLists);
        asked.clear();
        // Locale.ENGLISH admits both the US and the UK mode and "TestEngine" is part of both
        // engine names, so each central keeps its two recognizer modes: 4 in all, A's dictation
        // and command first, then B's. Only the two test centrals add to asked, hence 2.
        EngineList rec = Central.availableRecognizers(new EngineModeDesc("TestEngine", null, Locale.ENGLISH, null));
        assertEquals(2, asked.size());
        RecognizerModeDesc r = (RecognizerModeDesc) asked.elementAt(0);
        assertEquals("TestEngine", r.getEngineName());
        assertEquals(Locale.ENGLISH, r.getLocale());
        assertEquals(4, rec.size());
        assertEquals("TestEngine A", ((EngineModeDesc) rec.elementAt(0)).getEngineName());
        assertEquals("command", ((EngineModeDesc) rec.elementAt(1)).getModeName());
        assertEquals("TestEngine B", ((EngineModeDesc) rec.elementAt(3)).getEngineName());

        // Only CentralB's "voices" mode names "TestEngine B", so one synthesizer remains.
        EngineList syn = Central.availableSynthesizers(new EngineModeDesc("TestEngine B", null, null, null));
        assertTrue(asked.lastElement() instanceof SynthesizerModeDesc);
        assertEquals(1, syn.size());
        assertEquals("TestEngine B", ((EngineModeDesc) syn.elementAt(0)).getEngineName());
    }

    @Test
    public void createsTheFirstMatchingMode() throws EngineException {
        assumeTrue(engineCentralLists);
        // Both centrals list a "command" mode, but Central creates from the first match in list
        // order, which is CentralA's.
        Recognizer rec = Central.createRecognizer(
            new RecognizerModeDesc("TestEngine", "command", null, Boolean.FALSE, null, null));
        RecMode mode = (RecMode) rec.getEngineModeDesc();
        assertEquals("TestEngine A", mode.getEngineName());
        assertEquals("command", mode.getModeName());
        assertEquals(Boolean.FALSE, mode.getRunning()); // the required running state is handed on

        Synthesizer syn = Central.createSynthesizer(new EngineModeDesc("TestEngine B", null, Locale.US, null));
        assertEquals("TestEngine B", syn.getEngineModeDesc().getEngineName());

        // When no listed mode matches, Central answers null instead of throwing.
        assertNull(Central.createRecognizer(new EngineModeDesc("TestEngine", "no such mode", null, null)));
    }
}
