package javax.speech;

/**
 * Implemented by classes that provide speech engines, so that they can be
 * registered with Central.
 */
public interface EngineCentral {
    /**
     * Return a list of EngineModeDesc objects
     *
     * @param mustMatch the mode description the listed modes are to match.
     */
    public EngineList createEngineList(EngineModeDesc mustMatch);
}
