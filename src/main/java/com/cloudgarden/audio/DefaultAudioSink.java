package com.cloudgarden.audio;

import java.io.IOException;

/**
 * Base of the sinks: keeps the source, and is joined to it both ways.
 */
public abstract class DefaultAudioSink extends DefaultAudioObject implements AudioSink {

	protected AudioSource audioSource;
	protected boolean receiving = false;
	protected boolean eof = false;

	public void setSource(AudioSource source) throws IOException {
		// Returning on the same source ends the loop if source.setSink calls back into setSource.
		if (source == audioSource) return;
		audioSource = source;
		// Setting null detaches only this side; the old source keeps its link to this sink.
		if (source != null) source.setSink(this);
	}
}
