package com.cloudgarden.speech;

import java.applet.AudioClip;

/**
 * The audio the recognizer kept for a result, or for a range of its tokens, played back by the
 * engine.
 */
class CGResultAudioClip implements AudioClip {

	private CGRecognizer recognizer;
	private long eventId;
	private int firstToken;
	private int tokenCount;

	CGResultAudioClip(CGRecognizer recognizer, long eventId, CGResult result) {
		// The whole result: tokens 0 up to numTokens.
		this(recognizer, eventId, 0, result.numTokens(), result);
	}

	CGResultAudioClip(CGRecognizer recognizer, long eventId, int firstToken, int tokenCount,
			CGResult result) {
		this.recognizer = recognizer;
		this.eventId = eventId;
		this.firstToken = firstToken;
		this.tokenCount = tokenCount;
	}

	public void play() {
		// The audio is found through the event id and the token range, not through the result
		// object.
		recognizer.speakAudio(eventId, firstToken, tokenCount);
	}

	/**
	 * The engine has no looped playback; the clip is played once.
	 */
	public void loop() {
		play();
	}

	/**
	 * The engine plays a clip through to its end; there is nothing to stop.
	 */
	public void stop() {
	}
}
