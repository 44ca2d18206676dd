package de.rennotro.dsj;

import static org.junit.Assert.*;

import org.junit.Test;

/** The Stream Buffer Engine graph checks the system before it touches the native graph. */
public class DSStreamBufferGraphTest {

	@Test
	public void streamBufferGraphRefusesOutsideWindows() {
		try {
			new DSStreamBufferGraph(0, DSStreamBufferGraph.createSource(2, new DSFilterInfo("f", "f"), 0), null);
			fail();
		} catch(DSJException e) {
			assertEquals("StreamBufferEngine requires Windows XP SP1 or higher", e.getMessage());
		}
	}

	@Test
	public void windows10GetsToTheNativeGraphUnlessADeviceIsTaken() {
		// The real values are saved and restored in finally so later tests see the actual system.
		String os = System.getProperty("os.name"), version = System.getProperty("os.version");
		System.setProperty("os.name", "Windows 10");
		System.setProperty("os.version", "10.0");
		try {
			try {
				new DSStreamBufferGraph(0, DSStreamBufferGraph.createSource(2, new DSFilterInfo("f", "f"), 0), null);
				fail();
			} catch(UnsatisfiedLinkError e) {}   // the native graph, which is not here
			// the decoder is in use by another graph: the tuner is given back
			DSEnvironment.registerDeviceUse("/dev/decoder");
			try {
				new DSStreamBufferGraph(0, DSStreamBufferGraph.createNonStandardSource(0, new DSFilterInfo("tuner", "/dev/tuner"), new DSFilterInfo("decoder", "/dev/decoder"), 0), null);
				fail();
			} catch(DSJException e) {
				assertEquals(-200, e.getErrorCode());
			}
			// true shows the tuner was released when the graph failed.
			assertTrue(DSEnvironment.registerDeviceUse("/dev/tuner"));
			DSEnvironment.unregisterDeviceUse("/dev/tuner");
			DSEnvironment.unregisterDeviceUse("/dev/decoder");
		} finally {
			System.setProperty("os.name", os);
			System.setProperty("os.version", version);
		}
	}
}
