package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.util.Vector;

/**<P>
Base class for frame reconstruction from RTP packets.
 </P>
 */
public class RTPHandler {

boolean ready, parserReady, headerSeen = false;

RTPChannel channel;
int packetIndex;
DSMediaType mediaType;

BitstreamParser bitstreamParser;
int sampleCount, sampleSize, offset, length;
// relative sequence number of the current frame's first packet (the channel's first is 0), -1 while it is not known
private int frameSeqNr = 0;
byte[] buffer;
private static Vector handlers;

RTPHandler() {}

	/**
	 * Creates a generic RTPHandler instance. 
	 * @param mType : the required media type
	 * @param channel : the channel the handler will serve
	 */
	public RTPHandler(DSMediaType mType, RTPChannel channel) {
		this.mediaType = mType;
		this.channel = channel;
	}
	
/**
 * Return a handler for a particular mediatype. 
 * @param mType : the mediatype of the RTP stream
 * @param channel : the channel the handler will serve
 */
	public static RTPHandler forMediaType(DSMediaType mType, RTPChannel channel) {
		// Registered handlers are tried before the built-in table. The first entry whose major
		// type and subtype both match wins. Registration appends, so earlier entries take
		// precedence.
		if (handlers != null) {
			try {
				RTPHandler rth = null;
				
				for (int i = 0; i < handlers.size(); i++) {
					HandlerEntry he = (HandlerEntry)handlers.get(i);
					if (he.mediaType.getMajorType() != mType.getMajorType() || he.mediaType.getSubType() != mType.getSubType()) continue;
					
					// The class must be visible to the system class loader and declare a
					// (DSMediaType, RTPChannel) constructor. Any failure here throws rather than
					// falling back to the built-in handlers.
					Class cls = ClassLoader.getSystemClassLoader().loadClass(he.className);
					Class[] ca = new Class[]{DSMediaType.class, RTPChannel.class};
					Object[] oa = new Object[]{mType, channel};
					
					rth = (RTPHandler)cls.getDeclaredConstructor(ca).newInstance(oa);
					break;
				}
				
				// With no matching entry, the built-in table below is used.
				if (rth != null) return rth;
			} catch (Exception e) {
				throw new DSJException("error loading RTPHandler: " + e.toString(), -1);
			}
		}
		
		
		switch (mType.getMajorType()) {
		case 1:
			DSJUtils.logln(4, "audio subtype " + Long.toHexString(mType.getSubType()));
			switch (mType.getSubType()) {
			case 49: 
			case 541938503: 
				return new GsmHandler(mType, channel);
				
			case 255:
			
				return new AudioRTPHandler(mType, channel);
			
			case 21068: 
			case 1919770995: 
				return new AmrHandler(mType, channel); 
				
			
			case 80: 
			case 85: 
			case 102: 
			case 103: 
			case 104: 
			case 541151309: 
					
					// The caller's media type object is changed before the handler receives it.
					if (mType.getSubType() == 541151309) 
						mType.setSubType(103);
				mType.setFormatType(2);
				
				return new MpaHandler(mType, channel);
			
			case 877221444:
			case 1095582544:
			case 1431126864:
			case 2002873461: 
				return new CompressedAudioHandler(mType, channel);
				
			case 256: 
			case 16716: 
				return new AudioPayloadHandler(mType, channel);
			case -2:
				return new QtHandler(mType, channel);
				
			default:
			}
			
			// Unmatched audio subtypes end up returning null.
			break;
		
		// Major type 0 falls through and is handled as video.
		case 0:
			
		case 2:
			DSJUtils.logln(4, "video subtype " + mType.getSubType() + " " + Long.toHexString(mType.getSubType()));
			switch (mType.getSubType()) {
			case 44: 
			case 60: 
			case 542527565:
				
					if (mType.getSubType() == 542527565) 
						mType.setSubType(44);
				// Subtype 60 gets format type 3; the others get 2.
				mType.setFormatType(mType.getSubType() != 60 ? 2
						: 3);
			
				return new MpegVideoHandler(mType, channel);
			
			case -1926401589: 
			case 826496577: 
			case 828601953: 
			case 875967048: 
			case 875967080: 
			
				return new H264RTPHandler(mType, channel);
			
			case 266: 
			case 1145656920: 
			case 1446269005:
			case 1482049843: 
			case 1482049860: 
			case 1684633208: 
			case 1983148141: 
			case 2021026099: 
			case 2021026148:
			
				return new Mp4vRtpHandler(mType, channel);
		
			case 859189832: 
			
				return new H263Handler(mType, channel);
			
			case -2:
			
				return new QtHandler(mType, channel);
			
			case 1195724874:
			
				return new VideoStreamHandler(mType, channel);
			
			default:
			}
		default:
		}
		
		// Null means no handler for this type, so callers must check for it.
		return null;
	}
	
	/**
	 * Entries are never removed and duplicates are kept. See forMediaType for which entry wins.
	 */
	public static void setHandlerForType(DSMediaType mType, String handler) {
		if (handlers == null) handlers = new Vector();
		handlers.add(new HandlerEntry(mType, handler));
	}
	
		/**
		 * Returns mime type if known.
		 */
	public String getMIMEType() {
			return "unknown mime time";
		}
		/**
		 * Receives codec info from the session description; empty here.
		 */
	public void setSDPCodecInfo(String codecInfo) {
		}
	
		/**
		 * Conversion function usefull in subclasses.
		 */
		static byte[] hexToBytes(String str) {
			// Two hex digits make one byte, so "0a1F" gives {10, 31}. An odd trailing digit is
			// ignored, and a non-hex pair throws NumberFormatException.
			byte[] ba = new byte[str.length() / 2];
			for (int i = 0; i < ba.length; i++) {
				ba[i] = (byte)Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16);
			}
			
			return ba;
		}
		
		/**
		 * Reads an integer parameter given as name=value; from a string, 0 if not found.
		 */
		static int parseIntParam(String str, String param) {
			int idx, idx2;
			str = str.toLowerCase();
			
			// Matching is case-insensitive and by substring. The value runs from the first '='
			// after the name up to ';'. So "mode=30;" gives 30, but "mode=30" without ';' gives 0,
			// as does an unparsable value.
			if ((idx = str.indexOf(param.toLowerCase())) < 0) return 0;
			if ((idx = str.indexOf("=", idx)) < 0) return 0;
			if ((idx2 = str.indexOf(";", idx)) < 0) return 0;
			
			try {
				return Integer.valueOf(str.substring(idx + 1, idx2));
			} catch (Exception e) {
				return 0;
			}
		}
		
		public void notifyStreamEvent(int type, int detail) {
		}
	
		
	/**
	* Prepare for an incoming packet.
	*/
	public void newPacket(int len) {
		packetIndex = len;
		sampleCount++;
	}
	
	/**
	 * For handlers that join the packets of a frame: true if every packet from the frame's first
	 * sequence number up to seqNr, the first of the next frame, has arrived, and the frame before
	 * was whole, so that this one starts where it should. Counts the frame's packets anew.
	 */
	final boolean framePacketsComplete(int seqNr) {
		boolean complete = frameSeqNr >= 0 && ((seqNr - frameSeqNr) & 0xffff) == sampleCount;
		frameSeqNr = complete || frameSeqNr < 0 ? seqNr : -1;
		sampleCount = 0;
		return complete;
	}
	
	
	public int checkForHeader(byte[] buf, int off) {
		
		return off;
	}
	
	public boolean prescan(byte[] buf, int off) {
		
		return true;
	}
	
	
	public boolean handlePacket(byte[] buf, int off, int len, int seqNr, int timestamp, int flags) {
		try {
			// seqNr and timestamp swap places in this call relative to this method's parameters.
			// Exceptions are dropped, and true is returned in every case.
			channel.sendPacket(buf, off, len, timestamp, seqNr, flags);
		} catch (Exception e) {}
		return true;
	}
	
	
	
	public byte[][] handleSample(SampleBuffer sb, int off) {
		return null;
		
	}
	
	
	

	private static final class HandlerEntry {
		private DSMediaType mediaType;
		private String className;
		
		private HandlerEntry(DSMediaType mType, String className) {
			this.mediaType = mType;
			this.className = className;
		}
	}
}
