package javax.speech;

/**
 * The parent of recognizers and synthesizers. An engine state is a set of
 * bits; testEngineState(s) is true when every bit of s is set.
 */
public interface Engine {
    /**
     * The states are bit values that combine with OR. testEngineState and waitEngineState test
     * every bit of a combination.
     */
    long DEALLOCATED = Fields.eng_DEALLOCATED;
    long ALLOCATING_RESOURCES = Fields.eng_ALLOCATING_RESOURCES;
    long ALLOCATED = Fields.eng_ALLOCATED;
    long DEALLOCATING_RESOURCES = Fields.eng_DEALLOCATING_RESOURCES;
    long PAUSED = Fields.eng_PAUSED;
    long RESUMED = Fields.eng_RESUMED;

    /**
     * EngineStateError is an Error, so callers need not catch it.
     */
    public void allocate() throws EngineException, EngineStateError;

    public void deallocate() throws EngineException, EngineStateError;

    public void pause() throws EngineStateError;

    public void resume() throws AudioException, EngineStateError;

    public boolean testEngineState(long state) throws IllegalArgumentException;

    /**
     * Blocks the calling thread until every bit of state is set.
     */
    public void waitEngineState(long state) throws InterruptedException, IllegalArgumentException;

    public void addEngineListener(EngineListener listener);

    public void removeEngineListener(EngineListener listener);

    public AudioManager getAudioManager();

    public EngineModeDesc getEngineModeDesc();

    /**
     * Declares EngineStateError for a call made in a state that doesn't allow it.
     */
    public VocabManager getVocabManager() throws EngineStateError;
}
