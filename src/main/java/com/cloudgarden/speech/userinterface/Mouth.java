package com.cloudgarden.speech.userinterface;

import com.cloudgarden.speech.CGSpeakableEvent;
import com.cloudgarden.speech.CGSpeakableListener;

import java.awt.Color;
import java.awt.Graphics;

import javax.speech.synthesis.SpeakableEvent;
import javax.swing.JPanel;

/**
 * Draws a mouth (lips in the given colour round a dark opening) in the shape of the last mouth
 * shape or viseme event of a synthesizer. Added as a speakable listener it follows the speech by
 * itself; it closes when the speech ends.
 */
public class Mouth extends JPanel implements CGSpeakableListener {
	private Color color;
	private int mouthWidth, mouthHeight;

	public Mouth(Color color) {
		this.color = color;
		setOpaque(false);
		// Gives the closed shape before the first event arrives.
		close();
	}

	/**
	 * Takes the mouth width and height (0..255) of a mouth shape event, or of the viseme of a
	 * viseme event, and redraws.
	 */
	public void paintEvent(CGSpeakableEvent e) {
		if (e.getId() == CGSpeakableEvent.VISEME)
			e.convertToMouthShapeEvent();
		mouthWidth = e.getMouthWidth();
		mouthHeight = e.getMouthHeight();
		repaint();
	}

	private void close() {
		// The silence viseme gives the closed mouth.
		paintEvent(new CGSpeakableEvent(this, CGSpeakableEvent.VISEME, CGSpeakableEvent.VISEME_SILENCE, -1));
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// 8 px are left for the lips, a 4 px ring on each side of the opening.
		int size = Math.min(getWidth(), getHeight()) - 8;
		// Scaled to 0..255: in a 108 px square, size is 100, so a width of 255 draws 100 px and a
		// width of 128 draws 50 px.
		int w = size * mouthWidth / 255, h = size * mouthHeight / 255;
		int x = getWidth() / 2, y = getHeight() / 2;
		g.setColor(color);
		g.fillOval(x - w / 2 - 4, y - h / 2 - 4, w + 8, h + 8);
		g.setColor(Color.black);
		g.fillOval(x - w / 2, y - h / 2, w, h);
	}

	public void mouthShape(CGSpeakableEvent e) {
		paintEvent(e);
	}

	public void viseme(CGSpeakableEvent e) {
		paintEvent(e);
	}

	public void phoneme(CGSpeakableEvent e) {
	}

	public void speakableEnded(SpeakableEvent e) {
		close();
	}

	public void speakableCancelled(SpeakableEvent e) {
		close();
	}

	public void markerReached(SpeakableEvent e) {
	}

	public void speakablePaused(SpeakableEvent e) {
	}

	public void speakableResumed(SpeakableEvent e) {
	}

	public void speakableStarted(SpeakableEvent e) {
	}

	public void topOfQueue(SpeakableEvent e) {
	}

	public void wordStarted(SpeakableEvent e) {
	}
}
