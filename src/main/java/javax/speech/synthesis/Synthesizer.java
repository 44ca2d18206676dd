/*
 * Declares the speaking side of an engine. Text is queued as JSML from a string, a Speakable or a
 * URL, or as plain text, and each call takes its own SpeakableListener. The queue can be listed
 * and its items cancelled one at a time or all at once. Listeners added with addSpeakableListener
 * receive the events of every queued item.
 */
package javax.speech.synthesis;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import javax.speech.Engine;
import javax.speech.EngineStateError;
import javax.speech.Fields;

/**
 * A speech synthesizer: an Engine with a queue of text to speak.
 */
public interface Synthesizer extends Engine {
    /**
     * Queue states whose values come from Fields, as long values like the other engine states.
     */
    long QUEUE_EMPTY = Fields.syn_QUEUE_EMPTY;
    long QUEUE_NOT_EMPTY = Fields.syn_QUEUE_NOT_EMPTY;

    public SynthesizerProperties getSynthesizerProperties();

    /**
     * Queues JSML text.
     */
    public void speak(String jsmlText, SpeakableListener listener) throws JSMLException, EngineStateError;

    public void speak(Speakable jsmlText, SpeakableListener listener) throws JSMLException, EngineStateError;

    public void speak(URL jsmlURL, SpeakableListener listener) throws JSMLException, IOException, EngineStateError;

    /**
     * Unlike the three speak overloads, this one declares no JSMLException.
     */
    public void speakPlainText(String text, SpeakableListener listener) throws EngineStateError;

    public Enumeration enumerateQueue() throws EngineStateError;

    public void cancel() throws EngineStateError;

    public void cancel(Object source) throws IllegalArgumentException, EngineStateError;

    /**
     * Separate from the no-argument cancel, which takes no item or source.
     */
    public void cancelAll() throws EngineStateError;

    public void addSpeakableListener(SpeakableListener listener);

    public void removeSpeakableListener(SpeakableListener listener);
}
