package javax.speech.recognition;

import javax.speech.SpeechError;

/**
 * Thrown when a Result is asked for something its state does not allow.
 */
public class ResultStateError extends SpeechError {

    /**
     * msg is the detail message given to SpeechError.
     */
    public ResultStateError(String msg) { super(msg); }
}
