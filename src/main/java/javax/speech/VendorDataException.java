package javax.speech;

/**
 * Signals a problem with vendor-specific data.
 */
public class VendorDataException extends SpeechException {

    public VendorDataException( String msg ) { super( msg ); }
    /**
     * No-message form; getMessage returns null.
     */
    public VendorDataException() { super(); }
}
