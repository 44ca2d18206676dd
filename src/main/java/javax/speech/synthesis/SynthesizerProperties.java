package javax.speech.synthesis;

import javax.speech.EngineProperties;

/**
 * The run-time properties of a synthesizer. The setters are called without
 * a veto check.
 */
public interface SynthesizerProperties extends EngineProperties {
    /**
     * Pitch and pitch range are in hertz and the speaking rate in words per minute, as the setter
     * parameters name them.
     */
    public float getPitch();

    public float getPitchRange();

    public float getSpeakingRate();

    public float getVolume();

    public void setPitch(float hertz);

    public void setPitchRange(float hertz);

    public void setSpeakingRate(float wpm);

    public void setVolume(float volume);

    public void setVoice(Voice voice);
}
