/*
 * Interface for choosing, creating and deleting a recognizer's speaker profiles, each named by a
 * SpeakerProfile's id, name and variant.
 */
package javax.speech.recognition;

/**
 * Manages the speaker profiles of a recognizer.
 */
public interface SpeakerManager {
    public SpeakerProfile getCurrentSpeaker();

    public void setCurrentSpeaker(SpeakerProfile speaker);

    public SpeakerProfile newSpeakerProfile(SpeakerProfile profile) throws IllegalArgumentException;

    public void deleteSpeaker(SpeakerProfile speaker) throws IllegalArgumentException;
}
