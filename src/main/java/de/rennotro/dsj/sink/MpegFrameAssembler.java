/*
 * Cuts fixed-length frames out of incoming samples whose boundaries need not line up with frame
 * boundaries, and hands each finished frame to the sink as a JSampleBuffer. For each sample,
 * handleSample looks for a header and checks it against mediaType. A sample holding exactly one
 * frame that starts at offset 0 is passed on as it is. Otherwise bytes are copied into frameBuffer
 * until frameSize bytes have been collected. State carries over between calls in frameSize,
 * remaining, copyPos and pastePos. A frameSize of -1 means no frame length is known, and the field
 * is reset to -1 whenever the sink rejects a frame.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Assembles MPEG audio frames from incoming samples and passes them on to the sink.
 */
final class MpegFrameAssembler extends FrameHandler {
	/**
	 * frameSize -1 means the next sample must supply a matching header before anything is sent;
	 * remaining counts the bytes still missing from the frame in frameBuffer.
	 */
	private int frameSize = -1, lastSampleTime, remaining, headerPos;
	private byte[] frameBuffer = new byte[144000*160/8000+1];	// the largest frame the parser reports: MPEG-2.5 layer II, 160 kbit/s, 8 kHz, padded
	private BitstreamParser parser;
	private byte[] lastHeader;
	/**
	 * copyPos is the read offset in the current sample, with -1 marking a resync whose frame
	 * starts at headerPos; pastePos is the write offset in frameBuffer.
	 */
	private int copyPos = -1, pastePos = 0;
	
	MpegFrameAssembler(DSMediaType fmt, JSink sink) {
		this.sink = sink;
		this.mediaType = fmt;
		parser = BitstreamParser.createForType(3);
	}
	
	/**
	 * Any exception is printed and the sample is dropped, so the offsets keep whatever values they
	 * held when it was thrown.
	 */
	final void handleSample(SampleBuffer sampleBuffer) {
		try {
			byte[] data = sampleBuffer.getSample();
			int length = sampleBuffer.getSampleLength();
			int curSampleTime = sampleBuffer.getSampleTime();
			int delta = sampleBuffer.getDeltaTime();
			// Empty samples leave all state untouched.
			if(length <= 0) {				
				return;
			}	
			headerPos = parser.getNextHeaderStart(30, data, 0, length);
			if (headerPos == 0) {   // header at start of sample, take frame size from it if it matches
				lastHeader = parser.getHeader(31, data, 0, 12);
				// If the leading header does not match mediaType, the sample is treated as
				// continuation data copied from 0, or dropped when no frame size is known yet.
				if(lastHeader!=null && headerMatches(lastHeader)) {
					int fs = parser.parseInt(30, lastHeader, 0, 4, 3011);
					if(fs > 0) frameSize = fs;									
					copyPos = -1;
					remaining = frameSize;	
					pastePos = 0;
				} else {
					headerPos = -1;
					if(frameSize < 0) return;
					copyPos = 0;
				}
			} else {   
				if(frameSize < 0) {  // try to assemble	
					if(headerPos < 0) return;
					byte[] head = parser.getHeader(31, data, headerPos, 8);
					if(head == null || !headerMatches(head)) {
						return;
					}
					lastHeader = head;
					int fs = parser.parseInt(30, data, headerPos, 6, 3011);
					if(fs > 0) frameSize = fs;
					copyPos = -1;
					DSJUtils.logln(5, "error caught, copyPos: " + copyPos + " frameSize " + frameSize + " " + length);
					pastePos = 0;
				} else {  // need to assemble
					copyPos = 0;
				}
			}
			// Example: with frameSize 417, a 417-byte sample whose header is at 0 is forwarded
			// directly, without copying.
			if(headerPos == 0 && length==frameSize) {   // sample contains only one frame worth of data
				// A repeated positive sample time is skipped; times of 0 or less are always
				// forwarded.
				if(curSampleTime != lastSampleTime || curSampleTime <= 0) {
					 JSampleBuffer js = new JSampleBuffer(mediaType, sampleBuffer.getSample(), frameSize, curSampleTime, 0, delta, 1);
					 // A rejected frame drops sync, so the next sample has to start from a header
					 // again.
					 if (!sink.acceptSample(js)) {
						frameSize = -1;
						lastSampleTime = curSampleTime;
						return;
					}					
					pastePos = 0;
					copyPos = 0;
					remaining = 0;
				 	lastSampleTime = curSampleTime;
					try{
						Thread.currentThread().sleep(1);
					}catch(InterruptedException ie) { }
				}					
			} else if(frameSize >= length) {   // sample contains less than one frame worth of data or we had an offset					
				if(copyPos == -1) { 
				// have MP3 signature & frame size at beginning, but start in the middle of the current sample			
					headerPos = parser.getNextHeaderStart(30, data, 0, length);				
					// findFrameSize may move copyPos, but the copy below starts at headerPos
					// regardless.
					frameSize = findFrameSize(data, headerPos, length, 1);
					if(frameSize < 0) {
						pastePos = 0;
						remaining = 0;	
						return;
					}
					pastePos = 0;
					DSJUtils.logln(6, "(re)initing: frameSize: " + frameSize+ ", header at: " + headerPos + ", length " + length);
					copyPos = headerPos;
					// set to position of next header start
					int count = length - headerPos;
					System.arraycopy(data, headerPos, frameBuffer, pastePos, count);
					remaining = frameSize - (count);
					pastePos += count;					
				} else {   
				// copy the rest of the sample into the frame buffer				
					if(length - copyPos< remaining) {
						System.arraycopy(data, copyPos, frameBuffer, pastePos, length - copyPos);
						pastePos += length;
						remaining -= length;
						copyPos = 0;					
					} else {   
					// current sample filled frame, forward this frame and proceed with samples header		
						DSJUtils.logln(6, "current frameSize: " + frameSize + ", missing: " + remaining + ", length " + length + " paste at " + pastePos + " " + null);
						// Example: remaining 217 and a 400-byte sample: 217 bytes complete the
						// frame, copyPos moves to 217, the next size is read there, and the last
						// 183 bytes start the following frame.
						System.arraycopy(data, copyPos, frameBuffer, pastePos, remaining);
						JSampleBuffer js = new JSampleBuffer(mediaType, frameBuffer, frameSize, curSampleTime, 0, delta, 1);
						 if (!sink.acceptSample(js)) {
							frameSize = -1;
							return;
						}
						pastePos = 0;
						copyPos += remaining;
						 if (copyPos >= length) {
							copyPos = 0;
							remaining = 0;
							return;
						}
						frameSize = findFrameSize(data, copyPos, length, 2);
						if(frameSize < 0) {
							pastePos = 0;
							remaining = 0;	
							return;
						}
						int count = length - copyPos;
						System.arraycopy(data, copyPos, frameBuffer, pastePos, count);
						pastePos += count;
						remaining = frameSize - (count);
					}
				}
			} else 	if(frameSize < length) {  // find header if necessary, assemble frames and pass them to the sink				
				DSJUtils.logln(6, "may end in sample, frameSize " + frameSize + " length: " + length + " missing: " + remaining + " pastePos " + pastePos);				
				// after a resync (copyPos -1) the frames start at the header found mid-sample
				copyPos = copyPos < 0 && headerPos > 0 ? headerPos : 0;
				// A frame carried over from earlier samples is completed first; after that, frames
				// are cut from the rest of this sample.
				if(remaining > 0 && remaining < length) {	
					System.arraycopy(data, copyPos, frameBuffer, pastePos, remaining);
					copyPos += remaining;
					pastePos = 0;
					 JSampleBuffer js = new JSampleBuffer(mediaType, frameBuffer, frameSize, curSampleTime, 0, delta, 1);
					 if (!sink.acceptSample(js)) {
						frameSize = -1;
						return;
					}
					if (copyPos >= length) {
						return;
					}
					frameSize = findFrameSize(data, copyPos, length, 3);	
					if(frameSize < 0) {
						pastePos = 0;
						remaining = 0;	
						return;
					}	
					// Each forwarded frame advances curSampleTime by one frame time, so the later
					// frames in the same sample get later times.
					curSampleTime += mediaType.getFrameTime();
					sink.notifyState(1, mediaType.getFrameTime());
				}			
				while (copyPos < length && copyPos >= 0) {
					// chunk is a whole frame or whatever is left in the sample, capped so that
					// pastePos never goes past frameSize; count also caps it at length minus
					// pastePos.
					int chunk = (copyPos + frameSize) < length ? frameSize : (length - copyPos);
					chunk = pastePos + chunk >= frameSize ? frameSize - pastePos : chunk;
					int count = pastePos + chunk >= length ? length - pastePos : chunk;					
					System.arraycopy(data, copyPos, frameBuffer, pastePos, count);
					copyPos += count;
					pastePos += count;
					// Example: frameSize 417, length 1000, pastePos 0: two frames are forwarded,
					// then the last 166 bytes stay buffered with remaining 251.
					if (pastePos == frameSize) {
						 JSampleBuffer js = new JSampleBuffer(mediaType, frameBuffer, frameSize, curSampleTime, 0, delta, 1);
						if (!sink.acceptSample(js)) {
							frameSize = -1;
							return;
						}
						if(copyPos < length) {	
							frameSize = findFrameSize(data, copyPos, length, 4);
							if(frameSize <= 0) {
								pastePos = 0;
								remaining = 0;	
								return;
							}	
						}		
						curSampleTime += mediaType.getFrameTime();
						sink.notifyState(1, mediaType.getFrameTime());						
						pastePos = 0;
					}					
					// remaining is carried into the next call, where it decides how much of that
					// sample completes this frame.
					remaining = frameSize - (pastePos);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the next frame size from the header at offset. If no matching header is there, it
	 * looks 4 bytes earlier, requires byte 1 to equal lastHeader's, and moves copyPos to the
	 * header it found. A size of 1 or less triggers a retry from offset+1, falling back to the
	 * current frameSize; caller only tags the log output.
	 */
	private int findFrameSize(byte[] data, int offset, int length, int caller) {
		byte[] head = parser.getHeader(31, data, offset, length);
		if(head==null || !headerMatches(head)) {
			DSJUtils.dump(4, "JSink - alert, no mpa header at: " + offset + ", frameSize: " + frameSize+ ", " +caller, data, 0, length); 
			head = parser.getHeader(31, data, offset>4 ? offset - 4 : 0, length);
			if(head == null || head[1] != lastHeader[1]) {
				return -1;
			} 
			copyPos = parser.getNextHeaderStart(31, data, offset>4 ? offset - 4 : 0, length);
			DSJUtils.logln(4, "set copyPos to " + copyPos + " " + length);				
		}
		int fs = parser.parseInt(30, head, 0, 6, 3011);
		if(fs <= 1) {
			DSJUtils.dump(4, "JSink - alert, wrong mp3 framesize : " + fs + " at: " + offset, data, 0, length);
			head = parser.getHeader(31, data, offset + 1, length);
			if(head==null) {   			
				return frameSize;
			}
			copyPos = parser.getNextHeaderStart(31, data, offset + 1, length);
			DSJUtils.logln(4, "set copyPos to " + copyPos + " " + length);
			fs = parser.parseInt(30, head, 0, 6, 3011);
			if(fs <= 1) {   
				return frameSize;
			}			
		} 
		return fs;
	}

	
	/**
	 * All three fields must equal the media type's values; the header's bit rate is multiplied by
	 * 1000 before the compare.
	 */
	private boolean headerMatches(byte[] head) {
		// sample rate
		if(parser.parseInt(30, head, 0, 4, 3006) != mediaType.getSampleRate())
			return false;
		// num channels
		if(parser.parseInt(30, head, 0, 4, 3009) != mediaType.getNumChannels())
			return false;		
		// bit rate
		if(parser.parseInt(30, head, 0, 4, 3004)*1000 != mediaType.getBitRate())
			return false;
		return true;
	}
}
