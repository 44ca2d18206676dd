package javax.speech;

/**
 * The Exception thrown when an engine cannot be found or created.
 */
public class EngineException extends SpeechException {

    public EngineException( String msg ) { super( msg ); }
    /**
     * No-message form; getMessage returns null.
     */
    public EngineException() { super(); }

}
