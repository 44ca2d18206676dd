package javax.speech.synthesis;

import javax.speech.SpeechException;

/**
 * Thrown when JSML text is not well formed.
 */
public class JSMLException extends SpeechException {

    /**
     * msg is the detail message given to SpeechException.
     */
    public JSMLException(String msg) { super(msg); }
}
