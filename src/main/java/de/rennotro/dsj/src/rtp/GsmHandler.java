package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSMediaType;

/**
 * Handler for GSM 06.10 audio (RFC 3551): a packet carries whole frames of 33 bytes (20 ms),
 * each opening with the signature nibble 0xD.
 */
final class GsmHandler extends RTPHandler {

	GsmHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		this.sampleSize = 33;
	}

	/**
	 * Receives the payload type when the session description has no fmtp line: the static type
	 * 3 is 8000 Hz mono, which is used where the rtpmap line gave no rate.
	 */
	public final void setSDPCodecInfo(String s) {
		// A rate from the rtpmap line is kept; s is not read.
		if (mediaType.getSampleRate() <= 0) {
			mediaType.configureAudioType(8000, -1, 1, -1);
			channel.setClockRate(8000);
		}
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		// whole frames only
		int end = off + len - len % sampleSize;
		for (int i = off; i < end; i += sampleSize) {
			// One frame without the signature turns the whole packet away.
			if ((buf[i] & 0xf0) != 0xd0) {
				return false;
			}
		}
		// A packet shorter than one frame sends nothing but still counts as handled.
		if (end > off) {
			channel.sendPacket(buf, off, end, timestamp, seqNr, flags);
		}
		return true;
	}
}
