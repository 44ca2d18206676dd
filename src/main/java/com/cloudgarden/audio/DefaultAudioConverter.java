/*
 * setSource copies the new source's format and content type into the incoming fields, then joins
 * source and converter both ways through the base class, so both values are in place before the
 * source's setSink is called.
 */
package com.cloudgarden.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Base of the converters: the incoming format and content type come from the source.
 */
public abstract class DefaultAudioConverter extends DefaultAudioConnector implements AudioConverter {

	protected AudioFormat incomingFormat;
	protected String incomingContentType;

	public void setIncomingAudioFormat(AudioFormat format) throws IOException {
		incomingFormat = format;
	}

	public AudioFormat getIncomingAudioFormat() {
		return incomingFormat;
	}

	public void setIncomingContentType(String contentType) throws IOException {
		incomingContentType = contentType;
	}

	public String getIncomingContentType() {
		return incomingContentType;
	}

	public void setSource(AudioSource source) throws IOException {
		if (source == this.source) return;
		// A null format leaves the earlier incoming format in place, while the content type is
		// copied even when null.
		if (source.getAudioFormat() != null)
			setIncomingAudioFormat(source.getAudioFormat());
		setIncomingContentType(source.getContentType());
		super.setSource(source);
	}
}
