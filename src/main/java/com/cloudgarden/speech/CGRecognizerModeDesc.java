package com.cloudgarden.speech;

import java.util.Locale;

import javax.speech.Engine;
import javax.speech.EngineCreate;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.SpeakerProfile;

/**
 * A recognizer mode found by the enumeration: its position in the engine's enumeration, its SAPI
 * version, and the recognizer attached to it, which creates or hands back the engine.
 */
public class CGRecognizerModeDesc extends RecognizerModeDesc implements EngineCreate {

	private long posInEnum;
	private int sapiVersion;
	private CGRecognizer recognizer;

	CGRecognizerModeDesc(long posInEnum, CGRecognizer rec, String engineName, String modeName,
			Locale locale, Boolean running, Boolean dictationGrammarSupported,
			SpeakerProfile[] profiles, int sapiVersion) {
		super(engineName, modeName, locale, running, dictationGrammarSupported, profiles);
		this.posInEnum = posInEnum;
		this.sapiVersion = sapiVersion;
		// The fields are set first, so the recognizer already sees the position and version when
		// it takes this description.
		attachRecognizer(rec);
	}

	long getPosInEnum() {
		return posInEnum;
	}

	int getSapiVersion() {
		return sapiVersion;
	}

	/**
	 * The recognizer also takes this as its mode description.
	 */
	void attachRecognizer(CGRecognizer rec) {
		recognizer = rec;
		// rec must not be null; the recognizer's own mode description is replaced by this one.
		rec.setCGRecognizerModeDesc(this);
	}

	public Engine createEngine() {
		// This description is passed along so the recognizer creates the engine of this very mode.
		return recognizer.createEngine(this);
	}

	/**
	 * Once the attached recognizer is allocated, the speaker profiles are the ones it lists.
	 */
	public SpeakerProfile[] getSpeakerProfiles() {
		// Before allocation, the profiles given to the constructor are returned.
		if (recognizer.testEngineState(Engine.ALLOCATED))
			return recognizer.getRecoSpeakers();
		return super.getSpeakerProfiles();
	}
}
