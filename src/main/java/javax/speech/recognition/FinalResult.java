package javax.speech.recognition;

import java.applet.AudioClip;

/**
 * A result that has been accepted or rejected.
 */
public interface FinalResult extends Result {
    /**
     * Throws ResultStateError when the result's state does not allow audio.
     */
    public AudioClip getAudio() throws ResultStateError;

    /**
     * Audio of the span from fromToken to toToken only.
     */
    public AudioClip getAudio(ResultToken fromToken, ResultToken toToken) throws ResultStateError;

    public void releaseAudio() throws ResultStateError;
}
