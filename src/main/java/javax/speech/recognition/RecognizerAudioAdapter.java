package javax.speech.recognition;

/**
 * Empty RecognizerAudioListener; subclasses override the events they want.
 */
public class RecognizerAudioAdapter implements RecognizerAudioListener {
    /**
     * Every method is empty, so an event that is not overridden is ignored.
     */
    public void speechStarted(RecognizerAudioEvent e) {}

    public void speechStopped(RecognizerAudioEvent e) {}

    public void audioLevel(RecognizerAudioEvent e) {}
}
