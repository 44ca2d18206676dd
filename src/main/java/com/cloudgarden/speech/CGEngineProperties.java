package com.cloudgarden.speech;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.speech.EngineProperties;

/**
 * The EngineProperties is an interface that is implemented for Synthesizer and
 * Recognizer. It contains all of the properties that are common to the two
 * types of engine.
 * 
 */

public class CGEngineProperties    implements EngineProperties {

	Vector propertyChangeListeners;

	CGEngine engine;

	CGEngineProperties(CGEngine engine) {
		this.engine = engine;

	}

	public void setEventsInNewThread(boolean b) {
		engine.setEventsInNewThread(b);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.speech.EngineProperties#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (propertyChangeListeners == null) {
			propertyChangeListeners = new Vector();

		}
		propertyChangeListeners.addElement(listener);

	}

	public int getSapiVersion() {
		return engine.getSapiVersion();
	}

	/**
	 * Has no effect unless the engine is a CGRecognizer.
	 */
	public void allowGuessingOfSpeaker(boolean b) {
		if (engine instanceof CGRecognizer)
				((CGRecognizer) engine).allowGuessingOfSpeaker(b);
		else // doesn't apply for a synthesizer
		return;
	}

	/**
	 * Dialog IDs passed to uiAvailable and UIWindow. The values run 1 to 7 and must stay distinct.
	 */
	public static final int RECO_PROFILE_UI = 1;

	public static final int ADD_REMOVE_WORD_UI = 3;

	public static final int ENGINE_PROPS_UI = 2;

	public static final int MIC_TRAINING_UI = 4;

	public static final int AUDIO_PROPS_UI = 5;

	public static final int AUDIO_VOL_UI = 6;

	public static final int USER_TRAINING_UI = 7;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.speech.EngineProperties#getControlComponent()
	 */
	public Component getControlComponent() {
		// Returns null when the engine reports no such UI. The base CGEngine.uiAvailable always
		// returns false.
		if (engine.uiAvailable(ENGINE_PROPS_UI)) {
			return new UIWindow(engine, ENGINE_PROPS_UI);
		} else {
			return null;
		}

	}

	/* Convenience method - not part of the JSAPI specification */
	public Component getControlComponent(int which) {
		if (engine.uiAvailable(which)) {
			return new UIWindow(engine, which);
		} else {
			return null;
		}

	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (propertyChangeListeners == null) {
			return;
		}
		propertyChangeListeners.removeElement(listener);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.speech.EngineProperties#reset()
	 */
	public void reset() {

		// Does nothing for now

	}

	/**
	 * These are passed to the engine unchecked, and the base CGEngine.setPriority ignores them.
	 */
	public static final int PRIORITY_IDLE = 1;

	public static final int PRIORITY_NORMAL = 2;

	public static final int PRIORITY_HIGH = 3;

	public static final int PRIORITY_REALTIME = 4;

	public void setPriority(int newPriority) {
		engine.setPriority(newPriority);

	}

	/**
	 * Static, so it applies to every engine in the JVM.
	 */
	private static boolean fixForInfovox330Enabled = false;

	public static void useFixForInfovox330(boolean value) {
		fixForInfovox330Enabled = value;
	}

	public static boolean useFixForInfovox330() {
		return fixForInfovox330Enabled;
	}

}
