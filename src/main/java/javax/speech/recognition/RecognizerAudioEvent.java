package javax.speech.recognition;

import javax.speech.AudioEvent;

/**
 * Event telling that speech started or stopped, or of the audio level.
 */
public class RecognizerAudioEvent extends AudioEvent {
    /**
     * Stays 0.0 when the event is built with the two-argument constructor.
     */
    protected float audioLevel;

    public RecognizerAudioEvent(Recognizer source, int id) {
        super(source, id);
    }

    /**
     * For events that carry an audio level.
     */
    public RecognizerAudioEvent(Recognizer source, int id, float audioLevel) {
        super(source, id);
        this.audioLevel = audioLevel;
    }

    public float getAudioLevel() { return audioLevel; }
}
