/*
 * Pins down the matching rules of mode descriptions: a null field in the requirement matches
 * anything, engine and mode names match when contained in the mode's names, and locales match by
 * language, then by country. Recognizer modes are further matched on dictation support and speaker
 * profiles, and synthesizer modes on their voices. The EngineList test then uses the same rule to
 * reorder, test and filter a list in place.
 */
package javax.speech;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Locale;

import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.SpeakerProfile;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;

import org.junit.Test;

/** EngineModeDesc.match, its recognizer and synthesizer forms, and the EngineList filters. */
public class MatchTest {

    /**
     * A variant the mode lacks; engineModeMatch shows that requiring it does not stop a US mode
     * from matching.
     */
    static final Locale EN_US_X = new Locale("en", "US", "X");

    @Test
    public void engineModeMatch() {
        EngineModeDesc m = new EngineModeDesc("Engine One", "dictation mode", Locale.US, Boolean.TRUE);
        assertTrue(m.match(null));
        // Language alone matches; a required country must then be equal, which UK fails.
        assertTrue(m.match(new EngineModeDesc(Locale.ENGLISH)));
        assertTrue(m.match(new EngineModeDesc(EN_US_X)));
        assertFalse(m.match(new EngineModeDesc(Locale.UK)));
        assertFalse(m.match(new EngineModeDesc(Locale.FRENCH)));
        // "One" and "dict" are contained in the mode's names, and a required running state of
        // FALSE still matches this running mode.
        assertTrue(m.match(new EngineModeDesc("One", "dict", null, Boolean.FALSE)));
        assertFalse(m.match(new EngineModeDesc(null, "command", null, null)));
        assertFalse(m.match(new EngineModeDesc("Two", null, null, null)));
        // A mode with no locale fails any requirement that names one.
        assertFalse(new EngineModeDesc().match(new EngineModeDesc(Locale.ENGLISH)));
        // equal descriptions are one key
        HashSet keys = new HashSet();
        // The key differs from m only in its running state yet is found, so equality and hash code
        // leave that state out.
        keys.add(new EngineModeDesc("Engine One", "dictation mode", Locale.US, null));
        assertTrue(keys.contains(m));
    }

    @Test
    public void recognizerModeMatch() {
        SpeakerProfile ann = new SpeakerProfile("ann", "ann", "ann");
        // After the locale come the running state (null here), dictation grammar support and the
        // speaker profiles.
        RecognizerModeDesc m = new RecognizerModeDesc("E", "m", Locale.US, null, Boolean.TRUE,
                                                      new SpeakerProfile[] {ann});
        assertTrue(m.match(new RecognizerModeDesc(null, null, Locale.US, null, Boolean.TRUE, null)));
        assertFalse(m.match(new RecognizerModeDesc(null, null, null, null, Boolean.FALSE, null)));
        // A separate but equal profile matches, so profiles are compared by value; every required
        // profile must be held, which bob is not.
        assertTrue(m.match(new RecognizerModeDesc(null, null, null, null, null,
                                                  new SpeakerProfile[] {new SpeakerProfile("ann", "ann", "ann")})));
        assertFalse(m.match(new RecognizerModeDesc(null, null, null, null, null,
                                                   new SpeakerProfile[] {ann, new SpeakerProfile("bob", "bob", "bob")})));
        assertFalse(m.match(new RecognizerModeDesc(null, null, Locale.UK, null, null, null)));
    }

    static Voice voice(String name, int gender, int age) {
        Voice v = new Voice();
        v.setName(name);
        v.setGender(gender);
        v.setAge(age);
        return v;
    }

    @Test
    public void synthesizerModeAndVoiceMatch() {
        SynthesizerModeDesc m = new SynthesizerModeDesc("E", "m", Locale.US, null, null);
        m.addVoice(voice("Anna", Fields.vc_GENDER_FEMALE, Fields.vc_AGE_MIDDLE_ADULT));
        m.addVoice(voice("Tom", Fields.vc_GENDER_MALE, Fields.vc_AGE_TEENAGER));
        Voice anyMale = new Voice();
        anyMale.setGender(Fields.vc_GENDER_MALE);
        // Ages combine as bits: this voice asks for a middle or an older adult male, and the
        // mode's only male is a teenager, so no voice matches.
        Voice adultMale = voice(null, Fields.vc_GENDER_MALE, Fields.vc_AGE_MIDDLE_ADULT | Fields.vc_AGE_OLDER_ADULT);
        assertTrue(m.match(new SynthesizerModeDesc(null, null, null, null, new Voice[] {anyMale})));
        assertFalse(m.match(new SynthesizerModeDesc(null, null, null, null, new Voice[] {adultMale})));
        // Each required voice needs its own match among the mode's voices: the named Anna with no
        // gender or age preference matches Anna, anyMale matches Tom.
        assertTrue(m.match(new SynthesizerModeDesc(null, null, null, null,
                                                   new Voice[] {voice("Anna", Fields.vc_GENDER_DONT_CARE, Fields.vc_AGE_DONT_CARE), anyMale})));
        // No voice of the mode is named Bob, so this requirement fails.
        assertFalse(m.match(new SynthesizerModeDesc(null, null, null, null, new Voice[] {voice("Bob", 0xffff, 0xffff)})));
        // The locale still rules the mode out when no voices are asked for.
        assertFalse(m.match(new SynthesizerModeDesc(null, null, Locale.GERMAN, null, null)));
    }

    @Test
    public void engineListFilters() {
        EngineModeDesc a = new EngineModeDesc("A", "dictation", Locale.UK, null);
        EngineModeDesc b = new EngineModeDesc("B", "command", Locale.US, null);
        EngineModeDesc c = new EngineModeDesc("C", "dictation", Locale.US, null);
        EngineModeDesc us = new EngineModeDesc(Locale.US);
        EngineList l = list(a, b, c);
        // orderByMatch moves the matching modes to the front in their order and the rest follow in
        // theirs: b and c are US, a comes last.
        l.orderByMatch(us);
        assertArrayEquals(new Object[] {b, c, a}, l.toArray());
        assertTrue(l.anyMatch(new EngineModeDesc(null, "dict", null, null)));
        assertFalse(l.anyMatch(new EngineModeDesc(Locale.FRENCH)));
        // requireMatch keeps only the matches in their current order, so the reordered list yields
        // c before a; rejectMatch on a fresh list keeps only the non-matches.
        l.requireMatch(new EngineModeDesc(null, "dictation", null, null));
        assertArrayEquals(new Object[] {c, a}, l.toArray());
        l = list(a, b, c);
        l.rejectMatch(us);
        assertArrayEquals(new Object[] {a}, l.toArray());
    }

    static EngineList list(EngineModeDesc... modes) {
        EngineList l = new EngineList();
        for (EngineModeDesc m : modes) {
            l.addElement(m);
        }
        return l;
    }
}
