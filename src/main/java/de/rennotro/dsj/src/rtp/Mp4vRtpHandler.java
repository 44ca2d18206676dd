/*
 * Carries MPEG-4 video elementary streams over RTP. The configuration comes from the session
 * description's hex config, or else from the first stream header the bitstream parser finds. From
 * that header it takes width, height and frame time, and it stores a format block that has 16
 * leading zero bytes before the header. handlePacket forwards packets, sending the config header
 * once ahead of the first one and prepending it to packets the parser marks. handleSample cuts
 * outgoing samples into fixed-size pieces.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

final class Mp4vRtpHandler extends RTPHandler {

	private int timeScale;
	private int packetCount = 0;
	private byte[] configBytes;
	private byte[] configHeader;
	/**
	 * Scratch space for prepending the config header; doubled whenever a copy overruns it, and the
	 * packet that overran is not sent.
	 */
	private byte[] outBuffer = new byte[32678];
	private boolean sawVop;

	Mp4vRtpHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		// Ready at once only when the media type already has both dimensions.
		this.parserReady = this.mediaType.getWidth() != 0 && this.mediaType.getHeight() != 0;
		this.mediaType.setFormatType(0);
		this.bitstreamParser = BitstreamParser.createForType(4);
	}

	public final void setSDPCodecInfo(String s) {

		int i = parseIntParam(s, "profile-level-id");

		// without a configuration handlePacket takes the one in the stream
		if (s.indexOf("config=") < 0) return;
		// The value ends at the next ';' after "config=", or at the end of the string.
		if ((i = s.indexOf(";", s.indexOf("config=") + 7)) != -1) {
			parseConfig(s.substring(s.indexOf("config=") + 7, i));
		} else {
			parseConfig(s.substring(s.indexOf("config=") + 7));
		}

	}

	private void parseConfig(String s) {
		// Each pair of hex digits becomes one byte, so "0a1b" gives 0x0a 0x1b.
		configBytes = new byte[s.length() / 2];
		for (int i = 0; i < configBytes.length; i++) {
			configBytes[i] = (byte)Integer.parseInt(s.substring(i << 1, (i << 1) + 2), 16);
		}
		configHeader = bitstreamParser.getHeader(16, configBytes);
		if (configHeader != null) {
			bitstreamParser.parseInt(16, configHeader, 0, configHeader.length, -1);
			mediaType.setWidth(bitstreamParser.parseInt(16, configHeader, 0, configHeader.length, 4321));
			mediaType.setHeight(bitstreamParser.parseInt(16, configHeader, 0, configHeader.length, 4322));

			timeScale = bitstreamParser.parseInt(16, configHeader, 0, configHeader.length, 4318);
			if (bitstreamParser.parseInt(16, configHeader, 0, configHeader.length, 4319) == 1) {
				// Frame time in ms is 1000 / (timeScale / increment); 30000 / 1001 gives 29.97
				// fps, which truncates to 33 ms.
				float f = (float)timeScale/bitstreamParser.parseInt(16, configHeader, 0, configHeader.length, 4320);
				mediaType.setFrameTime((int)(1000F/f));
			}

			try {
				int mp4StartCode = bitstreamParser.parseInt(16, configHeader, 0, configHeader.length, 4323);

				// The copy is capped at the header's own length.
				int formatBlockSize = mp4StartCode > configHeader.length ? configHeader.length : mp4StartCode;

				byte[] formatBlock = new byte[formatBlockSize+16];
				System.arraycopy(configHeader, 0, formatBlock, 16, formatBlockSize);
				mediaType.setFormatBlock(formatBlock);
				DSJUtils.dump("MP4V - sdp", formatBlock);
				parserReady = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final String getMIMEType() {
		return "video/MP4V-ES";
	}

	public final boolean prescan(byte[] buf, int len) {

		if (parserReady) {
			return true;
		}

		byte[] temp = bitstreamParser.getHeader(16, buf);
		if (temp != null) {
			
			bitstreamParser.parseInt(16, temp, 0, temp.length, -1);
			mediaType.setWidth(bitstreamParser.parseInt(16, temp, 0, temp.length, 4321));
			mediaType.setHeight(bitstreamParser.parseInt(16, temp, 0, temp.length, 4322));

			int mp4StartCode = bitstreamParser.parseInt(16, temp, 0, temp.length, 4323);

			byte[] formatBlock = new byte[mp4StartCode+16];
			System.arraycopy(temp, 0, formatBlock, 16, mp4StartCode);
			mediaType.setFormatBlock(formatBlock);
			// A header without positive dimensions leaves the handler not ready.
			parserReady = mediaType.getWidth() > 0 && mediaType.getHeight() > 0;
		}

		return parserReady;
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		if (ready) {
			return false;
		}
		// a frame that lost a packet is left out
		if (!framePacketsComplete(seqNr)) {
			return false;
		}
		try {
			if (!DSJUtils.MPEGStart(buf, off)) {
				DSJUtils.logln(1, "MP4, no startcode");
				return true;
			}

			// the configuration in the stream when the session description has none
			if (configHeader == null) configHeader = bitstreamParser.getHeader(16, buf, off, len);
			// send the config header ahead of the first packet
			if (configHeader != null && packetCount++ == 0) {
				System.arraycopy(configHeader, 0, outBuffer, 0, configHeader.length);
				channel.sendPacket(outBuffer, 0, configHeader.length, timestamp, seqNr, flags);
			}

			byte[] temp;
			// Packets the parser matches as header type 1, or whose two bits after the first 32
			// are zero, get flag 1 and the config header in front.
			if ((temp = bitstreamParser.getHeader(1, buf, off, 32)) != null || DSJUtils.getBits(buf, (off << 3) + 32, 2) == 0) {
				sawVop = true;
				int m = flags | 1;
				// prepend the config header to the payload
				System.arraycopy(configHeader, 0, outBuffer, 0, configHeader.length);
				System.arraycopy(buf, off, outBuffer, configHeader.length, len);
				channel.sendPacket(outBuffer, 0, configHeader.length + len, timestamp, seqNr, m);
				return true;
			}

			if (!sawVop) {
					// Until the first such packet, each packet also carries flag 4.
					flags |= 4;
			}
			channel.sendPacket(buf, off, len, timestamp, seqNr, flags);
		} catch (ArrayIndexOutOfBoundsException e) {
			outBuffer = new byte[outBuffer.length << 1];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
	
	private final int payloadLength = 1436;
	public final byte[][] handleSample(SampleBuffer sample, int headerOffset) {
		// Each piece holds at most 1436 bytes; 3000 bytes gives pieces of 1436, 1436 and 128, and
		// an exact multiple leaves a last piece with no payload.
		int fragmentCount = sample.getSampleLength()/payloadLength+1;
		byte[][] sampleBuffers = new byte[fragmentCount][];
		int writeOffset = 0;
		int packetLength = 0;
		for (int i = 0; i < fragmentCount; i++) {
			packetLength = Math.min(sample.getSampleLength()-writeOffset, payloadLength);
			// Each piece reserves headerOffset bytes in front for the caller's header.
			sampleBuffers[i] = new byte[packetLength+headerOffset];
			System.arraycopy(sample.getSample(), writeOffset, sampleBuffers[i], headerOffset, packetLength);			
			writeOffset += packetLength;
		}		
		return sampleBuffers;
	}
}
