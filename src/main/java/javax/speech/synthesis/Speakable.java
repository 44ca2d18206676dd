package javax.speech.synthesis;

/**
 * An object that gives JSML text to speak.
 */
public interface Speakable {
    /**
     * The text is expected to be JSML.
     */
    public String getJSMLText();
}
