package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSMediaType;

import java.io.ByteArrayOutputStream;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGQTable;

/**
 * Handler for JPEG video (RFC 2435). Each packet opens with an 8 byte header: fragment offset,
 * type (0: 4:2:2, 1: 4:2:0, 64 and 65 the same with restart markers, which add a 4 byte header
 * with the restart interval), Q, width / 8, height / 8. In the first packet of a frame a Q of 128
 * and above is followed by the quantization tables; below 128 Q scales the example tables of
 * the JPEG standard. The packets of a frame share their timestamp and carry its scan data; the
 * frame is rebuilt as a JFIF image with the tables and the standard Huffman tables. A frame
 * that lost a packet is left out.
 */
final class VideoStreamHandler extends RTPHandler {

	private static final JPEGHuffmanTable[] HUFFMAN_TABLES = {JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdACLuminance,
		JPEGHuffmanTable.StdDCChrominance, JPEGHuffmanTable.StdACChrominance};

	private int headerLength;
	private byte[] tables;
	private boolean torn;

	VideoStreamHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
	}

	/**
	 * Length of the headers of a packet from p on: main header, restart marker header and, in a
	 * first packet, the quantization table header with its tables.
	 */
	private static int headerLength(byte[] buf, int p, boolean first) {
		// Types 64 to 127 carry the 4 byte restart marker header.
		int n = 8 + ((buf[p + 4] & 0xc0) == 0x40 ? 4 : 0);
		// The quantization table header holds a zero byte, precision and a 2 byte length, then the
		// tables. A length of 128 with no restart header gives 8 + 4 + 128 = 140.
		return first && (buf[p + 5] & 0x80) != 0 ? n + 4 + ((buf[p + n + 2] & 0xff) << 8 | buf[p + n + 3] & 0xff) : n;
	}

	/**
	 * Takes the picture size from the first header.
	 */
	public final boolean prescan(byte[] buf, int len) {
		// A size byte of 0 is not taken. The bytes count units of 8 pixels, so 80 gives 640.
		if (!parserReady && buf[6] != 0 && buf[7] != 0) {
			mediaType.setWidth((buf[6] & 0xff) << 3);
			mediaType.setHeight((buf[7] & 0xff) << 3);
			parserReady = true;
		}
		return parserReady;
	}

	/**
	 * Drops the headers of each further packet of the frame; its fragment offset must be where
	 * the scan data has got to.
	 */
	public final int checkForHeader(byte[] buf, int pos) {
		if (packetIndex > 0 && pos == packetIndex + 7) {
			headerLength = headerLength(buf, packetIndex, false);
			// The fragment offset must equal the scan bytes gathered so far: packetIndex minus the
			// first packet's headers. If it does not, a packet is missing.
			if (((buf[packetIndex + 1] & 0xff) << 16 | (buf[packetIndex + 2] & 0xff) << 8 | buf[packetIndex + 3] & 0xff) != packetIndex - headerLength(buf, 0, true)) {
				torn = true;
			}
		}
		if (packetIndex > 0 && pos == packetIndex + headerLength - 1) {
			pos = packetIndex - 1;
			packetIndex = -1;
		}
		return pos;
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		// The first packet of a frame must have fragment offset 0 (bytes 1 to 3).
		boolean whole = framePacketsComplete(seqNr) && !torn && len > 8 && buf[off + 1] == 0 && buf[off + 2] == 0 && buf[off + 3] == 0;
		torn = false;
		int type = buf[off + 4] & 0xff, q = buf[off + 5] & 0xff, p = off + (type >= 64 ? 12 : 8), precision = 0;
		// Only types 0, 1, 64 and 65 pass this mask.
		if (!whole || (type & 0xbe) != 0) {
			return false;
		}
		if (q >= 128) {
			// tables of a static Q (below 255) may be sent once only
			int n = (buf[p + 2] & 0xff) << 8 | buf[p + 3] & 0xff;
			// A length of 0 keeps the tables of an earlier frame. If no tables have arrived yet,
			// the frame is dropped below.
			if (n > 0) {
				precision = buf[p + 1];
				tables = new byte[n];
				System.arraycopy(buf, p + 4, tables, 0, n);
			}
			p += 4 + n;
		} else {
			tables = scaledTables(q);
		}
		if (tables == null) {
			return false;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 1024);
		out.write(0xff);
		out.write(0xd8);
		// quantization tables 0 and 1 (precision bit i set: table i has 16 bit values)
		writeSegment(out, 0xdb, 4 + (64 << (precision & 1)) + (64 << ((precision >> 1) & 1)));
		for (int i = 0, t = 0; i < 2; i++) {
			int size = 64 << ((precision >> i) & 1);
			out.write(((precision >> i) & 1) << 4 | i);
			// With 128 bytes each table comes from its own 64 bytes. With only 64 bytes both
			// tables use them.
			out.write(tables, Math.min(t, tables.length - size), size);
			t += size;
		}
		// the frame: 8 bit samples, height, width; Y 2x1 (type 0) or 2x2 (type 1) with table 0,
		// Cb and Cr 1x1 with table 1
		int w = (buf[off + 6] & 0xff) << 3, h = (buf[off + 7] & 0xff) << 3;
		writeSegment(out, 0xc0, 17);
		// The length is 17 = 2 + 15. 0x21 + (type & 1) gives 0x21 (2x1) for type 0 and 0x22 (2x2)
		// for type 1.
		out.write(new byte[] {8, (byte)(h >> 8), (byte)h, (byte)(w >> 8), (byte)w, 3, 1, (byte)(0x21 + (type & 1)), 0, 2, 0x11, 1, 3, 0x11, 1}, 0, 15);
		// Huffman tables: DC and AC of luminance (0), then of chrominance (1)
		int n = 2;
		for (int i = 0; i < 4; i++) {
			// Each table needs a class/id byte, 16 count bytes and its values.
			n += 17 + HUFFMAN_TABLES[i].getValues().length;
		}
		writeSegment(out, 0xc4, n);
		for (int i = 0; i < 4; i++) {
			// Class in the high nibble (DC 0, AC 1) and table id in the low nibble: 0x00, 0x10,
			// 0x01, 0x11.
			out.write((i & 1) << 4 | i >> 1);
			short[] l = HUFFMAN_TABLES[i].getLengths(), v = HUFFMAN_TABLES[i].getValues();
			for (int j = 0; j < l.length; j++) {
				out.write(l[j]);
			}
			for (int j = 0; j < v.length; j++) {
				out.write(v[j]);
			}
		}
		if (type >= 64) {
			writeSegment(out, 0xdd, 4);
			// The restart interval is the first 2 bytes of the restart marker header.
			out.write(buf, off + 8, 2);
		}
		// the scan of the three components, then the scan data and the end of image
		writeSegment(out, 0xda, 12);
		// Y uses tables 0/0 and Cb, Cr use 1/1, with spectral range 0 to 63 and no approximation.
		// The length 12 = 2 + 10.
		out.write(new byte[] {3, 1, 0, 2, 0x11, 3, 0x11, 0, 63, 0}, 0, 10);
		out.write(buf, p, off + len - p);
		// An end of image marker is added only when the scan data does not already end with one.
		if (buf[off + len - 2] != (byte)0xff || buf[off + len - 1] != (byte)0xd9) {
			out.write(0xff);
			out.write(0xd9);
		}
		byte[] image = out.toByteArray();
		// Each rebuilt frame is a whole JPEG image, so every one carries flag 1.
		channel.sendPacket(image, 0, image.length, timestamp, seqNr, flags | 1);
		return true;
	}

	private static void writeSegment(ByteArrayOutputStream out, int marker, int length) {
		out.write(0xff);
		out.write(marker);
		out.write(length >> 8);
		out.write(length);
	}

	/**
	 * The example tables of the JPEG standard (luminance, chrominance) scaled by a Q of 1 to 99
	 * as RFC 2435 does, in zigzag order.
	 */
	private static byte[] scaledTables(int q) {
		// Q 0 counts as 1 and Q above 99 as 99. Q 50 gives s = 100, leaving the tables unchanged;
		// Q 75 gives 50, halving them.
		int s = q < 1 ? 5000 : q < 50 ? 5000 / q : q > 99 ? 2 : 200 - 2 * q, i = 0;
		// Indexed below as row * 8 + column, in natural order.
		int[][] k = {JPEGQTable.K1Luminance.getTable(), JPEGQTable.K2Chrominance.getTable()};
		byte[] t = new byte[128];
		// zigzag: the diagonals in turn, the even ones upward
		for (int d = 0; d < 15; d++) {
			for (int j = 0; j <= d; j++) {
				// Even diagonals run upward from row d, odd ones downward from row 0. Cells
				// outside 8x8 on the diagonals past 7 are skipped.
				int r = (d & 1) == 0 ? d - j : j, c = d - r;
				if (r < 8 && c < 8) {
					// Rounded and kept within 1 to 255. At s = 50 a value of 16 gives (800 + 50) /
					// 100 = 8.
					t[i] = (byte)Math.max(1, Math.min(255, (k[0][r * 8 + c] * s + 50) / 100));
					t[64 + i++] = (byte)Math.max(1, Math.min(255, (k[1][r * 8 + c] * s + 50) / 100));
				}
			}
		}
		return t;
	}
}
