package javax.speech.synthesis;

/**
 * Empty SpeakableListener; subclasses override the events they want.
 */
public class SpeakableAdapter implements SpeakableListener {
    /**
     * Every method is empty, so an event that is not overridden is ignored.
     */
    public void speakableStarted(SpeakableEvent e) {}

    public void speakableEnded(SpeakableEvent e) {}

    public void wordStarted(SpeakableEvent e) {}

    public void markerReached(SpeakableEvent e) {}
}
