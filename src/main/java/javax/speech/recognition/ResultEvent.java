package javax.speech.recognition;

import javax.speech.SpeechEvent;

/**
 * Event telling of a change in a Result; the ids are the Fields.rsev_*
 * values.
 */
public class ResultEvent extends SpeechEvent {

    /**
     * id is one of the Fields.rsev_* values, and source is the result that changed.
     */
    public ResultEvent(Result source, int id) {
        super(source, id);
    }
}
