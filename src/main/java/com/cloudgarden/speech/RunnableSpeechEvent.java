package com.cloudgarden.speech;

import java.awt.event.InvocationEvent;

/**
 * Runs a speech listener runnable when the AWT event thread dispatches it.
 */
class RunnableSpeechEvent extends InvocationEvent {

	RunnableSpeechEvent(SpeechEventQueue source, Runnable r) {
		// When dispatched, an InvocationEvent calls r.run() on the thread pumping the queue.
		super(source, r);
	}
}
