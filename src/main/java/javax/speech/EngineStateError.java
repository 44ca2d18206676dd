package javax.speech;

/**
 * Thrown when an operation on a <B>Engine</B> is invalid for its current state.
 */
public class EngineStateError extends SpeechError {

    public EngineStateError( String msg ) { super( msg ); }

    /**
     * No-message form; getMessage returns null.
     */
    public EngineStateError() { super(); }
}
