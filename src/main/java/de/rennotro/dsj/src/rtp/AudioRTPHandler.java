/*
 * Carries AAC audio in the MPEG4-GENERIC RTP payload format in both directions. setSDPCodecInfo
 * takes the AU header field widths and the config bytes from the session description, and it sets
 * the media type's sample rate and format block. prescan reads the first packet's AU header
 * section to count AUs and find the largest AU index, and it sizes the interleave buffers from
 * that index. handlePacket splits each packet into AUs and sends them with derived RTP times,
 * either in order or through the interleave buffers. handleSample builds outgoing payloads in the
 * reverse direction.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.util.Vector;

final class AudioRTPHandler extends RTPHandler {
	
	/**
	 * Bit width of each AU size field; prescan and handlePacket count AUs by dividing the header
	 * bit length by sizeLength + indexLength.
	 */
	private int sizeLength;
	
	private int indexLength;
	
	private int indexDeltaLength;
	
	private int auCount = 0;
	/**
	 * -1 until prescan has scanned a packet's AU indexes.
	 */
	private int maxIndex = -1;
	/**
	 * Position within the interleave cycle, from 0 up to maxIndex.
	 */
	private int currentIndex = -1;
	private int sentPackets;
	private int baseTimestamp;
	
	private boolean constantDuration;
	
	/**
	 * Holds (maxIndex + 1) squared buffers; AUs that arrive before their turn are parked here at
	 * slot currentIndex + a * (maxIndex + 1).
	 */
	private Vector auBuffers;
	
	AudioRTPHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		this.parserReady = this.mediaType.getFormatBlockSize() != 0;
		this.sampleSize = 2;
		this.bitstreamParser = BitstreamParser.createForType(5);
	}

	/**
	 * Indexed by the 4-bit sampling frequency index, so indexes 13 to 15 give 0.
	 */
	private final int[] sampleRates = new int[] {96000, 88200, 64000, 48000,
												  44100, 32000, 24000, 22050,
												  16000, 12000, 11025, 8000,
												  7350, 0, 0, 0};

	private int lastTimestamp;
	private int lastRtpTime;
	/**
	 * Set when the config changes the media type's rate; handlePacket needs it before it counts
	 * 2048-tick jumps.
	 */
	private boolean sampleRateChanged;
	public final void setSDPCodecInfo(String s) {
		int i;
		i = s.indexOf("AAC-lbr");
		if (i == -1 ) {
			i = s.indexOf("AAC-hbr");
		}

		// Interleaved timing is used only when both parameters appear.
		constantDuration = s.indexOf("constantDuration") != -1 && s.indexOf("maxDisplacement") != -1;

		sizeLength = parseIntParam(s, "sizelength");
		indexLength = parseIntParam(s, "indexlength");
		indexDeltaLength = parseIntParam(s, "indexdeltalength");

		i = parseIntParam(s, "profile-level-id");

		// Seven is the length of "config="; the value ends at the next ';' or at the end of the
		// string.
		s = s.substring(s.indexOf("config=") + 7);

		if (s.indexOf(";") > 0) {
			s = s.substring(0, s.indexOf(";"));
		}

		byte[] b = hexToBytes(s);
		// sampling frequency index from the AudioSpecificConfig
		i = (b[0] & 0x07) << 1 | (b[1] & 0xff) >> 7;

		sampleRateChanged = this.mediaType.getSampleRate() != sampleRates[i];

		this.mediaType.setSampleRate(sampleRates[i]);
		this.mediaType.setFormatBlock(b);
		parserReady = true;
	}

	public final String getMIMEType() {
		return "audio/MPEG4-GENERIC";
	}

	/**
	 * The first 16 bits give the AU header section length in bits; for example, 32 bits with
	 * sizeLength 13 and indexLength 3 gives 2 AUs.
	 */
	public final boolean prescan(byte[] buf, int len) {
		int i;
		if (maxIndex < 0) {
			i = DSJUtils.getBits(buf, 0, 16);
			if (len < i) {
				return false;
			}

			auCount = i / (sizeLength + indexLength);
			if (auCount > 10) {
				DSJUtils.logln(3, "AAC, invalid number of AUs: " + auCount);
				return false;
			}
			// Each header is a size field followed by an index field, so cp skips the size and
			// reads the index.
			if (indexLength > 0 || indexDeltaLength > 0) {
				int cp = 16;
				for (i = 0; i < auCount; i++) {
					cp += sizeLength;
					maxIndex = Math.max(maxIndex, DSJUtils.getBits(buf, cp, indexLength));
					cp += indexLength;
				}
			}
			if (maxIndex >= 10) {
				DSJUtils.logln(3, "AAC, invalid AU index: " + maxIndex);
				// The reset lets the next packet be scanned again.
				maxIndex = -1;
				return false;
			}
		}

		if (maxIndex > 0) {
			constantDuration = true;
			auBuffers = new Vector();
			// For example, maxIndex 2 gives 9 buffers of 500.
			for (int j = 0; j < (maxIndex + 1) * (maxIndex+1); j++) {
				auBuffers.add(new PayloadBuffer(500));
			}
		}
		
		return parserReady;
	}

	private int warmupCount;

	private int bigJumpCount;

	public final void notifyStreamEvent(int reason, int type) {
		if (reason == 10) {
			// Reason 10 makes the next AU count as the first frame again.
			lastRtpTime = -1;
		}
	}

	/**
	 * When i reaches packetIndex + sampleSize, it returns packetIndex - 1 and clears packetIndex;
	 * any other i comes back unchanged.
	 */
	public final int checkForHeader(byte[] sbuf, int i) {
		if (packetIndex > 0 && i == packetIndex + sampleSize) {
			int au = DSJUtils.getBits(sbuf, packetIndex, 16);
			if (sizeLength > 0) {
				int auSize = DSJUtils.getBits(sbuf, packetIndex + 16, sizeLength);
			}
			int ret = packetIndex - 1;
			packetIndex = -1;
			return ret;
		}
		return i;
	}

	public final boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		int i;
		int cp;
		int rtpTime;
		int insert = 0;
		try {			
			int auSize = 0;
			if (warmupCount < 50) {
				warmupCount++;
			}
			i = DSJUtils.getBits(buf, off, 16);
			// The payload starts after the 2-byte length field and the header bits in whole bytes;
			// 32 header bits put it at off + 6.
			int payloadOffset = off + 2 + i / 8;

			auCount = i / (sizeLength + indexLength);
			if (auCount > 10) {
				DSJUtils.logln(3, "AAC, invalid number of AUs: " + auCount);
				return false;
			}
			if (len < i / 8) {
				return false;
			}

			int headerBitPos = off * 8 + 16;

			// Sums every AU size so the total can be checked against len before anything is sent.
			for (i = 0; i < auCount; i++) {
				auSize += DSJUtils.getBits(buf, headerBitPos, sizeLength);
				headerBitPos += sizeLength;
				headerBitPos += indexLength;
			}

			headerBitPos = off * 8 + 16;
			cp = headerBitPos;
			off = payloadOffset;

			if (constantDuration) {
				int tsoff = timestamp - lastTimestamp;
				lastTimestamp = timestamp;
				// A gap larger than one frame delta starts a new group: currentIndex jumps to
				// maxIndex, so the step below wraps it to 0, resets sentPackets and takes this
				// timestamp as the base.
				if (tsoff > channel.getRTPTimeStampDelta()) {
					if (currentIndex != maxIndex) {
						currentIndex = maxIndex;
					}
					baseTimestamp = timestamp;
				}

				if (currentIndex < maxIndex) {
					currentIndex++;
					insert = currentIndex;
				}  else {
					currentIndex = 0;
					sentPackets = 0;
				}
			}

			if (auSize > len) {
				return false;
			}

			for (int a = 0; a < auCount; a++) {

				int size = DSJUtils.getBits(buf, cp, sizeLength);
				cp += sizeLength;

				if (constantDuration) {
					int idx = DSJUtils.getBits(buf, cp, indexLength);
					
					if (a > 0) {
						// Moves to the next row of slots; with maxIndex 2 and currentIndex 1, AU 2
						// lands in slot 7.
						insert += maxIndex+1;
					}
					switch (a) {						
						case 0:
							// The first AU is sent at once, spaced one delta per AU already sent
							// in the group.
							channel.sendPacket(buf, off, off + size, baseTimestamp + sentPackets * channel.getRTPTimeStampDelta(), seqNr, flags);
							sentPackets++;
							// If the byte at off is not 0x21 but the one before it is, off steps
							// back one byte.
							if (buf[off] != 0x21) {
								if (buf[off-1] == 0x21) {
									off--;
								}
							}
							
							if (currentIndex == maxIndex) {
								// In the group's last packet, the parked AUs of row one (slots
								// maxIndex + 1 to 2 * maxIndex) follow the first AU.
								for (int bufferIndex = maxIndex+1; bufferIndex < maxIndex + 1 + maxIndex; bufferIndex++) {
									PayloadBuffer buffered = (PayloadBuffer)auBuffers.get(bufferIndex);
									channel.sendPacket(buffered.getData(), 0, buffered.getLength(), baseTimestamp + sentPackets * channel.getRTPTimeStampDelta(), seqNr, 0);
									sentPackets++;
								}
							}
							break;
						default:
							if (currentIndex < maxIndex) {						
								PayloadBuffer pb = (PayloadBuffer)auBuffers.get(insert);
								
								if (buf[off] != 0x21) {
									if (buf[off-1] == 0x21) {
										off--;
									}
								}
								pb.fill(buf, off, off+size);
							} else {							
								if (buf[off] != 0x21) {
									if (buf[off-1] == 0x21) {
										off--;
									}
								}
								channel.sendPacket(buf, off, off + size, baseTimestamp + sentPackets * channel.getRTPTimeStampDelta(), seqNr, flags);
								sentPackets++;
								if (a < auCount) {
									for (int bufferIndex = insert+1; bufferIndex < auBuffers.size()-1; bufferIndex++) {
										PayloadBuffer buffered = (PayloadBuffer)auBuffers.get(bufferIndex);
										channel.sendPacket(buffered.getData(), 0, buffered.getLength(), baseTimestamp + sentPackets * channel.getRTPTimeStampDelta(), seqNr, 0);
										sentPackets++;
									}
								}
							}								
					}
					
					cp += indexLength;
					off += size;
					
				} else {
					
					int timeStampDelta = 0;
					
					if (channel.getRTPTimeStampDelta() < 0) {
						// A negative channel delta falls back to 1024 ticks per AU; timestamp 5000
						// with AU 2 then gives 7048.
						timeStampDelta = 1024;
					} else {
						timeStampDelta = channel.getRTPTimeStampDelta();
					}			
				
					rtpTime = timestamp + a * timeStampDelta;
					// One backwards AU drops the rest of the packet.
					if (rtpTime != 0 && rtpTime < lastRtpTime) {
						DSJUtils.logln(4, "AAC RTP time went backwards, dropping " + rtpTime + "  " + lastRtpTime + " " + channel.getRTPTimeStampDelta());
						return false;
					}
					
					if (rtpTime > 0 && rtpTime-lastRtpTime != timeStampDelta) {
						DSJUtils.logln(4, "AAC RTP timejump " + rtpTime + "  " + lastRtpTime);
						if (rtpTime - lastRtpTime == 2048 && seqNr < 20 && sampleRateChanged) {
							
							// repeated jumps of 2048 after a sample rate change switch the default delta
							bigJumpCount++;
							// Only after more than ten such jumps does the default delta change.
							if (bigJumpCount > 10) {
								channel.setDefaultDelta(2048);
							}
						}
						
						if (seqNr < 20) {
							channel.removeStaleSamples(rtpTime);
						}
						// ignore the first audio frame
						if (lastRtpTime < 0) {
							return false;
						}
					}
					lastRtpTime = rtpTime;
					
					
					if (off + size > len) {
						return false;
					}
					// AUs of 48 bytes or fewer are not sent, but off still moves past them.
					if (size > 48) {
						channel.sendPacket(buf, off, off + size, rtpTime, seqNr, flags);
					}
					off += size;
					cp += indexLength;
				}
			}
			

		} catch (Exception e) {
			// Errors are printed, and the packet still counts as handled.
			e.printStackTrace();
		}

		return true;
	}

	final int getAuCount() {
		// Never below 1.
		return auCount <= 0 ? 1 : auCount;
	}

	private byte[][] sampleBuffers = new byte[1][];
	private int headerBytes = 9;
	private byte[] fragBuffer = new byte[1500];
	/**
	 * Set to 2, so handleSample groups two AUs per packet.
	 */
	private int fragmentCount = 2;
	private int fragmentIndex = 0;
	private int writeOffset;

	public final byte[][] handleSample(SampleBuffer sample, int headerLength) {
		headerBytes = bitstreamParser.parseInt(3, sample.getSample(), 0, 10, 0x1464);
		if (headerBytes < 0 || headerBytes > 16) {
			// Values outside 0 to 16 mean no header is stripped.
			headerBytes = 0;
		}
		int auLength = sample.getSampleLength() - headerBytes;

		if (fragmentCount == 1) {
			// one AU per packet
			sampleBuffers[0] = new byte[4 + (sample.getSampleLength() - headerBytes) + headerLength];
			DSJUtils.writeShort((short)16, sampleBuffers[0], headerLength);
			// The AU size is shifted left three bits, which leaves the 3-bit index zero; 200 bytes
			// gives 1600.
			DSJUtils.writeShort((short)((auLength << 3)), sampleBuffers[0], headerLength+2);
			System.arraycopy(sample.getSample(), headerBytes, sampleBuffers[0], headerLength + 4, auLength);
			return sampleBuffers;

		} else {
			// collect fragmentCount AUs into one packet
			if (fragmentIndex == 0) {
				// Leaves room for the header length field and two bytes per AU header;
				// headerLength 12 gives offset 18.
				writeOffset = headerLength+2+(fragmentCount*2);
			}
			short au = (short)(16*fragmentCount);
			DSJUtils.writeShort(au, fragBuffer, headerLength);
			DSJUtils.writeShort((short)((auLength << 3)), fragBuffer, headerLength+2+(fragmentIndex*2));
			fragmentIndex++;
			// Grows the buffer when an AU would overrun it.
			if (writeOffset + auLength > fragBuffer.length) fragBuffer = java.util.Arrays.copyOf(fragBuffer, writeOffset + auLength);
			System.arraycopy(sample.getSample(), headerBytes, fragBuffer, writeOffset, auLength);
			writeOffset += auLength;
			if (fragmentIndex == fragmentCount) {
				// The same one-element array is returned each time, so the next full packet
				// replaces its content; calls before the group fills return null.
				sampleBuffers[0] = new byte[writeOffset];
				System.arraycopy(fragBuffer, 0, sampleBuffers[0], 0, writeOffset);
				fragmentIndex = 0;
				return sampleBuffers;
			}
		}
		return null;
	}
}
