package de.rennotro.dsj;

import java.util.Hashtable;
import java.util.Vector;

/*
 * Stand-in for a DirectShow filter in the stand-in graph: a named node whose input (direction 1)
 * and output (direction 0) pins are made as they are asked for and can be connected. It has no
 * property pages and no state to save.
 */
public class DSFilter {
	DSFiltergraph graph;

	private String name;

	Vector<DSPin> pins = new Vector<DSPin>();

	Hashtable<String, Object> parameters = new Hashtable<String, Object>();

	DSFilter(String name) {
		this.name = name;
	}

	/** a pin of the filter, its media type set once the pin is connected or made with one */
	public class DSPin {
		int dir;

		DSMediaType mediaType;

		DSPin peer;

		DSPin(int dir, DSMediaType mediaType) {
			this.dir = dir;
			this.mediaType = mediaType;
		}

		public DSMediaType getConnectionMediaType() {
			if(peer == null) throw new DSJException("pin not connected", -1);
			return mediaType;
		}

		public DSPin connectedTo() {
			return peer;
		}

		public DSFilter getFilter() {
			return DSFilter.this;
		}

		void disconnect() {
			peer.peer = null;
			peer = null;
		}

		public String toString() {
			return name + (dir == 0 ? " out" : " in") + " " + mediaType;
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The index-th pin of the direction (0 output, 1 input), made if the filter has fewer.
	 */
	public DSPin getPin(int dir, int index) {
		int n = 0;
		for(int i = 0; i < pins.size(); i++) if(pins.get(i).dir == dir && n++ == index) return pins.get(i);
		DSPin p = null;
		for(; n <= index; n++) pins.add(p = new DSPin(dir, null));
		return p;
	}

	/**
	 * The index-th (-1: first) pin of the direction whose major type matches (a pin without media
	 * type matches any) and whose connection state is the one asked for; null if there is none.
	 */
	public DSPin getPin(int dir, int majorType, boolean connected, int index) {
		int n = 0;
		for(int i = 0; i < pins.size(); i++) {
			DSPin p = pins.get(i);
			if(p.dir != dir || (p.peer != null) != connected || (p.mediaType != null && p.mediaType.getMajorType() != majorType)) continue;
			if(index < 0 || n++ == index) return p;
		}
		return null;
	}

	public DSPin[] getOutputs() {
		Vector<DSPin> v = new Vector<DSPin>();
		for(int i = 0; i < pins.size(); i++) if(pins.get(i).dir == 0) v.add(pins.get(i));
		return v.toArray(new DSPin[0]);
	}

	/**
	 * Connects the output pin to a new renderer for its major type; false if the pin is taken.
	 */
	public boolean renderPin(DSPin out) {
		if(out.peer != null) return false;
		int major = out.mediaType == null ? -1 : out.mediaType.getMajorType();
		DSFilter r = graph.add(new DSFilter(major == 0 ? "Video Renderer" : major == 1 ? "Audio Renderer" : "Null Renderer"));
		connectDownstream(out, r.getPin(1, 0), true);
		return true;
	}

	/**
	 * Connects an output pin of this filter to an input pin; the input takes the output's media type.
	 * @param direct not used: pins are always connected directly
	 */
	public void connectDownstream(DSPin out, DSPin in, boolean direct) {
		if(out.peer != null || in.peer != null) throw new DSJException("pin already connected", -1);
		out.peer = in;
		in.peer = out;
		in.mediaType = out.mediaType;
	}

	/** the stand-in filter has no property pages */
	public void showPropertiesDialog() {}

	/** the stand-in filter has no state to save */
	public void saveFilterState(String fileName) {}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}
}
