/*
 * Callback interface that adds listening, processing, suspended, commit and focus notifications to
 * those of EngineListener. RecognizerAdapter gives empty bodies for all of them.
 */
package javax.speech.recognition;

import javax.speech.EngineListener;

/**
 * Receives the RecognizerEvents of a recognizer.
 */
public interface RecognizerListener extends EngineListener {
    public void recognizerListening(RecognizerEvent e);

    public void recognizerProcessing(RecognizerEvent e);

    public void recognizerSuspended(RecognizerEvent e);

    public void changesCommitted(RecognizerEvent e);

    public void focusGained(RecognizerEvent e);

    public void focusLost(RecognizerEvent e);
}
