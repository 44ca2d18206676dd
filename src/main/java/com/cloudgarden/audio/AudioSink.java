package com.cloudgarden.audio;

import java.io.IOException;

/**
 * Interface: AudioSink
 * Receives the data that its source pushes into it.
 */
public interface AudioSink extends AudioObject {

	/**
	 * Write bytes from the buffer. A length of -1 marks the end of the stream.
	 *
	 * @return int The number of bytes written, or -1 when no more can be taken
	 */
	int write(byte[] buffer, int start, int length) throws IOException;

	/**
	 * Set the source that sends its data to this sink.
	 */
	void setSource(AudioSource source) throws IOException;
}
