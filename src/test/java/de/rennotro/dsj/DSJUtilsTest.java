/*
 * Checks the static helpers of DSJUtils on small hand-made inputs. These cover big- and
 * little-endian reads and writes, bit fields, FourCC packing and search, MPEG start codes, base64,
 * URL splitting and the multicast range. Each test stands alone.
 */
package de.rennotro.dsj;

import static org.junit.Assert.*;

import org.junit.Test;

/** The byte, bit, FourCC, base64 and URL rules that the sources, sinks and RTP handlers rely on. */
public class DSJUtilsTest {

	@Test
	public void readsAndWritesBigEndianWithTheCallersSigns() {
		byte[] b = new byte[8];
		// Stores fe dc ba 98 in bytes 0 to 3. The reads below take them back as 0xfedc from two
		// bytes, as a positive long from four bytes, and as 0x98badcfe little-endian.
		DSJUtils.writeInt(0xfedcba98, b, 0);
		DSJUtils.writeShort((short)-2, b, 4);
		assertEquals(0xfedcba98, DSJUtils.readInt(b, 0));
		assertEquals(0xfedc, DSJUtils.readInt(b, 0, 2));
		assertEquals(-2, DSJUtils.readShort(b, 4));
		// unsigned: an mvhd duration above 2^31 stays positive
		assertEquals(0xfedcba98L, DSJUtils.readLong(b, 0, 4));
		assertEquals(0x98badcfe, DSJUtils.readInt_LE(b, 0));
		assertEquals(1.5f, DSJUtils.fromFix(0x18000), 0f);
	}

	@Test
	public void getBitsIsMsbFirstAcrossBytesAndZeroBitsGiveZero() {
		byte[] b = {(byte)0x12, (byte)0x34, (byte)0xff, (byte)0x80, 0x01};
		// Bit offsets count from the top bit of byte 0. Eight bits from bit 4 join the low nibble
		// 2 of 0x12 and the high nibble 3 of 0x34 into 0x23. Five bits from bit 3 of 00010010 give
		// 10010, which is 0x12.
		assertEquals(0x23, DSJUtils.getBits(b, 4, 8));
		assertEquals(0x12, DSJUtils.getBits(b, 3, 5));
		assertEquals(0, DSJUtils.getBits(b, 40, 0));
		assertEquals(0x1234ff80, DSJUtils.getBits(b, 0, 32));
	}

	@Test
	public void fourCCsPackLittleEndianAndShortSdpNamesArePadded() {
		assertEquals(875967048, DSJUtils.subTypeFromFCC("H264"));
		assertEquals(541938503, DSJUtils.subTypeFromFCC("GSM"));
		assertEquals(DSJUtils.subTypeFromFCC("MP4V"), DSJUtils.subTypeFromFCC("MP4V-ES"));
		assertEquals("avc1", DSJUtils.toFCC(828601953));
		byte[] stsd = "xxxxavc1....avcC".getBytes();
		assertEquals(DSJUtils.subTypeFromFCC("avc1"), DSJUtils.readInt_LE(stsd, 4));
		assertEquals(4, DSJUtils.findFCC_BE(stsd, "avc1"));
		// "avc1" starts at 4 and "avcC" at 12. A forward search from 5 finds the latter; from 13
		// it finds nothing and gives -1.
		assertEquals(12, DSJUtils.findFCC(stsd, 5, "avcC", true));
		assertEquals(4, DSJUtils.findFCC(stsd, 0, "1cva", false));
		assertEquals(-1, DSJUtils.findFCC(stsd, 13, "avcC", true));
	}

	@Test
	public void startCodesAtTheEndOfDataAreNotFound() {
		// 00 00 01 sits at offset 1, and the four-argument form accepts 00 00 00 01 at 0. At
		// offset 4 only two bytes remain, so no code is found and nothing throws.
		byte[] b = {0, 0, 0, 1, 0, 0};
		assertTrue(DSJUtils.MPEGStart(b, 0, 4));
		assertTrue(DSJUtils.MPEGStart(b, 1));
		assertFalse(DSJUtils.MPEGStart(b, 0));
		assertFalse(DSJUtils.MPEGStart(b, 4));
		// Asks for 18 bytes from offset 2 of a 6-byte array; the test passes only if this does not
		// throw.
		DSJUtils.dump(b, 2, 18);
	}

	@Test
	public void base64HasNoLineBreaksAndDecodesLeniently() {
		byte[] data = new byte[100];
		for(int i = 0; i < data.length; i++) data[i] = (byte)(i * 7);
		String enc = new String(DSJUtils.base64encode(data));
		// 100 bytes make 34 groups of 4 characters, 136 in all, with no line breaks added.
		assertEquals(136, enc.length());
		assertEquals("dXNlcjpwYXNz", new String(DSJUtils.base64encode("user:pass".getBytes())));
		// The decoder must skip a CR LF inserted mid-text, and must decode "dXNlcjpwYQ" without
		// its padding.
		String broken = enc.substring(0, 60) + "\r\n" + enc.substring(60);
		assertArrayEquals(data, DSJUtils.base64decode(broken.getBytes()));
		assertEquals("user:pa", new String(DSJUtils.base64decode("dXNlcjpwYQ".getBytes())));
	}

	@Test
	public void parseURLTakesHostAndPortWithOrWithoutSchemeElseTheDefault() {
		// Per these cases, the second argument picks the part: 1 is the host, 2 the port, 4 the
		// path. A missing part, such as the port when a colon appears only in the path, or an
		// empty host, yields the default.
		assertEquals("239.1.2.3", DSJUtils.parseURL("udp://239.1.2.3:5004/x", 1, "127.0.0.1"));
		assertEquals("5004", DSJUtils.parseURL("udp://239.1.2.3:5004/x", 2, "1234"));
		assertEquals("/x", DSJUtils.parseURL("udp://239.1.2.3:5004/x", 4, "/"));
		assertEquals("10.0.0.7", DSJUtils.parseURL("10.0.0.7:6000", 1, "127.0.0.1"));
		assertEquals("6000", DSJUtils.parseURL("10.0.0.7:6000", 2, "1234"));
		assertEquals("1234", DSJUtils.parseURL("udp://10.0.0.7/a:b", 2, "1234"));
		assertEquals("127.0.0.1", DSJUtils.parseURL(":6000", 1, "127.0.0.1"));
	}

	@Test
	public void multicastRangeAndNullHost() {
		assertFalse(DSJUtils.isMulticast(null));
		assertTrue(DSJUtils.isMulticast("224.0.0.1"));
		assertTrue(DSJUtils.isMulticast("239.255.255.255"));
		assertFalse(DSJUtils.isMulticast("240.0.0.1"));
		assertFalse(DSJUtils.isMulticast("192.168.1.1"));
	}
}
