package de.rennotro.dsj;

/*
 * Stand-in for the sample buffer that a DirectShow sample access filter fills: a sample that
 * reached a filter of the stand-in graph, with that filter.
 */
public class DSSampleBuffer extends SampleBuffer {
	private DSFilter filter;

	public DSSampleBuffer(DSFilter filter, byte[] data, int length, int time, int flags, DSMediaType mediaType) {
		this.filter = filter;
		this.data = data;
		this.length = length;
		this.time = time;
		this.flags = flags;
		this.mediaType = mediaType;
	}

	public long getFilterID() {
		return System.identityHashCode(filter);
	}

	public DSFilter getFilter() {
		return filter;
	}
}
