package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;

/*
 * Stand-in for a Stream Buffer Engine file source (see StreamBufferSource).
 */
public class StreamBufferFileSource extends StreamBufferSource {
	public StreamBufferFileSource(DSFilterInfo file) {
		deviceInfos = new DSFilterInfo[] {file};
	}
}
