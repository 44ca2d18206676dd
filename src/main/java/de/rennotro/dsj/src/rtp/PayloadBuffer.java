package de.rennotro.dsj.src.rtp;

/**
 * Holds the bytes of one access unit until it is due to be sent.
 */
final class PayloadBuffer {
	private byte[] data;
	private int length;

	PayloadBuffer(int capacity) {
		this.data = new byte[capacity];
	}

	/**
	 * Replaces the content with d[from..to), growing the buffer if needed.
	 */
	final void fill(byte[] d, int from, int to) {
		length = to - from;
		// The buffer grows to exactly the length needed and never shrinks.
		if (length > data.length) {
			data = new byte[length];
		}
		System.arraycopy(d, from, data, 0, length);
	}

	final byte[] getData() {
		// The array may be longer than getLength; only the first getLength bytes hold data.
		return data;
	}

	final int getLength() {
		return length;
	}
}
