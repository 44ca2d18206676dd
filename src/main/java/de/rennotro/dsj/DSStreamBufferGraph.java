package de.rennotro.dsj;

import de.rennotro.dsj.sbe.StreamBufferBDASource;
import de.rennotro.dsj.sbe.StreamBufferCaptureSource;
import de.rennotro.dsj.sbe.StreamBufferFileSource;
import de.rennotro.dsj.sbe.StreamBufferSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Graph object for StreamBufferEngine sources. Sets up a graph around a <code>StreamBufferSource</code>
 * and provides functions to record the resulting stream buffer to file. To get a list of 
 * suitable devices use <code>getStreamBufferSourceDevices</code>.
 */
public class DSStreamBufferGraph extends DSFiltergraph {
	private StreamBufferSource source;
	private long graphHandle;

	/**
	 * Filtergraph object based on a StreamBufferSource. The decoder filters are looked up in the 
	 * "mpegdecoder" and "audiodecoder" elements of the class node <i>DSStreamBufferGraph</i>; 
	 * failing this, the respective stream is not rendered.  
	 * @param mode render mode.
	 * @param source StreamBufferSource to build the graph on.
	 * @param eventListener a listener for feedback via <i>propertyChange</i> calls.
	 */
	public DSStreamBufferGraph(int mode, StreamBufferSource source, PropertyChangeListener eventListener) {
		// Windows XP is version 5.1; later versions pass as well.
		if(!System.getProperty("os.name").startsWith("Windows") || 
			Float.parseFloat(System.getProperty("os.version")) < 5.1f) 
			throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);
				
		// The listener is registered before initGraph so that events posted during setup, such as
		// the -15 event, reach it.
		if(eventListener != null) this.addPropertyChangeListener(eventListener);
		initGraph(mode, source, null, null);
	}
	
	/**
	 * Filtergraph object based on a StreamBufferSource and using explicitly supplied decoder filters. 
	 * A null reference for either of them makes the class node <i>DSStreamBufferGraph</i> be searched 
	 * for the default settings.
	 * @param mode render mode.
	 * @param source StreamBufferSource to build the graph on.
	 * @param videoDecoder DSFilterInfo for the video decoder filter. Can be null.
	 * @param audioDecoder DSFilterInfo for the audio decoder filter. Can be null.
	 * @param eventListener a listener for feedback via <i>propertyChange</i> calls.
	 */
	public DSStreamBufferGraph(int mode, StreamBufferSource source, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder, PropertyChangeListener eventListener) {
		if(!System.getProperty("os.name").startsWith("Windows") || 
			Float.parseFloat(System.getProperty("os.version")) < 5.1f) 
			throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);
				
		if(eventListener != null) this.addPropertyChangeListener(eventListener);
		initGraph(mode, source, videoDecoder, audioDecoder);
	}
	
	private void initGraph(int mode, StreamBufferSource source, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder) {
		this.source = source;

		// Both device paths are registered as in use; a device already taken fails the constructor
		// (the first is released again if the second is taken). The catch discards index or null
		// failures, so a source with one device goes on.
		if(this.source instanceof StreamBufferCaptureSource) {
			try {
				if(!DSEnvironment.registerDeviceUse(this.source.getDeviceInfos()[0].getPath())) throw new DSJException("StreamBufferCaptureSource: device is busy: "+this.source.getDeviceInfos()[0].getName(), -200);
				if(!DSEnvironment.registerDeviceUse(this.source.getDeviceInfos()[1].getPath())) {
					DSEnvironment.unregisterDeviceUse(this.source.getDeviceInfos()[0].getPath());
					throw new DSJException("StreamBufferCaptureSource: device is busy: "+this.source.getDeviceInfos()[1].getName(), -200);
				}
			} catch(DSJException e) {
				throw e;
			} catch(Exception e ) {}
		}

		setRenderMode(mode);
		type=5;
		renderFlags = mode;

		// Only a missing decoder is looked up in the class node. A supplied one is used as given,
		// and a failed lookup turns into doNotRender.
		if(videoDecoder == null || audioDecoder == null) {
			// read the decoders from the class node, fall back to not rendering the stream
			Node root = DSEnvironment.getClassNode("DSStreamBufferGraph", xmlSettings);

			if(videoDecoder == null) {
				try {
					videoDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(root, "mpegdecoder", null, false).getAttribute("name"));
				} catch(Exception e) {videoDecoder = DSFilterInfo.doNotRender();}
			}
			if(audioDecoder == null) {
				try {
					audioDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(root, "audiodecoder", null, false).getAttribute("name")); 
				} catch(Exception e) {audioDecoder = DSFilterInfo.doNotRender();}
			}
		}
		
		try {
			graphHandle = initInstance(5);
			setName(String.valueOf(graphHandle));
			initializeGraph(graphHandle, DSEnvironment.getNativeContext());
			// initResult carries the native flags: bit 2 means audio is dropped, bit 8 means audio
			// is unavailable, 1 means the buffer is already complete, and a negative value is an
			// error.
			initResult = setupStreamBufferGraph(graphHandle,  mode, source, source.getSrcFlags(), videoDecoder, audioDecoder, source.getSrcParameters());

			// The source is told about the native device pointer only after the native graph is
			// set up, because the pointer does not exist before then.
			long devicePointer = getNativeDevicePointer(graphHandle, 0);
			this.source.notifySource(this, devicePointer);

			int lockResult = -1;
			// Any negative result from lockProfile overrides a successful setup result and so
			// makes the constructor fail below.
			if((lockResult = lockProfile(graphHandle, "none")) < 0) initResult = lockResult;
		} catch(Exception ex) {
			setupFailed = true;
			releaseDevices();
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		if(initResult < 0) {
			setupFailed = true;
			releaseDevices();
			// Codes below -1000 are treated as HRESULTs and shown in hex. Smaller errors are shown
			// in decimal.
			throw new DSJException("DSStreamBufferGraph, constructor failed, errorCode: "+(initResult<-1000 ? DSJException.hresultToHexString(initResult) : String.valueOf(initResult)), initResult);
		}

		if((initResult & 2) != 0) {
			deliverAudio=false;
			// The XOR clears render flag 2 only because bit 2 of initResult is taken to mean it
			// was set in mode. If it was not set, the XOR would set it instead.
			renderFlags = mode ^ 2;
		}
		if((initResult & 8) != 0) {
			deliverAudio=false;
			this.postEvent(-15, 12);
		}
		if(deliverAudio) {
			try {
				audioStream = new DSAudioStream();
			} catch (Exception ex) {
				deliverAudio=false;
				releaseDevices();
				throw new DSJException("error in dll, can't deliver audio.", -20);
			}
		}

		// A result of 1 means the buffer is already complete, so there is no wait for data and no
		// prepareOutput call.
		if(initResult == 1) {
			bufferComplete = true;
			updateInterval = 400;
			playPosition=0;
			this.getMovieInfo(graphHandle, movieInfo);
			finishSetup(graphHandle);
			graphActive=true;
			return;
		} else if(noXMLGraph) {
			this.getMovieInfo(graphHandle, movieInfo);
			finishSetup(graphHandle);
			graphActive=true;
			return;
		} else if(skipBufferWait) {
			this.prepareOutput();
			this.getMovieInfo(graphHandle, movieInfo);
			this.applyMovieInfo();
			finishSetup(graphHandle);
			graphActive=true;
			return;
		} else {
			//wait until the stream buffer holds data
			try {
				// This loop has no timeout. It blocks the constructor until the native buffer
				// reports a size other than zero, and an interrupt simply ends the wait.
				while(getBufferSize(graphHandle) ==0) {
					Thread.currentThread().sleep(100);
				}
			} catch(Exception e) {}

			this.prepareOutput();
			this.getMovieInfo(graphHandle, movieInfo);
			this.applyMovieInfo();
			finishSetup(graphHandle);
			graphActive=true;
		}
		// Deferred setup runs only on the path that waited for the buffer. The early returns above
		// skip it.
		if(deferredInit || deferredStart || deferredConfig) runDeferredSetup();
	}


	/**
	 * After this call graphHandle is -1, so any later native call made with it refers to no graph.
	 */
	final void releaseDevices() {
		if(source instanceof StreamBufferCaptureSource) { 	
			try {
				DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[0].getPath());
			} catch(Exception e) {}
			try {
				DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[1].getPath());
			} catch(Exception e) {}
		}
		graphHandle=-1;
	}

	final long getGraphHandle() {
		return graphHandle;
	}

	/************************* stream management *************************/
	/**
	 * Set the filename for stream-buffer recordings. Should be called prior to <code>record()</code>.
	 * An existing file of that name is deleted.  
	 * @param filename filename to take.
	 */
	public void setCaptureFile(String filename) {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		try {
			File f;
			// The delete result is ignored. If deletion fails, setupRecorder still gets the old
			// file name.
			if((f = new File(filename)).exists()) f.delete();
		} catch(Exception e) {}

		setupRecorder(graphHandle, filename);
	}

	/**
	 * Starts recording to the file set with <code>setCaptureFile</code>.
	 */
	public void record() {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		transportCommand=64;
		// transportParams is shared state, so index 4 keeps the value 8 for later transport
		// commands.
		transportParams[4]=8;
		int err;
		if((err = handleMovieTransport(graphHandle, transportParams, transportCommand)) < 0) 
			throw new DSJException("SBE: record error", err);
	}

	/**
	 * Starts a reference recording with the two given values.
	 * @param extraDuration first value passed to the native recorder.
	 * @param recStart second value passed to the native recorder.
	 */
	public void referenceRecord(int extraDuration, int recStart) {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		transportCommand = 256;
		transportParams[0] = extraDuration;
		transportParams[1] = recStart;
		int err;
		if((err = handleMovieTransport(graphHandle, transportParams, transportCommand)) < 0) 
			throw new DSJException("SBE record error", err);
	}

	/**
	 * Returns a list of possible source filters for StreamBufferEngine source graphs.
	 * @param typeMask 0 for capture devices, 1 for stream buffer source filters
	 * @param onlyCompleteDevices if true, capture devices other than types 2 and 3 are only listed when they have a usable video pin, and the second slot stays empty
	 * @return for capture, two slots taken from the capture device query; otherwise one slot
	 */
	public static DSFilterInfo[][] getStreamBufferSourceDevices(int typeMask, boolean onlyCompleteDevices) {	
		DSFilterInfo[][] devs = null;
		DSFilterInfo[][] tmp;

		switch(typeMask) {
		case 0:
			try{
				tmp = DSCapture.queryDevices(1);
				//filter capture devices incapable of SBE
				Vector compatible = new Vector();
				for(int i = 0; i<tmp[0].length; i++) {
					// Types 2 and 3 always pass. Other devices pass when onlyCompleteDevices is
					// false or when they show a usable video pin.
					if(onlyCompleteDevices && (tmp[0][i].type != 2 && tmp[0][i].type != 3) && !hasUsableVideoPin(tmp[0][i])) continue;
					compatible.add(tmp[0][i]);
				}
				devs = new DSFilterInfo[2][];
				// When no device qualifies, devs[0] stays null rather than becoming an empty
				// array.
				if(compatible.size() > 0) {
					devs[0] = new DSFilterInfo[compatible.size()];
					compatible.toArray(devs[0]);
					compatible.removeAllElements();
				}
				if(!onlyCompleteDevices && tmp[1].length > 0) {
					devs[1] = new DSFilterInfo[tmp[1].length];
					System.arraycopy(tmp[1], 0, devs[1], 0, tmp[1].length);
				}
			} catch(Exception e) {e.printStackTrace();}
			break;
		case 1:
			devs = new DSFilterInfo[1][];
			devs[0] = DSEnvironment.getFilters(23);
			break;
		}

		return devs;
	}

	/* looks for a downstream pin named "656" or a video pin offering one of the listed subtypes */
	private static boolean hasUsableVideoPin(DSFilterInfo devInfo) {
		try {
			DSFilterInfo.DSPinInfo[] dsp;
			if((dsp = devInfo.getDownstreamPins())==null) return false;
			for(int i = 0; i<dsp.length; i++) {
				// A pin named "656" counts as usable whatever formats it offers.
				if(dsp[i].getName().equalsIgnoreCase("656"))return true;
				DSMediaType[] mt = dsp[i].getFormats();
				for(int j= 0; j<mt.length; j++)
					if(mt[j].getMajorType() == 2 &&
							(mt[j].getSubType() == 60 ||
							mt[j].getSubType() == 0x7c ||
							mt[j].getSubType() == 0x78 ||
							mt[j].getSubType() == 0x7d ||
							mt[j].getSubType() == 0x7f))
						return true;
			}
		} catch(Exception e) {e.printStackTrace();}
		return false;
	}

	/**
	 * Instantiates a stream buffer source from the given DSFilterInfo.
	 * @param type 0 for a capture source, 1 for a BDA source, 2 for a file source
	 * @param filterInfo filter info of the source.
	 * @param deviceGUID passed on to the BDA source
	 * @return StreamBufferSource instance, null for other types
	 */
	public static StreamBufferSource createSource(int type, DSFilterInfo filterInfo, int deviceGUID) {
		StreamBufferSource sbSrc = null;
		if(type == 0) {
			sbSrc = new StreamBufferCaptureSource(filterInfo);
		} else if(type == 1) {
			sbSrc = new StreamBufferBDASource(filterInfo, deviceGUID);
		} else	if(type == 2) {
			sbSrc = new StreamBufferFileSource(filterInfo);
		}
		return sbSrc;
	}

	public static StreamBufferSource createNonStandardSource(int type, DSFilterInfo tuner, DSFilterInfo decoder, int flags) {
		StreamBufferSource sbSrc = null;
		//create a capture source from two filter infos
		if(type == 0) {
			sbSrc = new StreamBufferCaptureSource(tuner, decoder, flags);
		}
		return sbSrc;
	}

	/**
	 * Passes the given values to the source graph.
	 * @param dataValues values to be transported to the source graph
	 */
	public void controlSourceGraph(int[] dataValues) {
		// The result of the transport call is discarded, and this call does not check graphActive.
		handleMovieTransport(graphHandle, dataValues, 512);
	}

	native int setupStreamBufferGraph(long handle, int flags, StreamBufferSource source, int hackFlags, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder, int[] additionalParams);
	native int setupRecorder(long handle, String filename);
	native int lockProfile(long handle, String filename);

	public static void setupEnvironment(String filename, int prerollTime, int maxFiles) {
		DSEnvironment.loadDLL();
		nativeSetupEnvironment(filename, prerollTime, maxFiles);
	}
	static native void nativeSetupEnvironment(String filename, int prerollTime, int maxFiles);
}
