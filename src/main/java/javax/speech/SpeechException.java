package javax.speech;

/**
 * Superclass of the speech exceptions. These exceptions indicate
 * abnormal conditions from calls to a speech engine.
 */
public class SpeechException extends Exception {

    public SpeechException( String msg ) { super( msg ); }

    /**
     * No-message form; getMessage returns null.
     */
    public SpeechException() { super(); }
}
