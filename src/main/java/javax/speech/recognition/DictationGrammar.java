package javax.speech.recognition;

/**
 * The grammar of free dictation.
 */
public interface DictationGrammar extends Grammar {
}
