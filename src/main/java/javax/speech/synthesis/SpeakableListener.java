/*
 * Callback interface for the progress of queued items: start, end, each word and each marker.
 * SpeakableAdapter gives empty bodies for all of them.
 */
package javax.speech.synthesis;

import java.util.EventListener;

/**
 * Receives the SpeakableEvents of queued items.
 */
public interface SpeakableListener extends EventListener {
    public void speakableStarted(SpeakableEvent e);

    public void speakableEnded(SpeakableEvent e);

    public void wordStarted(SpeakableEvent e);

    public void markerReached(SpeakableEvent e);
}
