/*
 * Callback interface for a recognizer's audio events: the start and end of speech, and level
 * reports carried in a RecognizerAudioEvent.
 */
package javax.speech.recognition;

import javax.speech.AudioListener;

/**
 * Receives the RecognizerAudioEvents of a recognizer.
 */
public interface RecognizerAudioListener extends AudioListener {
    public void speechStarted(RecognizerAudioEvent e);

    public void speechStopped(RecognizerAudioEvent e);

    public void audioLevel(RecognizerAudioEvent e);
}
