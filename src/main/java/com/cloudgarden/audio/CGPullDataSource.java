package com.cloudgarden.audio;

import java.io.IOException;

import javax.media.Time;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PullSourceStream;

/**
 * JMF DataSource (one byte stream) that reads an AudioSource, such as an AudioPipe, whose
 * bytes are of the source's content type (a JMF file type such as audio.x_wav), so that JMF
 * parses them.
 */
public class CGPullDataSource extends PullDataSource implements PullSourceStream {

	AudioSource source;
	boolean ended = false;

	public CGPullDataSource(AudioSource source) {
		this.source = source;
	}

	public PullSourceStream[] getStreams() {
		return new PullSourceStream[] { this };
	}

	/**
	 * The content type comes from the source on each call; JMF picks its parser from it.
	 */
	public String getContentType() {
		return source.getContentType();
	}

	public void connect() throws IOException {
	}

	public void disconnect() {
	}

	public void start() throws IOException {
	}

	public void stop() throws IOException {
	}

	public Object getControl(String controlType) {
		return null;
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Time getDuration() {
		return DURATION_UNKNOWN;
	}

	public ContentDescriptor getContentDescriptor() {
		return new ContentDescriptor(getContentType());
	}

	public long getContentLength() {
		return LENGTH_UNKNOWN;
	}

	public boolean endOfStream() {
		return ended;
	}

	public boolean willReadBlock() {
		return false;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = source.read(buffer, offset, length);
		// The negative count is passed on unchanged after the end is recorded.
		if (n < 0) ended = true;
		return n;
	}
}
