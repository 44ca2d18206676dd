package javax.speech.recognition;

/**
 * Empty ResultListener; subclasses override the events they want.
 */
public class ResultAdapter implements ResultListener {
    /**
     * Every method is empty, so an event that is not overridden is ignored.
     */
    public void resultCreated(ResultEvent e) {}

    public void resultUpdated(ResultEvent e) {}

    public void resultAccepted(ResultEvent e) {}

    public void resultRejected(ResultEvent e) {}
}
