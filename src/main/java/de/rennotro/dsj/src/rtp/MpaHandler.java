package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Handler for MPEG audio (RFC 2250): each packet opens with a 4 byte header whose last two bytes
 * give the offset of the packet's data in the audio frame; a packet holds whole frames or a
 * fragment of one. The fragments of a frame share their timestamp and are joined; only whole
 * frames are passed on.
 */
final class MpaHandler extends RTPHandler {

	private boolean torn;

	MpaHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		// sampleSize serves here as the length of the 4 byte header.
		this.sampleSize = 4;
		this.bitstreamParser = BitstreamParser.createForType(3);
	}

	/**
	 * Takes sample rate, channels and bit rate from the first frame header.
	 */
	public final boolean prescan(byte[] buf, int len) {
		// The first frame header is read just once, at offset 4 behind the RTP payload header.
		if (!parserReady && len > sampleSize && bitstreamParser.parseInt(31, buf, sampleSize, 4, 3006) > 0) {
			mediaType.setSampleRate(bitstreamParser.parseInt(31, buf, sampleSize, 4, 3006));
			mediaType.setNumChannels(bitstreamParser.parseInt(31, buf, sampleSize, 4, 3009));
			// Scaled by 1000 for getBitRate's bits per second.
			mediaType.setBitRate(bitstreamParser.parseInt(31, buf, sampleSize, 4, 3004) * 1000);
			parserReady = true;
		}
		return parserReady;
	}

	/**
	 * Drops the header of each further packet of the frame; its fragment offset must be where
	 * the frame's data has got to.
	 */
	public final int checkForHeader(byte[] buf, int pos) {
		if (packetIndex > 0 && pos == packetIndex + sampleSize - 1) {
			// The data of earlier packets fills packetIndex - 4 bytes. A first packet with 4
			// header and 1000 data bytes means the next must give offset 1000.
			if (((buf[pos - 1] & 0xff) << 8 | buf[pos] & 0xff) != packetIndex - sampleSize) {
				torn = true;
			}
			// The header is overwritten by the data that follows it.
			pos = packetIndex - 1;
			packetIndex = -1;
		}
		return pos;
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		// the frame's data must start at offset 0 and go on without a gap
		boolean whole = !torn && len > sampleSize && buf[off + 2] == 0 && buf[off + 3] == 0;
		torn = false;
		if (!whole) {
			return false;
		}
		// a frame cut short by a lost fragment is left out
		int p = off + sampleSize, end = off + len, size;
		// Frames are stepped over one by one, and the step stops at the first frame that cannot be
		// parsed or runs past the end.
		while (p < end && (size = bitstreamParser.parseInt(31, buf, p, 4, 3011)) > 0 && p + size <= end) {
			p += size;
		}
		// Without one whole frame nothing is sent, but the packet still counts as handled.
		if (p > off + sampleSize) {
			channel.sendPacket(buf, off + sampleSize, p, timestamp, seqNr, flags);
		}
		return true;
	}

	/**
	 * One packet for the frames of a sample, behind a header with fragment offset 0.
	 */
	public final byte[][] handleSample(SampleBuffer sample, int headerOffset) {
		// The header bytes stay 0 as Java fills new arrays, which gives fragment offset 0.
		byte[][] packets = new byte[1][headerOffset + sampleSize + sample.getSampleLength()];
		System.arraycopy(sample.getSample(), 0, packets[0], headerOffset + sampleSize, sample.getSampleLength());
		return packets;
	}
}
