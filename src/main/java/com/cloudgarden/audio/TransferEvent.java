/*
 * Carries one audio data transfer to TransferListeners: the byte array itself, the offset and
 * length of the region moved, a READ or WRITE direction, and an event id.
 */
package com.cloudgarden.audio;

import java.util.EventObject;

public class TransferEvent extends EventObject {

	int id;
	int direction;
	int offset;
	int length;
	byte[] data;
	/**
	 * Event ids and directions are separate sets of codes, so BYTES_TRANSFERRED and READ share the
	 * value 1.
	 */
	public static final int BYTES_TRANSFERRED = 1;
	public static final int READ = 1;
	public static final int WRITE = 2;


	public TransferEvent(Object source, int id, byte[] data, int offset,
			int length, int direction) {
		super(source);
		this.id = id;
		this.length = length;
		this.data = data;
		this.offset = offset;
		this.direction = direction;
	}

	public int getLength() {
		return length;
	}

	public int getDirection() {
		return direction;
	}

	public int getOffset() {
		return offset;
	}

	public byte[] getData() {
		return data;
	}

	public int getId() {
		return id;
	}

	public String toString() {
		String s = "READ";
		// Any direction other than WRITE, including an invalid one, prints as READ.
		if (direction == WRITE)
			s = "WRITE";
		return getClass().getName() + "@" + hashCode() + " [length=" + length
				+ ",offset=" + offset + "," + s + ",source=" + getSource() + "]";
	}

}
