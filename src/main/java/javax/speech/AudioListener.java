package javax.speech;

import java.util.EventListener;

/**
 * Marker for listeners to an engine's audio; see RecognizerAudioListener.
 */
public interface AudioListener extends EventListener {
}
