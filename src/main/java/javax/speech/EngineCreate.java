package javax.speech;

/**
 * Implemented by the mode descriptions an EngineCentral lists, so that
 * Central can create an engine for the chosen mode.
 */
public interface EngineCreate {
    /**
     * Makes an engine for the mode this description stands for.
     */
    public Engine createEngine() throws IllegalArgumentException, EngineException, SecurityException;
}
