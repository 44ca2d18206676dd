package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Handler for AAC audio in LATM (RFC 3016, MP4A-LATM) with its configuration in the session
 * description (cpresent=0). The configuration is a StreamMuxConfig holding the
 * AudioSpecificConfig; in the packets each access unit follows its length (PayloadLengthInfo).
 * The packets of one timestamp are joined; the access units are passed on without the LATM
 * framing, one sample each, 1024 samples apart.
 */
final class AudioPayloadHandler extends RTPHandler {

	private int auStart;

	AudioPayloadHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		this.bitstreamParser = BitstreamParser.createForType(5);
	}

	/**
	 * Reads the AudioSpecificConfig of the StreamMuxConfig (version 0) given as config: its
	 * sample rate, channels and bytes, which become the format block.
	 */
	public final void setSDPCodecInfo(String s) {
		// Without cpresent=0, parserReady stays false and every packet is turned away.
		if (s.indexOf("cpresent=0") < 0) {
			return;
		}
		s = s.substring(s.indexOf("config=") + 7);
		if (s.indexOf(";") > 0) {
			s = s.substring(0, s.indexOf(";"));
		}
		byte[] c = hexToBytes(s.trim());
		// after audioMuxVersion, allStreamsSameTimeFraming, numSubFrames, numProgram, numLayer
		int p = 15, objectType = DSJUtils.getBits(c, p, 5);
		// Object type 31 is an escape followed by 6 more bits: 5 + 6 = 11.
		p += objectType == 31 ? 11 : 5;
		// Frequency index 15 is followed by a 24 bit rate: 4 + 24 = 28.
		p += DSJUtils.getBits(c, p, 4) == 15 ? 28 : 4;
		int channels = DSJUtils.getBits(c, p, 4);
		// GASpecificConfig: frameLengthFlag, dependsOnCoreCoder (with coreCoderDelay), extensionFlag
		p += DSJUtils.getBits(c, p + 5, 1) == 1 ? 21 : 7;
		// (p - 8) / 8 rounds the p - 15 config bits up to whole bytes. AAC LC at 44.1 kHz stereo
		// is 5 + 4 + 4 + 3 = 16 bits, so p = 31 and the config is 2 bytes.
		byte[] asc = new byte[(p - 8) / 8];
		for (int i = 0; i < asc.length; i++) {
			// The last byte may hold fewer than 8 bits; they are shifted to the top and the rest
			// is 0.
			int n = Math.min(8, p - 15 - 8 * i);
			asc[i] = (byte)(DSJUtils.getBits(c, 15 + 8 * i, n) << (8 - n));
		}
		mediaType.setSampleRate(bitstreamParser.parseInt(2, asc, 0, asc.length, 5202));
		mediaType.setNumChannels(channels);
		mediaType.setFormatBlock(asc);
		parserReady = true;
	}

	public final boolean prescan(byte[] buf, int len) {
		return parserReady;
	}

	/**
	 * The length of the access unit whose PayloadLengthInfo is at p; auStart is set to its
	 * first byte.
	 */
	private int readLength(byte[] buf, int p, int end) {
		int size = 0;
		// Each 0xff adds 255 and the first other byte ends the length. ff ff 10 gives 255 + 255 +
		// 16 = 526.
		while (p < end && buf[p] == (byte)0xff) {
			size += 255;
			p++;
		}
		auStart = p + 1;
		// When the bytes run out, returning end puts the caller's position past end, so the packet
		// fails the exact-fill check.
		return p < end ? size + (buf[p] & 0xff) : end;
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		int end = off + len, p = off;
		// the access units must fill the data exactly, else a lost packet cut them short
		while (p < end) {
			int size = readLength(buf, p, end);
			p = auStart + size;
		}
		if (p != end || !parserReady) {
			return false;
		}
		for (int n = 0; off < end; n++) {
			int size = readLength(buf, off, end);
			// Each access unit is 1024 timestamp units after the one before.
			channel.sendPacket(buf, auStart, auStart + size, timestamp + n * 1024, seqNr, flags);
			off = auStart + size;
		}
		return true;
	}

	/**
	 * One packet for the access unit of a sample (an ADTS header is left out), behind its
	 * length.
	 */
	public final byte[][] handleSample(SampleBuffer sample, int headerOffset) {
		// A negative parse result counts as no header to skip.
		int h = Math.max(0, bitstreamParser.parseInt(3, sample.getSample(), 0, 10, 0x1464));
		// n length bytes, the last one holding size % 255. Size 600 gives 255, 255, 90; size 510
		// gives 255, 255, 0, the trailing 0 that readLength needs to end the length.
		int size = sample.getSampleLength() - h, n = size / 255 + 1;
		byte[][] packets = new byte[1][headerOffset + n + size];
		for (int i = 0; i < n; i++) {
			packets[0][headerOffset + i] = (byte)(i < n - 1 ? 255 : size % 255);
		}
		System.arraycopy(sample.getSample(), h, packets[0], headerOffset + n, size);
		return packets;
	}
}
