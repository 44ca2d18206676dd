package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

/**
 * Base class for codec type specific frame processing
 */

class FrameHandler {
	JSink sink;
	DSMediaType mediaType;
	
	/**
	 * Every subtype gets an MpegFrameAssembler; subType is not consulted.
	 */
	static FrameHandler create(int subType, DSMediaType fmt, JSink sink) {
		return new MpegFrameAssembler(fmt, sink);	   
	}
	
	void handleSample(SampleBuffer sampleBuffer) { }

}
