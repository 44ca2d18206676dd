/*
 * Implements all six EngineListener callbacks with empty bodies, so a subclass writes only the
 * ones it needs and any other event is silently ignored.
 */
package javax.speech;

/**
 * Empty EngineListener; subclasses override the events they want.
 */
public class EngineAdapter implements EngineListener {
    public void engineAllocated(EngineEvent e) {}

    public void engineDeallocated(EngineEvent e) {}

    public void engineAllocatingResources(EngineEvent e) {}

    public void engineDeallocatingResources(EngineEvent e) {}

    public void enginePaused(EngineEvent e) {}

    public void engineResumed(EngineEvent e) {}
}
