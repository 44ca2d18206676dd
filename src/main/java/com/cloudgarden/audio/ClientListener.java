package com.cloudgarden.audio;

import java.util.EventListener;

/** Hears of the clients of an AudioServer: connected, gone, and the bytes they move. */
public interface ClientListener extends EventListener {

	void clientAdded(ClientEvent e);

	void clientRemoved(ClientEvent e);

	/**
	 * These are the same transfer events, with the client's address added.
	 */
	void bytesTransferred(ClientEvent e);
}
