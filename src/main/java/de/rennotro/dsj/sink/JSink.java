/*
 * Builds encoder or transmux branches onto an existing filter graph and taps their compressed
 * output through sample access filters. The short constructor only registers a listener. The
 * filter-info constructor calls setupGraph, which attaches encoders behind the current video and
 * audio renderers. The muxer-only constructor looks for pins that already carry compressed data
 * and calls setupTransmux. Both setup methods stop the graph, register a SampleBufferListener and
 * fire CONNECT, then either send the streams through a muxer into a dsj_Dump filter or end each
 * encoder in a Null Renderer behind its own sample access filter. The listener forwards matching
 * graph events to sampleReceived, which, like close, propertyChange and notifyState, is an empty
 * hook here.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSBDAGraph;
import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.SampleBuffer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.net.NetworkInterface;

public class JSink implements PropertyChangeListener {
	
    public static final int RTP = 5;
    public static final int RTMP = 6;
    
    /**
     * TSNET and LOCAL share the value 1, so code that compares these constants cannot tell them
     * apart.
     */
    public static final int TSNET = 1;
    public static final int LOCAL = 1;

    /**
     * These are bits in the flags argument of the setup methods. Both bits are in the dialog mask,
     * so SHOW_DLG_SAVE alone both opens the property dialogs and saves them.
     */
    public static final int SHOW_ENC_DLG = 2;
    public static final int SHOW_DLG_SAVE = 4;
    
    /**
     * These are state codes for fireState; the setup methods in this class only ever send CONNECT.
     */
    public static final int CONNECT = 0;
    public static final int CONNECTED = 1;
    public static final int CLOSED = 8;
    public static final int ERROR = 16;
    
    DSFiltergraph graph;
    private SampleBufferListener sampleListener;

    boolean flagA, flagB, flagC;
    private boolean nullInfoOnly;
    
    /**
     * These stay -1 unless setupGraph runs without a muxer and stores the ID of the sample access
     * filter it inserts.
     */
    long videoFilterId = -1, audioFilterId = -1;
    long pendingId, pendingTime;
        
    /**
     * streamCount goes up by one for each video or audio branch that is built. It is never reset,
     * so it counts every branch this sink has added.
     */
    int streamFlagsA, streamFlagsB, audioFrameTime, videoFrameMs, extraE, extraF, extraG, extraH, streamCount;
    /**
     * -1 means getID has not yet computed an ID.
     */
    private int cachedId = -1;
    int minId = Integer.MAX_VALUE;
    int extraK;

    /**
     * SampleBufferListener compares each graph event against this value. The short constructor
     * sets it to 66, and either setup method sets it to 804.
     */
    int eventType;
	DSMediaType videoMediaType, audioMediaType;
    
    /**
     * A value of 1 makes isSupportedSubType accept compressed subtypes. In setupGraph it also
     * makes the audio branch a muted tee instead of replacing the renderer.
     */
    private int sinkMode;
    byte[] formatBlockA, formatBlockB;
    
    
    /**
     * sinkMode is set to 1 just before the checks, so eventType is always 66 and the listener name
     * is TS_BUFFER_FILLED. The listener is attached only to DSBDAGraph instances, and no filters
     * are added.
     */
    JSink(int type, DSFiltergraph graph, int flags) {
    	this.graph = graph;
    	this.sinkMode = 1;
    	
        eventType = sinkMode == 1 ? 66 : 804;
        
        if (graph instanceof DSBDAGraph) {
            sampleListener = new SampleBufferListener(sinkMode == 1 ? "TS_BUFFER_FILLED" : "SAMPLE_BUFFER_FILLED", this);
            this.graph.addPropertyChangeListener(sampleListener);
        }        
    }
       
	/**
	 * Both pins are passed as null, so setupGraph finds the video and audio renderers itself. Any
	 * failure while building the graph propagates as an exception.
	 */
	JSink(int type, DSFiltergraph graph, DSFilterInfo videoInfo, DSFilterInfo audioInfo, DSFilterInfo muxerInfo, int flags) throws Exception {
        this.graph = graph;
    	this.sinkMode = type;
        
        setupGraph(sinkMode, graph, videoInfo, null, audioInfo, null, muxerInfo, flags);
    }
	
	
	JSink(int type, DSFiltergraph graph, DSFilterInfo muxerInfo, int flags) throws Exception {
        this.graph = graph;
    	this.sinkMode = 1;
    	
        DSFilter[] filt;
        DSFilter f;
        DSFilter.DSPin outV = null, outA = null;
        boolean gotMPEG = false;
        
        // For a capture graph (type 4), the device must support MPEG and the graph must have out
        // flag 0x800. Otherwise construction fails before the graph is touched.
        if (this.graph.type == 4) {
            if (!((DSCapture )this.graph).getActiveVideoDevice().canDoMPEG()) throw new DSJException("No MPEG capabilities on capture device, can't create transmuxing sink", -13);
            
            if ((this.graph.getOutFlags() & 0x800) == 0) throw new DSJException("Can only create transmuxing sink with audio from same device", -400); 

            DSFilter.DSPin[] op = ((DSCapture )this.graph).getActiveVideoDevice().getOutputs();
            for (int i = 0; i < op.length; i++) {
            	DSMediaType mt;
            	// A pin whose connection media type cannot be read throws and is skipped.
            	try {mt = op[i].getConnectionMediaType();} catch(Exception e) {continue;}
            	if (mt.getMajorType() == 2 && (mt.getSubType() == 124 || mt.getSubType() == 125))  {gotMPEG = true; break;}
            }
            
            // No output already carries subtype 124 or 125 under major type 2, so MPEG capture is
            // started. nullInfoOnly records whether no muxer was given, which changes how the
            // video source is chosen and wired later.
            if (!gotMPEG) {
            	DSJUtils.logln(3, "transmux, set up mpeg capture");
            	((DSCapture )this.graph).captureMPEG("none", muxerInfo.isNullInfo() ? 1 : 0, true);
            	nullInfoOnly = muxerInfo.isNullInfo();
            }
        }
    	
        filt = this.graph.listFilters();
                
        for (int i = 0; i < filt.length; i++) {
        	DSFilter.DSPin p;
            // Only the first matching pin for each stream is kept, so the order returned by
            // listFilters decides which pin wins.
            if (outV == null && (p = filt[i].getPin(0, 0, true, -1)) != null && isSupportedSubType(p.getConnectionMediaType())) outV = p;
            if (outA == null && (p = filt[i].getPin(0, 1, true, -1)) != null && isSupportedSubType(p.getConnectionMediaType())) outA = p;
        }
        
        // With no muxer and MPEG capture started here, the scan result is discarded. The video
        // source becomes whatever pin feeds the input of the dsj_Dump filter.
        if (muxerInfo.isNullInfo() && nullInfoOnly) {
            f = this.graph.findFilterByName("dsj_Dump");
            outV = f.getPin(1, 0).connectedTo();
        }
        
        DSJUtils.logln(3, "Transmux, connection points: " + outV + " " + outA);
        // An audio pin alone is enough; an error is raised only when neither pin was found.
        if (outV == null && outA == null) throw new DSJException("no suitable output pins found", -13);
        setupTransmux(graph, muxerInfo, outV, outA, flags);
    }
	
	
	/**
	 * Tees the given compressed output pins into the muxer and hands the muxed stream to a dump filter.
	 */
	private void setupTransmux(DSFiltergraph graph, DSFilterInfo muxerInfo, DSFilter.DSPin outV, DSFilter.DSPin outA, int flags) throws Exception {
		this.graph = graph;
		this.sinkMode = 1;
		// Mode and event type are fixed to 1 and 804 here, whatever the calling constructor set.
		eventType = 804;

		// Bit 1 keeps the old rendering path by teeing instead of tearing it down. For example,
		// flags 6 (2|4) opens the muxer dialog, saves its state, and still tears down the video
		// path.
		boolean keepPreview = (flags & 1) != 0;
		boolean showPropsDlg = (flags & (SHOW_ENC_DLG | SHOW_DLG_SAVE)) != 0;
		boolean saveProps = (flags & SHOW_DLG_SAVE) != 0;

		// The graph is stopped before any rewiring, and CONNECT fires only after the listener is
		// registered.
		if (this.graph != null) {
			this.graph.stop();
			sampleListener = new SampleBufferListener("SAMPLE_BUFFER_FILLED", this);
			this.graph.addPropertyChangeListener(sampleListener);

			fireState(CONNECT);

			DSFilter vS = null, vTee = null, aTee = null;
			DSFilter.DSPin tOutV = null, tOutA = null;

			if (outV != null) {
				vS = this.graph.findFilterByName(outV.getFilter().getName());
				// Without preview and outside the null-muxer case, everything downstream of the
				// video pin is torn down and a free output pin of the source is used directly.
				// Otherwise a tee is inserted so the old path keeps running.
				if (!keepPreview && !nullInfoOnly) {
					this.graph.tearDown(outV.connectedTo().getFilter(), true);
					tOutV = vS.getPin(0, 0, false, -1);
				} else {
					DSFilter.DSPin downstream = outV.connectedTo();
					vTee = this.graph.insertFilter(vS, downstream.getFilter(), DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter"));
					tOutV = vTee.getPin(0, 0, false, -1);
				}
				streamCount++;
			}

			// Audio is always teed. With preview off, the graph volume is set to 0 so the
			// untouched audio renderer plays silently.
			if (outA != null) {
				DSFilter aS = this.graph.findFilterByName(outA.getFilter().getName());
				DSFilter.DSPin downstream = outA.connectedTo();
				aTee = this.graph.insertFilter(aS, downstream.getFilter(), DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter"));
				tOutA = aTee.getPin(0, 1, false, -1);
				if (!keepPreview) this.graph.setVolume(0.0F);
				streamCount++;
			}

			if (streamCount == 0) throw new Exception("no sourcestreams found in DSFiltergraph");

			if (muxerInfo != null && !muxerInfo.isNullInfo()) {
				DSFilter mux = this.graph.addFilterToGraph(muxerInfo);
				if (showPropsDlg) {
					mux.showPropertiesDialog();
					// The saved state file is named after the filter plus .stg, prefixed by
					// DSEnvironment property 10.
					if (saveProps) mux.saveFilterState(DSEnvironment.getProperty(10)+mux.getName()+".stg");
				}
				if (tOutV != null) {
					DSFilter.DSPin muxIn = mux.getPin(1, 0);
					// The video pin is connected from the filter that owns it: the source after a
					// teardown, or the tee when preview is kept.
					if (!keepPreview) vS.connectDownstream(tOutV, muxIn, true);
					else vTee.connectDownstream(tOutV, muxIn, true);
				}
				if (tOutA != null) aTee.connectDownstream(tOutA, mux.getPin(1, 1), true);

				// The muxed output ends in a new dsj_Dump filter, with a sample access filter
				// (parameter 32) inserted between muxer and dump.
				DSFilterInfo dumpInfo = new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
				DSFilter dmp = this.graph.addFilterToGraph(dumpInfo);
				mux.connectDownstream(mux.getPin(0, 0), dmp.getPin(1, 0), true);
				this.graph.insertSampleAccessFilter(mux, null, dmp, 32);
			} else if (muxerInfo.isNullInfo() && nullInfoOnly) {
				this.graph.insertSampleAccessFilter(vTee, null, this.graph.findFilterByName("dsj_Dump"), 32);
			}
		}
	}
	
	
	/**
	 * Puts an encoder behind each existing renderer. It then either muxes the encoders into a
	 * dsj_Dump chain, or ends each encoder in a Null Renderer and taps that link with its own
	 * sample access filter. Every path that does not throw returns true, and a null graph leaves
	 * all state unchanged.
	 */
	private boolean setupGraph(int type, DSFiltergraph graph, DSFilterInfo videoInfo, DSFilter.DSPin outV, DSFilterInfo audioInfo, DSFilter.DSPin outA, DSFilterInfo muxerInfo, int flags) throws Exception {
        this.graph = graph;
    	this.sinkMode = type;

    	boolean keepPreview = (flags & 1) != 0;
		boolean showPropsDlg = (flags & (SHOW_ENC_DLG | SHOW_DLG_SAVE)) != 0;
		boolean saveProps = (flags & SHOW_DLG_SAVE) != 0;
		// Flags 0x800 and 0x1000 drop the audio and the video branch respectively. For example,
		// flags 0x1001 keeps preview and builds audio only.
		boolean noAudio = (flags & 0x800) != 0;
		boolean noVideo = (flags & 0x1000) != 0;
			
		if (this.graph != null) {
		    
            eventType = 804;
            sampleListener = new SampleBufferListener("SAMPLE_BUFFER_FILLED", this);
            this.graph.addPropertyChangeListener(sampleListener);

            this.graph.stop();
			
			fireState(CONNECT);
			
			// video branch: encoder fed from the video renderer's upstream filter
			DSFilter vNull = null, vEnc = null;
			DSFilter.DSPin vEncOut = null;
			// If none of the 0x70 out flag bits are set, the video end point is the dsj_Sink
			// filter; otherwise it is the graph's video renderer.
			DSFilter vRenderer = (this.graph.getOutFlags() & 0x70) == 0 ? this.graph.findFilterByName("dsj_Sink") : this.graph.findRenderer(0);
			DSFilter vS = null;

		    if (vRenderer != null && !noVideo) {
		    	streamCount++;
		    	DSFilter.DSPin inV = vRenderer.getPin(1, 0);
		    	vS = inV.connectedTo().getFilter();

		    	if (keepPreview) {
		    		DSFilterInfo finfo = DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter");
		    		DSFilter tee = this.graph.insertFilter(vS, vRenderer, finfo);
		    		DSFilter.DSPin teeOut = tee.getPin(0, 1);
		    		vEnc = this.graph.addFilterToGraph(videoInfo);
		    		DSFilter.DSPin encIn = vEnc.getPin(1, 0);
		    		vEncOut = vEnc.getPin(0, 0);
		    		// If the tee cannot feed the encoder, the tee pin is rendered by default and
		    		// the encoder is removed: the video stream is then left out of the sink.
		    		try {
		    			tee.connectDownstream(teeOut, encIn, false);
		    		} catch (DSJException e) {
		    			tee.renderPin(teeOut);
		    			this.graph.tearDown(vEnc, false);
		    			// Clearing vS also skips the video sample access step at the end of the
		    			// method.
		    			vEnc = null; vEncOut = null; vS = null; streamCount--;
		    		}
		    		if (showPropsDlg && vEnc != null) {
		    			vEnc.showPropertiesDialog();
		    			if (saveProps) vEnc.saveFilterState(DSEnvironment.getProperty(10)+vEnc.getName()+".stg");
		    		}
		    		// Without a muxer, the encoder output must end in a Null Renderer so a sample
		    		// access filter can later be inserted between the two.
		    		if (vEnc != null && (muxerInfo == null || muxerInfo.isNullInfo())) {
		    			DSFilterInfo nullInfo = DSFilterInfo.filterInfoForName("Null Renderer");
		    			vEnc.connectDownstream(vEncOut, (vNull = this.graph.addFilterToGraph(nullInfo)).getPin(1, 0), true);
		    		}
		    	} else {
		    		this.graph.tearDown(vRenderer, true);
		    		DSFilter.DSPin vOut;
		    		// If the four-argument lookup finds no pin, the method falls back to getPin(0,
		    		// 0).
		    		if ((vOut = vS.getPin(0, 0, false, -1)) == null) vOut = vS.getPin(0, 0);
		    		vEnc = this.graph.addFilterToGraph(videoInfo);
		    		DSFilter.DSPin encIn = vEnc.getPin(1, 0);
		    		vEncOut = vEnc.getPin(0, 0);
		    		vS.connectDownstream(vOut, encIn, true);
		    		if (showPropsDlg) {
		    			vEnc.showPropertiesDialog();
		    			if (saveProps) vEnc.saveFilterState(DSEnvironment.getProperty(10)+vEnc.getName()+".stg");
		    		}
		    		if (muxerInfo == null || muxerInfo.isNullInfo()) {
		    			DSFilterInfo nullInfo = DSFilterInfo.filterInfoForName("Null Renderer");
		    			vEnc.connectDownstream(vEncOut, (vNull = this.graph.addFilterToGraph(nullInfo)).getPin(1, 0), true);
		    		}
		    	}
		    }

		    // audio branch: encoder fed from the audio renderer's upstream filter
		    DSFilter aNull = null, aEnc = null;
		    DSFilter.DSPin aEncOut = null;
		    DSFilter aRenderer = this.graph.findRenderer(1);
		    DSFilter aS = null;

			// The branch is skipped when flag 0x800 is set or the audio encoder is named none, in
			// any case. audioInfo is only read once a renderer exists and the flag is clear.
			if (aRenderer != null && !noAudio && !audioInfo.getName().equalsIgnoreCase("none")) {
                streamCount++;
                DSFilter.DSPin inA = aRenderer.getPin(1, 0);
                aS = inA.connectedTo().getFilter();

                // The renderer is replaced by the encoder only when preview is off and sinkMode is
                // not 1. Otherwise a tee keeps the renderer, and in sinkMode 1 the volume is
                // zeroed.
                if (!keepPreview && sinkMode != 1) {
                	this.graph.tearDown(aRenderer, true);
                	DSFilter.DSPin aOut;
                	if ((aOut = aS.getPin(0, 1, false, -1)) == null) aOut = aS.getPin(0, 0);
                	aEnc = this.graph.addFilterToGraph(audioInfo);
                	DSFilter.DSPin encIn = aEnc.getPin(1, 0);
                	aEncOut = aEnc.getPin(0, 0);
                	aS.connectDownstream(aOut, encIn, false);
                	if (showPropsDlg) {
                		aEnc.showPropertiesDialog();
                		if (saveProps) aEnc.saveFilterState(DSEnvironment.getProperty(10)+aEnc.getName()+".stg");
                	}
                	if (muxerInfo == null || muxerInfo.isNullInfo()) {
                		DSFilterInfo nullInfo = DSFilterInfo.filterInfoForName("Null Renderer");
                		aEnc.connectDownstream(aEncOut, (aNull = this.graph.addFilterToGraph(nullInfo)).getPin(1, 0), true);
                	}
                } else {
                	DSFilterInfo finfo = DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter");
                	DSFilter tee = this.graph.insertFilter(aS, aRenderer, finfo);
                	DSFilter.DSPin teeOut = tee.getPin(0, 1);
                	aEnc = this.graph.addFilterToGraph(audioInfo);
                	DSFilter.DSPin encIn = aEnc.getPin(1, 0);
                	aEncOut = aEnc.getPin(0, 0);
                	tee.connectDownstream(teeOut, encIn, false);
                	if (showPropsDlg) {
                		aEnc.showPropertiesDialog();
                		if (saveProps) aEnc.saveFilterState(DSEnvironment.getProperty(10)+aEnc.getName()+".stg");
                	}
                	if (muxerInfo == null || muxerInfo.isNullInfo()) {
                		DSFilterInfo nullInfo = DSFilterInfo.filterInfoForName("Null Renderer");
                		aEnc.connectDownstream(aEncOut, (aNull = this.graph.addFilterToGraph(nullInfo)).getPin(1, 0), true);
                	}
                	if (sinkMode == 1) this.graph.setVolume(0.0F);
                }
            }

			if (streamCount == 0) throw new Exception("no sourcestreams found in DSFiltergraph");

			// With a muxer, the method returns after tapping the muxed output, so videoFilterId
			// and audioFilterId keep their earlier values and the media type fields stay unset.
			if (muxerInfo != null && !muxerInfo.isNullInfo()) {
				DSFilter mux = this.graph.addFilterToGraph(muxerInfo);
				if (showPropsDlg) {
					mux.showPropertiesDialog();
					if (saveProps) mux.saveFilterState(DSEnvironment.getProperty(10)+mux.getName()+".stg");
				}
				if (vEncOut != null) vEnc.connectDownstream(vEncOut, mux.getPin(1, 0), true);
				if (aEncOut != null) aEnc.connectDownstream(aEncOut, mux.getPin(1, 1), true);

				DSFilterInfo dumpInfo = new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
				DSFilter dmp = this.graph.addFilterToGraph(dumpInfo);
				mux.connectDownstream(mux.getPin(0, 0), dmp.getPin(1, 0), true);
				this.graph.insertSampleAccessFilter(mux, null, dmp, 32);
				return true;
			}

			if (vRenderer != null && vS != null) {
				DSSampleBuffer buffer;
				if (keepPreview) buffer = this.graph.insertSampleAccessFilter(vEnc, vEncOut, vNull, 32);
				else buffer = this.graph.insertSampleAccessFilter(vEnc, null, vNull, 32);
				videoFilterId = buffer.getFilterID();
				videoMediaType = buffer.getFilter().getPin(1, 0).getConnectionMediaType();
				// This is the frame duration in whole milliseconds, truncated. For example, 25 fps
				// gives 40, and 29.97 fps gives 33.37, stored as 33. A frame rate of 0 gives
				// infinity, which the int cast turns into Integer.MAX_VALUE.
				videoFrameMs = (int )(1000.0F / videoMediaType.getFrameRate());
				DSJUtils.logln(5, videoMediaType.toString() + " " + videoMediaType.getSubType());
				DSJUtils.dump(5, videoMediaType.getFormatBlock());
			}

			// aS is non-null only when an audio branch was built, so this taps the link from the
			// audio encoder to its Null Renderer.
			if (aRenderer != null && aS != null) {
				DSSampleBuffer buffer = this.graph.insertSampleAccessFilter(aEnc, null, aNull, 32);
				audioFilterId = buffer.getFilterID();
				audioMediaType = buffer.getFilter().getPin(1, 0).getConnectionMediaType();
				audioFrameTime = audioMediaType.getFrameTime();
				DSJUtils.logln(5, audioMediaType.toString() + " " + audioMediaType.getSubType());
				DSJUtils.dump(5, audioMediaType.getFormatBlock());
			}
        }
            
        return true;
    }
	
	
	/**
	 * Sets the NetworkInterface to use; no-op here.
	 */
	public static void setNetworkInterface(NetworkInterface intf) {}
	
	
	/**
	 * state notification hook, empty here
	 */
	void notifyState(int state, int error) {}
	
	
	/**
	 * filtering samples based on MediaType etc.
	 * 
	 * @param sample the sample to check
	 * @return true, if sample meets all criteria
	 */
	boolean acceptSample(SampleBuffer sample) {
	    // Every sample is accepted here. SampleBufferListener does not consult this method; it
	    // forwards every buffer of the matching event type.
	    return true;
	}
	
	
	/**
	 * fire a State change event
	 */
	final void fireState(int state) {    
		// Tag 155 is positive and not 12, so state events are posted with priority 2, with the
		// state as the event's old value.
		fireStateEvent(new Integer(state), 155);
	}
    
	
	/**
	 * Fires a "JSinkState" event through the filtergraph. A negative tag is posted with priority 0,
	 * tag 12 with priority 1, all others with priority 2. The event carries the absolute tag value.
	 *  
	 * @param tag a Number by which the message can be identified.
	 */
	final void fireStateEvent(Object value, int tag) {
		// The priority is chosen before the sign is dropped, but tag 12 overrides it. For example,
		// -5 gives priority 0 with tag 5, -12 gives priority 1 with tag 12, and 155 gives priority
		// 2.
		int priority = (tag < 0) ? 0 : 2;
		tag = Math.abs(tag);
		if (tag == 12) priority = 1;
		
		PropertyChangeEvent e = new PropertyChangeEvent(this, "JSinkState", value, new Integer(tag));
		// The event is stamped with this sink's getID value as a string.
		e.setPropagationId(String.valueOf(this.getID()));
		
		try {
			// Exceptions from the graph are printed and not rethrown, so callers such as the setup
			// methods carry on after a failed event.
			graph.setEvent(e, priority);
		} catch (Exception ex) {ex.printStackTrace();}
	}
	
 
	private boolean isSupportedSubType(DSMediaType type) {
		// Only sinkMode 1 has an accept list: numeric subtypes plus the AVC1 and H264
		// four-character codes in upper and lower case. Any other mode rejects every subtype.
		switch(this.sinkMode) {
			case 1:
				int sub = type.getSubType();
				return sub == 60 || sub == 124 || sub == 125 || sub == 127
					|| sub == DSJUtils.subTypeFromFCC("AVC1") || sub == DSJUtils.subTypeFromFCC("avc1") 
					|| sub == DSJUtils.subTypeFromFCC("H264") || sub == DSJUtils.subTypeFromFCC("h264") 
					|| sub == 43 || sub == 103 || sub == 104
					|| sub == 46 || sub == 80
					|| sub == 85 || sub == 255;
		}
		
		return false;
	}
	

	/**
	 * @return an unique ID for this Sink
	 */
	public int getID() {
		// The ID is computed once and cached by parsing the hex text after @ in toString. For
		// example, JSink@1b6d3586 gives 0x1b6d3586. A hash above 7fffffff overflows int, so
		// parseInt throws and a random value from 0 to 9999 is used instead.
		if (cachedId != -1) return cachedId;
		
	    // If toString has no @ after its first character, -1 is returned and the lookup runs again
	    // on the next call.
	    if (toString().indexOf("@") > 0)
	    	try {cachedId = Integer.parseInt(toString().substring(toString().indexOf("@")+1), 16);} catch (Exception e) {cachedId = (int )(Math.random()*10000);}
	    
	    return cachedId;	    
	}
	
	/**
	 * shut down the sink, empty here
	 */
	public void close() {}
	
	
	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent e) {}
  
	
	/**
	 * Called by receipt of a <code>SampleBuffer</code>.
	 * 
	 * @param sb the SampleBuffer being received
	 */
	public void sampleReceived(SampleBuffer sb) {}
	
    
	
    /**
     * The listener is registered under eventName through PropertyChangeListenerProxy. The wrapped
     * listener reads sink.eventType at each event, so a later change to eventType, such as the 804
     * set by the setup methods, takes effect without registering again.
     */
    final class SampleBufferListener extends PropertyChangeListenerProxy {
	
        SampleBufferListener(String eventName, JSink sink) {
    	    super(eventName, new PropertyChangeListener() {
                public final void propertyChange(PropertyChangeEvent e) {
				    //forward sample buffers of the sink's event type to the sink
				    if (DSJUtils.getEventType(e) != sink.eventType) return;
				
				    try {
					    // The sample buffer travels as the event's old value. A failed cast, or
					    // any exception thrown by sampleReceived, is swallowed here and never
					    // propagates past this listener.
					    DSSampleBuffer sb = (DSSampleBuffer )e.getOldValue();
					    sink.sampleReceived(sb);
	                } catch (Exception ex) {}
                }
            });
        }
    }
}
