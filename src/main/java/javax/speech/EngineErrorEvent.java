package javax.speech;

/**
 * An <B>EngineErrorEvent</B> indicates that an error has occurred that
 * affects the <B>Engine</B>.
 */
public class EngineErrorEvent extends EngineEvent {
    /**
     * An unidentifiable error has occurred.
     */
    public final static int ENGINE_ERROR                  = 550;

    /**
     * Gets the error for this <B>EngineErrorEvent</B>.
     * @return the throwable that has caused the event.
     */
    public Throwable getEngineError() { return problem; }

    /**
     * Both engine states are stored as given; problem may be any Throwable and is what
     * getEngineError returns.
     */
    public EngineErrorEvent( Engine source, int id, Throwable problem,
                             long oldEngineState, long newEngineState ) {
        super( source, id );
        this.problem = problem;
        this.oldEngineState = oldEngineState;
        this.newEngineState = newEngineState;
    }

    /**
     * Package-private, so only this package reads the states directly.
     */
    Throwable problem;
    long oldEngineState;
    long newEngineState;
}
