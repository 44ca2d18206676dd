/*
 * Checks that BufferBackedImage turns raw bottom-up frames into top-down ARGB pixels. It covers
 * 24-bit frames with 3 bytes a pixel and 32-bit frames with 4, put into the image's own buffer or
 * read from a mapped file. Both tests fill the bytes, call refreshPixels and compare the same six
 * pixels.
 */
package de.rennotro.dsj;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.junit.Test;

/** Bottom-up BGR (24 bpp) and BGRA (32 bpp) frames, as DirectShow writes them, into the image. */
public class BufferBackedImageTest {

	/** a 3x2 frame, bottom row first: bottom row red, green, blue; top row white, black, grey */
	static byte[] frame(int bpp) {
		// Listed in buffer order, bottom row first, so the first three colours land at y = 1 and
		// the last three at y = 0.
		int[] rgb = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x000000, 0x808080};
		int n = bpp / 8;
		byte[] b = new byte[6 * n];
		for(int i = 0; i < 6; i++) {
			// Blue, green, then red byte. At 32 bpp the fourth byte of each pixel stays 0, yet
			// assertPixels expects opaque alpha.
			b[i*n] = (byte)rgb[i];
			b[i*n+1] = (byte)(rgb[i] >> 8);
			b[i*n+2] = (byte)(rgb[i] >> 16);
		}
		return b;
	}

	static void assertPixels(BufferBackedImage img) {
		assertEquals(0xffffffff, img.getRGB(0, 0));
		assertEquals(0xff000000, img.getRGB(1, 0));
		assertEquals(0xff808080, img.getRGB(2, 0));
		assertEquals(0xffff0000, img.getRGB(0, 1));
		assertEquals(0xff00ff00, img.getRGB(1, 1));
		assertEquals(0xff0000ff, img.getRGB(2, 1));
	}

	@Test
	public void bgr24FromTheDirectBuffer() {
		BufferBackedImage img = new BufferBackedImage(3, 2, 24);
		img.buffer.put(frame(24));
		img.refreshPixels();
		assertPixels(img);
	}

	@Test
	public void bgra32FromAMappedFile() throws Exception {
		File f = File.createTempFile("frame", ".raw");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(frame(32));
		out.close();
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		// 24 bytes are 3x2 pixels at 4 bytes each.
		BufferBackedImage img = new BufferBackedImage(raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, 24), 3, 2, 32);
		img.refreshPixels();
		assertPixels(img);
		raf.close();
	}
}
