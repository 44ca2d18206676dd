/*
 * Maps synthesizer property calls onto a CGSynthesizer: pitch, rate and volume getters read the
 * synthesizer live, while setters forward values and keep local copies. Pitch range reads 0 and
 * cannot be set.
 */
package com.cloudgarden.speech;

import javax.speech.synthesis.SynthesizerProperties;
import javax.speech.synthesis.Voice;

class CGSynthesizerProperties extends CGEngineProperties implements SynthesizerProperties { 
	float volume;
	float speakingRate;
	float pitch;
	CGSynthesizer synthesizer;
	Voice voice;
	public CGSynthesizerProperties(CGSynthesizer synthesizer){
		super(synthesizer);
		this.synthesizer=synthesizer;
	}
	public float getPitchRange(){ return 0.0f;}
	public float getPitch(){ return synthesizer.getPitch();}
	public float getSpeakingRate(){ return synthesizer.getRate();}
	public Voice getVoice(){return voice;}
	public float getVolume(){return synthesizer.getVolume();}
	public void setPitchRange(float value){}
	/**
	 * When the synthesizer rejects a pitch, the stored field drops to 0; getPitch still asks the
	 * synthesizer.
	 */
	public void setPitch(float value){
		pitch=value;
		if(!synthesizer.setPitch(pitch)) pitch=0.0f;}
	public void setSpeakingRate(float value){
		speakingRate=value;
		if(!synthesizer.setRate(speakingRate))speakingRate=0.0f;}
	/**
	 * Keeps the voice the synthesizer returns, not the argument.
	 */
	public void setVoice(Voice voice){
		this.voice=synthesizer.setVoice(voice);}
	public void setVolume(float value){
		volume=value;
		synthesizer.setVolume(volume);}
}
