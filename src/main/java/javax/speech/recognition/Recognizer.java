/*
 * Declares what a recognizer engine offers beyond Engine: result listeners, creating, loading and
 * deleting rule grammars, the dictation grammar, run-time properties, speaker profiles, focus and
 * suspension. Grammar errors reach the caller as a GrammarException from commitChanges and from
 * both JSGF loaders, with one GrammarSyntaxDetail for each error.
 */
package javax.speech.recognition;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import javax.speech.Engine;
import javax.speech.EngineStateError;
import javax.speech.Fields;

/**
 * A speech recognizer: an Engine with grammars, results, focus and speaker
 * profiles.
 */
public interface Recognizer extends Engine {
    /**
     * Interface fields are implicitly public, static and final, and their values come from Fields.
     */
    long LISTENING = Fields.rec_LISTENING;
    long PROCESSING = Fields.rec_PROCESSING;
    long SUSPENDED = Fields.rec_SUSPENDED;
    long FOCUS_ON = Fields.rec_FOCUS_ON;
    long FOCUS_OFF = Fields.rec_FOCUS_OFF;

    public void addResultListener(ResultListener listener);

    public void removeResultListener(ResultListener listener);

    /**
     * A GrammarException thrown here carries its errors as GrammarSyntaxDetail entries, in the
     * order they were added.
     */
    public void commitChanges() throws GrammarException, EngineStateError;

    public void deleteRuleGrammar(RuleGrammar grammar) throws IllegalArgumentException, EngineStateError;

    public DictationGrammar getDictationGrammar(String name) throws EngineStateError;

    public RuleGrammar newRuleGrammar(String name) throws IllegalArgumentException, EngineStateError;

    /**
     * Reads one grammar from a character stream. Unlike the URL overload, it is given no base URL.
     */
    public RuleGrammar loadJSGF(Reader jsgf) throws GrammarException, IOException, EngineStateError;

    /**
     * Loads the grammar a.b.name from a/b/name.gram under base, with the grammars it imports.
     */
    public RuleGrammar loadJSGF(URL base, String grammarName) throws GrammarException, IOException, EngineStateError;

    public RecognizerProperties getRecognizerProperties();

    public SpeakerManager getSpeakerManager() throws SecurityException;

    public void releaseFocus() throws EngineStateError;

    public void requestFocus() throws EngineStateError;

    public void suspend() throws EngineStateError;
}
