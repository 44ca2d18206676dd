package com.cloudgarden.speech;

import java.awt.EventQueue;

/**
 * Pushed onto the AWT system event queue when events are synchronized with AWT, so the
 * RunnableSpeechEvents posted to it run on the AWT event thread in order.
 */
class SpeechEventQueue extends EventQueue {

	/**
	 * Constructed like any EventQueue; it adds no behaviour of its own.
	 */
	SpeechEventQueue(boolean b) {
	}
}
