/*
 * Speech event whose engine source and id are stored by SpeechEvent.
 */
package javax.speech;

public class AudioEvent extends SpeechEvent {

    public AudioEvent(Engine source, int id) {
        super(source, id);
    }

}
