/*
 * Listener adapter whose six recognizer callbacks do nothing, so a subclass overrides only the
 * ones it needs. It inherits the EngineListener callbacks from EngineAdapter, which lets this
 * class be concrete.
 */
package javax.speech.recognition;

import javax.speech.EngineAdapter;

/**
 * Empty RecognizerListener; subclasses override the events they want.
 */
public class RecognizerAdapter extends EngineAdapter implements RecognizerListener {
    public void recognizerListening(RecognizerEvent e) {}

    public void recognizerProcessing(RecognizerEvent e) {}

    public void recognizerSuspended(RecognizerEvent e) {}

    public void changesCommitted(RecognizerEvent e) {}

    public void focusGained(RecognizerEvent e) {}

    public void focusLost(RecognizerEvent e) {}
}
