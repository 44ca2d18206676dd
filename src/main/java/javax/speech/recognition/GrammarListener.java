/*
 * Callback interface through which a grammar's listeners hear that its changes were committed, or
 * that it was activated or deactivated.
 */
package javax.speech.recognition;

import java.util.EventListener;

/**
 * Receives the GrammarEvents of a grammar.
 */
public interface GrammarListener extends EventListener {
    public void grammarChangesCommitted(GrammarEvent e);

    public void grammarActivated(GrammarEvent e);

    public void grammarDeactivated(GrammarEvent e);
}
