package com.cloudgarden.speech;

import java.util.Locale;

import javax.speech.Engine;
import javax.speech.EngineCreate;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;

/**
 * A synthesizer mode found by the enumeration, with its CGVoices and SAPI version; the
 * synthesizer that enumerated it creates the engine.
 */
public class CGSynthesizerModeDesc extends SynthesizerModeDesc implements EngineCreate {

	private CGSynthesizer synth;
	private int sapiVersion;

	CGSynthesizerModeDesc(CGSynthesizer synth, String engineName, String modeName, Locale locale,
			Boolean running, Voice[] voices, int sapiVersion) {
		super(engineName, modeName, locale, running, voices);
		// Package-private constructor: only the enumeration makes these descriptions.
		this.synth = synth;
		this.sapiVersion = sapiVersion;
	}

	int getSapiVersion() {
		return sapiVersion;
	}

	public Engine createEngine() {
		// This description is passed so the synthesizer creates the engine for this mode and its
		// voices.
		return synth.createEngine(this);
	}
}
