package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;
import java.net.InetAddress;
import java.util.Base64;

/**
 * Static helpers shared by the sources, sinks and RTP handlers: logging, byte and bit access,
 * FourCC packing, base64 and URL parts.
 */
public class DSJUtils {

	/**
	 * Prints the line when the debug level is above the given level; level -1 always prints.
	 */
	public static void logln(int level, String s) {
		// Prints only when the debug level is greater than level.
		if(DSEnvironment.getDebugLevel() > level) System.out.println(s);
	}

	public static void logln(String s) {
		System.out.println(s);
	}

	public static void log(int level, String s) {
		if(DSEnvironment.getDebugLevel() > level) System.out.print(s);
	}

	/**
	 * Level-gated hex dump of data[from..upTo). Callers pass the end either as an index or as a
	 * length; an end not past from counts as a length. The range is cut to the array.
	 */
	public static void dump(int level, String prefix, byte[] data, int from, int upTo) {
		if(DSEnvironment.getDebugLevel() <= level || data == null) return;
		// Taken as a length: from 10, upTo 5 dumps 10..15, and upTo 10 also counts as a length,
		// dumping 10..20.
		if(upTo <= from) upTo += from;
		from = Math.max(0, from);
		upTo = Math.min(upTo, data.length);
		StringBuffer sb = new StringBuffer(prefix == null ? "" : prefix);
		for(int i = from; i < upTo; i++) {
			// The offset in each row's heading counts from from, not from 0.
			if((i - from) % 16 == 0) sb.append("\n").append(hex(i - from)).append(":");
			// Two lowercase hex digits for each byte.
			sb.append(' ').append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
		}
		System.out.println(sb);
	}

	public static void dump(int level, byte[] data, int from, int upTo) {
		dump(level, null, data, from, upTo);
	}

	public static void dump(int level, byte[] data) {
		if(data != null) dump(level, null, data, 0, data.length);
	}

	public static void dump(String prefix, byte[] data) {
		// data must not be null here, since its length is read before the null check.
		dump(-1, prefix, data, 0, data.length);
	}

	public static void dump(byte[] data, int from, int upTo) {
		dump(-1, null, data, from, upTo);
	}

	/** big-endian 32 bit */
	public static int readInt(byte[] b, int pos) {
		return readInt(b, pos, 4);
	}

	/** big-endian, numBytes bytes */
	public static int readInt(byte[] b, int pos, int numBytes) {
		// With more than 4 bytes only the low 32 bits remain; 4 bytes with the top bit set give a
		// negative int.
		return (int)readLong(b, pos, numBytes);
	}

	public static int readInt_LE(byte[] b, int pos) {
		// Little-endian: b[pos] is the lowest byte.
		return (b[pos] & 0xff) | (b[pos+1] & 0xff) << 8 | (b[pos+2] & 0xff) << 16 | (b[pos+3] & 0xff) << 24;
	}

	/** unsigned big-endian, numBytes bytes */
	public static long readLong(byte[] b, int pos, int numBytes) {
		long v = 0;
		// 0 bytes give 0. With more than 8 bytes the leading ones are shifted out.
		for(int i = 0; i < numBytes; i++) v = (v << 8) | (b[pos+i] & 0xff);
		return v;
	}

	public static short readShort(byte[] b, int pos) {
		// The result is sign-extended: FF FF gives -1.
		return (short)((b[pos] & 0xff) << 8 | (b[pos+1] & 0xff));
	}

	public static void writeShort(short v, byte[] b, int pos) {
		b[pos] = (byte)(v >> 8);
		// The high byte comes first.
		b[pos+1] = (byte)v;
	}

	public static void writeInt(int v, byte[] b, int pos) {
		for(int i = 0; i < 4; i++) b[pos+i] = (byte)(v >> (24 - 8*i));
	}

	/**
	 * Reads numBits (0 to 32) bits, most significant first, starting at bit startBit of b.
	 */
	public static int getBits(byte[] b, int startBit, int numBits) {
		int v = 0;
		// Byte i >> 3, bit 7 - (i & 7) within it. With startBit 4 and numBits 4 on the byte AB,
		// the result is B. Reading past the array throws.
		for(int i = startBit; i < startBit + numBits; i++) v = (v << 1) | ((b[i >> 3] >> (7 - (i & 7))) & 1);
		return v;
	}

	/** 16.16 fixed point to float */
	public static float fromFix(int fix) {
		// 0x00018000 gives 1.5.
		return fix / 65536f;
	}

	/** index of the four characters in byte order, -1 if absent */
	public static int findFCC_BE(byte[] b, String fcc) {
		return findFCC(b, 0, fcc, true);
	}

	/**
	 * Index of the FourCC at or after start, in byte order (bigEndian) or reversed; -1 if absent.
	 */
	public static int findFCC(byte[] b, int start, String fcc, boolean bigEndian) {
		// Little-endian FourCCs are searched reversed: "vids" is looked for as "sdiv".
		if(!bigEndian) fcc = new StringBuffer(fcc).reverse().toString();
		search:
		for(int i = Math.max(0, start); i <= b.length - 4; i++) {
			// Only the low 8 bits of each character are compared.
			for(int j = 0; j < 4; j++) if(b[i+j] != (byte)fcc.charAt(j)) continue search;
			return i;
		}
		return -1;
	}

	/** the four characters of a little-endian packed FourCC */
	public static String toFCC(int packed) {
		char[] c = new char[4];
		// Lowest byte first, the inverse of subTypeFromFCC.
		for(int i = 0; i < 4; i++) c[i] = (char)((packed >> (8*i)) & 0xff);
		return new String(c);
	}

	/**
	 * Packs a FourCC little-endian (first character lowest). Shorter names are padded with
	 * spaces ("GSM" gives 'GSM '), longer ones cut to four characters.
	 */
	public static int subTypeFromFCC(String fcc) {
		int v = 0;
		// Pads with a space (0x20). Each character keeps only its low 8 bits.
		for(int i = 0; i < 4; i++) v |= (i < fcc.length() ? fcc.charAt(i) & 0xff : ' ') << (8*i);
		return v;
	}

	public static String hex(int v) {
		// No padding, lowercase: 255 gives 0xff.
		return "0x" + Integer.toHexString(v);
	}

	/** true at an MPEG start code 00 00 01 */
	public static boolean MPEGStart(byte[] b, int pos) {
		return MPEGStart(b, pos, 3);
	}

	/** true at a start code of the given length: zeros followed by 01 */
	public static boolean MPEGStart(byte[] b, int pos, int startCodeLength) {
		// An out-of-range position returns false and never throws.
		if(pos < 0 || pos + startCodeLength > b.length) return false;
		for(int i = 0; i < startCodeLength - 1; i++) if(b[pos+i] != 0) return false;
		// A length of 4 checks for 00 00 00 01.
		return b[pos + startCodeLength - 1] == 1;
	}

	/** base64 without line breaks */
	public static byte[] base64encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/** base64, skipping line breaks and other characters outside the alphabet */
	public static byte[] base64decode(byte[] data) {
		// The MIME decoder skips characters outside the base64 alphabet.
		return Base64.getMimeDecoder().decode(data);
	}

	public static boolean isMulticast(String ip) {
		try {
			// A host name may need a DNS lookup; any failure reads as false.
			return ip != null && InetAddress.getByName(ip).isMulticastAddress();
		} catch(Exception e) { return false; }
	}

	/**
	 * Returns a part of a URL such as "udp://host:port/path" or "host:port": 0 the scheme with
	 * "//", 1 the host, 2 the port, 4 the path; def when the part is absent.
	 */
	public static String parseURL(String url, int part, String def) {
		// Without "//", indexOf gives -1 + 2 = 1, reset below to 0, so the whole string is parsed
		// from the host on.
		int index = url.indexOf("//") + 2;
		if(index == 1) index = 0;
		int slash = url.indexOf("/", index), colon = url.indexOf(":", index);
		if(slash < 0) slash = url.length();
		// A colon after the first slash belongs to the path, not to a port.
		if(colon > slash) colon = -1;
		String s = null;
		switch(part) {
		case 0: s = url.substring(0, index); break;
		case 1: s = url.substring(index, colon < 0 ? slash : colon); break;
		case 2: if(colon >= 0) s = url.substring(colon + 1, slash); break;
		case 4: s = url.substring(slash); break;
		}
		// An empty part counts as absent.
		return s == null || s.length() == 0 ? def : s;
	}

	/** the type of a graph, source or sink event (its new value), -1 for other events */
	public static int getEventType(PropertyChangeEvent e) {
		return e.getNewValue() instanceof Number ? ((Number)e.getNewValue()).intValue() : -1;
	}

	/** files the graph writes through its file renderer */
	static boolean isDirectRenderFile(String fileName) {
		// Case-insensitive: "A.AVI" matches.
		return fileName.toLowerCase().endsWith(".avi");
	}

	/** files the graph writes through an encoder */
	static boolean isEncodeFile(String fileName) {
		String f = fileName.toLowerCase();
		return f.endsWith(".wmv") || f.endsWith(".asf");
	}
}
