package javax.speech.synthesis;

import javax.speech.SpeechEvent;

/**
 * Event telling of the progress of one queued item; the ids are the
 * Fields.spev_* values.
 */
public class SpeakableEvent extends SpeechEvent {
    /**
     * Which fields are set depends on the constructor; the others stay null or 0.
     */
    protected String text;
    /**
     * No getter here; only subclasses and this package can read it.
     */
    protected int markerType;
    protected int wordStart;
    protected int wordEnd;

    /**
     * An event with neither text nor word bounds.
     */
    public SpeakableEvent(Object source, int id) {
        super(source, id);
    }

    /**
     * A marker event: text is the marker's text.
     */
    public SpeakableEvent(Object source, int id, String text, int markerType) {
        super(source, id);
        this.text = text;
        this.markerType = markerType;
    }

    /**
     * A word event: the word is text.substring(wordStart, wordEnd).
     */
    public SpeakableEvent(Object source, int id, String text, int wordStart, int wordEnd) {
        super(source, id);
        this.text = text;
        // Text hello world with wordStart 6 and wordEnd 11 gives world.
        this.wordStart = wordStart;
        this.wordEnd = wordEnd;
    }

    public String getText() { return text; }

    public int getWordStart() { return wordStart; }

    public int getWordEnd() { return wordEnd; }
}
