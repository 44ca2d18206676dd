package com.cloudgarden.speech;

/**
 * Registered by waitEngineState; each engine event wakes the waiting thread once the engine has
 * reached the state it waits for.
 */
class CGNotifier {

	private CGEngine engine;
	private long state;

	CGNotifier(CGEngine engine, long state) {
		this.engine = engine;
		this.state = state;
	}

	void engineStateChanged() {
		// Waiters are woken only when the state matches; every other event leaves them waiting.
		if (engine.testEngineState(state))
			engine.wakeWaiters();
	}
}
