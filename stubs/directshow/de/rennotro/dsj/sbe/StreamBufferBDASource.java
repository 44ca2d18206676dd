package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;

/*
 * Stand-in for a Stream Buffer Engine BDA (digital TV) source (see StreamBufferSource).
 */
public class StreamBufferBDASource extends StreamBufferSource {
	public StreamBufferBDASource(DSFilterInfo device, int deviceGUID) {
		deviceInfos = new DSFilterInfo[] {device};
		srcParameters = new int[] {deviceGUID};
	}
}
