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
}
