package javax.speech;

/**
 * Superclass of the speech errors: unchecked problems such as an operation
 * called in the wrong engine or result state.
 */
public class SpeechError extends Error {

    /**
     * An Error, so methods that throw it need not declare it.
     */
    public SpeechError( String msg ) { super( msg ); }

    /**
     * No-message form; getMessage returns null.
     */
    public SpeechError() { super(); }
}
