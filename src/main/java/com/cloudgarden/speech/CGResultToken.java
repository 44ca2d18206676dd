package com.cloudgarden.speech;

import javax.speech.Fields;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultToken;

/**
 * A single token of a recognition result.
 */
class CGResultToken implements ResultToken {

	private String spokenText;

	//the written text of the token
	private String writtenText;

	//the Result that contains this token
	private Result result;

	// The index of the token within its result
	private int index;

	// Start and end time of the token in the audio stream.
	private long startTime;
	private long endTime;

	/**
	 * The index stays 0 and both times stay 0 until setIndex and setTimes are called.
	 */
	protected CGResultToken(String _writtenText, Result _result) {
		this.writtenText = _writtenText;
		this.spokenText = _writtenText; // spoken text defaults to the written text
		this.result = _result;
	}

	/**
	 * This is set by CGResult.setBestTokens. CGResult uses it as the position when it extracts
	 * audio and fetches alternatives.
	 */
	void setIndex(int index) {
		this.index = index;
	}
	
	int getIndex(){
		return index;
	}

	/**
	 * Sets the start and end time of the token.
	 * @param startTime
	 * @param endTime
	 */
	protected void setTimes(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * The hint is constant, regardless of the token's text.
	 */
	public int getCapitalizationHint() {
		return 0;
	}

	public long getEndTime() {
		return endTime;
	}

	public Result getResult() {
		return result;
	}

	public int getSpacingHint() {
		return Fields.rstk_SEPARATE;
	}

	/**
	 * Always returns the written text
	 */
	public String getSpokenText() {
		return spokenText;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getWrittenText() {
		return writtenText;
	}

}
