package com.cloudgarden.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * A connector that changes the data written into it: the incoming format and content type
 * describe what is written in, getAudioFormat and getContentType what is sent out.
 */
public interface AudioConverter extends AudioConnector {

	/**
	 * DefaultAudioConverter sets this from the source when the source is attached.
	 */
	void setIncomingAudioFormat(AudioFormat format) throws IOException;

	void setIncomingContentType(String contentType) throws IOException;
}
