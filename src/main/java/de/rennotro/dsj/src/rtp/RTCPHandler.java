/*
 * Runs RTCP for a set of RTP channels. A url constructor resolves the server host, and
 * createRTCPChannels then opens UDP sockets with one ControlThread per socket or per channel.
 * Those threads send receiver reports, source descriptions and BYE packets built from channel
 * statistics. Incoming sender reports and source descriptions are parsed, and the descriptions go
 * into a shared list of label and value strings. Incoming RTCP arrives either as datagrams in each
 * thread's run loop or byte by byte through prepareNextPacket and read. close sends BYE before it
 * stops the loops and closes the sockets.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

/**
 *  RTCP handler
 */
public class RTCPHandler {
	
	/**
	 * RTCP payload types
	 */
	public static final int RTCP_BYE = 203;
	
	/**
	 * Per-socket or per-channel RTCP worker that shares the outer handler's running, failed,
	 * addresses and sourceDescriptions state through owner.
	 */
	private final class ControlThread extends Thread {
		
		private final RTCPHandler owner;
		
		/**
		 * Toggled before each report when a paired channel exists, so reports alternate between
		 * localSsrc with this channel's statistics and peerSsrc with the paired channel's; without
		 * a pair it stays true.
		 */
		private boolean alternateName = true;
		
		private DatagramSocket socket;
		private DatagramPacket receivePacket, sendPacket;
		private RTPChannel channel, pairedChannel;
		/**
		 * expectedLength is the parse limit for both the datagram and the byte-fed path; byteCount
		 * counts bytes fed since startPacket.
		 */
		private int channelIndex, expectedLength, byteCount;
		private byte[] receiveBuffer = new byte[128];
		/**
		 * localSsrc and peerSsrc are random values from 0 to Integer.MAX_VALUE - 1; remoteSsrc is
		 * filled from received sender reports and source descriptions.
		 */
		private int localSsrc, remoteSsrc, peerSsrc;
		
		private ControlThread(DatagramSocket socket, int port, RTPChannel[] channels, int index) {
			owner = RTCPHandler.this;
			this.channelIndex = index;
			
			if (socket != null) {
				this.socket = socket;
			
				// Only index 0 pairs with the second channel, so one thread reports for both
				// channels of a shared socket.
				if (channels.length > 1 && channelIndex == 0) {
					pairedChannel = channels[1];
					peerSsrc =  (int)(Math.random() * Integer.MAX_VALUE); 
				} else pairedChannel = null;
				
				try {
					byte[] ba = new byte[1500];
					receivePacket = new DatagramPacket(ba, ba.length);
					// channelsCreated is set here, so a later createRTCPChannels call returns at
					// once.
					owner.channelsCreated = true;
					ba = new byte[128];
	 				sendPacket = new DatagramPacket(ba, 0, ba.length, owner.addresses[0], port);
	 				localSsrc =  (int)(Math.random() * Integer.MAX_VALUE);
				} catch (Exception e) {
				}
				
				owner.running = true;
			} 
			
			// Set even without a socket, so the byte-fed path still has a channel to report on.
			this.channel = channels[0];
			
		}
		
		
		final void close() {
			// A thread at index 1 shares index 0's socket, so only index 0 or a per-channel thread
			// (index -1) closes it.
			if (channelIndex != 1 && socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					if (e.toString().indexOf("Socket is closed") == -1)
						e.printStackTrace();
				}
			}
		}
		
		public final void sendReport(int type) {
			// Index 1 is skipped because index 0 already reports on the same socket for both
			// channels.
			if (channelIndex == 1 || owner.failed || socket == null) return;
			try{
				sendPacket.setData(buildPacket(type));
				
				DSJUtils.dump(5, "send RTCP type " + type + " to " + socket.getRemoteSocketAddress(), sendPacket.getData(), 0, sendPacket.getData().length);
				socket.send(sendPacket);
			} catch (Exception e) {
				if (e.toString().indexOf("Socket is closed") == -1)
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns null for a type other than 201, 202 and 203, or when building throws.
		 */
		private byte[] buildPacket(int type) {
			
			try{
				if (pairedChannel != null) alternateName = !alternateName;
				
				// The CNAME text is user name, "@", then the local host name.
				String name = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
				byte[] buf = null;
				int len = 0;
				
				switch (type) {
				case 201: // receiver report followed by a CNAME source description
					// The total is 32 bytes of receiver report, plus 10 bytes of SDES header, SSRC
					// and item header, plus the name and one 0, padded to 32 bits. A 10-character
					// name gives 53, padded to 56; an 11-character name also gives 56.
					len = (46 + name.length()) / 4 * 4;        			    	
					buf = new byte[len];
					// 0x81 is version 2 with one report block, 0xC9 is type 201, and length 7
					// words makes the receiver report 32 bytes.
					buf[0] = (byte)0x81;
					buf[1] = (byte)0xC9;
				    buf[2] = (byte)0x00;
			    	buf[3] = (byte)0x07;
			    	fillStats(buf, 4, alternateName);
			    	// Second packet of the compound: version 2, one chunk, type 202 (0xCA).
			    	buf[32] = (byte)0x81;
			    	buf[33] = (byte)0xCA;
			    	// This is the length in 32-bit words after the 4-byte header. A 56-byte buffer
			    	// gives (56 - 36) / 4 = 5.
			    	buf[34] = (byte)((len - 36) / 4 >> 8);
			    	buf[35] = (byte)((len - 36) / 4);
			    	for (int i = 0, ct = 3 ; i < 4; i++, ct--) buf[i + 36] = (byte)((alternateName ? localSsrc : peerSsrc) >> (ct << 3));
			    	// Item type 1 is CNAME, followed by its length byte and text.
			    	buf[40] = (byte)0x01;
			    	buf[41] = (byte)name.length();
			    	for (int i = 0 ; i < name.length(); i++) buf[i + 42] = name.getBytes()[i];
			    	buf[42 + name.length()] = 0;
			    	break;
			    	
				case 202: // source description
					// Layout: an 8-byte receiver-report header at 0, then an SDES header at 8, the
					// SSRC at 12 and a CNAME item from 16, ended by a 0 and padded to 32 bits.
					buf = new byte[(22 + name.length()) / 4 * 4];
				    // writeHeader lays down an empty receiver report of 8 bytes and copies
				    // localSsrc into the SDES SSRC slot at 12.
				    len = 1;
				    buf = writeHeader(buf, len);
				    buf[9] = (byte)type;
				    buf[10] = 0x00;
			    	// Words after the SDES header: a 10-character name gives a 32-byte buffer and
			    	// (32 / 4) - 3 = 5.
			    	buf[11] = (byte)(buf.length / 4 - 3);
			    	buf[16] = 0x01;
			    	buf[17] = (byte)name.length();
			    	for (int i = 0 ; i < name.length(); i++) buf[i + 18] = name.getBytes()[i];
			    	buf[buf.length - 1] = 0;
				    break;
				    
				case RTCP_BYE:
					// 16 bytes: an 8-byte empty receiver report, then a BYE header with one
					// source, length 1, and the SSRC at 12.
					buf = new byte[16];
					len = 1;
				    buf = writeHeader(buf, len);
				    buf[9] = (byte)RTCP_BYE;
				    buf[10] = 0x00;
			    	buf[11] = 0x01;
			    	break;
				}
				    
				return buf;
			} catch (Exception e) {
			}
			
			return null;
		}
		
		/**
		 * Writes the report block for this channel or the paired channel.
		 */
		private void fillStats(byte[] buf, int off, boolean alternateSrc) {
			long[] stats = alternateSrc ?  channel.getStatistics() : pairedChannel.getStatistics();
			
			// Stats 1 and 2 form the extended highest sequence number, with the cycle count in the
			// upper 16 bits. Only the fractional part of lost over that number is kept, so 5 lost
			// of 100 gives 0.05 and a byte of 12.
			float fLost = (float)stats[0] / (stats[1] | (stats[2] << 16));
			float fl = fLost - (int)fLost;
			buf[off + 8] = (byte)(256 * fl);
			// Only the low 24 bits of the lost count fit in the report block.
			buf[off + 9] = (byte)((stats[0] >> 16) & 0xff);
			buf[off + 10] = (byte)((stats[0] >> 8) & 0xff);
			buf[off + 11] = (byte)(stats[0] & 0xff);
			DSJUtils.logln(5,"RTCPHandler, stats: " + stats[0] + "  " + stats[1] + "  " + stats[2] + "  " + (byte)fl);
			
			// Writes big-endian fields at off for the sender SSRC, off+4 for remoteSsrc, off+12
			// for the sequence number, off+16 and off+20 for stats 3 and 4, and off+24 as zero.
			for (int i = 0, ct = 3 ; i < 4; i++, ct--) {
				buf[i + off] = (byte)((alternateSrc ? localSsrc : peerSsrc) >> (ct << 3));
				buf[i + off + 4] = (byte)(remoteSsrc >> (ct << 3));
				buf[i + off + 12] = (byte)(((stats[1] | (stats[2] << 16)) >> (ct << 3)) & 0xff);
				buf[i + off + 16] = (byte)((stats[3] >> (ct << 3)) & 0xff);
				buf[i + off + 20] = (byte)((stats[4] >> (ct << 3)) & 0xff);
				buf[i + off + 24] = (byte)(0 >> (ct << 3));
			}
		}
		
		
		private byte[] writeHeader(byte[] buf, int len) {
	    	// Version 2 with count 0, type 201, so callers get an empty receiver report ahead of
	    	// the packet they start at byte 8.
	    	buf[0] = (byte)0x80;
			buf[1] = (byte)0xC9;
		    buf[2] = (byte)(len >> 8);
		    buf[3] = (byte)len;
		    int ct = 3;
		    for (int i = 0; i < 4; i++, ct--) {
		    	buf[i + 4] = (byte)(localSsrc >> (ct << 3));
		    	// Bytes 12 to 15 are the SSRC slot of the packet that starts at byte 8.
		    	if (buf.length > 12) buf[i + 12] = (byte)(localSsrc >> (ct << 3));
		    }
		    buf[8] = (byte)0x81;
		    return buf;
		}


	    public final void startPacket(int len) {
	    	// byteCount is reset, so a packet that was cut short is dropped when the next one is
	    	// announced.
	    	expectedLength = len + 2;
	    	byteCount = 0;
	    }
	    
		public final void receiveByte(byte b) {
			if (owner.failed) return;
			// The post-increment stores the first byte at index 1. The call that comes after
			// expectedLength bytes triggers parsing from offset 4 instead of being stored. Writes
			// past the 128-byte buffer are dropped in the catch.
			if (byteCount++ < expectedLength) {
				try {
					receiveBuffer[byteCount] = b;
				} catch (Exception e) {
				}
			} else {
				parseRTCP(receiveBuffer, 4);
			}
		}
		
		private void parseRTCP(byte[] buffer, int off) {
			int limit = Math.min(expectedLength, buffer.length);
			DSJUtils.dump(7, "idx: " + channelIndex + ", received RTCP: ", buffer, 0, limit);
		
			int cnt = off, count, type, length, index = off;
			// The list is cleared on every parse, so it holds only the latest packet's
			// descriptions.
			if (owner.sourceDescriptions == null) owner.sourceDescriptions = new Vector();
			else owner.sourceDescriptions.removeAllElements();
			
			while (cnt + 4 <= limit) {
				// Each compound packet starts with a 4-byte header: count in the low 5 bits, type,
				// and length in 32-bit words after the header.
				count = buffer[cnt++] & 0x1f;
				type = buffer[cnt++] & 0xff;
				length = ((buffer[cnt++] & 0xff) << 8) | (buffer[cnt++] & 0xff); 
				DSJUtils.logln(6, "count: " + count + ", length: " + length + ", type: " + type); 
				index = cnt;
				// Stops when the body overruns the limit, for example length 6 needs 24 more
				// bytes.
				if (cnt + (length << 2) > limit) break;
				
				switch (type) {
				case 200: // sender report
					// The SSRC and the three timestamps need 16 bytes; a shorter sender report is
					// skipped by its length.
					if (index + 16 > limit) {
						cnt += length << 2;
						break;
					}
					for (int i = 0, ct = 3; i < 4; i++, ct--)
						remoteSsrc |= (buffer[index++] & 0xff) << (ct << 3);
					
					long timeMSW = 0L, timeLSW = 0L, timeRTP = 0L;
					
					for (int i = 0, ct = 3; i < 4; i++, ct--)
						timeMSW |= (buffer[index++] & 0xff) << (ct << 3);
					for (int i = 0, ct = 3; i < 4; i++, ct--)
						timeLSW |= (buffer[index++] & 0xff) << (ct << 3);
					for (int i = 0, ct = 3; i < 4; i++, ct--)
						timeRTP |= (buffer[index++] & 0xff) << (ct << 3);
					
					DSJUtils.logln(6, "RTCP sender-report:\nSSRC: " + remoteSsrc + ", timeMSW: " +  (timeMSW & 0xffffffffL) + ", timeLSW: " + timeLSW + ", RTPTime: " + timeRTP);
					cnt += length << 2;
					break;
					
				case 202: // source description
					cnt += length << 2;
					// cnt now marks the chunk's end; at least 4 bytes are needed for the SSRC.
					if (index + 4 > cnt) break;
					
					for (int i = 0, ct = 3; i < 4; i++, ct--)
						remoteSsrc |= (buffer[index++] & 0xff) << (ct << 3);
	 			 	owner.sourceDescriptions.add("Remote SSRC");
					owner.sourceDescriptions.add(String.valueOf(remoteSsrc));
					
					int dType, dLen;
					
					try {
						// Items run until type 0, the chunk end, a type above 8 (no entry in
						// sdesNames), or a length that overruns the chunk.
						while (index < cnt && (dType = (buffer[index++] & 0xff)) > 0) {
							if (dType > 8 || index >= cnt) break;
							dLen = buffer[index++] & 0xff;
							if (index + dLen > cnt) break;
							byte[] ba = new byte[dLen]; 
							System.arraycopy(buffer, index, ba, 0, dLen);
							owner.sourceDescriptions.add(owner.sdesNames[dType]);
							owner.sourceDescriptions.add(new String(ba));
							index += dLen;
							DSJUtils.logln(5,"RTCP Source description " + owner.sdesNames[dType] + ": " + new String(ba));
						}
					} catch (Exception e) {
						// A failing item ends only this packet's item loop.
						break;
					}
					break;
					
				default:
					cnt += length << 2;					
				}
			}
			
			// Resets the byte-fed counter so the next receiveByte sequence starts fresh.
			byteCount = 0;
		}

		public final void run() {
			// Exceptions, including those from a closed socket, are swallowed, so the loop ends
			// only when close clears running.
			while (owner.running) {
				try {
					socket.receive(receivePacket);
					byte[] b = receivePacket.getData();
					int off = 0;
					
					// Finds the first byte with version bits 2 followed by a byte whose high
					// nibble is 0xC (types 192 to 207); offset 0 is kept when none matches.
					for (int i = 0; i < b.length - 3; i++) {
						if (((b[i] & 0xff) >> 6) == 2 && (b[i + 1] & 0xf0) == 0xc0) {
							off = i;
							break;
						}
					}
					
					expectedLength = off + receivePacket.getLength();
					parseRTCP(b, off);
				} catch (Exception e) {
				}
			}
		}

	}
		
private ControlThread[] threads;

private InetAddress[] addresses;

private boolean running, initialized = false;

private boolean channelsCreated, failed, paused, interleaved;

private Vector sourceDescriptions;

private String[] sdesNames = new String[]{"", "CNAME", "NAME", "EMAIL", "PHONE", "LOC", "TOOL", "NOTE", "PRIV"};

	/**
	 * Creates an RTCP handler for the host of the given url.
	 */
	public RTCPHandler(String url) {
		// Searching from index 8 skips the 7-character prefix that substring(7) drops. The host
		// ends at the first slash, or at a colon before it.
		int index;
		if ((index = url.indexOf("/", 8)) < 0 || url.indexOf(":", 8) > 0 && url.indexOf(":", 8) < index)
			index = url.indexOf(":", 8);
		if (index < 0) throw new DSJException("invalid hostname", -1);
		try {
			// A lookup failure is only logged and leaves addresses null, so createRTCPChannels
			// later fails and sets failed.
			addresses = InetAddress.getAllByName(url.substring(7, index));
		} catch (Exception e) {
			DSJUtils.logln(1, e.toString());
		}
		
		DSJUtils.logln(4, "created RTCPHandler");
	}
	
	
	public RTCPHandler(String url, boolean interleaved) {
		this.interleaved = interleaved;
		int index;
		if ((index = url.indexOf("/", 8)) < 0 || url.indexOf(":", 8) > 0 && url.indexOf(":", 8) < index)
			index = url.indexOf(":", 8);
		if (index < 0) throw new DSJException("invalid hostname", -1);
		try {
			// With interleaved set, the host is taken from the url's first character instead of
			// after the 7-character prefix.
			addresses = InetAddress.getAllByName(url.substring(interleaved ? 0 : 7, index));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Threads get no socket and are not started. Sending does nothing, and incoming RTCP comes
	 * only through prepareNextPacket and read. Thread 0 pairs the first two channels when there
	 * are at least two.
	 */
	public RTCPHandler(int[] channels, RTPChannel[] rtpChannels) {
		
		threads = new ControlThread[channels.length];
		for (int i = 0; i < channels.length; i++) {
			threads[i] = new ControlThread(null, channels[i], rtpChannels, i);
		}
			DSJUtils.logln(4, "created RTCPHandler for interleaved mode");
	}
	
	
	public boolean createRTCPChannels(int localPort, int[] channels, RTPChannel[] rtpChannels) {
		if (channelsCreated) return true;
		
		int cLen = channels.length, channelCount;
		// Trailing non-positive entries are dropped, keeping at least one: {7000, 7001, 0, 0}
		// gives 2.
		for (channelCount = cLen; channelCount > 1; channelCount--) if (channels[channelCount - 1] > 0) break; 
		threads = new ControlThread[channelCount];
		
		try {
			ControlThread ct;
			DatagramSocket dgSocket = null;
			int threadIndex = 0;
			
			if (!interleaved) {
				// One socket, bound to localPort + 1 and connected to channels[1], serves all threads.
				// The loop steps by 2, so only the first (channelCount + 1) / 2 entries of threads are
				// filled.
				for (int i = 0; i < channelCount; i+=2) {
					if (i == 0) {
						dgSocket = new DatagramSocket(localPort + 1);
						dgSocket.connect(addresses[0], channels[1]);//creates a one-to-one port association
						DSJUtils.logln(4,"created rtcp socket: " + dgSocket.getLocalSocketAddress() + " " + dgSocket.getRemoteSocketAddress());
					} 
					
					// Threads get indices 0, 1, ... and the whole channel array, so thread 0 pairs
					// channels 0 and 1 and alone sends and closes.
					ct = new ControlThread(dgSocket, channels[1], rtpChannels, threadIndex++);
					threads[i / 2] = ct;
					ct.start();
				}
			} else {
				
				for (int i = 0; i < channelCount; i++) {
					// Each channel gets its own socket on local port localPort + 2i + 1 and remote
					// port channels[i] + 1. With localPort 6970, channel 1 binds port 6973.
					dgSocket = new DatagramSocket(localPort + (i * 2 + 1));
					dgSocket.connect(addresses[0], channels[i] + 1);//creates a one-to-one port association
					// Index -1 means no pairing, and the thread is never skipped by the index-1
					// checks in sendReport and close.
					ct = new ControlThread(dgSocket, channels[i] + 1, new RTPChannel[]{rtpChannels[i]}, -1);
					DSJUtils.logln(4, "created rtcp socket: " + dgSocket.getLocalSocketAddress() + " " + dgSocket.getRemoteSocketAddress());
					threads[i] = ct;
					ct.start();
				}
			}
		} catch (Exception e) {
			// failed makes every later sendReport and receiveByte return at once.
			DSJUtils.logln(1,"failed to create RTCPChannel: " + e.toString());
			failed = true;
			return false;
		}
		
		return true;
	}
	
	public void sendRTCP(int type) {
		if (paused) return ;
		
		// Each thread's failure is caught on its own, so one bad entry does not stop reports from
		// the rest.
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].sendReport(type);
			} catch (Exception e) {
			}
		}	
	}
	
	public void pauseExecution(boolean isPaused) {
		paused = isPaused;
	}
	
	public void prepareNextPacket(int channel, int length) {
		// channel indexes threads, not RTP channels, and must be called before the bytes of that
		// packet are passed to read.
		threads[channel].startPacket(length);
	}
	
	public void read(int channel, byte b) {
		threads[channel].receiveByte(b);			
	}
	
	public void setTransport(int mask) {
	}
		
	public void close() {
		try {
			// BYE goes out while sockets are open; running is cleared before the sockets close so
			// the run loops exit on the resulting receive errors.
			sendRTCP(RTCP_BYE);
			running = false;
			for (int i = 0; i < threads.length; i++) {
				threads[i].close();
			}
		} catch (Exception e) {
		
		}
	}
}
