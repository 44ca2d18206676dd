package javax.speech.recognition;

/**
 * A final result that matched a RuleGrammar; alternative 0 is the best guess.
 */
public interface FinalRuleResult extends FinalResult {
    /**
     * nBest picks the alternative, as in getRuleGrammar and getRuleName; 0 is the best guess.
     */
    public ResultToken[] getAlternativeTokens(int nBest) throws ResultStateError;

    public RuleGrammar getRuleGrammar(int nBest) throws ResultStateError;

    public String getRuleName(int nBest) throws ResultStateError;

    public String[] getTags() throws ResultStateError;
}
