package de.rennotro.dsj;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.w3c.dom.Document;

/*
 * Stand-in for the DirectShow filter graph (there is no DirectShow here). The graph keeps its
 * filters and their pin connections in Java, runs a clock while it plays, and its renderer
 * hands the samples of its CompressedJavaSource filters on when the clock reaches their time.
 * Samples that reach the renderer, frames of a JavaSourceFilter and the MPEG stream of the graph's
 * device are posted to the listeners added under the name "SAMPLE_BUFFER_FILLED" as events of
 * type 804 carrying a DSSampleBuffer. The device's MPEG stream (of a tuner, or of a capture card's
 * MPEG encoder) is a transport stream file, played in a loop, in samples of 28 packets (four
 * datagrams of 7 packets) every 10 ms. Any
 * multiplexer in the graph hands it on as it is. dispose() posts the graph's closing event (22).
 * Nothing is decoded or shown. The native graph calls that only the Stream Buffer Engine graph
 * uses have no native graph behind them.
 */
public class DSFiltergraph {
	private static int graphCount;

	public int type;

	int outFlags, id = ++graphCount;

	String name;

	Vector<DSFilter> filters = new Vector<DSFilter>();

	private Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

	private boolean active;

	private float rate = 1, volume = 1;

	private long clockBase, clockStart;

	private Timer renderer;

	int renderFlags, initResult, updateInterval, playPosition, transportCommand;

	int[] transportParams = new int[5], movieInfo = new int[8];

	Document xmlSettings;

	boolean setupFailed, deliverAudio = true, bufferComplete, graphActive, noXMLGraph, skipBufferWait,
			deferredInit, deferredStart, deferredConfig;

	DSAudioStream audioStream;

	/** the MPEG stream the graph's device receives, and the filter that puts it out (null: none) */
	byte[] mpegStream;

	private int mpegPos;

	DSFilter mpegDevice;

	/** the graph's audio output; the stand-in graph renders no audio */
	class DSAudioStream {
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Hands the event to the listeners, a PropertyChangeListenerProxy only when the names match.
	 * Events are delivered at once, so the priority does not reorder them.
	 */
	public void setEvent(PropertyChangeEvent e, int priority) {
		Object[] l = listeners.toArray();
		for(int i = 0; i < l.length; i++) {
			if(l[i] instanceof PropertyChangeListenerProxy
					&& !((PropertyChangeListenerProxy)l[i]).getPropertyName().equals(e.getPropertyName())) continue;
			((PropertyChangeListener)l[i]).propertyChange(e);
		}
	}

	/** posts a graph event: old value the value, new value the type */
	void postEvent(int value, int type) {
		setEvent(new PropertyChangeEvent(this, "GraphEvent", new Integer(value), new Integer(Math.abs(type))), type < 0 ? 0 : 2);
	}

	/** the flags the graph was created with */
	public int getOutFlags() {
		return outFlags;
	}

	public int getID() {
		return id;
	}

	void setName(String name) {
		this.name = name;
	}

	public DSFilter[] listFilters() {
		return filters.toArray(new DSFilter[0]);
	}

	public DSFilter findFilterByName(String name) {
		for(int i = 0; i < filters.size(); i++) if(filters.get(i).getName().equals(name)) return filters.get(i);
		return null;
	}

	/** the renderer of the given major type that renderPin added, or null */
	public DSFilter findRenderer(int majorType) {
		return findFilterByName(majorType == 0 ? "Video Renderer" : majorType == 1 ? "Audio Renderer" : "Null Renderer");
	}

	/** a filter for the info, null for the null info */
	public DSFilter addFilterToGraph(DSFilterInfo info) {
		if(info == null || info.isNullInfo()) return null;
		return add(new DSFilter(info.getName()));
	}

	DSFilter add(DSFilter f) {
		f.graph = this;
		filters.add(f);
		return f;
	}

	/**
	 * Puts a new filter between upstream and downstream, where they were connected.
	 */
	public DSFilter insertFilter(DSFilter upstream, DSFilter downstream, DSFilterInfo info) {
		DSFilter f = insert(upstream, null, downstream, addFilterToGraph(info));
		// an infinite pin tee always has a free output
		if(info.getName().startsWith("Infinite Pin Tee")) f.getPin(0, 1).mediaType = f.getPin(0, 0).mediaType;
		return f;
	}

	DSFilter insert(DSFilter upstream, DSFilter.DSPin out, DSFilter downstream, DSFilter f) {
		for(int i = 0; out == null && i < upstream.pins.size(); i++) {
			DSFilter.DSPin p = upstream.pins.get(i);
			if(p.dir == 0 && p.peer != null && (downstream == null || p.peer.getFilter() == downstream)) out = p;
		}
		if(out == null) throw new DSJException("filters not connected", -1);
		DSFilter.DSPin in = out.peer;
		if(in != null) out.disconnect();
		upstream.connectDownstream(out, f.getPin(1, 0), true);
		f.getPin(0, 0).mediaType = out.mediaType;
		if(in != null) f.connectDownstream(f.getPin(0, 0), in, true);
		return f;
	}

	/**
	 * Puts a sample access filter after upstream (at its pin out, if given) and returns its
	 * sample buffer.
	 */
	public DSSampleBuffer insertSampleAccessFilter(DSFilter upstream, DSFilter.DSPin out, DSFilter downstream, int flags) {
		DSFilter f = insert(upstream, out, downstream, add(new DSFilter("dsj_SampleAccess")));
		return new DSSampleBuffer(f, new byte[0], 0, 0, 0, f.getPin(1, 0).mediaType);
	}

	/**
	 * Removes the filter, and with downstreamToo the filters it feeds.
	 */
	public void tearDown(DSFilter filter, boolean downstreamToo) {
		for(int i = 0; i < filter.pins.size(); i++) {
			DSFilter.DSPin p = filter.pins.get(i);
			DSFilter next = p.peer == null ? null : p.peer.getFilter();
			if(p.peer != null) p.disconnect();
			if(downstreamToo && p.dir == 0 && next != null) tearDown(next, true);
		}
		filters.remove(filter);
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	/** the size of the first video stream in the graph */
	public Dimension getMediaDimension() {
		for(int i = 0; i < filters.size(); i++) {
			for(int j = 0; j < filters.get(i).pins.size(); j++) {
				DSMediaType mt = filters.get(i).pins.get(j).mediaType;
				if(mt != null && mt.getMajorType() == 0) return new Dimension(mt.getWidth(), mt.getHeight());
			}
		}
		return new Dimension(0, 0);
	}

	public synchronized void play() {
		if(active) return;
		clockStart = System.currentTimeMillis();
		active = true;
		renderer = new Timer(true);
		renderer.schedule(new TimerTask() {
			public void run() { render(); }
		}, 0, 10);
	}

	public synchronized void stop() {
		if(!active) return;
		clockBase = getTime();
		active = false;
		renderer.cancel();
	}

	/** stops the graph and posts its closing event */
	public void dispose() {
		stop();
		postEvent(0, 22);
	}

	public boolean getActive() {
		return active;
	}

	/** the graph clock in ms: it runs while the graph plays, at the graph rate */
	public synchronized int getTime() {
		return (int)(clockBase + (active ? (System.currentTimeMillis() - clockStart) * rate : 0));
	}

	synchronized void setTime(int ms) {
		clockBase = ms;
		clockStart = System.currentTimeMillis();
	}

	/** 0 holds the clock, 1 is normal speed */
	public synchronized void setGraphRate(float rate) {
		setTime(getTime());
		this.rate = rate;
	}

	private void render() {
		Object[] f = filters.toArray();
		for(int i = 0; i < f.length; i++) if(f[i] instanceof CompressedJavaSource) ((CompressedJavaSource)f[i]).render(getTime());
		if(mpegDevice != null) {
			byte[] d = new byte[28 * 188];
			for(int i = 0; i < d.length; i++, mpegPos = (mpegPos + 1) % mpegStream.length) d[i] = mpegStream[mpegPos];
			deliverMPEG(new DSSampleBuffer(mpegDevice, d, d.length, getTime(), 0, mpegDevice.getPin(0, 0).mediaType));
		}
	}

	/** posts a part of the device's MPEG stream */
	void deliverMPEG(DSSampleBuffer sample) {
		deliver(sample);
	}

	/** posts a sample that reached the renderer */
	void deliver(DSSampleBuffer sample) {
		setEvent(new PropertyChangeEvent(this, "SAMPLE_BUFFER_FILLED", sample, new Integer(804)), 2);
	}

	/************************* Stream Buffer Engine graph (no native graph here) *************************/

	void setRenderMode(int mode) {
		renderFlags = mode;
	}

	long initInstance(int graphType) {
		type = graphType;
		return id;
	}

	void initializeGraph(long handle, long nativeContext) {}

	long getNativeDevicePointer(long handle, int index) {
		return 0;
	}

	void getMovieInfo(long handle, int[] info) {}

	void finishSetup(long handle) {
		graphActive = true;
	}

	void prepareOutput() {}

	void applyMovieInfo() {}

	long getBufferSize(long handle) {
		return 0;
	}

	void runDeferredSetup() {}

	int handleMovieTransport(long handle, int[] params, int command) {
		return -1;
	}
}
