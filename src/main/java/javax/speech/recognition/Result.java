package javax.speech.recognition;

import javax.speech.Fields;

/**
 * A recognition result: the tokens heard and the grammar they matched.
 */
public interface Result {
    /**
     * Result states from Fields; a FinalResult is one that is no longer UNFINALIZED.
     */
    int UNFINALIZED = Fields.res_UNFINALIZED;
    int ACCEPTED = Fields.res_ACCEPTED;
    int REJECTED = Fields.res_REJECTED;

    public Grammar getGrammar();

    public ResultToken[] getBestTokens();

    /**
     * Declared to throw IllegalArgumentException for a tokNum outside the result's tokens.
     */
    public ResultToken getBestToken(int tokNum) throws IllegalArgumentException;

    public int numTokens();
}
