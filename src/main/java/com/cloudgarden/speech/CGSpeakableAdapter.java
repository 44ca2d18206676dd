package com.cloudgarden.speech;

import javax.speech.synthesis.SpeakableAdapter;

/**
 * Empty CGSpeakableListener; subclasses override the events they want.
 */
public class CGSpeakableAdapter extends SpeakableAdapter implements CGSpeakableListener {

	/**
	 * Empty bodies, so a subclass only overrides the extra events it needs.
	 */
	public void mouthShape(CGSpeakableEvent e) {}

	public void viseme(CGSpeakableEvent e) {}

	public void phoneme(CGSpeakableEvent e) {}
}
