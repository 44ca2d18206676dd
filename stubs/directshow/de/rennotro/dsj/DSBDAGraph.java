package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/*
 * Stand-in for the DirectShow BDA (digital TV) graph. Its tuner receives a transport stream file
 * (see DSFiltergraph); while the graph plays, the packets are posted as "TS_BUFFER_FILLED" events
 * of type 66 carrying a DSSampleBuffer.
 */
public class DSBDAGraph extends DSFiltergraph {
	/**
	 * @param tsFile the transport stream the tuner receives
	 * @param flags out flags (0x200: a sink does not start the graph)
	 */
	public DSBDAGraph(String tsFile, int flags) throws IOException {
		outFlags = flags;
		mpegStream = Files.readAllBytes(new File(tsFile).toPath());
		mpegDevice = add(new DSFilter("BDA tuner"));
		mpegDevice.getPin(0, 0).mediaType = new DSMediaType(2, 125, 0);
	}

	void deliverMPEG(DSSampleBuffer sample) {
		setEvent(new PropertyChangeEvent(this, "TS_BUFFER_FILLED", sample, new Integer(66)), 2);
	}
}
