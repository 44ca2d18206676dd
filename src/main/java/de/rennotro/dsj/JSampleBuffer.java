package de.rennotro.dsj;

/**
 * A sample made on the Java side, to be handed to a source filter.
 */
public class JSampleBuffer extends SampleBuffer {

	/**
	 * Copies data[from..to), so the caller may reuse its buffer. from and to of -1 make an empty
	 * sample, as used for end of stream (flag 128).
	 * @param seq sequence number of the sample (not kept)
	 */
	public JSampleBuffer(byte[] data, int from, int to, int time, int seq, int delta, int flags) {
		// With from and to of -1, or to not above from, the length is 0 and data is never read.
		this.length = Math.max(0, to - from);
		this.data = new byte[length];
		if(length > 0) System.arraycopy(data, from, this.data, 0, length);
		this.time = time;
		this.delta = delta;
		this.flags = flags;
	}

	/**
	 * Uses data[0..length) as it is, without a copy.
	 * @param seq sequence number of the sample (not kept)
	 */
	public JSampleBuffer(DSMediaType mediaType, byte[] data, int length, int time, int seq, int delta, int flags) {
		this.mediaType = mediaType;
		// The caller's array is shared, so later writes to it change this sample.
		this.data = data;
		this.length = length;
		this.time = time;
		this.delta = delta;
		this.flags = flags;
	}

	public void setSampleTime(int time) {
		this.time = time;
	}

	public void setMediaType(DSMediaType mediaType) {
		this.mediaType = mediaType;
	}
}
