package de.rennotro.dsj;

/**
 * A media sample: its bytes, time (ms), flags and media type.
 */
public abstract class SampleBuffer {
	/**
	 * data may be longer than length; only data[0..length) is the sample.
	 */
	byte[] data;
	int length, time, delta, flags;
	DSMediaType mediaType;

	/**
	 * This returns the array itself, not a copy.
	 */
	public byte[] getSample() {
		return data;
	}

	public int getSampleLength() {
		return length;
	}

	public int getSampleTime() {
		return time;
	}

	public int getSampleFlags() {
		return flags;
	}

	public int getDeltaTime() {
		return delta;
	}

	public DSMediaType getMediaType() {
		return mediaType;
	}
}
