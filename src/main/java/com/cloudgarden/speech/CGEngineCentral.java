package com.cloudgarden.speech;

import javax.speech.EngineCentral;
import javax.speech.EngineList;
import javax.speech.EngineModeDesc;
import javax.speech.synthesis.SynthesizerModeDesc;

/**
 * The engine central that javax.speech.Central registers by name. It lists the synthesizer or
 * recognizer modes that the engines enumerate, keeping those that match the required mode.
 */
public class CGEngineCentral implements EngineCentral {

	/**
	 * Static, so the setting applies to every engine of the process.
	 */
	private static boolean awtSynchronization = false;

	/**
	 * Central always passes a SynthesizerModeDesc or a RecognizerModeDesc. Errors from the native
	 * enumeration, such as an UnsatisfiedLinkError when the library is missing, reach the caller.
	 */
	public EngineList createEngineList(EngineModeDesc mustMatch) {
		EngineList list;
		// Any mode that is not a SynthesizerModeDesc, including a plain EngineModeDesc, lists the
		// recognizers.
		if (mustMatch instanceof SynthesizerModeDesc) {
			list = CGSynthesizer.getEngineList();
		} else {
			list = CGRecognizer.getEngineList();
		}
		// Modes that do not match are removed. The list is returned even when nothing is left in
		// it.
		list.requireMatch(mustMatch);
		return list;
	}

	/**
	 * When true, speech event listeners are called on the AWT event thread, through a
	 * SpeechEventQueue pushed onto the system event queue; otherwise on the speech event thread.
	 */
	public static boolean getAWTSynchronization() {
		return awtSynchronization;
	}

	public static void setAWTSynchronization(boolean b) {
		awtSynchronization = b;
	}
}
