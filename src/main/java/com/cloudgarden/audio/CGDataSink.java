package com.cloudgarden.audio;

import java.io.IOException;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.DataSink;
import javax.media.IncompatibleSourceException;
import javax.media.MediaLocator;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.DataSource;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PullSourceStream;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.protocol.PushDataSource;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.SourceTransferHandler;

/**
 * JMF DataSink that writes the bytes of its DataSource (the first stream; pull or push, buffer
 * or byte stream) into an AudioConnector, such as an AudioPipe, and ends it with a write of
 * length -1. start() also starts the connector sending when it has a sink.
 */
public class CGDataSink implements DataSink, BufferTransferHandler, SourceTransferHandler, Runnable {

	AudioConnector pipe;
	DataSource source;
	MediaLocator locator;
	Vector listeners = new Vector();
	/**
	 * Set once the end has been written or a failure has happened; after that, put drops all data
	 * and the pull loop stops.
	 */
	boolean ended = false;
	//the most a single pipe write holds
	private static final int CHUNK = 4000;

	public CGDataSink(AudioConnector pipe) {
		this.pipe = pipe;
	}

	public void setSource(DataSource source) throws IOException, IncompatibleSourceException {
		// Any other kind of DataSource is rejected before open can be called.
		if (!(source instanceof PullBufferDataSource || source instanceof PushBufferDataSource
				|| source instanceof PullDataSource || source instanceof PushDataSource))
			throw new IncompatibleSourceException("Cannot handle " + source);
		this.source = source;
	}

	/**
	 * Connects the DataSource; a push stream is handed to this sink here, since the DataSource
	 * may be started before this sink is.
	 */
	public void open() throws IOException {
		source.connect();
		if (source instanceof PushBufferDataSource)
			((PushBufferDataSource)source).getStreams()[0].setTransferHandler(this);
		if (source instanceof PushDataSource)
			((PushDataSource)source).getStreams()[0].setTransferHandler(this);
	}

	public void start() throws IOException {
		source.start();
		// Pull sources need a thread of their own; push sources call transferData instead.
		if (source instanceof PullBufferDataSource || source instanceof PullDataSource)
			new Thread(this, "CGDataSink").start();
		// The connector starts sending only when there is a sink to receive the data.
		if (pipe.getSink() != null)
			pipe.startSending();
	}

	public void stop() throws IOException {
		source.stop();
	}

	public void close() {
		try {
			stop();
		} catch (IOException ignored) {}
		source.disconnect();
	}

	/** Pulls the stream until its end. */
	public void run() {
		try {
			if (source instanceof PullBufferDataSource) {
				PullBufferStream stream = ((PullBufferDataSource)source).getStreams()[0];
				Buffer buffer = new Buffer();
				while (!ended) {
					stream.read(buffer);
					put(buffer);
				}
			} else {
				PullSourceStream stream = ((PullDataSource)source).getStreams()[0];
				byte[] bytes = new byte[CHUNK];
				while (!ended) {
					// A read of -1 reaches put as a negative length and ends the stream.
					int n = stream.read(bytes, 0, bytes.length);
					put(bytes, 0, n);
				}
			}
		} catch (IOException e) {
			fail(e);
		}
	}

	public void transferData(PushBufferStream stream) {
		Buffer buffer = new Buffer();
		try {
			stream.read(buffer);
			put(buffer);
		} catch (IOException e) {
			fail(e);
		}
	}

	public void transferData(PushSourceStream stream) {
		byte[] bytes = new byte[CHUNK];
		try {
			put(bytes, 0, stream.read(bytes, 0, bytes.length));
		} catch (IOException e) {
			fail(e);
		}
	}

	private void put(Buffer buffer) throws IOException {
		if (buffer.isDiscard()) return;
		// The buffer's data must be a byte array.
		put((byte[])buffer.getData(), buffer.getOffset(), buffer.getLength());
		// The end is written after the buffer's own data.
		if (buffer.isEOM()) put(null, 0, -1);
	}

	/** Writes bytes into the pipe in pieces it can hold; a negative length ends the stream. */
	private synchronized void put(byte[] bytes, int offset, int length) throws IOException {
		// Because ended is checked under this method's lock, the end is written to the pipe only
		// once, even with push and pull threads.
		if (ended) return;
		if (length < 0) {
			ended = true;
			// A write of length -1 marks the end of the stream for the pipe.
			pipe.write(null, 0, -1);
			fire(new EndOfStreamEvent(this));
			return;
		}
		// 9000 bytes go out as writes of 4000, 4000 and 1000.
		while (length > 0) {
			int n = Math.min(length, CHUNK);
			pipe.write(bytes, offset, n);
			offset += n;
			length -= n;
		}
	}

	private void fail(IOException e) {
		// After a failure, put returns at once, so the pipe never receives the length -1 write.
		ended = true;
		fire(new DataSinkErrorEvent(this, e.toString()));
	}

	private void fire(DataSinkEvent e) {
		// Listeners are called on whichever thread is transferring data.
		for (int i = 0; i < listeners.size(); i++)
			((DataSinkListener)listeners.elementAt(i)).dataSinkUpdate(e);
	}

	public void setOutputLocator(MediaLocator locator) {
		this.locator = locator;
	}

	public MediaLocator getOutputLocator() {
		return locator;
	}

	public String getContentType() {
		return source.getContentType();
	}

	public void addDataSinkListener(DataSinkListener l) {
		// A listener that is already registered is not added again.
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	public void removeDataSinkListener(DataSinkListener l) {
		listeners.remove(l);
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Object getControl(String controlType) {
		return null;
	}
}
