/*
 * Builds JavaSourceGraph instances, draws or submits frames, and catches each filled sample
 * through a SAMPLE_BUFFER_FILLED listener that keeps the event's old value. The samples are read
 * back through BufferBackedImage to check pixel places and colours. Frames are 24-bit by default
 * and 32-bit when dsj.JSource_bitdepth is set while the graph is built. The last test checks the
 * error codes for an unknown target format and for a known one without an encoder.
 */
package de.rennotro.dsj;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.Vector;

import org.junit.Test;

/** Frames drawn on a JavaSourceGraph reach the graph's Java source filter and come out as its samples. */
public class JavaSourceGraphTest {

	@Test
	public void drawnAndSubmittedFramesReachTheGraph() {
		final Vector<SampleBuffer> samples = new Vector<SampleBuffer>();
		// A 4x2 graph at 25 fps with no target file; play must come before any frame is submitted.
		JavaSourceGraph g = new JavaSourceGraph(0, 0, 4, 2, 25f, null, null, false, null);
		g.addPropertyChangeListener(new PropertyChangeListenerProxy("SAMPLE_BUFFER_FILLED", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) { samples.add((SampleBuffer)e.getOldValue()); }
		}));
		g.play();
		Graphics2D s = g.getDrawingSurface();
		s.setColor(Color.BLUE);
		s.fillRect(0, 0, 4, 2);
		s.setColor(Color.RED);
		s.fillRect(1, 0, 1, 1);
		// submitFrame sends the drawn surface, blue with one red pixel at (1,0). The four green
		// pixels that follow fill only the top row, and per the checks the bottom row stays blue.
		assertEquals(0, g.submitFrame());
		g.submitPartialFrame(new int[] {0xff00ff00, 0xff00ff00, 0xff00ff00, 0xff00ff00});
		assertEquals(2, samples.size());
		// At 25 fps the second frame comes one frame time, 1000/25 = 40, after the first.
		assertEquals(40, samples.get(1).getSampleTime());

		// the samples are bottom-up BGR frames of the graph's size, as BufferBackedImage takes them
		BufferBackedImage img = new BufferBackedImage(4, 2, 24);
		img.buffer.put(samples.get(0).getSample(), 0, samples.get(0).getSampleLength());
		img.refreshPixels();
		assertEquals(0xffff0000, img.getRGB(1, 0));
		assertEquals(0xff0000ff, img.getRGB(0, 0));
		assertEquals(0xff0000ff, img.getRGB(3, 1));
		// clear resets the buffer position so the second sample is written from the start.
		img.buffer.clear();
		img.buffer.put(samples.get(1).getSample(), 0, samples.get(1).getSampleLength());
		img.refreshPixels();
		assertEquals(0xff00ff00, img.getRGB(3, 0));
		assertEquals(0xff0000ff, img.getRGB(3, 1));
		g.dispose();
	}

	@Test
	public void a32BitFrameReadsBackOpaque() {
		final Vector<SampleBuffer> samples = new Vector<SampleBuffer>();
		// Set only while the graph is built, then cleared so the other tests keep 24 bits.
		System.setProperty("dsj.JSource_bitdepth", "32");
		JavaSourceGraph g = new JavaSourceGraph(0, 0, 2, 1, 25f, null, null, false, null);
		System.clearProperty("dsj.JSource_bitdepth");
		g.addPropertyChangeListener(new PropertyChangeListenerProxy("SAMPLE_BUFFER_FILLED", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) { samples.add((SampleBuffer)e.getOldValue()); }
		}));
		g.play();
		g.submitPartialFrame(new int[] {0xff00ff00, 0xffff0000});
		BufferBackedImage img = new BufferBackedImage(2, 1, 32);
		// 8 bytes: two pixels at 4 bytes each.
		img.buffer.put(samples.get(0).getSample(), 0, 8);
		img.refreshPixels();
		assertEquals(0xff00ff00, img.getRGB(0, 0));
		assertEquals(0xffff0000, img.getRGB(1, 0));
		g.dispose();
	}

	@Test
	public void unknownTargetFileFormatIsRefused() {
		try {
			new JavaSourceGraph(0, 0, 4, 2, 25f, "out.xyz", null, false, null);
			fail();
		} catch(DSJException e) {
			// An unknown extension gives -40. A known .wmv with no encoder gets past that check
			// and fails later with -1.
			assertEquals(-40, e.getErrorCode());
		}
		// no encoder given: the default one is taken, and the stand-in graph writes no file
		try {
			new JavaSourceGraph(0, 0, 4, 2, 25f, "out.wmv", null, false, null);
			fail();
		} catch(DSJException e) {
			assertEquals(-1, e.getErrorCode());
		}
	}
}
