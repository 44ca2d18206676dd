/*
 * Keeps the engine's state bit sets from before and after a transition, beside the source engine
 * and event id held by SpeechEvent. Its ids name the six transitions EngineListener has methods
 * for.
 */
package javax.speech;

/**
 * Event telling of a change in an engine's allocation or pause state.
 */
public class EngineEvent extends SpeechEvent {
    public final static int ENGINE_ALLOCATED = Fields.enev_ENGINE_ALLOCATED;
    public final static int ENGINE_DEALLOCATED = Fields.enev_ENGINE_DEALLOCATED;
    public final static int ENGINE_ALLOCATING_RESOURCES = Fields.enev_ENGINE_ALLOCATING_RESOURCES;
    public final static int ENGINE_DEALLOCATING_RESOURCES = Fields.enev_ENGINE_DEALLOCATING_RESOURCES;
    public final static int ENGINE_PAUSED = Fields.enev_ENGINE_PAUSED;
    public final static int ENGINE_RESUMED = Fields.enev_ENGINE_RESUMED;

    /**
     * Bit sets of Engine states, such as ALLOCATED or PAUSED: oldEngineState holds the set before
     * the change and newEngineState the set after it.
     */
    protected long oldEngineState;
    protected long newEngineState;

    public EngineEvent( Engine source, int id, long oldEngineState, long newEngineState ) {
        super( source, id );
        this.oldEngineState = oldEngineState;
        this.newEngineState = newEngineState;
    }

    /**
     * The form EngineErrorEvent calls; both states stay 0.
     */
    public EngineEvent( Engine source, int id ) {
        super( source, id );
    }
}
