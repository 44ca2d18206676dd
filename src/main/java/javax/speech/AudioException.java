package javax.speech;

/**
 * Signals a problem with speech audio.
 */
public class AudioException extends SpeechException {

    public AudioException(String msg) {
        super(msg);
    }

    /**
     * No-message form; getMessage returns null.
     */
    public AudioException() {
    }
}
