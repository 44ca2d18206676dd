package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/**
 * Handler for MPEG-1 and MPEG-2 video (RFC 2250). Each packet opens with a 4 byte header, 8 with
 * the MPEG-2 extension (T bit, 0x04 of the first byte); its third byte flags a sequence header
 * (S, 0x20), a packet that begins a slice (B, 0x10) or ends one (E, 0x08) and the picture type
 * (1 = I). The packets of a picture share their timestamp and are joined; a picture that lost a
 * packet is left out.
 */
final class MpegVideoHandler extends RTPHandler {

	private int headerLength;
	private boolean torn, sliceEnded, keyFrameSeen;

	MpegVideoHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
	}

	/**
	 * Takes the picture size from a sequence header; the format block is 16 bytes followed by
	 * the sequence header.
	 */
	public final boolean prescan(byte[] buf, int len) {
		// The header length comes from the first byte of the packet, which is always at index 0
		// here.
		int p = headerLength(buf[0]), q = p + 4;
		if (!parserReady && (buf[2] & 0x20) != 0 && DSJUtils.MPEGStart(buf, p) && buf[p + 3] == (byte)0xb3) {
			// The sequence header, with any matrices, runs up to the next start code or to len -
			// 3.
			while (q < len - 3 && !DSJUtils.MPEGStart(buf, q)) {
				q++;
			}
			// The first 16 bytes stay 0.
			byte[] formatBlock = new byte[16 + q - p];
			System.arraycopy(buf, p, formatBlock, 16, q - p);
			// Behind the 4 byte start code come 12 bits of width, then 12 of height.
			mediaType.setWidth(DSJUtils.getBits(buf, (p + 4) * 8, 12));
			mediaType.setHeight(DSJUtils.getBits(buf, (p + 4) * 8 + 12, 12));
			mediaType.setFormatBlock(formatBlock);
			parserReady = true;
		}
		return parserReady;
	}

	private static int headerLength(byte b) {
		return (b & 0x04) == 0 ? 4 : 8;
	}

	/**
	 * Drops the header of each further packet of the picture; a packet must begin a slice where
	 * the one before ended one, and go on with it where it did not.
	 */
	public final int checkForHeader(byte[] buf, int pos) {
		// packetIndex + 2 is the third header byte, with B and E. For the first packet only
		// sliceEnded is taken.
		if (pos == packetIndex + 2) {
			// B of this packet must match E of the one before.
			if (packetIndex > 0 && ((buf[pos] & 0x10) != 0) != sliceEnded) {
				torn = true;
			}
			sliceEnded = (buf[pos] & 0x08) != 0;
			// The length must be known before the check below.
			headerLength = headerLength(buf[packetIndex]);
		}
		if (packetIndex > 0 && pos == packetIndex + headerLength - 1) {
			pos = packetIndex - 1;
			packetIndex = -1;
		}
		return pos;
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		int h = headerLength(buf[off]);
		// a picture opens with a start code, that of the sequence, group or picture header
		boolean whole = framePacketsComplete(seqNr) && !torn && (buf[off + 2] & 0x10) != 0 && DSJUtils.MPEGStart(buf, off + h);
		torn = false;
		if (!whole) {
			return false;
		}
		// Bits 0 to 2 of the third byte give the picture type.
		if ((buf[off + 2] & 7) == 1) {
			flags |= 1;
			keyFrameSeen = true;
		} else if (!keyFrameSeen) {
			flags |= 4;
		}
		channel.sendPacket(buf, off + h, off + len, timestamp, seqNr, flags);
		return true;
	}
}
