package com.cloudgarden.speech;

import javax.speech.synthesis.SpeakableListener;

/**
 * A SpeakableListener that also receives the mouth shape (2000), viseme (2001) and phoneme
 * (2002) events of the synthesizer.
 */
public interface CGSpeakableListener extends SpeakableListener {

	/**
	 * One method for each extra event id, 2000, 2001 and 2002 in turn.
	 */
	public void mouthShape(CGSpeakableEvent e);

	public void viseme(CGSpeakableEvent e);

	public void phoneme(CGSpeakableEvent e);
}
