package de.rennotro.dsj;

import de.rennotro.dsj.src.Source;

import java.beans.PropertyChangeListener;

/*
 * Stand-in for the DirectShow graph that sources are built into (see DSFiltergraph): it takes
 * CompressedJavaSource and JavaSourceFilter source filters, renders their output pins, plays,
 * stops and keeps its clock. There are no file writers or encoders here, so output to a file
 * is refused.
 */
public class DSGraph extends DSFiltergraph {
	boolean customSource;

	long graphPointer = id;

	/**
	 * @param name graph name
	 * @param flags render flags, reported by getOutFlags
	 * @param listener gets the graph's events; may be null
	 */
	public DSGraph(String name, int flags, PropertyChangeListener listener) {
		this.name = name;
		outFlags = flags;
		if(listener != null) addPropertyChangeListener(listener);
	}

	public static DSGraph createFilterGraph(int flags, PropertyChangeListener listener) {
		return new DSGraph("graph", flags, listener);
	}

	/**
	 * Adds a source filter for the media type and renders its output.
	 * @param bufferSeconds seconds of media the filter should hold (the stand-in queue is unbounded)
	 * @param source the source that feeds it
	 */
	public CompressedJavaSource insertCompressedSourceFilter(int bufferSeconds, DSMediaType mediaType, Source source) {
		CompressedJavaSource f = (CompressedJavaSource)add(new CompressedJavaSource(mediaType));
		f.renderPin(f.getPin(0, 0));
		return f;
	}

	/**
	 * Adds a Java source filter of the given size; mode flag 256 makes 32 bit samples, else 24.
	 */
	JavaSourceFilter insertJavaSourceFilter(int width, int height, float fps, int mode) {
		return (JavaSourceFilter)add(new JavaSourceFilter(width, height, fps, (mode & 256) != 0 ? 32 : 24));
	}

	/** no file writers here */
	int setSourceGraphRenderFile(long graph, String fileName, DSFilterInfo renderer, boolean encode) {
		return -1;
	}

	/** no encoders here: the null info */
	DSFilterInfo defaultEncoder() {
		return DSFilterInfo.doNotRender();
	}

	DSFilterInfo resolveEncoder(DSFilterInfo info) {
		return info;
	}

	/** true when XML graph settings were given */
	boolean initXMLGraph(long graph) {
		return xmlSettings != null;
	}

	/** the graph is built */
	void finishInit() {
		graphActive = true;
	}

	/** the source filters are in place */
	public void setupComplete() {
		graphActive = true;
	}

	/**
	 * Stops the graph, posts its closing event, shuts its source filters down and removes its filters.
	 */
	public void dispose() {
		super.dispose();
		for(int i = 0; i < filters.size(); i++) if(filters.get(i) instanceof CompressedJavaSource) ((CompressedJavaSource)filters.get(i)).shutDown(true);
		filters.clear();
		graphActive = false;
		id = -1;
	}
}
