package javax.speech;

import java.util.EventObject;

/**
 * Base event class for the different types of speech events.
 */
public class SpeechEvent extends EventObject {
    /**
     * Package-private; stays 0 when the one-argument constructor is used.
     */
    int id;

    /**
     * Constructs an instance of <B>SpeechEvent</B>.
     * @param source the source (usually a <B>Engine</B>) of the event.
     */
    public SpeechEvent( Object source ) { super( source ); }

    /** Constructs an instance of <B>SpeechEvent</B>.
      * This constructor is used by subclasses to set the event type ID.
      * @param source the source (usually a <B>Engine</B>) of the event.
      * @param id the event identification number
      */
    public SpeechEvent( Object source, int id ) {
        // EventObject rejects a null source with IllegalArgumentException.
        super( source );
        this.id = id;
    }

    /** Returns the event ID for this event.
    * @return the event identification used to identify a general event type.
    */
    public int getId() { return id; }

    /**
     * Converts the <B>SpeechEvent</B> object into a string suitable for displaying
     * to the programmer.
     */
    public String paramString() {
        // Gives the same text as toString.
        return toString();
    }

}
