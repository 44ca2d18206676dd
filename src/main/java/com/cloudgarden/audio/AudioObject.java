package com.cloudgarden.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * What every audio source and sink has: the format of its data, and its content type
 * ("raw" or a JMF file type) when the data is not plain PCM.
 */
public interface AudioObject {

	AudioFormat getAudioFormat();

	/**
	 * Callers can ask canSetAudioFormat first; DefaultAudioObject always answers true.
	 */
	void setAudioFormat(AudioFormat audioFormat) throws IOException;

	boolean canSetAudioFormat();

	String getContentType();

	void setContentType(String contentType) throws IOException;
}
