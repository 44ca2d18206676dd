package javax.speech.recognition;

import javax.speech.SpeechEvent;

/**
 * Event telling of a change in a Grammar; the ids are the Fields.grev_*
 * values.
 */
public class GrammarEvent extends SpeechEvent {

    /**
     * id is one of the Fields.grev_* values, and source is the grammar that changed.
     */
    public GrammarEvent(Grammar source, int id) {
        super(source, id);
    }
}
