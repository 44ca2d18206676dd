package javax.speech.recognition;

/**
 * A final result that matched a DictationGrammar.
 */
public interface FinalDictationResult extends FinalResult {
    /**
     * Each inner array is one alternative for the span from fromToken to toToken, at most max.
     */
    public ResultToken[][] getAlternativeTokens(ResultToken fromToken, ResultToken toToken, int max)
            throws ResultStateError, IllegalArgumentException;
}
