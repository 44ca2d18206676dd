package javax.speech.synthesis;

import javax.speech.EngineEvent;

/**
 * Event telling that a synthesizer's queue was emptied or updated.
 */
public class SynthesizerEvent extends EngineEvent {
    /**
     * Stored as passed; only subclasses and this package can read it.
     */
    protected boolean topOfQueueChanged;

    public SynthesizerEvent(Synthesizer source, int id, boolean topOfQueueChanged,
                            long oldEngineState, long newEngineState) {
        super(source, id, oldEngineState, newEngineState);
        this.topOfQueueChanged = topOfQueueChanged;
    }
}
