package javax.speech;

/**
 * Gives access to an engine's audio events.
 */
public interface AudioManager {
    /**
     * Takes the marker type, so any subtype of AudioListener can be registered.
     */
    public void addAudioListener(AudioListener listener);

    public void removeAudioListener(AudioListener listener);
}
