package javax.speech.synthesis;

/**
 * An item of a synthesizer's queue: its source (a String, Speakable or URL),
 * its text and the listener for its events.
 */
public class SynthesizerQueueItem {
    /**
     * source is an Object so one item can hold a String, a Speakable or a URL alike.
     */
    protected Object source;
    protected String text;
    protected boolean plainText;
    protected SpeakableListener listener;

    /**
     * All four are stored as given, with no null checks, and the getters return them unchanged.
     */
    public SynthesizerQueueItem(Object source, String text, boolean plainText, SpeakableListener listener) {
        this.source = source;
        this.text = text;
        this.plainText = plainText;
        this.listener = listener;
    }

    public Object getSource() { return source; }

    public String getText() { return text; }

    public boolean isPlainText() { return plainText; }

    public SpeakableListener getSpeakableListener() { return listener; }
}
