package com.cloudgarden.audio;

import java.io.IOException;

/**
 * Base of the objects that are both sink and source: written into by one source, sending on
 * to one sink.
 */
public abstract class DefaultAudioConnector extends DefaultAudioSource implements AudioConnector {

	protected AudioSource source;

	public void setSource(AudioSource source) throws IOException {
		// Returning on the same source ends the loop if source.setSink calls back into setSource.
		if (source == this.source) return;
		this.source = source;
		if (source != null) source.setSink(this);
	}
}
