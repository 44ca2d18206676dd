package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;

/*
 * Stand-in for a Stream Buffer Engine capture source (see StreamBufferSource).
 */
public class StreamBufferCaptureSource extends StreamBufferSource {
	public StreamBufferCaptureSource(DSFilterInfo device) {
		deviceInfos = new DSFilterInfo[] {device};
	}

	/** a capture source from a tuner and a decoder */
	public StreamBufferCaptureSource(DSFilterInfo tuner, DSFilterInfo decoder, int flags) {
		deviceInfos = new DSFilterInfo[] {tuner, decoder};
		srcFlags = flags;
	}
}
