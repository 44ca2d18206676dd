package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/**
 * Handler for the QuickTime generic payload ("X-QT", "X-QDM" in the session description). Each
 * packet opens with a 4 byte header: version (4 bits), packing scheme (2), key frame (K, 0x02),
 * payload description present (Q, 0x01), packet specific information present (L, 0x80 of the
 * second byte). The payload description gives its length (bytes 2 and 3 of it), media type
 * ('vide', 'soun'), time scale and tagged values, among them the sample description ('sd', an
 * stsd entry) that sets the media type; the headers end on a 4 byte boundary. Packing scheme 3
 * spreads a media sample over the packets of one timestamp, which are joined; scheme 1 puts
 * whole samples of constant size into a packet. A sample that lost a packet is left out.
 */
final class QtHandler extends RTPHandler {

	private int headerLength;
	private boolean torn;

	QtHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
	}

	/**
	 * Takes the media type from a sample description.
	 */
	public final boolean prescan(byte[] buf, int len) {
		// End of the payload description: 0 when Q is clear, so nothing is scanned; else 4 plus
		// its length from bytes 6 and 7, cut to len. A length of 0x0020 gives 36.
		int end = (buf[0] & 1) == 0 ? 0 : Math.min(len, 4 + ((buf[6] & 0xff) << 8 | buf[7] & 0xff));
		// Tagged values start 12 bytes into the description. Each has a 2 byte length, a 2 byte
		// tag and its value. The scan stops at the first usable sample description.
		for (int p = 16, n; !parserReady && p + 4 <= end; p += 4 + n) {
			n = (buf[p] & 0xff) << 8 | buf[p + 1] & 0xff;
			// An 'sd' value that runs past the description is passed over.
			if (buf[p + 2] == 's' && buf[p + 3] == 'd' && p + 4 + n <= end) {
				int sd = p + 4;
				mediaType.setSubType(DSJUtils.readInt_LE(buf, sd + 4));
				if (mediaType.getMajorType() == 1) {
					mediaType.setNumChannels(DSJUtils.readShort(buf, sd + 24));
					mediaType.setBitDepth(DSJUtils.readShort(buf, sd + 26));
					mediaType.setSampleRate(DSJUtils.readInt(buf, sd + 32) >>> 16);
				} else {
					mediaType.setWidth(DSJUtils.readShort(buf, sd + 32));
					mediaType.setHeight(DSJUtils.readShort(buf, sd + 34));
				}
				parserReady = true;
			}
		}
		return parserReady;
	}

	/**
	 * Length of a packet's headers, from its first 8 bytes.
	 */
	private static int headerLength(byte[] buf, int p) {
		// The description length plus the 4 byte packet header, rounded up to a multiple of 4. A
		// length of 21 gives 25, rounded to 28.
		return (buf[p] & 1) == 0 ? 4 : ((buf[p + 6] & 0xff) << 8 | buf[p + 7] & 0xff) + 7 & ~3;
	}

	/**
	 * Drops the headers of each further packet of the sample.
	 */
	public final int checkForHeader(byte[] buf, int pos) {
		// At packetIndex + 3 the first 4 bytes are in, at + 7 the description length.
		if (packetIndex > 0 && (pos == packetIndex + 3 || pos == packetIndex + 7)) {
			// with a payload description its length is known from the eighth byte on
			headerLength = pos == packetIndex + 3 && (buf[packetIndex] & 1) != 0 ? 8 : headerLength(buf, packetIndex);
			// A later packet with L set makes the whole sample unusable, because that information
			// is not parsed.
			torn |= (buf[packetIndex + 1] & 0x80) != 0;
		}
		if (packetIndex > 0 && pos == packetIndex + headerLength - 1) {
			// pos goes back to just before the packet's headers; packetIndex -1 ends the check for
			// this packet.
			pos = packetIndex - 1;
			packetIndex = -1;
		}
		return pos;
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		int h = headerLength(buf, off), packing = (buf[off] >> 2) & 3;
		// packet specific information is not read; before the first payload description the
		// start of a sample can't be told
		boolean whole = framePacketsComplete(seqNr) && !torn && (buf[off + 1] & 0x80) == 0 && (packing == 1 || packing == 3) && len > h
				&& (parserReady || (buf[off] & 1) != 0);
		// Both are per sample state and are cleared whether or not the sample is sent.
		torn = false;
		headerLength = 0;
		if (!whole) {
			return false;
		}
		// The K bit becomes flag 1.
		channel.sendPacket(buf, off + h, off + len, timestamp, seqNr, flags | ((buf[off] & 2) != 0 ? 1 : 0));
		return true;
	}
}
