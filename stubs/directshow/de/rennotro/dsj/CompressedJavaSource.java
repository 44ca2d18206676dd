package de.rennotro.dsj;

import java.util.Vector;

/*
 * Stand-in for the DirectShow push source filter into which a Java source hands its compressed
 * samples: an in-memory queue. Its output pin carries the stream's media type. While the graph
 * plays, its renderer takes the samples whose time the graph clock has reached (see DSFiltergraph);
 * nothing is decoded.
 */
public class CompressedJavaSource extends DSFilter {
	private Vector<JSampleBuffer> queue = new Vector<JSampleBuffer>();

	private DSMediaType mediaType;

	private int time;

	private boolean shutDown;

	CompressedJavaSource(DSMediaType mediaType) {
		super("CompressedJavaSource");
		this.mediaType = mediaType;
		getPin(0, 0).mediaType = mediaType;
	}

	/**
	 * Queues a copy of the sample, as the filter copies each sample into its own buffer: the
	 * caller may reuse or change the sample.
	 * @return the number of samples queued
	 */
	public int putSample(JSampleBuffer sample) {
		if(shutDown) throw new DSJException("CompressedJavaSource is shut down", -1);
		JSampleBuffer copy = new JSampleBuffer(sample.getSample(), 0, sample.getSampleLength(), sample.getSampleTime(), 0, sample.getDeltaTime(), sample.getSampleFlags());
		copy.setMediaType(sample.getMediaType());
		queue.add(copy);
		return queue.size();
	}

	/** the graph the filter belongs to, null once it is shut down */
	public DSFiltergraph getGraph() {
		return shutDown ? null : graph;
	}

	public DSMediaType getMediaType() {
		return mediaType;
	}

	/**
	 * Hands the samples due at the given clock time to the renderer.
	 */
	synchronized void render(int clock) {
		while(!queue.isEmpty() && queue.get(0).getSampleTime() <= clock) {
			JSampleBuffer s = queue.remove(0);
			time = s.getSampleTime();
			graph.deliver(new DSSampleBuffer(this, s.getSample(), s.getSampleLength(), time, s.getSampleFlags(), mediaType));
		}
	}

	/** time of the last sample that reached the renderer */
	public int getTime() {
		return time;
	}

	public int getSamplesBuffered() {
		return queue.size();
	}

	/** time of the queued sample at index, -1 for an index the queue does not hold */
	public int getSampleTimeAt(int index) {
		return index < 0 || index >= queue.size() ? -1 : queue.get(index).getSampleTime();
	}

	/** ms between the first and the last queued sample */
	public int getBufferedTime() {
		return queue.isEmpty() ? 0 : getMaxBufferedTime() - getSampleTimeAt(0);
	}

	/** time of the last queued sample, -1 when the queue is empty */
	public int getMaxBufferedTime() {
		return queue.isEmpty() ? -1 : getSampleTimeAt(queue.size() - 1);
	}

	/**
	 * Drops the queued samples before toTime and sets the graph clock there.
	 * @return the number of samples dropped
	 */
	public synchronized int flushBuffers(int toTime, boolean last) {
		int n = 0;
		while(!queue.isEmpty() && queue.get(0).getSampleTime() < toTime) {
			queue.remove(0);
			n++;
		}
		graph.setTime(toTime);
		return n;
	}

	public int flushBuffers(int toTime) {
		return flushBuffers(toTime, true);
	}

	/**
	 * Drops all queued samples.
	 * @return the number of samples dropped
	 */
	public synchronized int flushBuffers(boolean last) {
		int n = queue.size();
		queue.clear();
		return n;
	}

	/** drops all queued samples and the time reached */
	public synchronized void flush() {
		queue.clear();
		time = 0;
	}

	/** restarts the graph clock at the first queued sample */
	public void start() {
		if(!queue.isEmpty()) graph.setTime(getSampleTimeAt(0));
	}

	/**
	 * Flag 0 sets the stream's frame rate (from the given sequence number on). Flag 1 (variable
	 * frame rate) changes nothing here, as the stand-in renders by sample time alone.
	 */
	public void setFlag(int flag, int value, float frameRate) {
		if(flag == 0) mediaType.setFrameRate(frameRate);
	}

	/**
	 * Stops taking samples. With wait the queued samples still reach the graph, as a source does
	 * when it closes after its end of stream; else the queue is dropped.
	 */
	public void shutDown(boolean wait) {
		shutDown = true;
		if(!wait) queue.clear();
	}
}
