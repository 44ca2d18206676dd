package com.cloudgarden.audio;

/**
 * Event about one client of an AudioServer. The id is 1 for bytes transferred, 2 for a client added
 * and 3 for a client removed.
 */
public class ClientEvent extends TransferEvent {

	String clientAddress;

	public ClientEvent(Object source, String clientAddress, Thread thread, int id,
			byte[] data, int offset, int length, int direction) {
		// The id and direction are passed on to TransferEvent unchanged.
		super(source, id, data, offset, length, direction);
		this.clientAddress = clientAddress;
	}

	public String getClientAddress() {
		return clientAddress;
	}
}
