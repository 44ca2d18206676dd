package javax.speech;

/**
 * Manages the words known to a recognizer.
 */
public interface VocabManager {
    /**
     * Batch and single-word forms are declared separately, so implementers supply both.
     */
    public void addWords(Word[] words);

    public void addWord(Word word);

    /**
     * Fetch Word instances for the given written form.
     * @param writtenForm the literal string for a word.
     * @return the matching words.
     */
    public Word[] getWords(String writtenForm);

    /**
     * Return a list of all words that are potentially problematic for the recognizer.
     * @return the words that are likely to cause problems for the recognizer.
     */
    public Word[] listProblemWords();

    /**
     * Batch removal; removeWord handles a single word.
     */
    public void removeWords(Word[] arrayOfWords);

    public void removeWord(Word word);
}
