package com.cloudgarden.speech;

import javax.speech.VendorDataException;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.SpeakerManager;
import javax.speech.recognition.SpeakerProfile;

/**
 * Implementation of SpeakerManager.
 */
class CGSpeakerManager implements SpeakerManager {
	private CGRecognizer recognizer;
	public CGSpeakerManager(CGRecognizer recognizer){
		this.recognizer=recognizer;
	}
	public java.awt.Component getControlComponent(){
		// Builds a new window on every call rather than reusing one.
		return new UIWindow(recognizer,CGEngineProperties.USER_TRAINING_UI);
	}
	/**
	 * Returns the identifiers of all speakers for which a given domain may have training data.
	 */

	public SpeakerProfile[] listKnownSpeakers() {
		// Assumes the recognizer's mode descriptor is a RecognizerModeDesc; any other type throws
		// ClassCastException.
		return ((RecognizerModeDesc)recognizer.getEngineModeDesc()).getSpeakerProfiles();
	}
	/**
	 * Returns the identifier of the current speaker.
	 */
	public SpeakerProfile getCurrentSpeaker() {
		return recognizer.getSpeakerProfile();
	}
	/**
	 * Sets the current speaker. 
	 */
	public void setCurrentSpeaker(SpeakerProfile speaker) {
		// A null profile is rejected here, before anything reaches the recognizer.
		if(speaker==null) throw new RuntimeException("SpeakerProfile cannot be null");
		recognizer.setSpeakerProfile(speaker);
	}
	/**
	 * Saves the training information collected for the current speaker.
	 */
	public void saveCurrentSpeakerProfile() {
		// SAPI5 engines are refused, so only SAPI4 engines reach the save.
		if(recognizer.isSapi5()) throw new RuntimeException("This method is not implemented for SAPI5 engines (but is for SAPI4 engines)");
		recognizer.saveSpeakerProfile(getCurrentSpeaker());
	}
	/**
	 * Creates a Speaker Profile and returns it.
	 */
	public SpeakerProfile newSpeakerProfile(SpeakerProfile sp) {
		if(sp==null) throw new RuntimeException("SpeakerProfile cannot be null");
		if(recognizer.isSapi5()) throw new RuntimeException("This method is not implemented for SAPI5 engines (but is for SAPI4 engines)");
		// A result of 0 from the recognizer means success. The caller then gets a new profile with
		// the same id, name and variant. Any other result gives null.
		if(recognizer.newSpeakerProfile(sp)==0)
			return new SpeakerProfile(sp.getId(),sp.getName(),sp.getVariant());
		return null;//error
	}
	/**
	 * Reverts the current speaker to a previously saved state.
	 */
	public void revertCurrentSpeaker() {
		if(recognizer.isSapi5()) throw new RuntimeException("This method is not implemented for SAPI5 engines (but is for SAPI4 engines)");
		recognizer.revertSpeakerProfile(getCurrentSpeaker());
	}
	/**
	 * Deletes the speaker corresponding to the named user information.
	 */
	public void deleteSpeaker(SpeakerProfile sp) {
		if(sp==null) throw new RuntimeException("SpeakerProfile cannot be null");
		if(recognizer.isSapi5()) throw new RuntimeException("This method is not implemented for SAPI5 engines (but is for SAPI4 engines)");
		recognizer.deleteSpeakerProfile(sp);
	}
	/**
	 * Reads the speaker data for the named user in vendor specific format from an InputStream.
	 */
	public void readVendorSpeakerProfile(java.io.InputStream input, SpeakerProfile profile) 
	throws VendorDataException, java.io.IOException {
		// The engine check comes before any read, so the stream is left untouched for SAPI5.
		if(recognizer.isSapi5()) throw new RuntimeException("This method is not implemented " +
		" for SAPI5 engines");
		recognizer.readVendorSpeakerProfile(input,profile);
	}
	/**
	 * Writes the speaker data for the named user as vendor specific format to an OutputStream.
	 */
	public void writeVendorSpeakerProfile(java.io.OutputStream output,SpeakerProfile profile)
	throws java.io.IOException {
		if(recognizer.isSapi5()) throw new RuntimeException("This method is not implemented " +
		" for SAPI5 engines");
		recognizer.writeVendorSpeakerProfile(output,profile);
	}
}
