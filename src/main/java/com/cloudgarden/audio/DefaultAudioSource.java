package com.cloudgarden.audio;

import java.io.IOException;

/**
 * Base of the sources. With a sink set, startSending starts one thread that reads this source
 * and writes what it reads to the sink, and ends the stream with one write of length -1.
 * Without a sink, the data is pulled with read().
 */
public abstract class DefaultAudioSource extends DefaultAudioObject implements AudioSource {

	protected AudioSink sink;
	private boolean sending = false;
	private Thread sendingThread;
	//bytes read per chunk by the sending thread, cut to whole frames
	private static final int CHUNK = 4000;

	public int read(byte[] buffer, int length) throws IOException {
		return read(buffer, 0, length);
	}

	public void setSink(AudioSink sink) throws IOException {
		// Setting the same sink again does nothing, so sink.setSource is not called a second time.
		if (sink == this.sink) return;
		this.sink = sink;
		if (sink != null) sink.setSource(this);
	}

	public AudioSink getSink() {
		return sink;
	}

	public boolean isSending() {
		return sending;
	}

	/**
	 * Starts the sending thread (if there is a sink and none runs yet), then starts a sink
	 * that is itself a source.
	 */
	public void startSending() throws IOException {
		if (sink != null && !sending) {
			sending = true;
			active = true;
			sendingThread = new Thread("AudioSource sender") {
				public void run() {
					send();
				}
			};
			sendingThread.start();
		}
		if (sink instanceof AudioSource)
			((AudioSource)sink).startSending();
	}

	private void send() {
		int frameSize = 1;
		if (getAudioFormat() != null && getAudioFormat().getFrameSize() > 0)
			frameSize = getAudioFormat().getFrameSize();
		// Whole frames only: with 6-byte frames the buffer is 4000 - 4000 % 6 = 3996 bytes. A
		// format without a positive frame size counts as 1, which gives 4000.
		byte[] buffer = new byte[CHUNK - CHUNK % frameSize];
		try {
			while (sending) {
				int n = read(buffer, 0, buffer.length);
				if (n < 0) break;
				// A sink that returns -1 ends the loop. Zero-byte reads are not passed on.
				if (n > 0 && sink.write(buffer, 0, n) == -1) break;
			}
			// The length -1 ends the stream for the sink. It is written however the loop ended, by
			// end of data, a refusing sink or stopSending.
			sink.write(buffer, 0, -1);
		} catch (IOException e) {
			pendingException = e;
		}
		sending = false;
		active = false;
	}

	/**
	 * Stops the sending thread and waits (at most 3 s) until it has ended the stream, then
	 * stops a sink that is itself a source.
	 */
	public void stopSending() {
		sending = false;
		Thread t = sendingThread;
		// A stopSending called on the sending thread itself skips the join rather than waiting on
		// itself.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(3000);
			} catch (InterruptedException ignored) {}
		}
		if (sink instanceof AudioSource)
			((AudioSource)sink).stopSending();
	}
}
