package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

/**
 * Handler for AMR narrowband audio in the octet-aligned mode of RFC 4867. A packet holds the codec
 * mode request byte, a table of contents byte for each frame (F, 0x80, set while more follow;
 * frame type; Q) and the frames, each padded to whole bytes. The frames are passed on as AMR
 * storage frames: table of contents byte and speech bytes, as in .amr files.
 */
final class AmrHandler extends RTPHandler {

	/** speech bytes of the frame types 0 to 15 */
	private static final int[] FRAME_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

	AmrHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
	}

	/**
	 * Only the octet-aligned mode is read.
	 */
	public final void setSDPCodecInfo(String s) {
		// Unless octet-align is 1, parserReady stays false and prescan turns every packet away.
		parserReady = parseIntParam(s + ";", "octet-align") == 1;
	}

	public final boolean prescan(byte[] buf, int len) {
		return parserReady;
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		// the table of contents follows the mode request byte, the frames follow it
		int end = off + len, data = off + 1, n = 0;
		while (data < end && (buf[data++] & 0x80) != 0);
		// The output is never longer than len: each frame keeps its one table of contents byte,
		// and the mode request byte is dropped.
		byte[] frames = new byte[len];
		for (int t = off + 1, first = data; t < first; t++) {
			// Bits 3 to 6 give the frame type; masking with 15 keeps the index inside the table.
			int size = FRAME_SIZES[(buf[t] >> 3) & 15];
			// A packet cut short is turned away whole, and nothing of it is sent.
			if (data + size > end) {
				return false;
			}
			// 0x7c keeps frame type and Q, and clears F and the padding bits, as a storage frame
			// has them.
			frames[n++] = (byte)(buf[t] & 0x7c);
			System.arraycopy(buf, data, frames, n, size);
			n += size;
			data += size;
		}
		if (n > 0) {
			channel.sendPacket(frames, 0, n, timestamp, seqNr, flags);
		}
		return true;
	}

	/**
	 * One packet for the storage frames of a sample: no mode request, a table of contents entry
	 * for each frame, then the speech bytes.
	 */
	public final byte[][] handleSample(SampleBuffer sample, int headerOffset) {
		byte[] s = sample.getSample();
		int n = 0, size;
		for (int p = 0; p < sample.getSampleLength(); p += 1 + FRAME_SIZES[(s[p] >> 3) & 15]) {
			n++;
		}
		// One mode request byte plus the sample's table of contents and speech bytes, so exactly 1
		// + the sample length.
		byte[][] packets = new byte[1][headerOffset + 1 + sample.getSampleLength()];
		// Mode request 15 asks for no mode.
		packets[0][headerOffset] = (byte)0xf0;
		for (int p = 0, t = headerOffset + 1, d = t + n; p < sample.getSampleLength(); p += 1 + size, t++, d += size) {
			size = FRAME_SIZES[(s[p] >> 3) & 15];
			// F is set on every entry but the last. With n = 3 the first two entries get 0x80 and
			// the third does not.
			packets[0][t] = (byte)(s[p] & 0x7c | (t < headerOffset + n ? 0x80 : 0));
			System.arraycopy(s, p + 1, packets[0], d, size);
		}
		return packets;
	}
}
