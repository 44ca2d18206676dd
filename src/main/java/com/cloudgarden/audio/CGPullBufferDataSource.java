/*
 * The class is both the DataSource and its single stream, so getStreams returns itself, and
 * connect, start, stop and disconnect do nothing. Each read pulls up to 4000 bytes from the
 * AudioSource and recomputes the buffer's format from the source at that moment.
 */
package com.cloudgarden.audio;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Time;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;
import javax.sound.sampled.AudioFormat;

/**
 * JMF DataSource (raw PCM, one stream) that reads its buffers from an AudioSource, such as an
 * AudioPipe, in the source's format. The end of the source is the end of the media, unless
 * keepOpen is set.
 */
public class CGPullBufferDataSource extends PullBufferDataSource implements PullBufferStream {

	AudioSource source;
	/**
	 * When true, the source's end yields empty buffers with no end-of-media mark, so the stream
	 * never ends.
	 */
	boolean keepOpen = false;
	boolean ended = false;

	public CGPullBufferDataSource(AudioSource source) {
		this.source = source;
	}

	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	public boolean getKeepOpen() {
		return keepOpen;
	}

	public PullBufferStream[] getStreams() {
		return new PullBufferStream[] { this };
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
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
		return new ContentDescriptor(ContentDescriptor.RAW);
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

	/** The source's format as a JMF linear audio format. */
	public Format getFormat() {
		// Any encoding other than PCM_SIGNED, including PCM_UNSIGNED, is given as UNSIGNED.
		AudioFormat f = source.getAudioFormat();
		return new javax.media.format.AudioFormat(
				javax.media.format.AudioFormat.LINEAR,
				f.getSampleRate(),
				f.getSampleSizeInBits(),
				f.getChannels(),
				f.isBigEndian() ? javax.media.format.AudioFormat.BIG_ENDIAN
						: javax.media.format.AudioFormat.LITTLE_ENDIAN,
				AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding())
						? javax.media.format.AudioFormat.SIGNED
						: javax.media.format.AudioFormat.UNSIGNED);
	}

	public void read(Buffer buffer) throws IOException {
		// A fresh array each call, so a buffer already handed to JMF is not overwritten by the
		// next read.
		byte[] data = new byte[4000];
		int n = source.read(data, 0, data.length);
		buffer.setFormat(getFormat());
		buffer.setData(data);
		buffer.setOffset(0);
		// A negative count is clamped, e.g. n = -1 gives an empty buffer of length 0.
		buffer.setLength(Math.max(n, 0));
		if (n < 0 && !keepOpen) {
			ended = true;
			buffer.setEOM(true);
		}
	}
}
