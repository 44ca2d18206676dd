/*
 * Callback interface for the four result events: creation, update, acceptance and rejection.
 * ResultAdapter gives empty bodies for all of them.
 */
package javax.speech.recognition;

import java.util.EventListener;

/**
 * Receives the ResultEvents of results.
 */
public interface ResultListener extends EventListener {
    public void resultCreated(ResultEvent e);

    public void resultUpdated(ResultEvent e);

    public void resultAccepted(ResultEvent e);

    public void resultRejected(ResultEvent e);
}
