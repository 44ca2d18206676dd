package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSMediaType;

/**
 * Handler for the sample based audio payloads of RFC 3551: G.711 (PCMU, PCMA) and DVI4. The
 * packets are passed on as they are, timed by their timestamps.
 */
final class CompressedAudioHandler extends RTPHandler {

	CompressedAudioHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
	}

	/**
	 * Receives the payload type when the session description has no fmtp line. Where the rtpmap
	 * line gave no rate, the static types give it: DVI4 6, 16 and 17 are 16000, 11025 and
	 * 22050 Hz, PCMU 0, DVI4 5 and PCMA 8 are 8000 Hz, all mono.
	 */
	public final void setSDPCodecInfo(String s) {
		// A rate from the rtpmap line wins, and s is then not read.
		if (mediaType.getSampleRate() > 0) {
			return;
		}
		// s must be the payload type number; any other text throws NumberFormatException.
		int pt = Integer.parseInt(s.trim());
		// Every type other than 6, 16 and 17 gets 8000 Hz.
		int rate = pt == 6 ? 16000 : pt == 16 ? 11025 : pt == 17 ? 22050 : 8000;
		// -1 leaves bit depth and block size unknown.
		mediaType.configureAudioType(rate, -1, 1, -1);
		// For these payloads the RTP clock runs at the sample rate.
		channel.setClockRate(rate);
	}
}
