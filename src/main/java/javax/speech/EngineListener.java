/*
 * Declares one callback for each of the six EngineEvent ids, covering allocation, deallocation,
 * pause and resume; EngineAdapter gives all of them empty bodies.
 */
package javax.speech;

import java.util.EventListener;

/**
 * Receives the EngineEvents of an engine.
 */
public interface EngineListener extends EventListener {
    public void engineAllocated(EngineEvent e);

    public void engineDeallocated(EngineEvent e);

    public void engineAllocatingResources(EngineEvent e);

    public void engineDeallocatingResources(EngineEvent e);

    public void enginePaused(EngineEvent e);

    public void engineResumed(EngineEvent e);
}
