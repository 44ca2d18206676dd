package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/**
 * Handler for H.263 video: RFC 2190 on the static payload type 34, RFC 4629 (H263-1998,
 * H263-2000) on dynamic ones. An RFC 2190 packet opens with a header of mode A (4 bytes, F, 0x80,
 * clear), B (8 bytes, F set) or C (12 bytes, F and P, 0x40, set) giving the bits to leave out at
 * the start (SBIT) and end (EBIT) of its data. An RFC 4629 packet opens with 2 bytes: P (0x04),
 * set where the packet starts a picture or GOB whose first two zero bytes are left out, V (0x02)
 * for a VRC byte and PLEN (6 bits) for the bytes of an extra picture header that follow. The
 * packets of a picture share their timestamp and are joined into the picture's bitstream, a
 * byte split between two packets put back together; size and intra flag come from the picture
 * header. A picture that lost a packet is left out.
 */
final class H263Handler extends RTPHandler {

	/** width and height of the source formats 1 to 5: sub-QCIF, QCIF, CIF, 4CIF, 16CIF */
	private static final int[] WIDTHS = {0, 128, 176, 352, 704, 1408}, HEIGHTS = {0, 96, 144, 288, 576, 1152};

	private int headerLength, startBits, endBits;
	private boolean rfc2190, torn, keyFrameSeen;

	H263Handler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		this.rfc2190 = channel.getPayloadType() == 34;
		// With no size known yet, the first picture header sets it.
		this.parserReady = mediaType.getWidth() != 0 && mediaType.getHeight() != 0;
	}

	/**
	 * Length of the header of the packet at p, from its first two bytes.
	 */
	private int headerLength(byte[] buf, int p) {
		if (rfc2190) {
			return (buf[p] & 0x80) == 0 ? 4 : (buf[p] & 0x40) == 0 ? 8 : 12;
		}
		// 2 bytes, plus 1 for a VRC byte, plus PLEN. The top bit of PLEN is bit 0 of the first
		// byte and the low 5 bits are the top of the second. Bytes 0x01, 0x20 give PLEN 36 and a
		// length of 38.
		return 2 + ((buf[p] >> 1) & 1) + ((buf[p] & 1) << 5 | (buf[p + 1] >> 3) & 0x1f);
	}

	public final boolean prescan(byte[] buf, int len) {
		return parserReady;
	}

	/**
	 * Drops the header of each further packet of the picture; for RFC 2190 the start bits of a
	 * packet must complete the end bits of the one before, for RFC 4629 the two zero bytes a
	 * packet leaves out are put back.
	 */
	public final int checkForHeader(byte[] buf, int pos) {
		if (rfc2190 && pos == packetIndex) {
			// SBIT is in bits 3 to 5 and EBIT in bits 0 to 2. They must add up to a multiple of 8.
			// EBIT 3 before SBIT 5 shares one byte; 0 and 0 start a fresh byte.
			if ((((buf[pos] >> 3) & 7) + endBits) % 8 != 0) {
				torn = true;
			}
			endBits = buf[pos] & 7;
			headerLength = headerLength(buf, pos);
		} else if (!rfc2190 && pos == packetIndex + 1) {
			headerLength = headerLength(buf, packetIndex);
		}
		// Only further packets (packetIndex above 0) are handled here; the first packet's header
		// is skipped in handlePacket.
		if (packetIndex > 0 && pos == packetIndex + headerLength - 1) {
			if (rfc2190) {
				startBits = (buf[packetIndex] >> 3) & 7;
			}
			if (!rfc2190 && (buf[packetIndex] & 4) != 0) {
				buf[packetIndex] = 0;
				buf[packetIndex + 1] = 0;
				// The two zero bytes at packetIndex are kept and the data follows them.
				pos = packetIndex + 1;
			} else {
				// The data then overwrites the header from packetIndex on.
				pos = packetIndex - 1;
			}
			// -1 marks this packet's header as done.
			packetIndex = -1;
		} else if (startBits != 0) {
			// The shared byte takes its top startBits bits from the last byte before and its low 8
			// - startBits bits from this one. The next byte then overwrites this one.
			buf[pos - 1] = (byte)(buf[pos - 1] & (0xff << (8 - startBits)) | buf[pos] & (0xff >> startBits));
			startBits = 0;
			pos--;
		}
		return pos;
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		int p = off + headerLength(buf, off);
		// The two zero bytes go over the last two header bytes, so the data again opens with the
		// start code.
		if (!rfc2190 && (buf[off] & 4) != 0) {
			p -= 2;
			buf[p] = 0;
			buf[p + 1] = 0;
		}
		// a picture opens with its start code, 0000 0000 0000 0000 1000 00, followed by the
		// temporal reference (8 bits) and the type: 2 bits, split screen, document camera,
		// freeze release, source format (3 bits), picture coding type (0 = intra)
		boolean whole = framePacketsComplete(seqNr) && !torn && len > p - off + 4 && buf[p] == 0 && buf[p + 1] == 0 && (buf[p + 2] & 0xfc) == 0x80;
		// Reset for every picture, whether or not it is passed on.
		torn = false;
		endBits = 0;
		if (!whole) {
			return false;
		}
		// 22 start code bits + 8 temporal reference bits + 2 + 3 flags = bit 35 for the format;
		// the coding type is bit 38.
		int format = DSJUtils.getBits(buf, p * 8 + 35, 3);
		// Formats 0, 6 and 7 set no size, and the size is only set once.
		if (!parserReady && format > 0 && format < WIDTHS.length) {
			mediaType.setWidth(WIDTHS[format]);
			mediaType.setHeight(HEIGHTS[format]);
			parserReady = true;
		}
		if (DSJUtils.getBits(buf, p * 8 + 38, 1) == 0) {
			flags |= 1;
			keyFrameSeen = true;
		} else if (!keyFrameSeen) {
			// Flag 4 marks inter pictures that come before any intra picture.
			flags |= 4;
		}
		channel.sendPacket(buf, p, off + len, timestamp, seqNr, flags);
		return true;
	}
}
