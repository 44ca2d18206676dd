/*
 * Holds one speech recognition result that serves as both a final rule result and a final
 * dictation result. The recognizer fills it through package setters: best tokens, alternative
 * texts, tags, confidences and the engine handle. Public getters then check that the result has
 * left the UNFINALIZED state and, where it matters, which kind of grammar produced it.
 * Alternatives, audio, release and correction all go back to the recognizer with recoHandle. After
 * each getAltText call, which receives this result, the code reads altTexts and tokenizes them
 * into token arrays.
 */
package com.cloudgarden.speech;

import java.applet.AudioClip;
import java.util.Arrays;
import java.util.Vector;

import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.FinalDictationResult;
import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultListener;
import javax.speech.recognition.ResultStateError;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class CGResult implements
		FinalRuleResult,
		FinalDictationResult {
	private final boolean debugFlag = false;
	/**
	 * Starts as UNFINALIZED, and checkFinalized throws while it stays so; most public getters can
	 * only be used after setResultState moves it on.
	 */
	private int resultState;
	private Vector listeners;
	/**
	 * Starts empty, so before setBestTokens numTokens returns 0 and getBestToken returns null.
	 */
	private ResultToken[] bestTokens = new ResultToken[0];
	private String[] altTexts = null;
	private ResultToken[][] alternativeTokens = null;
	private String[] tags = null;
	private Grammar grammar;
	private CGRecognizer recognizer = null;
	/**
	 * Engine handle that every audio, release, alternative and correction call passes back to the
	 * recognizer.
	 */
	private long recoHandle;
	/**
	 * Starts at 1 and is overwritten with the size of the rule-alternative cache each time
	 * getAlternativeTokens(int) runs.
	 */
	private int numGuesses = 1;
	private boolean audioAvailable = false;
	private boolean trainingInfoAvailable = false;
	/**
	 * Upper bound on the rule-grammar alternatives requested for the whole utterance.
	 */
	private int maxAlts;
	private String resultText;
	private int grammarId, ruleId, altIndex;
	private long duration;
	private String ruleName;
	/**
	 * Indexed by alternative; setConfidences ignores indices from 20 up, and the getters return 0
	 * for them.
	 */
	private int[] confidences = new int[20];
	private int[] engineConfidences = new int[20];
	/**
	 * Codes passed to releaseRecoEvent to say which stored engine data to free.
	 */
	private static final int RELEASE_NONE = 0;
	private static final int RELEASE_TRAINING_INFO = 1;
	private static final int RELEASE_AUDIO = 2;
	/**
	 * Rule-grammar alternatives, filled once and then reused; alternativeTokens, in contrast, is
	 * replaced on every span query.
	 */
	private ResultToken[][]cachedAlternatives = null;

	CGResult(CGRecognizer recognizer) {
		this.recognizer = recognizer;
		resultState = Result.UNFINALIZED;
	}

	/**
	 * Takes the recognizer from the grammar, so that grammar's recognizer must be a CGRecognizer
	 * or the cast throws.
	 */
	CGResult(Grammar g) {
		grammar = g;
		recognizer = (CGRecognizer) g.getRecognizer();
		resultState = Result.UNFINALIZED;
	}

	Vector getListeners() {
		return listeners;
	}

	void setAltTexts(String[] _altTexts) {
		altTexts = _altTexts;
	}
	String[] getAltTexts(){
		return altTexts;
	}
	void setTags(String[] _tags) {
		tags = _tags;
	}

	/**
	 * The grammar and rule ids the engine gave for alternative altIndex; kept with the result.
	 */
	void setOffsets(int _grammarId, int _ruleId, int _altIndex) {
		grammarId = _grammarId;
		ruleId = _ruleId;
		altIndex = _altIndex;
	}

	void setDuration(long _duration) {
		duration = _duration;
	}

	void setRuleName(String _ruleName) {
		ruleName = _ruleName;
	}

	void setRecoHandle(long _recoHandle) {
		recoHandle = _recoHandle;
	}

	/**
	 * Stamps each token with its position so that token pairs can later be turned into index
	 * ranges; every element must be a CGResultToken.
	 */
	void setBestTokens(ResultToken[] _bestTokens) {
		bestTokens = _bestTokens;
		for (int i = 0; i < bestTokens.length; i++) {
			((CGResultToken) bestTokens[i]).setIndex(i);
		}
	}

	public int getConfidence(int i) {
		if (i >= confidences.length) return 0;
		return confidences[i];
	}
	public int getEngineConfidence(int i) {
		if (i >= confidences.length) return 0;
		return engineConfidences[i];
	}

	void setConfidences(int conf, int engconf, int idx) {
		if (idx >= confidences.length) return;
		confidences[idx] = conf;
		engineConfidences[idx] = engconf;
	}

	public void addResultListener(ResultListener _listener) {
		if (listeners == null)
			listeners = new Vector();
		listeners.addElement(_listener);
	}

	/**
	 * Out-of-range positions give null, not an exception; with 3 tokens, both -1 and 3 return
	 * null.
	 */
	public ResultToken getBestToken(int pos) {
		if ((pos >= 0) && (pos <= bestTokens.length - 1))
			return bestTokens[pos];
		else
			return null;
	}

	public ResultToken[] getBestTokens() {
		return bestTokens;
	}

	void setResultText(String _resultText) {
		resultText = _resultText;
	}

	void setGrammar(Grammar _grammar) {
		grammar = _grammar;
	}

	public Grammar getGrammar() {
		return grammar;
	}

	void setResultState(int resultState) {
		this.resultState = resultState;
	}

	public int getResultState() {
		return resultState;
	}

	/**
	 * After finalization this returns null, even though bestTokens still holds the tokens.
	 */
	public ResultToken[] getUnfinalizedTokens() {
		if (resultState == UNFINALIZED)
			return bestTokens;
		else
			return null;
	}

	public int numTokens() {
		return bestTokens.length;
	}

	public void removeResultListener(ResultListener _listener) {
		if (listeners == null)
			return;
		listeners.removeElement(_listener);
	}

	/**
	 * isAudioAvailable throws ResultStateError while the result is unfinalized; afterwards this
	 * gives null once audio is released or was never marked available.
	 */
	public AudioClip getAudio() throws ResultStateError {
		if (!isAudioAvailable())
			return null;
		else {
			return new CGResultAudioClip(recognizer, recoHandle, this);
		}
	}

	public AudioClip getAudio(ResultToken from, ResultToken to)
		throws ResultStateError, IllegalArgumentException {
		// Token validation comes first, so a null or foreign token throws IllegalArgumentException
		// before the state check.
		checkTokens(from, to);
		if (!isAudioAvailable())
			return null;
		CGResultToken fromToken = (CGResultToken) from,
			toToken = (CGResultToken) to;
		int idx1 = fromToken.getIndex();
		int idx2 = toToken.getIndex();
		return extractAudio(idx1, idx2);
	}

	/**
	 * The range is inclusive: idx1=2 and idx2=4 ask the clip for a start of 2 and a count of 3.
	 */
	private AudioClip extractAudio(int idx1, int idx2)
		throws ResultStateError, IllegalArgumentException {
		if (!isAudioAvailable())
			return null;
		else {
			return new CGResultAudioClip(recognizer,
				recoHandle,
				idx1,
				idx2 - idx1 + 1,
				this);
		}

	}

	public boolean isAudioAvailable() throws ResultStateError {
		checkFinalized();
		return audioAvailable;
	}

	public boolean isTrainingInfoAvailable() throws ResultStateError {
		checkFinalized();
		return trainingInfoAvailable;
	}

	public void setAudioAvailable(boolean audioAvailable) {
		this.audioAvailable = audioAvailable;
	}

	public void setTrainingInfoAvailable(boolean trainingInfoAvailable) {
		this.trainingInfoAvailable = trainingInfoAvailable;
	}

	public void setMaxAlts(int _maxAlts) {
		maxAlts = _maxAlts;
	}

	public void releaseAudio() throws ResultStateError {
		checkFinalized();
		// The flag is cleared before the engine release, so a later getAudio returns null instead
		// of using freed audio.
		setAudioAvailable(false);
		recognizer.releaseRecoEvent(recoHandle, RELEASE_AUDIO);
	}

	public void releaseTrainingInfo() throws ResultStateError {
		checkFinalized();
		setTrainingInfoAvailable(false);
		recognizer.releaseRecoEvent(recoHandle, RELEASE_TRAINING_INFO);
	}

	/**
	 * Looks up the engine alternatives for the inclusive span and picks the first one whose tokens
	 * match correctTokens word for word, ignoring case. With correctTokens {"new","york"} and
	 * alternatives [[New,Jersey],[New,York]], it commits index 1 over length toPos-fromPos+1.
	 */
	private void commitAlternativeText(
		String[] correctTokens,
		int fromPos,
		int toPos,
		int maxAlternatives)
		throws ResultStateError,
			IllegalArgumentException {
		checkFinalized();
		ResultToken[][] alternativetext = fetchAlternatives(fromPos, toPos, maxAlternatives);
		if (alternativetext == null)
			throw new IllegalArgumentException(
				"No alternative results were found using fromPos="
					+ fromPos
					+ " and toPos="
					+ toPos);
		boolean found = false;
		int j = 0;
		search : for (j = 0; j < alternativetext.length; j++) {
			// Alternatives with a different token count cannot match and are skipped.
			if (alternativetext[j].length == correctTokens.length) {
				found  = true;
				for (int i = 0; i < alternativetext[j].length; i++) {
					if (!correctTokens[i].equalsIgnoreCase(alternativetext[j][i].getSpokenText())) {
						found = false;
						break;
					}
				}
				// Leaving the labelled loop keeps j at the matching index, which the commit call
				// below uses.
				if (found)
					break search;
			}
		}
		if (!found)
			throw new IllegalArgumentException(
				"The correctTokens parameter did not match any of the alternative results");
		recognizer.commitAltText(recoHandle, fromPos,
			toPos-fromPos+1, j);
	}

	/**
	 * Example: best tokens [a,b,c,d], with fromToken at 1, toToken at 2 and correctTokens {x},
	 * give the phrase [a,x,d].
	 */
	public void tokenCorrection(
		String[] correctTokens,
		ResultToken fromToken,
		ResultToken toToken,
		int maxAlternatives)
		throws ResultStateError,IllegalArgumentException {
		checkFinalized();
		checkTokens(fromToken, toToken);
		int pos1 = ((CGResultToken) fromToken).getIndex();
		int pos2 = ((CGResultToken) toToken).getIndex();
		// The engine takes the whole corrected phrase: the best tokens with pos1..pos2 replaced.
		Vector phrase = new Vector();
		for (int i = 0; i < bestTokens.length; i++) {
			if (i == pos1)
				phrase.addAll(Arrays.asList(correctTokens));
			if (i < pos1 || i > pos2)
				phrase.addElement(bestTokens[i].getSpokenText());
		}
		recognizer.correctText(recoHandle,
			(String[]) phrase.toArray(new String[0]));
	}

	void checkFinalized() throws ResultStateError {
		if (resultState == UNFINALIZED)
			throw new ResultStateError("The result is UNFINALIZED");
	}

	/**
	 * A result with no grammar passes both this check and checkDictationGrammar.
	 */
	void checkRuleGrammar() throws ResultStateError {
		if (grammar == null)
			return;
		if (!(grammar instanceof RuleGrammar))
			throw new ResultStateError("This result is not from a RuleGrammar");
	}

	void checkDictationGrammar() throws ResultStateError {
		if (grammar == null)
			return;
		if (!(grammar instanceof DictationGrammar))
			throw new ResultStateError("This result is not from a DictationGrammar");
	}

	/**
	 * Index 0 is the best guess and never reaches the engine. Any other index fills the cache once
	 * by asking for alternatives of the whole utterance (start 0, length 0). The cache stays empty
	 * when the engine reports none or altTexts holds fewer than count entries, and indices past
	 * its end return null.
	 */
	public ResultToken[] getAlternativeTokens(int hypothesisIndex)
		throws ResultStateError{
		checkFinalized();
		checkRuleGrammar();
		if (hypothesisIndex == 0)
			return getBestTokens();
		// Re-reads the recognizer from the grammar, so that the engine query uses the grammar's
		// recognizer.
		if (grammar != null)
			recognizer = (CGRecognizer) grammar.getRecognizer();
		if (cachedAlternatives == null) {
			int count = recognizer.getAltText(recoHandle,
				0,
				0,
				maxAlts, this);
			if (count > 0 && altTexts != null && altTexts.length >= count) {
				cachedAlternatives = new ResultToken[count][];
				for (int i = 0; i < count; i++) {
					cachedAlternatives[i] =
						RuleParser.tokenize(
							altTexts[i], this);
				}
			}
			else
				cachedAlternatives = new ResultToken[0][0];
		}
		numGuesses = cachedAlternatives.length;
		if (hypothesisIndex > cachedAlternatives.length - 1)
			return null;
		return cachedAlternatives[hypothesisIndex];
	}

	public int getNumberGuesses() throws ResultStateError {
		checkFinalized();
		checkRuleGrammar();
		//Populate if not already done (index 0 does not fill the cache)
		getAlternativeTokens(1);
		return numGuesses;
	}

	/**
	 * Any index below numGuesses yields the same grammar; the call above refreshes numGuesses
	 * first.
	 */
	public RuleGrammar getRuleGrammar(int  hypothesisIndex)
		throws ResultStateError {
		checkFinalized();
		checkRuleGrammar();
		this.getAlternativeTokens(hypothesisIndex);
		if (hypothesisIndex >= numGuesses)
			return null;
		return (RuleGrammar) grammar;
	}

	/**
	 * Finds the rule by parsing the hypothesis's written words against the grammar again; a null
	 * parse or any exception during parsing gives null.
	 */
	public String getRuleName(int  hypothesisIndex)
		throws ResultStateError {
		checkFinalized();
		checkRuleGrammar();
		ResultToken[] tokens =
			this.getAlternativeTokens(hypothesisIndex);
		if (hypothesisIndex >= numGuesses)
			return null;

		String wordArray[] = new String[tokens.length];
		for (int x = 0; x < wordArray.length; x++) {
			wordArray[x] = tokens[x].getWrittenText();
		}

		RuleParse parse;
		String ruleName = null;
		try {
			parse = ((RuleGrammar) grammar).parse(wordArray, null);
			if (parse != null) {
				ruleName = parse.getRuleName().getRuleName();
			}
		} catch (Exception e) {
			return null;
		}
		return ruleName;
	}

	public String[] getTags() throws ResultStateError {
		checkFinalized();
		checkRuleGrammar();
		return tags;
	}

	/**
	 * Each token's getResult must equal this result, so tokens taken from another result are
	 * rejected.
	 */
	private void checkTokens(ResultToken fromToken, ResultToken toToken)
		throws ResultStateError {
		if (fromToken == null || toToken == null) {
			throw new IllegalArgumentException(
			"Neither of the ResultToken arguments may be null");
		}

        Result from = fromToken.getResult();

        if (equals(from) == false) {
            throw new IllegalArgumentException("fromToken " + fromToken +
                " is not from this Result");
        }

        Result to = toToken.getResult();

        if (equals(to) == false) {
            throw new IllegalArgumentException("toToken " + toToken +
                " is not from this Result");
        }

    }

	/**
	 * Turns the tokens into their stamped positions and delegates to fetchAlternatives.
	 */
	public ResultToken[][] getAlternativeTokens(
		ResultToken fromToken,
		ResultToken toToken,
		 int maxAlternatives)
		throws ResultStateError {
		checkFinalized();
		checkDictationGrammar();
		checkTokens(fromToken, toToken);
		int pos1 = ((CGResultToken) fromToken).getIndex();
		int pos2 = ((CGResultToken) toToken).getIndex();
		return fetchAlternatives(pos1, pos2, maxAlternatives);
	}

	/**
	 * @see javax.speech.recognition.Result#getAlternativeTokens(ResultToken, ResultToken, int)
	 */
	private ResultToken[][] fetchAlternatives(int pos1, int pos2,
			int maxAlternatives) throws ResultStateError {
		checkFinalized();
		if (grammar != null)
			recognizer = (CGRecognizer) grammar.getRecognizer();
		int count = recognizer.getAltText(recoHandle,
			pos1,
			pos2-pos1+1,
			maxAlternatives,
			this);
		if (count > 0 && altTexts != null && altTexts.length >= count) {
			alternativeTokens = new ResultToken[count][];
			for (int i = 0; i < count; i++) {
				alternativeTokens[i] =
					RuleParser.tokenize(altTexts[i], this);
			}
		}
		else
			return null;
		return alternativeTokens;
	}

	/**
	 * Builds text such as "Grammar:g, Conf:80, Tokens{a,b}, Tags{t1}"; with no grammar it begins
	 * at ", Conf:". A NullPointerException is printed and turned into an error string.
	 */
	public String toString() {
		try {
			String resultStr = "";
			ResultToken[] tokens = getBestTokens();

			if (getGrammar() != null)
				resultStr = "Grammar:" + getGrammar().getName();
			resultStr += ", Conf:"+getConfidence(0)+", Tokens{";

			if (tokens != null) {
				for (int i = 0; i < tokens.length; i++) {
					if (tokens[i] != null) {

						resultStr += tokens[i].getSpokenText();
						if (i != tokens.length - 1) {
							resultStr += ",";
						}
					}
				}
			}
			resultStr += "}";

			// Tags don't appear in a DictationResult
			if (resultState == UNFINALIZED)
				return resultStr;

			if (grammar instanceof DictationGrammar) {
			}
			else if (grammar instanceof RuleGrammar) {
				// getTags is reached only for a finalized RuleGrammar result, so its checks cannot
				// throw here.
				String[] tagsStrs = getTags();
				if (tagsStrs != null && tagsStrs.length > 0) {
					resultStr += ", Tags{";
					for (int i = 0; i < tagsStrs.length; i++) {
						resultStr +=  tagsStrs[i];
						if (i != tagsStrs.length - 1)
							resultStr += ",";
					}
					resultStr += "}";
				}
			}
			return resultStr;
		} catch (NullPointerException e) {
			e.printStackTrace(System.err);
			return "Error turning Result into String " + e;
		}
	}
}
