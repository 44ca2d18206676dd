package javax.speech.recognition;

import javax.speech.EngineEvent;

/**
 * Event telling of a change in a recognizer's listening, processing,
 * suspended or focus state.
 */
public class RecognizerEvent extends EngineEvent {
    /**
     * Stored as passed, null included; only subclasses and this package can read it.
     */
    protected GrammarException grammarException;

    public RecognizerEvent(Recognizer source, int id, long oldEngineState, long newEngineState,
                           GrammarException grammarException) {
        super(source, id, oldEngineState, newEngineState);
        this.grammarException = grammarException;
    }
}
