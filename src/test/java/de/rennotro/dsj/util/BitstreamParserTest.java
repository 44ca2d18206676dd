package de.rennotro.dsj.util;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

/** The header rules the MP4 source, the frame assembler, the RTP handlers and the TS sink rest on; headers made with ffmpeg. */
public class BitstreamParserTest {

	/**
	 * Parses the hex text as one number behind a 0x10 byte, so leading zero bytes such as those of
	 * a start code survive; dropping that byte leaves exactly the bytes written. The text needs an
	 * even number of digits.
	 */
	static byte[] hex(String s) {
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	@Test
	public void mpegAudioHeaderFieldsAndSync() {
		BitstreamParser p = BitstreamParser.createForType(3);
		// MPEG-1 layer III 128 kbit/s 44.1 kHz joint stereo, then with padding
		assertEquals(128, p.parseInt(30, hex("fffb9064"), 0, 4, 3004));
		assertEquals(44100, p.parseInt(30, hex("fffb9064"), 0, 4, 3006));
		assertEquals(2, p.parseInt(30, hex("fffb9064"), 0, 4, 3009));
		// Frame length is 144 × bit rate / sample rate, plus one padding byte: 144 × 128000 /
		// 44100 = 417.9, truncated to 417, and 418 with padding.
		assertEquals(417, p.parseInt(30, hex("fffb9064"), 0, 4, 3011));
		assertEquals(418, p.parseInt(30, hex("fffb9264"), 0, 4, 3011));
		// MPEG-2 layer III 64 kbit/s 22.05 kHz mono; MPEG-1 layer II 192 kbit/s 48 kHz
		assertEquals(1, p.parseInt(30, hex("fff380c4"), 0, 4, 3009));
		assertEquals(22050, p.parseInt(30, hex("fff380c4"), 0, 4, 3006));
		// MPEG-2 layer III uses 72 instead of 144, so 72 × 64000 / 22050 = 208.9 gives 208; layer
		// II at 192 kbit/s and 48 kHz gives 144 × 192000 / 48000 = 576.
		assertEquals(208, p.parseInt(30, hex("fff380c4"), 0, 4, 3011));
		assertEquals(576, p.parseInt(30, hex("fffda404"), 0, 4, 3011));
		// the 22 byte MP3 format block MPEG4Source builds: 192 kbit/s
		byte[] block = new byte[22];
		System.arraycopy(hex("fffbb264"), 0, block, 0, 4);
		// The zero bytes after the header leave the result unchanged.
		assertEquals(192, p.parseInt(30, block, 3004));
		// free format, bad bit rate, reserved rate or version: no header; a header cut short neither
		byte[] d = hex("fffb0064fffbf064fffb9c64ffeb9064aafffa9064aabb");
		assertEquals(-1, p.parseInt(30, d, 0, 4, 3011));
		assertEquals(17, p.getNextHeaderStart(30, d, 0, d.length));
		// With end 19 the header at 17 has only two of its four bytes, so nothing is found.
		assertEquals(-1, p.getNextHeaderStart(31, d, 0, 19));
		// the header of a protected frame, without its CRC word
		assertArrayEquals(hex("fffa9064"), p.getHeader(31, d, 12, 100));
		// From 18 no whole header start remains.
		assertNull(p.getHeader(31, d, 18, 100));
	}

	@Test
	public void aacAdtsLengthWithAndWithoutCrcAndConfigRate() {
		BitstreamParser p = BitstreamParser.createForType(5);
		// An ADTS header is 7 bytes, or 9 when the protection bit is clear and a CRC word follows.
		assertEquals(7, p.parseInt(3, hex("fff15040213ffcde02"), 0, 10, 0x1464));
		assertEquals(9, p.parseInt(3, hex("fff05040213ffcde02"), 0, 10, 0x1464));
		// Input without the sync word and a header of three bytes both give a negative result,
		// never a length.
		assertTrue(p.parseInt(3, hex("21100520a4"), 0, 10, 0x1464) < 0);
		assertTrue(p.parseInt(3, hex("fff150"), 0, 10, 0x1464) < 0);
		assertEquals(44100, p.parseInt(2, hex("1210"), 0, 2, 5202));
		// sampling frequency index 15: the rate follows in 24 bits
		assertEquals(32000, p.parseInt(2, hex("17803e8008"), 0, 7, 5202));
	}

	@Test
	public void h264SpsSizesThroughScalingListsInterlaceAndEscapes() {
		BitstreamParser p = BitstreamParser.createForType(9);
		// NAL units as in sprop-parameter-sets: the header byte is skipped; the length overruns by one
		byte[] high = hex("67640028acd940780227e5c044000003000400000300c83c60c65800");   // 1920x1080, scaling matrices
		byte[] interlaced = hex("6764001eacd940b424d8088000000300800000190f8a14cb00");      // 720x576 fields
		byte[] baseline = hex("6742c00bd902c4ec0440000003004000000c83c50a9200");            // 176x144
		// Sizes come less one: 1920 / 16 = 120 macroblocks give 119, and 1080 rounds up to 68 rows
		// of 16 (1088) giving 67; the third value is 1 for frames only.
		assertEquals(119, p.parseInt(104, high, 1, high.length, 8035));
		assertEquals(67, p.parseInt(104, high, 1, high.length, 8036));
		assertEquals(1, p.parseInt(104, high, 1, high.length, 8037));
		// Interlaced, the height counts map units of 32 lines: 720 / 16 − 1 = 44, 576 / 32 − 1 =
		// 17, and the third value is 0.
		assertEquals(44, p.parseInt(104, interlaced, 1, interlaced.length, 8035));
		assertEquals(17, p.parseInt(104, interlaced, 1, interlaced.length, 8036));
		assertEquals(0, p.parseInt(104, interlaced, 1, interlaced.length, 8037));
		// 176 / 16 − 1 = 10 and 144 / 16 − 1 = 8.
		assertEquals(10, p.parseInt(104, baseline, 1, baseline.length, 8035));
		assertEquals(8, p.parseInt(104, baseline, 1, baseline.length, 8036));
		// A length of 4 ends the SPS before the size fields, which gives -1.
		assertEquals(-1, p.parseInt(104, baseline, 1, 4, 8035));
		// Field -1 gives 0, not the -1 of a cut-short SPS.
		assertEquals(0, p.parseInt(104, high, 1, high.length, -1));
	}

	@Test
	public void h264NalHeadersAreFoundAfterEachStartCode() {
		BitstreamParser p = BitstreamParser.createForType(9);
		// Start codes at 0 (four bytes), 6 (five bytes, an extra zero in front) and 13 (three
		// bytes); the NAL header bytes follow at 4, 11 and 16.
		byte[] d = hex("0000000167aa000000000168bb00000165cc");
		byte[] h = p.getHeader(102, d, 0);
		// The header is the NAL byte followed by two bytes holding its offset, here 0 and 4.
		assertArrayEquals(new byte[] {0x67, 0, 4}, h);
		// Searching from the NAL byte itself finds the next start code, not the same header again.
		h = p.getHeader(102, d, 4);
		assertArrayEquals(new byte[] {0x68, 0, 11}, h);
		h = p.getHeader(102, d, 11);
		assertArrayEquals(new byte[] {0x65, 0, 16}, h);
		// No start code follows offset 16.
		assertNull(p.getHeader(102, d, 16));
		// 0x65 holds 5 in its low five bits and 3 in the two bits below the top one; from offset 0
		// the start code is skipped and 0x67 gives 7.
		assertEquals(5, p.parseInt(102, d, 16, 4, 8001));
		assertEquals(3, p.parseInt(102, d, 16, 4, 8000));
		assertEquals(7, p.parseInt(102, d, 0, 8, 8001));
	}

	@Test
	public void mpeg4VisualConfigThroughTheLayerAndItsFields() {
		BitstreamParser p = BitstreamParser.createForType(4);
		// VOS, visual object, VO, VOL 352x288 at 25 fps, then user data and a GOV
		byte[] cfg = hex("000001b001000001b58913000001000000012000c48d8800cd0b04241443000001b24c61766335392e33372e313030000001b3001007");
		// Seven zero bytes put the configuration at offset 7, where the search must find it.
		byte[] esds = new byte[cfg.length + 7];
		System.arraycopy(cfg, 0, esds, 7, cfg.length);
		assertEquals(7, p.getNextHeaderStart(1, esds, 0, esds.length));
		// The header found is the one at 7: its start code and one byte.
		assertArrayEquals(hex("000001b001"), p.getHeader(1, esds, 0, 32));
		byte[] h = p.getHeader(16, esds);
		// The configuration ends at byte 30, where the user data start code begins, so user data
		// and GOV are left out; 30 is also its length.
		assertArrayEquals(Arrays.copyOf(cfg, 30), h);
		assertEquals(30, p.parseInt(16, h, 0, h.length, 4323));
		assertEquals(352, p.parseInt(16, h, 0, h.length, 4321));
		assertEquals(288, p.parseInt(16, h, 0, h.length, 4322));
		assertEquals(25, p.parseInt(16, h, 0, h.length, 4318));
		assertEquals(0, p.parseInt(16, h, 0, h.length, 4319));
		// a layer alone, without VOS, is a configuration too; a VOP alone is none
		assertEquals(19, p.parseInt(16, p.getHeader(16, Arrays.copyOfRange(cfg, 11, 30)), 4323));
		assertNull(p.getHeader(16, hex("000001b6105060")));
		// The slice from 5 begins at the visual object, so no VOS start code is found.
		assertNull(p.getHeader(1, Arrays.copyOfRange(cfg, 5, 30), 0, 25));
	}

	@Test
	public void patListsProgramsAndTheCrcCoversTheSectionItsLengthGives() {
		BitstreamParser p = BitstreamParser.createForType(2);
		byte[] ts = new byte[376];
		Arrays.fill(ts, (byte)0xff);
		// a PAT packet from ffmpeg: programs 1 and 2 with PMT PIDs 0x1000 and 0x1001, after another packet
		byte[] pat = hex("474000100000b0110001c100000001f0000002f00120827a4d");
		System.arraycopy(hex("4700111000"), 0, ts, 0, 5);
		System.arraycopy(pat, 0, ts, 188, pat.length);
		// The end 188 keeps the search inside the first packet, which holds no PAT; the PAT at 188
		// is out of reach.
		assertNull(p.getIntValues(51, ts, 0, 188, 511));
		// PMT PIDs and program numbers come in the section's order.
		assertArrayEquals(new int[] {0x1000, 0x1001}, p.getIntValues(51, ts, 188, 376, 511));
		assertArrayEquals(new int[] {1, 2}, p.getIntValues(51, ts, 188, 376, 512));
		// The CRC stored in the last four bytes of the section.
		assertEquals(0x20827a4d, p.parseInt(51, ts, 188, 188, 505));
		// the table cut to program 2 behind an adaptation field: the CRC follows the new length
		// (ffmpeg writes 2c19ec8c for this section)
		byte[] cut = Arrays.copyOf(hex("4740003001ff0000b00d0001c100000002f001ffffffff"), 188);
		assertArrayEquals(new int[] {0x1001}, p.getIntValues(51, cut, 0, 188, 511));
		// The four bytes where this section's CRC would sit are all ff, so the value is computed
		// over the section its length gives, not read.
		assertEquals(0x2c19ec8c, p.parseInt(51, cut, 0, 188, 505));
	}
}
