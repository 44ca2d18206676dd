/*
 * Carries one RTP track in either direction. On receive, prepareNextPacket is called for each
 * packet header before read() is fed that packet's payload bytes. Payloads that share an RTP
 * timestamp collect in buffer, and a new timestamp sends the collected frame to handleAndSend.
 * handleAndSend moves through handler prescan, frame-time estimation, source-filter creation and
 * playout. sendPacket queues samples until the graph runs, then converts RTP time to milliseconds.
 * On send, setClockRate fixes the per-sample tick step and handleSample writes RTP headers; a 15 s
 * timer reports failure if no packet ever arrives.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.sink.JSink;
import de.rennotro.dsj.src.RTPSource;
import de.rennotro.dsj.src.Source;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RTPChannel {
	/**
	 * seqNrBase and rtpTimeOffset use -1 for "not yet set"; delta is the last timestamp step in
	 * RTP ticks when receiving, or the ticks added per sample when sending.
	 */
	private int channelNr, lastSeqNr, seqNrBase = -1, rtpTimeStampDelta = -1, payloadType;
	private int ssrc = -1, delta, lastRtpTime, rtpTimeOffset = -1, accumulatedTime, packetLength = 0, flags = 0;
	/**
	 * clockRate stays 90000 until setClockRate; frameTimeEstimate stays non-positive until
	 * estimateFrameTime produces a frame time, which gates source-filter creation.
	 */
	private int seqWrapCount, outOfOrderCount, packetCount, rtpStartOffset, rtpRandomOffset, seekOffset, clockRate = 90000, frameTimeEstimate = -1, deltaSum = 0, previousDelta, deltaCount;
	/**
	 * deltaSamples holds the timestamp steps collected after the warm-up deltas; deltaHistory is a
	 * sliding window created once the estimate is done.
	 */
	private int[] deltaSamples = new int[40], deltaHistory;
	private String trackId;
	private RTPHandler handler;
	private DSMediaType mType;
	/**
	 * Samples waiting for an active graph; codec data is inserted at index 0 so it leaves first.
	 */
	private Vector pendingSamples = new Vector();
	private boolean closed;
	private Source source;
	private boolean decoderInitSent, codecDataInserted;
	private CompressedJavaSource sourceFilter;
	private float frameRate, msPerTick;
	private byte[] buffer, header = {36, 2, 2, 14};
	private long statsTimestamp;

	private long lastSampleTime, lastActivityMillis;
	private ReceiveTimeoutTask timeoutTask;
	private JSink sink;
	private int rtpInterleavedChannel, rtcpInterleavedChannel;
	/**
	 * deltaThreshold deltas are skipped as warm-up before deltaSamples starts filling; deltaWindow
	 * is the sample count needed, 20 or 32.
	 */
	private int deltaThreshold = 5, deltaWindow = 18;
	private int negativeDeltaCount, roundCount, roundedDelta = -1, fixedDelta = -1;
	/**
	 * lastSentSampleTime -1 means nothing sent yet; dropCount multiplies the timestamp step after
	 * samples the handler refused.
	 */
	private int lastSentSampleTime = -1, dropCount = 1;
	private int playoutMode;
	private boolean bufferResized, variableRate, computingFrameTime, timedOut, timerCancelled, timingPending;

	RTPChannel() {}

	/**
	 * Receive side: starts a one-shot 15 s timer that the first handled packet cancels; otherwise
	 * ReceiveTimeoutTask reports a failure.
	 */
	public RTPChannel(Source source, String trackId, int payloadType, int channelNr) {
		this.source = source;
		this.trackId = trackId;
		this.payloadType = payloadType;
		this.channelNr = channelNr;
		lastActivityMillis = System.currentTimeMillis();
		timeoutTask = new ReceiveTimeoutTask();
		new Timer().schedule(timeoutTask, 15000L);
	}

	/**
	 * Send side: random SSRC in [0, Integer.MAX_VALUE) and random starting sequence number in [0,
	 * 65535].
	 */
	public RTPChannel(JSink sink, String trackId, int payloadType, int channelNr) {
		this.sink = sink;
		this.trackId = trackId;
		this.payloadType = payloadType;
		this.channelNr = channelNr;
		ssrc = (int)(Math.random() * Integer.MAX_VALUE);
		seqNrBase = (int)(Math.random() * 65536);
	}

	/**
	 * Marks the channel closed, shuts the source filter down and sets the handler's ready flag;
	 * any exception here is ignored.
	 */
	public void close() {
		try {
			closed = true;
			if(sourceFilter != null) sourceFilter.shutDown(true);
			if(handler != null) handler.ready = true;
			timeoutTask.cancel();
		} catch(Exception e) {
		}
	}

	public void setMediaType(DSMediaType mediaType) {
		mType = mediaType;
		// Payload buffer size depends on major type: 0 gets 64 KiB, 1 gets 8 KiB, 2 gets 16 KiB;
		// read() can double it later.
		if(mType.getMajorType()==0) buffer = new byte[65536];
		else if(mType.getMajorType()==1) buffer = new byte[8192];
		else if(mType.getMajorType()==2) buffer = new byte[16384];

		// A missing handler aborts with error code -1100 and this channel's description.
		handler = RTPHandler.forMediaType(mType, this);
		if(handler==null) {
			throw new DSJException(new StringBuffer("Failed to load RTPHandler for subtype: ").append(mType.getSubType()).append("\n").append(this).toString(), -1100);
		}
		DSJUtils.logln(4, new StringBuffer("created Handler for: ").append(mType.toString()).append(" ").append(handler).toString());
	}

	public void setSDPCodecInfo(String sDPCodecInfo) {
		if(handler==null) return;
		handler.setSDPCodecInfo(sDPCodecInfo);
	}

	/**
	 * On the send side, delta becomes ticks per sample: 1024 for subtypes 255/256, else frame time
	 * in ms times whole ticks per ms, e.g. 40 ms at 90000 gives 40*90 = 3600. Returns
	 * rtpStartOffset, which stays 0 on the receive side.
	 */
	public int setClockRate(int clockRate) {
		this.clockRate = clockRate;

		if(sink != null) {
			if(mType.getSubType() == 255 || mType.getSubType() == 256) delta = 1024;
			else delta = mType.getFrameTime()*(int)(this.clockRate / 1000f);

			// Snaps steps just under 6000 to 6000, e.g. a 66 ms frame at 90 kHz gives 5940 and
			// becomes 6000.
			if(delta>5900 && delta<6000) delta = 6000;

			DSJUtils.logln(4, new StringBuffer("RTSPSink clock rate: ").append(this.clockRate).append(" delta: ").append(delta).toString());
			rtpRandomOffset = (int)(Math.random() * Integer.MAX_VALUE);
			rtpStartOffset = rtpRandomOffset;
		}
		msPerTick = 1000f / this.clockRate;
		return rtpStartOffset;
	}

	public DSMediaType getMediaType() {
		return mType;
	}

	public CompressedJavaSource getSourceFilter() {
		return sourceFilter;
	}

	public String getTrackID() {
		return trackId;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public int getChannelNr() {
		return channelNr;
	}

	public int getSSRC() {
		return ssrc;
	}

	public void setSSRC(int ssrc) {
		this.ssrc = ssrc;
		DSJUtils.logln(4, new StringBuffer("RTPChannel idx ").append(channelNr).append(", set ssrc: ").append(this.ssrc).toString());
	}

	public void setInterleavedChannels(int rtpChannel, int rtcpChannel) {
		this.rtpInterleavedChannel = rtpChannel;
		this.rtcpInterleavedChannel = rtcpChannel;
		DSJUtils.logln(4, new StringBuffer("RTPChannel idx ").append(channelNr).append(", set interleaved channels: ").append(rtpInterleavedChannel).append(", ").append(rtcpInterleavedChannel).toString());
	}

	public int getInterleavedChannel(boolean rtp) {
		return rtp ? rtpInterleavedChannel : rtcpInterleavedChannel;
	}

	public void setTimeStampSource(RTPChannel channel) {
	}

	/**
	 * Later relative timestamps are offset by seekOffset, so time continues from the last position
	 * instead of restarting at zero.
	 */
	public void setSeekOffset() {
		seekOffset = lastRtpTime;
	}

	/**
	 * Clearing rtpTimeOffset makes the next packet's timestamp the new base; seekOffset keeps
	 * relative time continuing. Handler errors on event 10 are ignored.
	 */
	public void seekTo(int ms) {
		seekOffset = lastRtpTime;
		lastSentSampleTime = -1;
		rtpTimeOffset = -1;
		try {
			handler.notifyStreamEvent(10, ms);
		} catch (Exception e) {
		}
	}

	/**
	 * Packets with the same RTP timestamp are fragments of one frame and keep appending to buffer;
	 * a new timestamp first sends the collected bytes with the previous timestamp, then resets the
	 * write position for the payload that read() will deliver next.
	 */
	public void prepareNextPacket(int rtpTime, int packetLength, int seqNr, boolean mark) {
		int currentTime = 0, n = 0;

		if(!timerCancelled) cancelTimeout();

		// Length -1, sequence -1 and no marker signal end of stream: a one-byte sample with flag
		// 128 is sent 10 ms after the last sample.
		if(packetLength==-1 && seqNr ==-1 && !mark) {
			DSJUtils.logln(3, "RTPChannel: received EOS sample");
			try {sourceFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, lastSentSampleTime+10, lastSeqNr+1-seqNrBase, -1, 128));}
			catch(Exception e1) {System.err.println("RTPChannel - cant send eof");}
			return;
		}

		if(seqNr>1 && seqNr<=lastSeqNr) DSJUtils.logln(2, new StringBuffer().append(mType.getMajorType()).append(" - warning, wrong / bwd. seqNumbers: ").append(seqNr).append(" - ").append(lastSeqNr).toString());
		if(this.seqNrBase==-1) this.seqNrBase = seqNr;
		// Sequence numbers are made relative to the first one seen, adding 65536 when the 16-bit
		// counter has wrapped.
		if((n = seqNr-this.seqNrBase)<0) n+=65536;

		// Any step other than 1 counts as a wrap when it goes from 65535 or more to 0 or 1, and as
		// out-of-order otherwise.
		if(Math.abs(seqNr-lastSeqNr)!=1) {
			if(seqNr <=1 && lastSeqNr >=65535) seqWrapCount++;
			else outOfOrderCount++;
		}
		lastSeqNr = seqNr;

		bufferResized = false;

		// The first packet sets the base, so its currentTime stays 0 and flag bit 1 marks it.
		if(this.rtpTimeOffset==-1) {
			this.rtpTimeOffset = rtpTime;
			flags|=1;
			DSJUtils.logln(4, new StringBuffer().append("Tr.:").append(trackId).append(" type ").append(mType.getMajorType()).append(" - RTP timestamp offset: ").append(this.rtpTimeOffset).append(", seekOffset: ").append(seekOffset).append("  ").append((int)(seekOffset/(float)clockRate*1000f)).toString());
		} else
			currentTime = rtpTime-this.rtpTimeOffset+seekOffset;
		// Same timestamp as the previous packet: append without sending; the handler is told the
		// current fill length.
		if (currentTime == lastRtpTime) {
			accumulatedTime += packetLength;
			DSJUtils.logln(6, new StringBuffer().append("Tr.:").append(trackId).append(" - continue reading to ").append(accumulatedTime).append(", marker: ").append(mark).append(" rtpTime: ").append(currentTime).append(" sNr: ").append(n).toString());
			handler.newPacket(this.packetLength);
		} else {
			if(lastRtpTime<0) lastRtpTime = 0;
			// Gaps of a full second of ticks or more leave delta unchanged; negative gaps do
			// update it and are counted by estimateFrameTime.
			if (currentTime - lastRtpTime < clockRate)
				delta = currentTime - lastRtpTime;
			if (this.packetLength > 0) {
				DSJUtils.logln(6, new StringBuffer().append("Tr.:").append(trackId).append(" - sending ").append(this.packetLength).append(" bytes, rtpTime: ").append(lastRtpTime).append("  ").append(mark).toString());
				handleAndSend(buffer, 0, this.packetLength, n, lastRtpTime < 0 ? 0 : lastRtpTime, flags);
			}
			// Bits 0, 1 and 3 are cleared after a send; without a marker every flag is cleared.
			flags &= ~0xb;
			if(!mark) flags = 0;
			this.packetLength = 0;
			handler.newPacket(this.packetLength);
			// The new frame's accumulated length starts at this packet's length.
			accumulatedTime = packetLength;
		}
		lastRtpTime = currentTime;
	}

	public void read(byte b) {

		// Drops bytes only when the channel is closed and the buffer grew since the last
		// prepareNextPacket.
		if(closed && bufferResized) return;

		try {
			if (packetLength > buffer.length - 1) {
				// Doubles the buffer up to 131072 bytes, e.g. 64 KiB to 128 KiB; past that the
				// array store throws and the catch drops the byte.
				if(buffer.length < 131072) {
					DSJUtils.logln(-1, new StringBuffer().append(mType.getMajorType()).append(" - RTPChannel read(), stack overflow, increasing buffer").toString());
					byte[] newBuffer = new byte[buffer.length << 1];
					System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
					buffer = newBuffer;
					bufferResized = true;
				}
			}
			buffer[packetLength] = b;
			// The handler may move the write position after inspecting the bytes so far; the
			// increment then points past the stored byte.
			packetLength = handler.checkForHeader(buffer, this.packetLength);
			packetLength++;
		} catch (Exception e) {
		}
	}

	public long[] getStatistics() {
		// Order: out-of-order count, last sequence number, wrap count, a constant 0,
		// statsTimestamp.
		return new long[]{outOfOrderCount, lastSeqNr, seqWrapCount, 0, statsTimestamp};
	}

	/**
	 * Without a source filter or graph, samples are queued with timestamps made relative to the
	 * first packet; sequence -1 marks codec data, which goes to the head of the queue.
	 */
	public void sendPacket(byte[] packetBuffer, int offset, int end, int rtpTime, int seqNr, int hdrFlags) {
		if(sourceFilter==null || sourceFilter.getGraph()==null) {
			if(this.rtpTimeOffset>0 && rtpTime>=this.rtpTimeOffset) rtpTime-=this.rtpTimeOffset;
			if(seqNr ==-1) {
				DSJUtils.dump(4, "inserting codec data", packetBuffer, offset, end);
				pendingSamples.insertElementAt(new JSampleBuffer(packetBuffer, offset, end, rtpTime, 0, -1, hdrFlags), 0);
				codecDataInserted = true;
			}
			else pendingSamples.add(new JSampleBuffer(packetBuffer, offset, end, rtpTime, seqNr, -1, hdrFlags));
			return;
		}

		// Graph built but not running: the first queued sample is sent once at time 0 as decoder
		// initialization, and further samples are queued.
		if (!sourceFilter.getGraph().getActive() && sourceFilter.getGraph().getID()!=-1) {

			if(!decoderInitSent && pendingSamples.size()>0) {
				DSJUtils.logln(4, new StringBuffer().append(mType.getMajorType()).append(" graph present, sending decoder initialization sample").toString());
				JSampleBuffer init = (JSampleBuffer)pendingSamples.remove(0);
				try {
					DSJUtils.dump(4, init.getSample(), 0, 32);
					sourceFilter.putSample(new JSampleBuffer(init.getSample(), 0, init.getSampleLength(), 0, 0, -1, init.getSampleFlags()));
					decoderInitSent=true;
				} catch (Exception e) {
				}
			}

			if(this.rtpTimeOffset>0 && rtpTime>=this.rtpTimeOffset) rtpTime-=this.rtpTimeOffset;
			pendingSamples.add(new JSampleBuffer(packetBuffer, offset, end, rtpTime, seqNr, -1, hdrFlags));
			return;
		} else {
			// Once the graph runs, the queued backlog is flushed before this sample.
			if(pendingSamples.size()>0) {
				try {
					sendStartupSamples();
				} catch (Exception e) {
				}
			}
		}

		packetCount++;
		int absTime;
		lastSampleTime = rtpTime;

		// Playout modes 0 and 1 convert ticks straight to ms, e.g. 180000 at 90000 Hz gives 2000
		// ms.
		if(playoutMode <= 1) {
			absTime = (int)(rtpTime/(float)clockRate*1000);
		} else if(variableRate) {
			// Averages the previous and current delta in ms, e.g. (3000+3006)/2 = 3003 ticks times
			// 1/90 gives 33.
			int frameDuration = Math.round(((previousDelta+delta)>>1) * msPerTick);

			if(frameDuration != roundedDelta) {
				roundCount++;
				// The rounded duration changes only on first use or after 10 mismatches in a row,
				// since a match resets roundCount; frameRate works out to 1000/roundedDelta, e.g.
				// 33 gives about 30.3.
				if(roundCount >= 10 || roundedDelta < 0) {
					roundedDelta = frameDuration;
					frameRate = (clockRate/(float)roundedDelta)*(1000f/clockRate);
					sourceFilter.setFlag(0, seqNr, frameRate);
					mType.setFrameRate(frameRate);
					mType.setFrameTime(Math.round(1000f/frameRate));
				}
			} else roundCount = 0;

			previousDelta = delta;
			absTime = (int)(rtpTime*msPerTick/roundedDelta * mType.getFrameTime());
			sourceFilter.setFlag(1, 1, 0);
		} else {
			addDeltaSample(delta);
			// Frame index times frame time, e.g. rtpTime 36000 with average step 3600 and 40 ms
			// frames gives 400 ms.
			absTime = (int)(rtpTime/(float)getAveragedTimeDelta() * mType.getFrameTime());
		}

		// Flag 2 marks a jump from the last sent time larger than one frame plus 5 ms.
		if(!variableRate && Math.abs(absTime-lastSentSampleTime)>mType.getFrameTime()+5) {
			hdrFlags |= 2;
		}

		// Before anything has been sent, samples at or before time 0 are skipped unless the source
		// is live.
		if(lastSentSampleTime<0 && absTime <= 0 && !source.isLive()) {
			return;
		}

		try {
			sourceFilter.putSample(new JSampleBuffer(packetBuffer, offset, end, absTime, seqNr, roundedDelta, hdrFlags));
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("RTPChannel - cant send packet");
		}
		lastSentSampleTime = absTime;
	}

    /**
     * Sends queued samples in order, converting relative ticks to ms as frame count times frame
     * time, e.g. 7200/3600*40 = 80 ms; a failed put only logs and the sample is lost.
     */
    private void sendStartupSamples() {
		JSampleBuffer sb;
		DSJUtils.logln(5, new StringBuffer().append(mType.getMajorType()).append(" - sending ").append(pendingSamples.size()).append(" startup samples").toString());
	    // Live or short-buffer sources drop the queued backlog instead of playing it late, keeping
	    // only inserted codec data, which goes out below.
	    if((source.isLive() || source.getMinBufferTime() <= 500) && !decoderInitSent) {
	    	if(pendingSamples.size()>0) {
	    		DSJUtils.logln(4, new StringBuffer().append(mType.getMajorType()).append(" - removing ").append(pendingSamples.size()).append(" startup samples.").append((int)(((JSampleBuffer)pendingSamples.get(0)).getSampleTime() / (float)rtpTimeStampDelta * mType.getFrameTime())).append(" ").append((int)(((JSampleBuffer)pendingSamples.get(pendingSamples.size()-1)).getSampleTime() / (float)rtpTimeStampDelta * mType.getFrameTime())).toString());
	    	} 
	    	
	    	// With codec data present, index 0 holds it and is the only sample kept.
	    	if(!codecDataInserted) pendingSamples.removeAllElements();
	    	else while(pendingSamples.size()>1) pendingSamples.remove(1);
	    }
	    
		while(pendingSamples.size()>0) {
			sb = ((JSampleBuffer)pendingSamples.remove(0));
			int time = (int)(sb.getSampleTime() / (float)rtpTimeStampDelta * mType.getFrameTime());
			sb.setSampleTime(time);
			try {
				DSJUtils.logln(5, new StringBuffer().append("Startup playout: ").append(mType.getMajorType()).append("  ").append(sb.getSampleFlags()).append(", ").append(time).toString());
				sourceFilter.putSample(sb);
			} catch(Exception e) {
				DSJUtils.logln(1, new StringBuffer("RTPChannel, lost startup sample ").append(e.toString()).toString());
			}
		}
	}

	/**
	 * Walks from the end down to index 1, never index 0, removing samples older than time that
	 * carry flag 0x20.
	 */
	final void removeStaleSamples(int time) {
		int c = pendingSamples.size()-1;
		while(c>0) {
			JSampleBuffer sb = (JSampleBuffer)pendingSamples.get(c);
			if(sb.getSampleTime() < time && (sb.getSampleFlags() & 0x20)!=0) {
				pendingSamples.remove(c);
			}
			c--;
		}
	}

	/**
	 * Each call advances at most one stage: prescan until the handler accepts, then frame-time
	 * estimation, then filter creation, then playout; while no graph runs the handler already
	 * receives every packet in the first branch.
	 */
	private void handleAndSend(byte[] data, int offset, int length, int currentSequenceNr, int currentTime, int flags) {
		if(timedOut) return;

		if (!timerCancelled) cancelTimeout();
		// without a running graph the handler's output is queued as startup samples
		if (sourceFilter == null || sourceFilter.getGraph()==null || !sourceFilter.getGraph().getActive()) {
			handler.handlePacket(data, offset, length, currentSequenceNr, currentTime, flags);
		}
		// The 8 s timeout counts from construction or the last accepted prescan, since
		// lastActivityMillis is refreshed only there.
		if(!timingPending) {
			timingPending = handler.prescan(data, length);
			if(!this.timingPending) timedOut = isTimedOut();
			else lastActivityMillis = System.currentTimeMillis();
			if(timedOut) source.notifyChannelFailure(channelNr, 2, "RTPChannel, timeout on mediaType");
		} else if(frameTimeEstimate <= 0) {
			frameTimeEstimate = estimateFrameTime();
			if(frameTimeEstimate<=0) timedOut = isTimedOut();
			if(timedOut) source.notifyChannelFailure(channelNr, 2, "RTPChannel, timeout on delta time check");
		} else if (sourceFilter == null) {
			// Playout mode is passed shifted left by 10, e.g. mode 2 becomes 2048.
			int newPlayoutMode = playoutMode << 10;
			try {
				sourceFilter = source.createSourceFilter(newPlayoutMode, mType.copy());
			} catch (DSJException e) {
				DSJUtils.logln(2, e.toString());
				source.notifyChannelFailure(channelNr, 0, e.toString());
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(sourceFilter.getGraph() != null && sourceFilter.getGraph().getActive()) {
			try {
				handler.handlePacket(data, offset, length, currentSequenceNr, currentTime, flags);
			} catch(Exception e) {
				e.printStackTrace();
				System.err.println(new StringBuffer().append("RTPChannel - handleAndSend: ").append(e.toString()).toString());
			}
		}
	}

	/**
	 * Zero deltas are skipped and step deltaCount back. After 5 warm-up deltas, video steps below
	 * -clockRate and audio steps below -4 times the previous are rejected. Steps within 5 ticks of
	 * the previous snap to it, and more than 5 negative steps switch to variable rate with media
	 * flag 8. Estimation runs once deltaCount reaches deltaWindow plus deltaThreshold, 25 or 37.
	 */
	private int estimateFrameTime() {
		if ((delta == 0)) {
			if (deltaCount>0) deltaCount--;
			return -1;
		}

		deltaCount++;
		if (!computingFrameTime && deltaCount>=deltaThreshold) {
			if (mType.getMajorType() == 0 && delta<-clockRate || mType.getMajorType() == 1 && delta<-(4*previousDelta)) {
				deltaCount--;
				return -1;
			}

			// For recorded constant-rate video, a step that is an exact multiple of the previous
			// one is treated as skipped frames and replaced by the previous step; other large
			// steps are rejected.
			if(mType.getMajorType() == 0 && previousDelta>0 && !variableRate && !source.isLive() && delta>=2*previousDelta) {
				if(delta % previousDelta == 0) delta = previousDelta;
				else {
					deltaCount--;
					return -1;
				};
			}

			if(Math.abs(previousDelta - delta) < 5) delta = previousDelta;
			if(deltaCount< deltaThreshold) deltaCount = deltaThreshold;
			if((deltaSamples[deltaCount- deltaThreshold] = delta) < 0 && previousDelta >0 && ++negativeDeltaCount>5 && !variableRate) {
				variableRate = true;
				mType.setFlags(8);
			}
			previousDelta = delta;


			deltaWindow = variableRate ? 32 : 20;
			if (deltaCount < deltaWindow + deltaThreshold) return -1;
			computingFrameTime = true;

			int c, n;
			// Outlier filter: values seen fewer than 3 times (4 at variable rate) are zeroed and
			// each zeroed entry lowers deltaWindow, so the later division averages only survivors.
			if(!(source instanceof RTPSource)) {
				int[] normDeltaSamples = new int[deltaSamples.length];
				System.arraycopy(deltaSamples, 0, normDeltaSamples, 0, normDeltaSamples.length);

				int errors = 0;
				for (int i = 0; i < deltaCount - deltaThreshold; i++) {
					c=0;
					if(deltaSamples[i]!=0) {
						for (int j = 0; j < deltaCount - deltaThreshold; j++) { if (deltaSamples[j] == deltaSamples[i]) c++; } // count number of occurences
						if (c < (variableRate ? 4 : 3)) {
							errors++;
							DSJUtils.logln(3, new StringBuffer("suspicious delta time: ").append(deltaSamples[i]).append(", numOccurances: ").append(c).toString());
							for (int j = 0; j < deltaCount - deltaThreshold; j++) { // remove it from the list
								if (deltaSamples[j] == deltaSamples[i]) { deltaSamples[j] = 0; deltaWindow--; }
							}
						}
					}
				}

				// With 13 or more outliers (40/3), every entry becomes the mean of the non-zero
				// originals copied before zeroing.
				if(errors>=deltaSamples.length/3) { // too much drifting in timestamps, use an average
					c = 0; n = normDeltaSamples.length;
					for(int i=0; i<normDeltaSamples.length; i++) {
						if(normDeltaSamples[i]!=0) c+= normDeltaSamples[i];
						else n--;
					}
					c/=n;
					DSJUtils.logln(3, new StringBuffer("too much drifting in timestamps, averaging to: ").append(c).toString());
					for(int i=0; i<normDeltaSamples.length; i++) {
						deltaSamples[i] = c;
					}
					deltaWindow = deltaCount - deltaThreshold;
				}
			}

			for (int i = 0; i < deltaCount - deltaThreshold; i++)
				deltaSum += deltaSamples[i];
			if (deltaHistory == null)
				deltaHistory = new int[deltaWindow <0 ? 20 : deltaWindow];
			// At variable rate, if every adjacent non-zero pair has the same sum, e.g. 2999+3007 =
			// 6006, the step is half of it, 3003; otherwise the plain average.
			if(variableRate) {
				n = 0;
				for (int i = 0; i < deltaCount - deltaThreshold-1; i++) {
					if(deltaSamples[i]!=0 && deltaSamples[i+1]!=0) {
						if(n==0 || n == deltaSamples[i]+deltaSamples[i+1]) n = deltaSamples[i]+deltaSamples[i+1];
						else {
							n = 0;
							break;
						}
					}
				}
				rtpTimeStampDelta = n!=0 ? Math.abs(n/2) : deltaSum / deltaWindow;
			} else {
				rtpTimeStampDelta = deltaSum / deltaWindow;
			}

			// Subtype 255 is forced to 1024 ticks unless a default delta was set, but any
			// collected step not a multiple of 1024 falls back to the average.
			if(mType.getSubType() == 255 && rtpTimeStampDelta!=1024) {
				if(fixedDelta<0) rtpTimeStampDelta = 1024;
				else DSJUtils.logln(4, new StringBuffer("aac interval forced to: ").append(rtpTimeStampDelta).toString());

				c= 0;
				while(c<deltaCount - deltaThreshold) {
					if(deltaSamples[c]%1024 != 0) {
						rtpTimeStampDelta = deltaSum / deltaWindow;
						break;
					}
					c++;
				}
			} else if(mType.getSubType() == DSJUtils.subTypeFromFCC("H264") && !variableRate) {
				H264RTPHandler h = (H264RTPHandler)handler;
				h.setFrameFlag(16);
			}


			float frameTime = 0;
			switch (mType.getMajorType()) {
				case 0:
					// E.g. 90000/3600 = 25 fps and round(1000/25) = 40 ms; avc1 switches
					// sendPacket to delta-based playout mode 2.
					frameRate = (clockRate / (float) rtpTimeStampDelta);

					frameTime = Math.round(1000/frameRate);
					if(mType.getSubType() == DSJUtils.subTypeFromFCC("avc1")) playoutMode = 2;
					mType.setFrameRate(frameRate);
					mType.setFrameTime((int)frameTime);
					DSJUtils.logln(4, new StringBuffer().append("video rate: ").append(frameRate).append(" ").append(" av.timedelta: ").append(rtpTimeStampDelta).append("  clockrate: ").append(clockRate).toString());
					break;
				case 1:
					// Audio rate uses the sample rate unless format type is 2, e.g. 8000/160 = 50
					// per second, giving 20 ms.
					if(mType.getFormatType()!=2) {
						frameRate = mType.getSampleRate() / (float)rtpTimeStampDelta;
					} else {
						frameRate = (clockRate / (float) rtpTimeStampDelta);
					}
					mType.setFrameTime((int)(frameTime = Math.round(1000/frameRate)));

					if(mType.getSubType() == 255) {
						if(rtpTimeStampDelta!=1024) {
							// Steps between 3072 and 4096 become 1024; other steps are divided by
							// the handler's AU count, e.g. 2048 with 2 AUs gives 1024, and the
							// rate is scaled up to match.
							if(rtpTimeStampDelta>3072 && rtpTimeStampDelta<4096) {
								rtpTimeStampDelta = 1024;
								frameRate = mType.getSampleRate()/(float)rtpTimeStampDelta;
							} else {
								c = ((AudioRTPHandler)handler).getAuCount();
								rtpTimeStampDelta/=c;
								frameRate*=c;
							}
						} else {
							// Here frame time is truncated, not rounded, e.g. 44100/1024 = 43.07
							// per second gives 23 ms.
							frameRate = mType.getSampleRate() / (float)rtpTimeStampDelta;
							frameTime = (int)(1000/frameRate);
							mType.setFrameTime((int)frameTime);
						}
					} else if(mType.getSubType()==49 || mType.getSubType()==541938503) {
						frameRate = clockRate / (rtpTimeStampDelta * 4.5959597f);
						frameTime = Math.round(1000/frameRate);
						mType.setFrameTime((int)frameTime);
					}
					DSJUtils.logln(4, new StringBuffer().append("audio rate: ").append(frameRate).append(" ").append(" av.timedelta:").append(rtpTimeStampDelta).append("  clockrate: ").append(clockRate).toString());
					break;
			}

			computingFrameTime = false;
			return mType.getFrameTime();
		}
		return -1;
	}

	/**
	 * Only whether fixedDelta is non-negative is read, in estimateFrameTime.
	 */
	final void setDefaultDelta(int delta) {
		fixedDelta = 2048;
	}

	public int getLastSentTime() {
		return lastSentSampleTime;
	}

	/**
	 * Requires deltaHistory, which estimateFrameTime creates. Zero slots count as
	 * rtpTimeStampDelta, so a fresh history returns the estimate itself.
	 */
	public int getAveragedTimeDelta() {
		int avgTime = 0;
		for (int i = 0; i < deltaHistory.length; i++)
			avgTime += deltaHistory[i] != 0 ? deltaHistory[i] : rtpTimeStampDelta;
		// Averages the whole history array; slots still zero before it fills count as the estimate.
		avgTime /= deltaHistory.length;

		// When clockRate over the estimated step differs from the stored rate, frame rate and time
		// are recomputed from the average.
		if ((clockRate / (float) rtpTimeStampDelta) != mType.getFrameRate()) {
			mType.setFrameRate(clockRate / (float) avgTime);
			mType.setFrameTime(Math.round(1000 / mType.getFrameRate()));
		}
		return avgTime;
	}

	/**
	 * Shifts the window left, dropping the oldest step and appending the newest.
	 */
	private void addDeltaSample(int delta) {
		for (int i = 0; i < deltaHistory.length-1; i++) {
			deltaHistory[i] = deltaHistory[i+1];
		}
		deltaHistory[deltaHistory.length-1] = delta;
	}

	public int getRTPTimeStampDelta() {
		return rtpTimeStampDelta;
	}

	/**
	 * The handler reserves 12 bytes for the RTP header, plus 4 for an interleave prefix when
	 * headerLength is non-zero. A null result counts a drop, so the next timestamp also covers
	 * refused samples, e.g. two nulls give dropCount 3 and 3*3600 ticks.
	 */
	public byte[][] handleSample(SampleBuffer sample, int headerLength) {
		byte[][] rtpPackets = handler.handleSample(sample, 12+(headerLength!=0 ? 4 : 0));
		if(rtpPackets==null) {
			dropCount++;
			return null;
		}
		for(int i=0; i<rtpPackets.length; i++) {
			int offs = headerLength!=0 ? 4 : 0;
			if(headerLength!=0) {
				// Interleave prefix: '$' (36), channel byte (channelNr-1)*2, then the packet
				// length without these 4 bytes.
				rtpPackets[i][0] = 36; rtpPackets[i][1] = (byte)((channelNr-1)<<1);
				DSJUtils.writeShort((short)(rtpPackets[i].length-4), rtpPackets[i], 2);
			}

			// RTP version 2 with no padding, extension or CSRC entries.
			rtpPackets[i][offs] = (byte)0x80;
			boolean mark = i==rtpPackets.length-1;
			int pt = 0;
			// Every subtype except 85 and 1919770995 sets the marker on the last packet of a
			// sample; those two never set it.
			switch(mType.getSubType()) {
				case 85:
				case 1919770995:
					pt = 0x00;
					break;
				default:
					pt = mark ? 0x80 : 0x00;
					break;
			}

			rtpPackets[i][offs+1] = (byte)(payloadType | pt);
			// The timestamp advances only at the first packet, so all fragments of one sample
			// share it.
			if(i==0) {
				rtpTimeStampDelta = delta;
				if(sample.getMediaType().getSubType() == 255 || sample.getMediaType().getSubType()==256) {
					rtpTimeStampDelta = 1024;
					rtpStartOffset += 1024*dropCount;
				} else rtpStartOffset+=delta*dropCount;
			}

			// Elapsed ticks divided by ticks per frame give frames, times frame time gives ms.
			lastSentSampleTime = (int)((rtpStartOffset-rtpRandomOffset)/(float)rtpTimeStampDelta*mType.getFrameTime());
			DSJUtils.writeShort((short)(seqNrBase++%65536), rtpPackets[i], offs+2); // sequence nr
			DSJUtils.writeInt(rtpStartOffset, rtpPackets[i], offs+4); // rtp timestamp
			DSJUtils.writeInt(ssrc, rtpPackets[i], offs+8); // ssrc

			dropCount = 1;
		}
		return rtpPackets;
	}

	private boolean isTimedOut() {
		// Timed out after 8 s without activity; a progress line is logged after 5 s.
		boolean timedout = System.currentTimeMillis()-lastActivityMillis > 8000L;
		if(System.currentTimeMillis()-lastActivityMillis > 5000L) {
			DSJUtils.logln(4, new StringBuffer().append("RTPChannel, idx: ").append(channelNr).append(", id: ").append(trackId).append(" MediaType: ").append(mType).append(timingPending ? ", still trying to figure out timing..." : " still validating").toString());
		}
		return timedout;
	}

	private void cancelTimeout() {
		try {
			timeoutTask.cancel();
			timerCancelled = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public String toString() {
		return new StringBuffer().append("RTPChannel, idx: ").append(channelNr).append(", id: ").append(trackId).
			append("\npayloadType: ").append(payloadType).
			append("\nMediaType:\n").append(mType).
			append("\nrtpTimeOffset: ").append(rtpTimeOffset).
			append("\nssrc: ").append(ssrc).
			append("\n").toString();
	}

	static void notifyFailure(RTPChannel channel, int errorcode, String message) {
		// Always reports failure code 1, prefixed with the channel description.
		channel.source.notifyChannelFailure(channel.getChannelNr(), 1, new StringBuffer().append(channel.toString()).append(": ").append(message).toString());
	}

	private final class ReceiveTimeoutTask extends TimerTask {

		/**
		 * Runs once, 15 s after construction, unless cancelled first.
		 */
		public final void run() {
			RTPChannel.notifyFailure(RTPChannel.this, 1, "No data received for 15 seconds, giving up");
		}

	}

}
