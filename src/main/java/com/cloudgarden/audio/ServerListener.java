package com.cloudgarden.audio;

import java.util.EventListener;

/** Hears that the server of an AudioClientSource can no longer be reached. */
public interface ServerListener extends EventListener {

	/**
	 * No event is passed, so a listener on several sources cannot tell which one closed.
	 */
	void serverClosed();
}
