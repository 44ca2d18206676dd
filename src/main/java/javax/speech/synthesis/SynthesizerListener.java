package javax.speech.synthesis;

import javax.speech.EngineListener;

/**
 * Receives the SynthesizerEvents of a synthesizer.
 */
public interface SynthesizerListener extends EngineListener {
    /**
     * Each method receives the SynthesizerEvent for its own kind of queue change.
     */
    public void queueEmptied(SynthesizerEvent e);

    public void queueUpdated(SynthesizerEvent e);
}
