package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

/*
 * Stand-in for a Stream Buffer Engine source (Windows only): the devices it is built on and the
 * values it passes to the native graph. DSStreamBufferGraph refuses to start on other systems.
 */
public abstract class StreamBufferSource {
	DSFilterInfo[] deviceInfos;

	int srcFlags;

	int[] srcParameters = new int[0];

	long devicePointer;

	public DSFilterInfo[] getDeviceInfos() {
		return deviceInfos;
	}

	public int getSrcFlags() {
		return srcFlags;
	}

	public int[] getSrcParameters() {
		return srcParameters;
	}

	/** the graph tells the source its native device */
	public void notifySource(DSFiltergraph graph, long devicePointer) {
		this.devicePointer = devicePointer;
	}
}
