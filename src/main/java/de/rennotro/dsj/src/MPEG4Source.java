/*
 * Feeds the samples of an MP4 file or HTTP stream to a filter graph. The constructor opens a file
 * or socket, starts a ReaderThread, sends a GET request and waits until the reader knows the video
 * size and frame duration. The reader parses the moov atom into per-track sample tables (index 0
 * video, 1 audio) and has addSourceFilter build a source filter for each track. Once createGraph
 * sets graphReady, the reader walks the mdat chunk by chunk and pushes each timed sample to its
 * filter. setSourceTime schedules a SeekTask that seeks the file, flushes to buffered data or
 * reconnects for fresh tables, and all these threads share plain fields.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.AtomParser;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Uses inherited fields that this class does not declare, such as pcl, active, bufferTime,
 * serverPath, serverInfo, filters, seeking, dumpMode, duration and TIMEOUT.
 */
public class MPEG4Source extends NetworkSource {
	/**
	 * Set to this instance in the constructor; addSourceFilter hands it to each source filter as
	 * its owner.
	 */
	private Source ownerSource;
	private DSMediaType videoMediaType, audioMediaType;
	private AtomParser atomParser;
	/**
	 * Copied into the first four bytes of the 22-byte format block that parseSampleDescription
	 * builds for one of the two audio formats it tells apart.
	 */
	private byte[] frameSyncBytes = new byte[] { (byte)0xff, (byte)0xfb, (byte)0xb2, (byte)0x64 };
	/**
	 * Header buffer: each header pass reads up to its length and searches it for atom types, and
	 * during the header phase readCount tells how many of its bytes are valid.
	 */
	private byte[] readBuffer = new byte[1452];
	/**
	 * Holds the sample being read. It is allocated once with maxSampleSize and grown in the sample
	 * loop when a read into it fails for a larger sample.
	 */
	private byte[] sampleBuffer;
	/**
	 * The avcC-based format block of the video track. It is sent before the queued samples and
	 * again before every later keyframe in pushSample.
	 */
	private JSampleBuffer formatBuffer;
	private ReaderThread readerThread;
	/**
	 * chunkCount counts header passes: more than 2 without a moov makes the reader give up, and
	 * more than 10 throws. retryCount counts reads made while looking for mvhd and is never reset.
	 */
	private int chunkCount, retryCount;
	/**
	 * Width and height stay -1 until a video tkhd is parsed, which ends the constructor's first
	 * wait. builtFilterCount rises as each addSourceFilter thread finishes, and createGraph waits
	 * for it to reach trackCount.
	 */
	private int videoWidth = -1, videoHeight = -1, trackCount, builtFilterCount;
	/**
	 * A moovPos below 0 means the reader is still in its header phase. ftypPos, mdatPos and
	 * atomOffset are positions of a four-character type inside a buffer, so the atom's size field
	 * sits 4 bytes before them and mdatPos+4 is where the mdat payload begins.
	 */
	private int moovPos = -1, ftypPos, atomOffset, mdatPos = -1, atomSize, readPos;
	/**
	 * timeScale is the movie time scale from mvhd, 1000 until then. The sample indices count the
	 * samples each track has already taken, so after the increment for a sample the index equals
	 * that sample's 1-based number. videoTime and audioTime are the last pushed sample times.
	 */
	private int timeScale = 1000, maxSampleSize, videoSampleIndex, audioSampleIndex, videoTime, audioTime; 
	/**
	 * samplesPerChunk is the sample count of the current chunk, chunkSampleRun how many of its
	 * samples were taken, and chunkSamples the bytes they span, so chunk start plus chunkSamples
	 * is the next chunk's expected offset. fileOffset counts stream bytes from the ftyp atom on.
	 * moovAtStart becomes -1 when no moov is found early, which makes the constructor throw.
	 */
	private int videoBufferOffset, audioBufferOffset, audioFrameTime, chunkSampleRun, samplesPerChunk = 1, chunkSamples, contentLength, fileOffset, readCount, lastPercent, moovAtStart;
	private long bytesRead;
	/**
	 * Average video frame time in ms, -1 until the stbl of the video track is parsed; the
	 * constructor waits for a value between 0 and 1000.
	 */
	private float frameDuration = -1;  
	private CompressedJavaSource videoSource, audioSource;
	/**
	 * The addSourceFilter threads fill sourceFilters, and createGraph empties it in order.
	 * pendingSamples holds samples that could not be delivered yet, with the video format buffer
	 * first; pushSample drains it once the graph is ready.
	 */
	private Vector sourceFilters = new Vector(), pendingSamples = new Vector();
	private FileOutputStream dumpStream;
	private RandomAccessFile fileInput;
	private DSGraph filterGraph; 
	/**
	 * graphReady is set at the end of createGraph and holds the reader back from its sample loop
	 * until then. tablesRebuilt marks tables that were parsed again after a reconnecting seek, so
	 * that their first chunk offsets get checked.
	 */
	private boolean running, videoTrackFound, audioTrackFound, graphReady, fileMode, tablesRebuilt;
	/**
	 * Time the constructor has slept. Both of its wait loops share it, so together they stay
	 * within TIMEOUT.
	 */
	private long waitedMs = 0;
	/**
	 * State of the current sample: [0] track (0 video, 1 audio), [1] chunk index in that track,
	 * [2] chunk file offset, [3] sample size in bytes, [4] 1 for a keyframe.
	 */
	private int[] sampleInfo = new int[5];
	private int[] trackSeekOffsets = new int[2];				// a track's chunks before these are skipped
	private int mdatAhead = -1;								// file offset of an mdat atom ahead of the moov atom
	private int seekBase;									// where the tables a server sends again after a seek start in time
	/**
	 * Per-track tables, index 0 video and 1 audio, filled from the mdhd, stts, stss, stsc, stsz,
	 * stco and elst atoms. A missing track gets one-entry placeholders from clearTables or
	 * parseTimeToSample.
	 */
	private int[] timeScales = new int[2];
	private int[] mediaDurations = new int[2];
	private int[][] syncSamples = new int[2][];
	private int[][] sampleSizes = new int[2][];
	private int[][] chunkOffsets = new int[2][];
	/**
	 * chunkState[track] holds [0] the index of the sample-to-chunk entry in use and [1] how many
	 * chunks of that entry's run were started; nextSampleCount and buildSampleTable move it.
	 */
	private int[][] chunkState = new int[2][];
	private SampleChunkEntry[][] sampleToChunk = new SampleChunkEntry[2][];
	private TimeToSampleEntry[][] timeToSample = new TimeToSampleEntry[2][];
	private EditListEntry[][] editLists = new EditListEntry[2][];
	private OutputStream socketOut;
	private InputStream socketIn;
	
	private URL url;
	
	/**
	 * Blocks until the format is known. It throws for other protocols, on a non-success HTTP
	 * reply, when no moov shows up early, or when width, height or frame duration are not read
	 * before TIMEOUT. In dump mode it returns as soon as the request is sent.
	 */
	public MPEG4Source (URL url, int debugFlags, PropertyChangeListener pcl) throws Exception {
		super();
		this.pcl = pcl;
		this.url = url;
		
		this.sourceType = 9;
		
		DSJUtils.logln(4, "opening: "+this.url);
		sendEvent(1);
		
		StringBuffer buffer;

		// A file URL is read through RandomAccessFile; active false tells the reader that there is
		// no HTTP reply to skip.
		if (this.url.getProtocol().equalsIgnoreCase("file")) {
			fileMode = true;
			fileInput = new RandomAccessFile(this.url.getPath(), "r");
			this.active = false;
		} 
		else if (this.url.getProtocol().equalsIgnoreCase("http")) {
			// An http URL gets a socket to its host, on port 80 when the URL gives no port.
			this.bufferTime = 1000;
		
				// base URL, only built to validate it
			new URL(this.url.toString().substring(0, this.url.toString().indexOf(this.url.getPath())));
			Socket s = new Socket(InetAddress.getByName(this.url.getHost()), this.url.getPort() < 0 ? 80 : this.url.getPort());
			
			this.socketIn = s.getInputStream();
			this.socketOut = s.getOutputStream();
		}
		else throw new DSJException("MPEG4Source, unsupported protocol: "+this.url.getProtocol(), -4);
		
		this.ownerSource = this;
		
		sendEvent(2);

		// Debug bit 0x100 selects dump mode. Instead of decoding the stream, the reader copies it
		// from the ftyp atom on into a file in the working directory named after the last path
		// segment.
		if ((debugFlags & 0x100) != 0) {
			dumpMode = true;
			dumpStream = new FileOutputStream("./"+this.url.getPath().substring(this.url.getPath().lastIndexOf("/")));
		}
		 
		// The reader starts before the request is written and blocks on its first read until the
		// reply arrives. In file mode it reads fileInput, and the stream passed here is not used.
		readerThread = new ReaderThread(socketIn);
		new Thread(readerThread).start();		
		
		// A GET request for the URL path, whose Host header names the host and port.
		buffer = new StringBuffer();
	
		buffer.append("GET ");
		// Path:
		buffer.append(this.url.getPath() + " HTTP/1.1" + "\r\n");
		buffer.append("x-flash-version: 10,0,12,36\r\n");
		buffer.append("User-Agent: Shockwave Flash\r\n");
		buffer.append("Host: ");
		
		// Server:
		buffer.append(this.url.getHost() + ":" + (this.url.getPort() < 0 ? 80 : this.url.getPort()) + "\r\n" + "\r\n");
		
		// Write failures are ignored here; the wait below then ends through running turning false
		// or through the timeout.
		try {
			socketOut.write( buffer.toString().getBytes());
		}
		catch (Exception ex) {}
		
		if (dumpMode) return;														// streamgrabber mode
		// Waits in 1 s steps while both sizes are unset, for at most three quarters of TIMEOUT;
		// with a TIMEOUT of 10000 it stops after 8 s. Each step checks whether the reader gave up
		// on the moov or stopped running.
		while (videoWidth < 0 && videoHeight < 0 && waitedMs < (this.TIMEOUT*0.75)) {
			try {
				Thread.currentThread().sleep(1000);
			} 
			catch (InterruptedException ix) {}
			waitedMs += 1000;
			
			if (this.moovAtStart == -1) throw new DSJException("MPEG4Source: no moov atom at filestart, currently not supported", -4);
			if (!this.running) throw new DSJException("MPEG4Source - unexpected http return: "+this.serverPath, -952);
		}
		// A size of 0 or one still at -1 stops the reader and fails the open.
		if (videoWidth <= 0 || videoHeight <= 0) { this.running = false; throw new Exception("MPEG4Source: could not read format"); }
		
		// Then waits for a plausible frame duration, with the time already spent counting against
		// the full TIMEOUT.
		while ((this.frameDuration < 0 || this.frameDuration > 1000) && waitedMs < this.TIMEOUT) {
			try {
				Thread.currentThread().sleep(1000);
			} 
			catch (InterruptedException ix) {}
			waitedMs += 1000;
		}
		if (waitedMs >= this.TIMEOUT) {
			this.running = false;
			throw new Exception("MPEG4Source: connection-timeout "+this.TIMEOUT);		
		}
	}
	
	/**
	 * Does nothing unless the reader is running. It clears running first so the reader loops end,
	 * then shuts down each filter and closes the input, which makes a blocked read fail.
	 * Exceptions are swallowed.
	 */
	public void closeSource(boolean sendEvent) {
		if (!this.running) return;
		try {
			this.running = false;
			for (int i = 0; i < filters.length; i++) 
				try { filters[i].shutDown(true); } catch (Exception x) {}
	
			DSJUtils.logln(2, "MPEG4Source - closed");
			if (fileMode) fileInput.close();
			else socketIn.close();
		
			sendEvent(12);
		}
		catch (Exception x) {}
	}

	/**
	 * Cancels a seek that has not run yet and schedules a new SeekTask, so of quick successive
	 * calls only the last one is carried out.
	 */
	public void setSourceTime(int newTime) {
		if (seekTask != null) { seekTask.cancel(); seekTask = null; }
		seekTask = new SeekTask(newTime);
		try { schedule(seekTask, 1000, -1); } catch (Exception x) {}
	}
	
	/**
	 * The newest time among the filters, or -1 when there are none.
	 */
	public int getSourceTime() {
		sourceTime = -1; 
		for (int i = 0; i < filters.length; i++)
			sourceTime = Math.max(sourceTime, filters[i].getTime());
			
		return sourceTime;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////
	
	public DSGraph createGraph(int flags) {
		return createGraph(flags, null, null);
	}
	
	/**
	 * Adds the renderers and waits for a filter per track. It then hands the filters over and sets
	 * graphReady, which releases the reader's sample loop.
	 */
	public DSGraph createGraph(int flags, DSFilterInfo renderer, DSFilterInfo auxRenderer) {
		if (dumpMode) return null;
		DSJUtils.logln(3, "creating filtergraph");
		
		
		// The graph may already exist when an addSourceFilter thread waited 2 s and made its own;
		// the listener is then added to that graph.
		if (filterGraph == null) filterGraph = DSGraph.createFilterGraph(flags, pcl);
		else if (pcl != null) filterGraph.addPropertyChangeListener(pcl);		// the source filters made it, having waited 2 s for it
		
		// A renderer named none is skipped, and a renderer that cannot be added only posts a
		// notification.
		if (renderer != null && !renderer.getName().equalsIgnoreCase("none")) {
			if (filterGraph.addFilterToGraph(renderer) == null) postNotification(-12, 12);
		}
		if (auxRenderer != null && !auxRenderer.getName().equalsIgnoreCase("none")) {
			if (filterGraph.addFilterToGraph(auxRenderer) == null) postNotification(-12, 12);
		}
		
		// Polls every 100 ms until the reader has counted tracks and each track's filter is built,
		// or until the inherited graphWaitTime passes TIMEOUT. On timeout it goes on with the
		// filters built so far.
		while (trackCount <= 0 || builtFilterCount < trackCount) {
			try { 
				Thread.currentThread().sleep(100); 
				if ((graphWaitTime+=100) > this.TIMEOUT) { DSJUtils.logln(1, "MPEG4Source: only "+builtFilterCount+" of "+trackCount+" ch. built!"); break; }
			} 
			catch (Exception x) {}
		}
		// With no track or no filter built, the source is closed and the graph disposed before
		// throwing.
		if (trackCount == 0 || builtFilterCount == 0) {
			this.closeSource(true);
			this.filterGraph.dispose();
			throw new DSJException("MPEG4Source could not resolve streams", -1);
		}

		if (!running) return null;
		// Takes the built filters in the order their threads finished and picks the video and
		// audio filter by major type 0 and 1.
		this.filters = new CompressedJavaSource[builtFilterCount];
		for (int i = 0; i < filters.length; i++) {
			try {
				this.filters[i] = (CompressedJavaSource)sourceFilters.remove(0);
				if (filters[i].getMediaType().getMajorType() == 0) videoSource = filters[i];
				if (filters[i].getMediaType().getMajorType() == 1) audioSource = filters[i];
			}
			catch (Exception x) {}
		}

		this.filterGraph.setupComplete();
		sendEvent(4);
		graphReady = true;
		
		return this.filterGraph;
	}

		// returns per track: [sample number, file offset, next sync sample, previous sync sample]
	private int[][] buildSampleTable(int time) {
		try {
			int[][] out = new int[timeToSample.length][4];		// a row for each table, also the empty one of a missing track

					// time to sample table
			for (int track = 0; track < timeToSample.length; track++) {
				// Adds up whole stts entries in ms until one passes the time, then takes that
				// entry back and walks it sample by sample. With time scale 1000 and one entry of
				// 100 samples of 40, the entry ends at 4000 ms, beyond a time of 1000; the walk
				// then stops after 25 samples at 1000 ms, giving sample number 25.
				int startTime = 0, samplesDone = 0;
				for (int sample = 0; sample < timeToSample[track].length; sample++) {
					startTime += (int)(TimeToSampleEntry.getSampleCount(
						timeToSample[track][sample]) * ( 1000f/((float)timeScales[track] / 
						TimeToSampleEntry.getSampleDuration(timeToSample[track][sample]))));
					samplesDone += TimeToSampleEntry.getSampleCount(timeToSample[track][sample]);
					
					if (startTime > time) {
						startTime -= (int)(TimeToSampleEntry.getSampleCount(
							timeToSample[track][sample]) * ( 1000f/((float)timeScales[track] / 
							TimeToSampleEntry.getSampleDuration(timeToSample[track][sample]))));
						samplesDone -= TimeToSampleEntry.getSampleCount(timeToSample[track][sample]);
							
						for (int add = 0; add < TimeToSampleEntry.getSampleCount(timeToSample[track][sample]); add++) {
							// Each step is truncated to whole ms, so for time scale 30000 and
							// duration 1001 a sample counts as 33 ms, and the walk drifts from
							// sampleTime's exact result.
							startTime += (int)(1000f/((float)timeScales[track] / 
								TimeToSampleEntry.getSampleDuration(timeToSample[track][sample])));
							samplesDone++;
							if (startTime >= time) {
								out[track][0] = samplesDone;
								if (track == 0) videoSampleIndex = samplesDone;
								else audioSampleIndex = samplesDone;
								// Ending the outer loop here keeps the first match.
								sample = timeToSample[track].length;
								break;
							}
						}
					}
				}
			}		
			DSJUtils.logln(6, "samples for time: "+out[0][0]+" "+out[1][0]);
					
			// Finds the chunk holding the sample; each stsc entry covers the chunks up to the next
			// entry's first chunk. With entries (first chunk 1, 4 per chunk) and (11, 2), the
			// first run holds 40 samples. For sample number 25 the loop backs off four chunks from
			// 40 to 24, so the chunk is 6 counted from 0, j is 6 chunks into the run, and c = 1 is
			// how far the target lies into that chunk.
			for (int track = 0; track < sampleToChunk.length; track++) {
				int lastChunk = 0; 
				boolean match = false;
				int totalSamples = 0;
				int j = 0; 
				int c = 0;
				for (int i = 0; i < sampleToChunk[track].length-1; i++) {
					totalSamples += (SampleChunkEntry.getFirstChunk(sampleToChunk[track][i+1])-
									 SampleChunkEntry.getFirstChunk(sampleToChunk[track][i])) * 
									 SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][i]);
					lastChunk += SampleChunkEntry.getFirstChunk(sampleToChunk[track][i+1])-
								 SampleChunkEntry.getFirstChunk(sampleToChunk[track][i]);
					if (totalSamples > out[track][0]) {
						j = (SampleChunkEntry.getFirstChunk(sampleToChunk[track][i+1])-
								   			     SampleChunkEntry.getFirstChunk(sampleToChunk[track][i]));
						while (totalSamples > out[track][0]) {
							totalSamples -= SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][i]);
							--j;
							--lastChunk;
						} 
						c = out[track][0]-totalSamples;
						chunkState[track][0] = i;
						chunkState[track][1] = j;
						DSJUtils.logln(6, track+"  chunk for time: abs.chunk: "+lastChunk+" "+i+"  inChunkCnt "+j+"  sampleNum: "+(out[track][0]%SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][i])));
						match = true;
						break;
					}
				}
				// Handles the last stsc entry for tables of one or two entries. With one entry of
				// 4 per chunk and sample 25, the chunk is 25/4 = 6 and c = 1.
				if (totalSamples < out[track][0] && !match) {
					if (sampleToChunk[track].length == 1) {
						j = out[track][0]/SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][0]);
						DSJUtils.logln(6, track+"  chunk for time: "+0+"  inChunkCnt "+j+"  sampleNum: "+(out[track][0]%SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][0])));
						lastChunk = j; c = out[track][0]%SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][0]);
						
						chunkState[track][0] = 0;
					}
					else if (sampleToChunk[track].length == 2) {						
						if (out[track][0] < (SampleChunkEntry.getFirstChunk(sampleToChunk[track][1])-
					   			     	    SampleChunkEntry.getFirstChunk(sampleToChunk[track][0])) *
					   			     	    SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][0])) {
							j = out[track][0]/SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][0]);
							DSJUtils.logln(6, track+"  chunk for time: "+0+"  inChunkCnt "+j+"  sampleNum: "+(out[track][0]%SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][0])));
							c = out[track][0]%SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][0]);
							lastChunk = out[track][0]/SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][0]);
							
							chunkState[track][0] = 0;
						}
						else {
							// Past the first run: entries (1,4) and (11,2) with sample 45 leave 5
							// samples beyond the first 40. The chunk is then 10 + 5/2 = 12, c = 1,
							// and j = 2 chunks into the second run.
							int toFirst2ndHalf = (SampleChunkEntry.getFirstChunk(sampleToChunk[track][1])-
			   			     	    				 SampleChunkEntry.getFirstChunk(sampleToChunk[track][0])) *
			   			     	    				 SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][0]); 
			   			     	    		c = (out[track][0] - toFirst2ndHalf);
							lastChunk = (SampleChunkEntry.getFirstChunk(sampleToChunk[track][1])-
			   			     			   SampleChunkEntry.getFirstChunk(sampleToChunk[track][0])) + (c/SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][1]));
							c = c%SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][1]); 
								
							j = (out[track][0] - toFirst2ndHalf)/
				     		    SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][1]); 
				     		    
				     		DSJUtils.logln(6, track+"  chunk for time: "+1+"  inChunkCnt "+(out[track][0] - toFirst2ndHalf)/SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][1])+"  sampleNum: "+((out[track][0] - toFirst2ndHalf)%SampleChunkEntry.getSamplesPerChunk(sampleToChunk[track][1])));
						 	 	
						 	chunkState[track][0] = 1;
				     	}
					}
					chunkState[track][1] = j;
				}
				// Reading resumes at the start of the chunk, so the sample index moves back by the
				// c samples before the target in that chunk.
				int offset = chunkOffsets[track][lastChunk];
				if (track == 0) {
					videoSampleIndex -= c; 
					DSJUtils.logln(6, "video, chunk offset: "+offset+" "+(lastChunk+1 < chunkOffsets[track].length ? chunkOffsets[track][lastChunk+1] : -1)+" "+videoSampleIndex);
				}
				else {
					audioSampleIndex -= c; 
					DSJUtils.logln(6, "audio, chunk offset: "+offset+" "+(lastChunk+1 < chunkOffsets[track].length ? chunkOffsets[track][lastChunk+1] : -1)+" "+audioSampleIndex);
				}
				out[track][1] = offset;
				// For video, stores the first sync sample after the target and the one before it;
				// both are 1-based stss numbers.
				if (track == 0) {
					for (int s = 0; s < syncSamples[track].length; s++) {
						if (out[track][2] == 0 && syncSamples[track][s] > out[track][0]) {
							out[track][2] = syncSamples[track][s];
							out[track][3] = syncSamples[track][s-1];
							break;
						}
					}
					DSJUtils.logln(6, track+" sampleNr.: "+out[track][0]+" fileOffset: "+out[track][1]+" next sync sample: "+out[track][2]+" prev. sync sample: "+out[track][3]);
				}
				else {
					DSJUtils.logln(6, track+" sampleNr.: "+out[track][0]+" fileOffset: "+out[track][1]);
				}
			}

			return out;
		}
		catch (Exception x) { x.printStackTrace(); }
		return null;
	}

	/**
	 * Reads the stream, parses the movie header and feeds the samples to the source filters.
	 */

	private final class ReaderThread extends Thread {
		/**
		 * The socket stream given at construction; file mode reads fileInput instead.
		 */
		private InputStream input;
		/**
		 * Where the ftyp atom, and so the MP4 data, starts in the first buffer.
		 */
		private int pendingLength, atomStart;

		/**
		 * Sets running before the thread starts, so the constructor's wait loop does not see a
		 * stopped reader.
		 */
		ReaderThread (InputStream is) {
			this.input = is;
			running = true;
		}

		/**
		 * Runs in two phases. While moovPos is below 0, each pass parses header data; after that,
		 * the sample loop reads chunk after chunk until end of data, a seek or a stop. Exceptions
		 * of a pass are printed, or ignored for a closed socket, and the loop tries again while
		 * running.
		 */
		public final void run() {
			while(running) {  
				for (;running && readCount != -1;) {
					try {
						// Each header pass starts with a fresh buffer read from the file or the
						// socket.
						if (moovPos < 0) { 
							if (fileMode) readCount = fileInput.read(readBuffer, 0, readBuffer.length);
							else readCount = input.read(readBuffer, 0, readBuffer.length);
							bytesRead += readCount;
							DSJUtils.dump(7, readBuffer, 0, readBuffer.length);
							// The ftyp atom marks the start of the MP4 data. fileOffset is set to
							// the buffer bytes from its size field on, so a 300-byte HTTP header
							// and a 1452-byte read give 1152. fileOffset thus counts positions in
							// the file and can be compared with chunk offsets.
							if ((ftypPos = DSJUtils.findFCC_BE(readBuffer, "ftyp")) > 0) { 
								atomStart = ftypPos-4;
								fileOffset = readCount-atomStart;
								atomSize = DSJUtils.readInt(readBuffer, ftypPos-4); 
								DSJUtils.logln(7, "found ftyp atom at: "+ftypPos+" type: "+DSJUtils.toFCC(DSJUtils.readInt_LE(readBuffer, ftypPos+4)));
							}
							else {
								String ret = new String(readBuffer);
								if (active) {
									if (ret.indexOf("HTTP/1.1 200 OK") == -1) {
										running = false;
										Integer.valueOf(ret.substring(ret.indexOf("Content-Length: ") + 15, ret.indexOf("\r\n", ret.indexOf("Content-Length:"))).trim()).intValue();
										serverPath = ret.substring(0, ret.indexOf("\r\n"));
										return;
									}
									try { 
										serverInfo = ret.substring(ret.toLowerCase().indexOf("server:")+7, ret.toLowerCase().indexOf("\r\n", ret.toLowerCase().indexOf("server"))).trim();
										DSJUtils.logln(3, getServerInfo());
									} catch (Exception e) {}
									continue;
								}
								active = false;
								continue;
							}
							// The bytes before the ftyp atom are the reply header, which is
							// searched for the Server and Content-Length values; 16 skips the text
							// content-length: with its space.
							byte[] header = new byte[ftypPos-4];
							System.arraycopy(readBuffer, 0, header, 0, header.length);
							String ret = new String(header);
							try { 
								serverInfo = ret.substring(ret.toLowerCase().indexOf("server:")+7, ret.toLowerCase().indexOf("\r\n", ret.toLowerCase().indexOf("server"))).trim();
								serverInfo += ", ftyp: "+DSJUtils.toFCC(DSJUtils.readInt_LE(readBuffer, ftypPos+4));
								DSJUtils.logln(5, getServerInfo()); 
							} catch (Exception e) {}
							try {
								String len = ret.substring(ret.toLowerCase().indexOf("content-len")+16, ret.toLowerCase().indexOf("\r\n", ret.toLowerCase().indexOf("content-len"))).trim();
								contentLength = Integer.parseInt(len);
							}
							catch (Exception e) {}
							// Dump mode writes everything from the ftyp atom on to the dump file
							// until end of stream. It posts a progress percentage whenever that
							// changes and the length is known, then closes the source and ends the
							// thread.
							if (dumpMode) {
								dumpStream.write(readBuffer, ftypPos-4, readBuffer.length-(ftypPos-4));
								int lastPacketRead = readBuffer.length;
								
								while (readCount != -1) {
									if (fileMode) readCount = fileInput.read(readBuffer, 0, readBuffer.length);
									else readCount = input.read(readBuffer, 0, readBuffer.length);
									try { dumpStream.write(readBuffer, 0, readCount); }
									catch (IndexOutOfBoundsException iex) { postNotification(0, 105); }
									lastPacketRead += readCount;
									if (contentLength > 0) {
										int percent =  (int)(((float)lastPacketRead/(float)contentLength)*100);
										System.out.print(lastPacketRead+" "+contentLength+"\r");
										if (percent != lastPercent) postNotification(percent, 7);
										lastPercent = percent;
									}
								}
								dumpStream.close();
								closeSource(true);
								return;
							}
							if (atomParser == null) atomParser = AtomParser.createForType(1);
							
							// With no moov in this buffer, the reader gives up after more than two
							// passes, which the constructor reports. In file mode an mdat found
							// first is skipped by seeking past its size, and its start is kept in
							// mdatAhead so the samples can be read after the moov.
							moovPos = DSJUtils.findFCC_BE(readBuffer, "moov"); 
	
							if (moovPos < 0) {
								if (chunkCount > 2) { moovAtStart = -1; running=false; return; }
								mdatPos = DSJUtils.findFCC_BE(readBuffer, "mdat"); 
								if (mdatPos > 0) {
									// A size field of 1 means a 64-bit size follows, so the
									// position moves past 8 more bytes.
									try { if (DSJUtils.readInt(readBuffer, mdatPos-4) == 1) mdatPos += 8; } catch (Exception x) {}
									int mdatSize = DSJUtils.readInt(readBuffer, mdatPos-4); 
									DSJUtils.logln(7, "moov not found, mdat at: "+mdatPos+", size: "+mdatSize);
									if (fileMode) {
										mdatAhead = mdatPos-4;
										fileInput.seek((mdatPos-4)+mdatSize);
										bytesRead = fileInput.getFilePointer();
										readCount = fileInput.read(readBuffer, 0, readBuffer.length);
										bytesRead += readCount;
										moovPos = DSJUtils.findFCC_BE(readBuffer, "moov");
									}
								}
							}
							DSJUtils.readInt(readBuffer, moovPos-4);
							DSJUtils.logln(7, "found moov atom at: "+moovPos+" size: "+atomSize);
							// The mvhd may lie in a later buffer; up to 11 further reads over the
							// reader's life are tried before it throws.
							atomOffset = DSJUtils.findFCC_BE(readBuffer, "mvhd");
	
							if (atomOffset < 0) {
								while (atomOffset < 0) {
									if (retryCount++ > 10) throw new DSJException("No 'mvhd' atom, unsupported file", -4);
									if (fileMode) readCount = fileInput.read(readBuffer, 0, readBuffer.length);
									else readCount = input.read(readBuffer, 0, readBuffer.length);
									bytesRead += readCount;
									fileOffset += readCount;
									DSJUtils.dump(6, readBuffer, 0, readBuffer.length);
									atomOffset = DSJUtils.findFCC_BE(readBuffer, "mvhd");
								}
							}
							atomSize = DSJUtils.readInt(readBuffer, atomOffset-4);
							DSJUtils.logln(7, "found mvhd atom at: "+atomOffset+" size: "+atomSize);
	
							// mvhd fields relative to its type: version and flags at +4, then the
							// creation and modification times, the time scale at +16 and the
							// duration at +20. A time scale of 600 and a duration of 36000 give
							// 60000 ms.
							timeScale = DSJUtils.readInt(readBuffer, atomOffset+16);
							duration = (int)(DSJUtils.readLong(readBuffer, atomOffset+20, 4)*1000L / timeScale);
							DSJUtils.logln(4, "timeScale: "+timeScale+", ms: "+duration);
							
							// Parses trak atoms until the mdat is found and no trak ended inside
							// the buffer.
							mdatPos = -1;
							int trakEnd = -1;		// end of a trak that lay wholly in the buffer, where the next may start
							while (mdatPos < 0 || trakEnd >= 0) {		// after a trak that ended in the buffer, the rest moved to its front is searched again
								mdatPos = DSJUtils.findFCC_BE(readBuffer, "mdat"); 
		
								// Outside a seek, once tracks were found and the buffer holds an
								// mdat but no further trak, the tables are complete.
								if (!seeking && mdatPos > 0 && trackCount > 0 && DSJUtils.findFCC_BE(readBuffer, "trak") < 0) break;
								atomOffset = DSJUtils.findFCC_BE(readBuffer, "trak");
								trakEnd = -1;
								// Each trak is copied whole into its own array, with the part
								// outside the buffer read from the stream. checkStreamLength
								// rejects sizes that are negative or longer than the content.
								if (atomOffset > 0) {
									atomSize = DSJUtils.readInt(readBuffer, atomOffset-4);
									checkStreamLength(atomSize);
									byte[] trakAtom = new byte[atomSize];
									// readPos is how many bytes of the trak, counted from its size
									// field, the buffer holds; a value above the trak size means
									// the next atom starts in the buffer too.
									readPos = readCount-((atomOffset-4));
									if (readPos > atomSize) trakEnd = atomOffset-4+atomSize;
									if (readPos < 0) continue;
									System.arraycopy(readBuffer, atomOffset-4, trakAtom, 0, Math.min(atomSize, readPos));
		
									while (readPos < trakAtom.length) {
										if (fileMode) readCount = fileInput.read(trakAtom, readPos, trakAtom.length-readPos);
										else  readCount = input.read(trakAtom, readPos, trakAtom.length-readPos);
										bytesRead += readCount;
										fileOffset += readCount;
										readPos += readCount;
									}
									DSJUtils.logln(6, "found trak atom at: "+0+" size: "+trakAtom.length);
		
									// tkhd fields relative to its type: the duration at +24 in
									// movie time scale units, and width and height at +80 and +84
									// as 16.16 fixed point.
									atomOffset = DSJUtils.findFCC_BE(trakAtom, "tkhd");
									atomSize = DSJUtils.readInt(trakAtom, atomOffset - 4);
									DSJUtils.dump(6, "found tkhd atom at: "+atomOffset+" size: "+atomSize, trakAtom, atomOffset-4, atomSize+4);
									int trackDur = DSJUtils.readInt(trakAtom, atomOffset+24);
									int tKind = 0;
		
									// On the first parse, the handler type after the tkhd decides
									// the track kind; the code then builds the media type and
									// starts the source filter. During a seek only the tables are
									// parsed again.
									if (!seeking) {
										if (DSJUtils.findFCC_BE(trakAtom, "vide") > atomOffset) {
											trackCount++;
											videoTrackFound = true;
											videoWidth = (int)DSJUtils.fromFix(DSJUtils.readInt(trakAtom, atomOffset+80));
											videoHeight = (int)DSJUtils.fromFix(DSJUtils.readInt(trakAtom, atomOffset+84));
											DSJUtils.logln(6, "Track duration "+trackDur+" width: "+videoWidth+" height: "+videoHeight);
		
											videoMediaType = new DSMediaType(0, 0, 3);
											videoMediaType.setWidth(videoWidth);
											videoMediaType.setHeight(videoHeight);
											parseTrackHeader(0, trakAtom);
											// Without an mdhd, the video track uses the movie time
											// scale.
											if (timeScales[0] == 0) timeScales[0] = MPEG4Source.this.timeScale;
											parseSampleDescription(videoMediaType, trakAtom);
				
											// Counting from the avcC type, +10 holds the SPS
											// length and +13 past the SPS holds the PPS length.
											// The format block gets, from index 16, the first six
											// payload bytes, the SPS length and SPS, then the PPS
											// length and PPS. A 25-byte SPS and a 4-byte PPS copy
											// 33 and 6 bytes.
											atomOffset = DSJUtils.findFCC_BE(trakAtom, "avcC");
											if (atomOffset != -1) {
												atomSize = DSJUtils.readInt(trakAtom, atomOffset-4);
												checkAtomSize(trakAtom, atomOffset, atomSize);
												DSJUtils.dump(6, "found avcC atom at: "+atomOffset+" size: "+atomSize, trakAtom, atomOffset-4, atomSize);
												int len1 = ((0xff & trakAtom[atomOffset+10]) << 8) | (0xff & trakAtom[atomOffset+11]);
												int len2 = ((0xff & trakAtom[atomOffset+13+len1]) << 8) | (0xff & trakAtom[atomOffset+14+len1]);
												byte[] formatInfo = new byte[16+atomSize-8-1];
								
												System.arraycopy(trakAtom, atomOffset+4, formatInfo, 16, len1+8);
												System.arraycopy(trakAtom, (atomOffset+4)+6+2+len1+1, formatInfo, 8+8+len1+8, len2+2);
												formatBuffer = new JSampleBuffer(formatInfo, 16, formatInfo.length, 0, 0, -1,  32);
												videoMediaType.setFormatBlock(formatInfo);
												
												// Parses the SPS for the size in 16-pixel units
												// minus one, so xRes 79 gives 1280. A parsed value
												// replaces the tkhd size only when that size is 0 or
												// within 10 pixels, so a tkhd height of 1080 with
												// yRes 67 and fmo 1 becomes 1088. If parsing fails,
												// the tkhd size stays.
												try {
													byte[] spsBuffer = new byte[len1+2];
													System.arraycopy(trakAtom, atomOffset+10, spsBuffer, 0, len1+2); 
													BitstreamParser bp = BitstreamParser.createForType(9);
													if (DSEnvironment.getDebugLevel() > 4) bp.parseInt(104, spsBuffer, 3, spsBuffer.length, -1);
													int xRes = bp.parseInt(104, spsBuffer, 3, spsBuffer.length, 8035);
													int yRes = bp.parseInt(104, spsBuffer, 3, spsBuffer.length, 8036);
													int fmo  = bp.parseInt(104, spsBuffer, 3, spsBuffer.length, 8037);
					
													if (xRes > 1 && (videoMediaType.getWidth() == 0 || Math.abs(videoMediaType.getWidth()-((xRes+1)<<4)) < 10)) videoMediaType.setWidth((xRes+1)<<4);
													if (yRes > 1 && (videoMediaType.getHeight() == 0 || Math.abs(videoMediaType.getHeight()-((yRes+1)<<4)*(2-fmo)) < 10)) videoMediaType.setHeight((yRes+1)<<4);
												}
												catch (Exception x) {}
											}
											else {
												// Without avcC, the format block is the stsd content
												// from the header start that BitstreamParser finds,
												// less its last three bytes, placed from index 16.
												DSJUtils.logln(3, "no avcC atom found");
												byte[] tmp = atomParser.getAtom("stsd", trakAtom, 0);
												int sz = 0;
												BitstreamParser bp = BitstreamParser.createForType(4);
												if (tmp != null && (sz = bp.getNextHeaderStart(1, tmp, 0, tmp.length)) > 0) {
													int len = 3;
													byte[] formatInfo = new byte[16+(tmp.length-len-sz)];
									
													System.arraycopy(tmp, sz, formatInfo, 16, formatInfo.length-16); 
													videoMediaType.setFormatBlock(formatInfo);
												}
											}
				
											atomOffset = DSJUtils.findFCC_BE(trakAtom, "stbl");
											if (atomOffset != -1) {
												atomSize = DSJUtils.readInt(trakAtom, atomOffset-4);
												parseTimeToSample(0, trakAtom, atomOffset);
												// The average frame time comes from track duration
												// and sample count: 6000 units at time scale 600
												// over 250 samples give 40 ms, a frame rate of 25.
												frameDuration = trackDur*(1000f/timeScale)/sampleSizes[0].length;
												videoMediaType.setFrameTime((int)frameDuration);
												videoMediaType.setFrameRate(1000f/frameDuration);
												DSJUtils.logln(6, "Frame time / rate "+(int)frameDuration+", "+1000f/frameDuration);
											}
											DSJUtils.logln(videoMediaType.toString());
											// The format buffer goes to the front of the queue so
											// the filter gets it before any sample.
											if (formatBuffer != null) {
												formatBuffer.setMediaType(videoMediaType);
												if (pendingSamples.size() == 0) pendingSamples.add(formatBuffer);
												else pendingSamples.insertElementAt(formatBuffer, 0);
											}
											
											// Runs on its own thread and may finish after the
											// reader has moved on.
											addSourceFilter(MPEG4Source.this, videoMediaType);
										}
										else if (DSJUtils.findFCC_BE(trakAtom, "soun") > atomOffset) {
											tKind = 1;
											trackCount++;
											audioTrackFound = true;
											audioMediaType = new DSMediaType(1, 0, 0);
											parseTrackHeader(1, trakAtom);
											parseSampleDescription(audioMediaType, trakAtom);
		
											atomOffset = DSJUtils.findFCC_BE(trakAtom, "stbl");
											atomSize = DSJUtils.readInt(trakAtom, atomOffset-4);
											parseTimeToSample(1, trakAtom, atomOffset);
											audioFrameTime =(int)(trackDur*(1000f/timeScale)/sampleSizes[1].length);
											audioMediaType.setFrameTime(audioFrameTime);
											DSJUtils.logln(6, "Track duration "+trackDur+" audio frametime: "+audioFrameTime);
											DSJUtils.logln(audioMediaType.toString());
											
											addSourceFilter(MPEG4Source.this, audioMediaType);
		
										}
									}
									else {
										int trackKind = -1;
										if (DSJUtils.findFCC_BE(trakAtom, "vide") > 0) trackKind = 0;
										else if (DSJUtils.findFCC_BE(trakAtom, "soun") > 0) trackKind = 1;
		
										atomOffset = DSJUtils.findFCC_BE(trakAtom, "stbl");
										atomSize = DSJUtils.readInt(trakAtom, atomOffset-4);
										parseTimeToSample(trackKind, trakAtom, atomOffset);
									}
									// Edit list entries start 12 bytes after the type, following
									// version, flags and the entry count.
									atomOffset = DSJUtils.findFCC_BE(trakAtom, "elst");
									if (atomOffset > 0) {
										atomSize = DSJUtils.readInt(trakAtom, atomOffset-4);
										int nrEntries = DSJUtils.readInt(trakAtom, atomOffset+8);
										DSJUtils.logln(6, "got an editlist, num edits: "+nrEntries);
										readEditList(tKind, trakAtom, atomOffset+12, nrEntries);
									}
								}
								// Stops once the mdat is in the buffer and nothing after a trak
								// needs searching; otherwise it keeps the unread bytes and reads
								// more.
								if (mdatPos > 0 && trakEnd < 0) break;
								int kept = trakEnd < 0 ? 0 : readCount-trakEnd;		// what follows such a trak moves to the front
								System.arraycopy(readBuffer, Math.max(trakEnd, 0), readBuffer, 0, kept);
								if (fileMode) readCount = fileInput.read(readBuffer, kept, readBuffer.length-kept);
								else readCount = input.read(readBuffer, kept, readBuffer.length-kept);
								Arrays.fill(readBuffer, kept+Math.max(readCount, 0), readBuffer.length, (byte)0);		// no atom of an earlier read is found behind this one's end
								if (readCount < 0 && mdatAhead >= 0) {		// the moov atom ended the file: back to the mdat atom
									fileInput.seek(mdatAhead);
									readCount = fileInput.read(readBuffer, 0, readBuffer.length);
									fileOffset = mdatAhead;
									mdatAhead = -1;
								}
								bytesRead += readCount;
								fileOffset +=readCount;
								// readCount then counts all valid bytes in the buffer, the kept
								// ones included.
								readCount += kept;
							}
							// A missing track gets placeholder tables whose chunk offset of
							// Integer.MAX_VALUE never wins the comparisons that pick the next
							// chunk.
							if (trackCount < 2) clearTables();
		
							// fileOffset minus the bytes from mdatPos on gives the file position
							// of the mdat type.
							DSJUtils.dump(5, "mdat, at offset: "+(fileOffset-(readCount-mdatPos)), readBuffer, 0, 16);
							
								// sometimes wide, mdat, ...
							try {
								if (DSJUtils.readInt(readBuffer, mdatPos-4) == 1) mdatPos += 8;
								byte[] tmp = atomParser.getAtom("wide", readBuffer, mdatPos+4);
								if (tmp != null) {
									mdatPos += 8;
									tmp =atomParser.getAtom("mdat", readBuffer, mdatPos);
									if (tmp != null) mdatPos += 8;
								}
							}
							catch (Exception x) { }
														
							// After a reconnect, the server's new tables are checked: a track's
							// first chunk plus the sizes of its samples must end where its second
							// chunk, or one of the other track's first two chunks, starts. A chunk
							// at 1000 with samples of 300 and 200 must be followed by a chunk at
							// 1500. If it is not, the first offset and its samples are dropped and
							// the chunk counts as done.
							if (tablesRebuilt) {
								for (int x = 0; x < sampleToChunk.length; x++) {
									int j = sampleToChunk[x][0].samplesPerChunk, t = chunkOffsets[x][0];
									for (int u = 0; u < j; u++) t += sampleSizes[x][u];				// add first chunk samples
									if (t != chunkOffsets[x][1] && t != chunkOffsets[x == 0 ? 1 : 0][0] && t != chunkOffsets[x == 0 ? 1 : 0][1]) {
										DSJUtils.logln(4, x+" - wrong entry in rebuilt chunk offset table, removing");
										for (int u = 0; u < chunkOffsets[x].length-1; u++) chunkOffsets[x][u] = chunkOffsets[x][u+1];// shift table to remove wrong
										for (int u = 0; u < sampleSizes[x].length-j; u++) sampleSizes[x][u] = sampleSizes[x][u+j];
										chunkState[x][1]++;
									}
								}
							}
							
							// Sized once from the largest sample of both tracks.
							if (sampleBuffer == null) sampleBuffer = new byte[maxSampleSize];
							// With -1, seekToSample takes the lower first chunk offset of the two
							// tracks and loads sampleInfo and samplesPerChunk for it.
							seekToSample(-1);
							DSJUtils.logln(5, "maxSampleLength: "+maxSampleSize);
		
							// File offset of the first sample of either track.
							pendingLength = Math.min(chunkOffsets[0][0], chunkOffsets[1][0]);
		
							// A reconnecting seek ends here, once the new tables are in place.
							if (seeking) {
								seeking = false;
								filterGraph.setGraphRate(1);
							}
							
							// When the first sample lies beyond what was read, the bytes up to it
							// are read and dropped, and the sample loop then starts at that
							// offset.
							if (pendingLength > fileOffset) {
								for (;pendingLength > fileOffset;) {
									if (fileMode) readCount = fileInput.read(readBuffer, 0, Math.min(readBuffer.length, pendingLength-fileOffset));
									else readCount = input.read(readBuffer, 0, Math.min(readBuffer.length, pendingLength-fileOffset));
									fileOffset += readCount;
								}
							}
							else { 
								// Otherwise the samples start right after the mdat header in the
								// buffer, since mdatPos+4 is the first payload byte.
								int bytesLeft = readCount-((mdatPos+4));
								DSJUtils.logln(5, "fileOffset "+fileOffset+", first sample at "+pendingLength+" numSamplesInChunk: "+samplesPerChunk+" mdat at "+mdatPos);
								// With one sample per chunk, a sample longer than the rest of the
								// buffer is completed from the stream and pushed. Otherwise
								// samples are cut from the buffer one after another, the last one
								// finished from the stream, and seekToSample matches each
								// following offset to a chunk.
								if (samplesPerChunk == 1) {
									if (sampleInfo[3] > bytesLeft) {
										System.arraycopy(readBuffer, mdatPos+4, sampleBuffer, 0, bytesLeft);
										readPos = bytesLeft;
									
										for (;readPos < sampleInfo[3];) {
											if (fileMode) readCount = fileInput.read(sampleBuffer, readPos, sampleInfo[3]-readPos);
											else  readCount = input.read(sampleBuffer, readPos, sampleInfo[3]-readPos);
											fileOffset += readCount;
											readPos += readCount;
										}
										
										sampleInfo[4] = isSyncSample(sampleInfo[0], videoSampleIndex);
										if (sampleInfo[0] == 0) videoSampleIndex++;
										else audioSampleIndex++;
										pushSample(sampleInfo[3]);
									}
									else {
										readPos = mdatPos+4;
										for (;readPos < readBuffer.length;) {
											if (readPos+sampleInfo[3] < readBuffer.length) System.arraycopy(readBuffer, readPos, sampleBuffer, 0, sampleInfo[3]);
											else {
												System.arraycopy(readBuffer, readPos, sampleBuffer, 0, readBuffer.length-readPos);
												
												if (fileMode) readCount = fileInput.read(sampleBuffer ,readBuffer.length-readPos, sampleInfo[3]-(readBuffer.length-readPos));
												else readCount = input.read(sampleBuffer ,readBuffer.length-readPos, sampleInfo[3]-(readBuffer.length-readPos));
												fileOffset += readCount;
											}
											readPos += sampleInfo[3];
		
											sampleInfo[4] = isSyncSample(sampleInfo[0], videoSampleIndex);
											if (sampleInfo[0] == 0) videoSampleIndex++;
											else audioSampleIndex++;
											pushSample(sampleInfo[3]);
										
											DSJUtils.dump(7, "left at "+readPos, sampleBuffer, 0, 16);
			
											if (readPos < readBuffer.length) seekToSample(sampleInfo[2]+sampleInfo[3]);
										}
									}
								}
								else {
									// With several samples per chunk, the sizes come from the stsz
									// table; after samplesPerChunk samples, seekToSample moves on
									// to the offset where the chunk's bytes end.
									readPos = (mdatPos+4);
									
									DSJUtils.logln(5, bytesLeft+" bytes left, readPos "+readPos+" "+samplesPerChunk);
									
									for (;readPos < readBuffer.length;) {
										if (chunkSampleRun >= samplesPerChunk) {
											chunkSampleRun = 0;
											seekToSample(sampleInfo[2]+chunkSamples);
											chunkSamples = 0;
										}
										chunkSampleRun++;
										
										if (sampleInfo[0] == 0) {
											sampleInfo[4] = 0;
											sampleInfo[3] = sampleSizes[0][videoSampleIndex];
											videoSampleIndex++;
										}
										else {
											sampleInfo[3] = sampleSizes[1][audioSampleIndex];
											audioSampleIndex++;
										}
										
										// The keyframe scan compares 1-based stss numbers with the
										// incremented index and stops once an entry is more than 5
										// past it.
										if (sampleInfo[0] == 0) for (int i = 0; i < syncSamples[0].length; i++) {
											if (syncSamples[0][i] == videoSampleIndex) {
												DSJUtils.logln(5, "keyframe: "+videoSampleIndex+" size: "+sampleInfo[3]);
												sampleInfo[4] = 1;
												break;
											}
											else if (syncSamples[0][i] > videoSampleIndex+5) break;
										}
										DSJUtils.logln(5, ">> "+chunkSampleRun+" "+chunkSamples+" | "+sampleInfo[0]+"  "+sampleInfo[1]+"  "+sampleInfo[2]+"  "+sampleInfo[3]+"  "+sampleInfo[4]);
		
										if (readPos+sampleInfo[3] < readBuffer.length) System.arraycopy(readBuffer, readPos, sampleBuffer, 0, sampleInfo[3]);
										else {
											System.arraycopy(readBuffer, readPos, sampleBuffer, 0, readBuffer.length-readPos);
											if (fileMode) readCount = fileInput.read(sampleBuffer ,readBuffer.length-readPos, sampleInfo[3]-(readBuffer.length-readPos));
											else readCount = input.read(sampleBuffer ,readBuffer.length-readPos, sampleInfo[3]-(readBuffer.length-readPos));
											fileOffset += readCount;
										}
		
										chunkSamples += sampleInfo[3];
										readPos += sampleInfo[3];
		
										pushSample(sampleInfo[3]);
										sampleInfo[4] = 0;
									}
								}
							}
		
							// Each header pass is counted, and more than 10 throws. The continue
							// enters the sample phase once moovPos was found.
							if (chunkCount++ > 10) throw new DSJException("No 'moov' atom, unsupported file", -4);
							continue;
						}
		
						// Waits until createGraph has handed out the filters and no seek is in
						// progress.
						for (;!graphReady || (seeking && running);) Thread.sleep(100);
						
						// Reads one sample per iteration until end of data, a seek or a stop.
						for (;running && readCount != -1 && !seeking;) {
							// Inside a chunk, the next sample follows the last one; at the end of
							// a chunk, seekToSample finds the chunk that starts at the byte after
							// it. An index past the size table falls back to the last size.
							if (samplesPerChunk > 1) {
								if (chunkSampleRun >= samplesPerChunk) {
									chunkSampleRun = 0;
									seekToSample(sampleInfo[2]+chunkSamples);
									chunkSamples = 0;
								}
								chunkSampleRun++;
	
								if (sampleInfo[0] == 0) {
									try { sampleInfo[3] = sampleSizes[0][videoSampleIndex]; } 
									catch (Exception x) { sampleInfo[3] = sampleSizes[0][sampleSizes[0].length-1]; }
									videoSampleIndex++;
								}
								else {
									try { sampleInfo[3] = sampleSizes[1][audioSampleIndex]; } 
									catch (Exception x) { sampleInfo[3] = sampleSizes[1][sampleSizes[1].length-1]; }
									audioSampleIndex++;
								}
							}
							else {
								// With one sample per chunk, every sample starts a new chunk, so
								// seekToSample looks up the offset after the current sample and
								// sets the size.
								seekToSample(sampleInfo[2]+sampleInfo[3]);
								chunkSampleRun = 1; chunkSamples = 0;			// the first sample of the chunk is read now
								if (sampleInfo[0] == 0) videoSampleIndex++;
								else audioSampleIndex++;
							}
	
							if (samplesPerChunk > 1) chunkSamples += sampleInfo[3];
								
							if (sampleInfo[0] == 0) for (int i = 0; i < syncSamples[0].length; i++) {
								if (syncSamples[0][i] == videoSampleIndex) {
									DSJUtils.logln(5, "keyframe: "+videoSampleIndex+" size: "+sampleInfo[3]);
									sampleInfo[4] = 1;
									break;
								}
								else if (syncSamples[0][i] > videoSampleIndex+5) break;
							}
							
							DSJUtils.logln(6, chunkSampleRun+" "+chunkSamples+" "+(sampleInfo[0] == 0 ? videoSampleIndex : audioSampleIndex)+" | "+sampleInfo[0]+"  "+sampleInfo[1]+"  "+sampleInfo[2]+"  "+sampleInfo[3]+"  "+sampleInfo[4]);
							// Fills the sample from the stream; a read that fails for a sample
							// larger than the buffer grows the buffer and tries again.
							readPos = 0;
							for (;readPos < sampleInfo[3] && readCount != -1 && !seeking;) {
								try {
									if (fileMode) readCount = fileInput.read(sampleBuffer, readPos, sampleInfo[3]-readPos);
									else readCount = input.read(sampleBuffer, readPos, sampleInfo[3]-readPos);
								}
								catch (Exception x) {
									if (sampleBuffer.length < sampleInfo[3]-readPos) {
										sampleBuffer = new byte[sampleInfo[3]];
										continue;
									}
								}
	
								fileOffset += readCount;
								readPos += readCount;
							}
							// A sample cut short by end of data is not pushed.
							if (readCount != -1) pushSample(sampleInfo[3]);
							sampleInfo[4] = 0;
	
							// Paces reading by the smallest queue among the filters: 50 buffered
							// samples give a 10 ms sleep when reading a file and 5 ms from HTTP.
							// When the filters cannot be asked, it assumes 25.
							int samplesQ = Integer.MAX_VALUE;
							for (int i = 0; i < trackCount; i++) {
								try { 
									samplesQ = Math.min(samplesQ, filters[i].getSamplesBuffered());
								} catch (Exception x) { samplesQ = 25; break; }
							}
							try { Thread.currentThread().sleep(samplesQ/(fileMode ? 5 : 10)); } catch (InterruptedException ix) {}
							// From HTTP, when no data arrives for about a second or the stream
							// reports its end, the stream is finished: each filter gets a one-byte
							// end sample timed 10 ms after the last video sample.
							if (!fileMode && !seeking && input.available() == 0) {
								int c = 0;
								for (; input.available() == 0 && c++ < 10; ) try { Thread.sleep(100); } catch (InterruptedException ix) {}
								if (input.available() == 0 || input.read() < 0) {
									for (int i = 0; i < filters.length; i++) 
										filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime+10, videoBufferOffset+1, -1, 128));
									sendEvent(-1); 
									running = false;
								}
							}
						}
						if (!seeking && running) {				// not when the check above ended the stream already
							DSJUtils.logln(2, "MPEG4Source - read eof 0");
				
			    			try {
					    		if (videoSource != null) {
                                    // End samples are timed 10 ms after each track's last sample,
                                    // with a frame index past the last one used.
                                    videoSource.putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime+10, videoBufferOffset+1, -1, 128));
                                }
								if (audioSource != null) {
                                    audioSource.putSample(new JSampleBuffer(new byte[1], -1, -1, audioTime+10, audioBufferOffset+1, -1, 128));
                                }

				    			sendEvent(-1);
			    			}
			    			catch (Exception x) { DSJUtils.logln(1, "MPEG4Source - cant send eos"); }
						}
					}
					catch (IndexOutOfBoundsException iex) { iex.printStackTrace();  }
					catch (Exception x) { 
						// A closed socket or stream is expected after closeSource or a
						// reconnecting seek, so it is not printed.
						if (x.toString().toLowerCase().indexOf("socket closed") >= 0 || x.toString().toLowerCase().indexOf("stream closed") >= 0) continue;
						x.printStackTrace();
					}
				}
				// Reached at end of data while still running. Closing the source clears running,
				// which ends the outer loop.
				if (running) {
					sendEvent(11);

					DSJUtils.logln(2, "MPEG4Source - read eof 2");
					if (dumpMode) {
						try { dumpStream.close(); } catch (IOException iox) {}
					}
					closeSource(true);

					try { Thread.sleep(1000); } catch (Exception x) {}
				}
			}
		}

		/**
		 * Moves to the chunk starting at seekTarget, trying video first and then audio; each table
		 * scan stops at the first offset past the target. When a chunk is found 4 bytes after the
		 * target, those 4 bytes are skipped. A track's chunks before its trackSeekOffsets entry do
		 * not match, so after a file seek each track resumes at its own chunk.
		 */
		final void seekToSample(int seekTarget) {
			DSJUtils.logln(6, "get next "+seekTarget+" vI "+videoSampleIndex+" aI "+audioSampleIndex);
			if (seekTarget < 0) seekTarget = chunkOffsets[0][0] < chunkOffsets[1][0] ? chunkOffsets[0][0] : chunkOffsets[1][0];
			sampleInfo[4] = 0;
			for (int i=0; i<chunkOffsets[0].length; i++) {
				if ((chunkOffsets[0][i] == seekTarget || chunkOffsets[0][i]-4 == seekTarget) && chunkOffsets[0][i] >= trackSeekOffsets[0]) {
					if (chunkOffsets[0][i]-4 == seekTarget) {
						DSJUtils.logln(4, "video, chunk offset error at: "+seekTarget+", should be "+chunkOffsets[0][i]);
						try { for (int x=0; x < 4; x++) if (fileMode) fileInput.read(); else input.read(); } catch (Exception x) {}

						fileOffset += 4;
					}
					sampleInfo[0] = 0; sampleInfo[1] = i; sampleInfo[2] = chunkOffsets[0][i];
					try { sampleInfo[3] = sampleSizes[0][videoSampleIndex]; } 
					catch (Exception x) { sampleInfo[3] = sampleSizes[0][sampleSizes[0].length-1]; }		
					sampleInfo[4] = 0;
					MPEG4Source.this.samplesPerChunk = nextSampleCount(0);		// the chunk's own count, also with one table entry
					chunkState[0][1]++;
	
					return;
				}
				else if (chunkOffsets[0][i] > seekTarget) break;
			}
			for (int i=0; i<chunkOffsets[1].length; i++) {
				if ((chunkOffsets[1][i] == seekTarget || chunkOffsets[1][i]-4 == seekTarget) && chunkOffsets[1][i] >= trackSeekOffsets[1]) {
					if (chunkOffsets[1][i]-4 == seekTarget) {
						DSJUtils.logln(4, "audio, chunk offset error at: "+seekTarget+", should be "+chunkOffsets[1][i]);
						try { for (int x=0; x < 4; x++) if (fileMode) fileInput.read(); else input.read(); } catch (Exception x) {}

						fileOffset += 4;
					}
					sampleInfo[0] = 1; sampleInfo[1] = i; sampleInfo[2] = chunkOffsets[1][i];
					try { sampleInfo[3] = sampleSizes[1][audioSampleIndex]; }
					catch (Exception x) { sampleInfo[3] = sampleSizes[1][sampleSizes[1].length-1]; }
					
					MPEG4Source.this.samplesPerChunk = nextSampleCount(1);		// the chunk's own count, also with one table entry
					chunkState[1][1]++;

					return;
				}
				else if (chunkOffsets[1][i] > seekTarget) break;
			}

				// no chunk starts here, skip ahead to the next chunk of either track
			int nextOffset = Integer.MAX_VALUE;
			// With target 5000, video chunks at 4800 and 5300 and an audio chunk at 5100, 100
			// bytes are skipped and the recursive call takes the audio chunk at 5100.
			for (int i=0; i<chunkOffsets[0].length; i++) if (chunkOffsets[0][i] > seekTarget) { nextOffset = chunkOffsets[0][i]; break; }
			for (int i=0; i<chunkOffsets[1].length; i++) if (chunkOffsets[1][i] > seekTarget) { nextOffset = Math.min(nextOffset, chunkOffsets[1][i]); break; }
			if (nextOffset != Integer.MAX_VALUE) DSJUtils.logln(2, "mismatch! cur.: "+seekTarget+", should be: "+nextOffset);
			else { readCount = -1; return; }		// no chunk left: end of the samples
			// Skips byte by byte through the stream, counting each byte in fileOffset.
			for (int i = 0; i < nextOffset-seekTarget; i++) { 
				try { if (fileMode) fileInput.read(); else input.read(); } catch (Exception x) {}
				fileOffset++;
			}
			seekToSample(nextOffset);
		}

		/** the start of a track's sample (0-based) in ms: the exact sum of the durations before it in the track's units, rounded once */
		private int sampleTime(int track, int sample) {
			// With entries of 10 samples of 1001 and 5 of 2002 at time scale 30000, sample 12
			// starts after 10×1001 + 2×2002 = 14014 units, which is 467 ms. Summing whole ticks in
			// a long keeps the result from drifting over many samples.
			long ticks = 0;
			for (int i = 0; i < timeToSample[track].length && sample > 0; sample -= TimeToSampleEntry.getSampleCount(timeToSample[track][i++]))
				ticks += (long)Math.min(sample, TimeToSampleEntry.getSampleCount(timeToSample[track][i]))*TimeToSampleEntry.getSampleDuration(timeToSample[track][i]);
			return (int)Math.round(ticks*1000.0/timeScales[track]);
		}

		/** 1 if the track is video and its sample (0-based) is in the sync sample table, else 0 */
		private int isSyncSample(int track, int index) {
			// stss numbers are 1-based, hence index+1. A track without stss has the placeholder
			// -1, which no sample matches.
			if (track == 0) for (int i = 0; i < syncSamples[0].length; i++) if (syncSamples[0][i] == index+1) return 1;
			return 0;
		}

		/**
		 * Returns the sample count for the chunk about to start and moves to the next stsc entry
		 * when the current run is used up. With entries (1,4) and (11,2), once chunkState counts
		 * 10 chunks the entry moves to 1 and the count resets, giving 2. Past the last entry, that
		 * entry's count applies. seekToSample increments the chunk count after this call.
		 */
		private int nextSampleCount(int type) {
			 int currentSTCEntry = chunkState[type][0];
			 int samples = 0;
			 if (currentSTCEntry+1 < sampleToChunk[type].length) {
			 	if (chunkState[type][1] == 
			 		SampleChunkEntry.getFirstChunk(sampleToChunk[type][currentSTCEntry+1])-
			 		SampleChunkEntry.getFirstChunk(sampleToChunk[type][currentSTCEntry])) {
			 		chunkState[type][0]++;
			 		chunkState[type][1] = 0;
			 	}
			 	samples = SampleChunkEntry.getSamplesPerChunk(sampleToChunk[type][chunkState[type][0]]);
			 }
			 else samples = SampleChunkEntry.getSamplesPerChunk(sampleToChunk[type][sampleToChunk[type].length-1]);
				
			 DSJUtils.logln(6, "gnsic out: "+type+" currentChunk: "+chunkState[type][0]+" cnt in chunk: "+chunkState[type][1]+", num samples: "+samples);
			 return samples;
		}
		
		
		/**
		 * Delivers the current sample. Once the graph is ready it first drains the queued buffers,
		 * waiting while a filter has no graph yet. It then times the sample from the tables and
		 * hands it to the track's filter, queuing it when that fails.
		 */
		private JSampleBuffer pushSample(int sampleLength) {
			int t;
			if (graphReady && pendingSamples.size() > 0) {
				while (pendingSamples.size() > 0) {
					// A NullPointerException while delivering ends the draining and leaves the
					// rest queued.
					if ((videoSource != null && videoSource.getGraph() == null) || 
						(audioSource != null && audioSource.getGraph() == null)) {
							try { Thread.currentThread().sleep(100); } catch (Exception x) {}
					}
					else {
						try {
							JSampleBuffer  temp = (JSampleBuffer)pendingSamples.remove(0);
							if (temp.getMediaType().getMajorType() == 0) videoSource.putSample(temp);
							else audioSource.putSample(temp);
						}
						catch (NullPointerException npx) { break; }
					}
				}
			}
			if (sampleInfo[0] == 0) {
				// The index was already incremented, so index-1 is the 0-based sample whose start
				// time is looked up.
				t = videoTime = seekBase+sampleTime(0, videoSampleIndex-1);
				// Every keyframe after the first sample repeats the format buffer half a frame
				// earlier, so 2000 ms with 40 ms frames gives 1980.
				if (sampleInfo[4] == 1 && formatBuffer != null && videoSampleIndex > 1) {
					formatBuffer.setSampleTime((int)(videoTime > 0 ? videoTime-(frameDuration/2) : 0));
					try { videoSource.putSample(formatBuffer); }
					catch (Exception x) { pendingSamples.add(formatBuffer); }
				}
			}
			else t = audioTime = seekBase+sampleTime(1, audioSampleIndex-1);
			// Frame indices count separately per track, starting at 0.
			int frameIndex = sampleInfo[0] == 0 ? videoBufferOffset++ : audioBufferOffset++;
			JSampleBuffer temp = new JSampleBuffer(sampleBuffer, 0, sampleLength, t, frameIndex, -1, sampleInfo[4]);
			temp.setMediaType(sampleInfo[0] == 0 ? videoMediaType : audioMediaType);
			try {
				if (sampleInfo[0] == 0) videoSource.putSample(temp);
				else audioSource.putSample(temp);
			}
			catch (Exception x) { pendingSamples.add(temp); }
			return temp;
		}

		/**
		 * Reads mdhd: version and flags at +4, then the times, the time scale at +16 and the
		 * duration at +20, with language and quality after them. The hdlr name starts 32 bytes
		 * into that atom, so its length is the atom size less 32.
		 */
		private void parseTrackHeader(int type, byte[] trakAtom) {
			atomOffset = DSJUtils.findFCC_BE(trakAtom, "mdhd");
			if (atomOffset > 0) {
					// mdhd
				atomSize = DSJUtils.readInt(trakAtom, atomOffset-4);
				atomOffset += 16;
				timeScales[type] = DSJUtils.readInt(trakAtom, atomOffset);
				atomOffset += 4;
				mediaDurations[type] = DSJUtils.readInt(trakAtom, atomOffset);
				atomOffset += 4;
				short language=DSJUtils.readShort(trakAtom, atomOffset);
				atomOffset += 2;
				short quality=DSJUtils.readShort(trakAtom, atomOffset);
				atomOffset += 2;
				
				DSJUtils.logln(6, type+" mediaTimeScale: "+timeScales[type]+", mediaDuration: "+mediaDurations[type]+", lang: "+language+", quality: "+quality);
			}
				// hdlr
			atomOffset = DSJUtils.findFCC_BE(trakAtom, "hdlr"); 
			if (atomOffset > 0) {
				atomSize = DSJUtils.readInt(trakAtom, atomOffset-4);
				checkAtomSize(trakAtom, atomOffset, atomSize);
				byte[] nameBuffer = new byte[atomSize-32];
				
				if (nameBuffer.length > 0) {
					System.arraycopy(trakAtom, atomOffset+28, nameBuffer, 0, nameBuffer.length);
					DSJUtils.logln(6, new String(nameBuffer));
				}
			}	
		}
		
		/**
		 * Walks the stsd entries: size, format, six reserved bytes, data reference index, version,
		 * revision and vendor, then the video or audio fields. The format is read little-endian;
		 * two values map to subtypes 85 and 255, and any other is used as is.
		 */
		private void parseSampleDescription(DSMediaType mediaType, byte[] trakAtom) {
				// first, get sample description atom and traverse list
			atomOffset = DSJUtils.findFCC_BE(trakAtom, "stsd");
			atomSize = DSJUtils.readInt(trakAtom, atomOffset-4);
			DSJUtils.dump(6, "SampleDescription: ", trakAtom, atomOffset-4, atomSize);
			int numEntries = DSJUtils.readInt(trakAtom, atomOffset+8);
			atomOffset += 12;
			for (int i = 0; i < numEntries; i++) {
				int len = DSJUtils.readInt(trakAtom, atomOffset);
				DSJUtils.logln(6, "SDSize: "+len);
				atomOffset+=4;
				int format = DSJUtils.readInt_LE(trakAtom, atomOffset);
				if (format == 0x33706D2E) mediaType.setSubType(85);
				else if (format == 0x6134706D) mediaType.setSubType(255);
				else mediaType.setSubType(format);
				DSJUtils.logln(6, "Format: "+format+" "+DSJUtils.toFCC(format));
				
				atomOffset+=8; 
				atomOffset+=2;
				DSJUtils.logln(6, "Index: "+DSJUtils.readShort(trakAtom, atomOffset));
				atomOffset+=2;
				int version = DSJUtils.readShort(trakAtom, atomOffset);
				atomOffset+=2;
				int revision = DSJUtils.readShort(trakAtom, atomOffset);
				atomOffset+=2;
				int vendor = DSJUtils.readInt(trakAtom, atomOffset);
				atomOffset+=4;

				// Video fields: the two qualities, width and height, the resolutions, data size,
				// frame count and a 32-byte compressor name, then the depth.
				if (mediaType.getMajorType() == 0) {
					int temporalQuality = DSJUtils.readInt(trakAtom, atomOffset);
					atomOffset+=4;
					int spatialQuality = DSJUtils.readInt(trakAtom, atomOffset);
					atomOffset+=4;
					
					int width = DSJUtils.readShort(trakAtom, atomOffset);
					atomOffset+=2;
					int height = DSJUtils.readShort(trakAtom, atomOffset);
					atomOffset+=2;
	
					DSJUtils.readInt(trakAtom, atomOffset);
					atomOffset+=4;
					DSJUtils.readInt(trakAtom, atomOffset);
					atomOffset+=4;
					len = DSJUtils.readInt(trakAtom, atomOffset);
					atomOffset+=4;
					int frameCount = DSJUtils.readShort(trakAtom, atomOffset);
					atomOffset+=2;
					
					atomOffset+=32;
					
					short depth = DSJUtils.readShort(trakAtom, atomOffset);
					mediaType.setBitDepth(depth);
					atomOffset+=2;
					len = DSJUtils.readShort(trakAtom, atomOffset);
				}
				else if (mediaType.getMajorType() == 1) {
					// Audio fields: the channel count (3 is stored as 6), the sample size, two
					// more 16-bit values, then the sample rate, of which the integer part of a
					// 16.16 value is read.
					short numChannels = DSJUtils.readShort(trakAtom, atomOffset);
					if (numChannels == 3) numChannels = 6;
					mediaType.setNumChannels(numChannels);
					atomOffset += 2;
	
					short bits = DSJUtils.readShort(trakAtom, atomOffset);
					mediaType.setBitDepth(bits);
					atomOffset += 2;
					
					len = DSJUtils.readShort(trakAtom, atomOffset);
					
					if (len == 0xfffe) DSJUtils.logln(6, "VBR audio");
					atomOffset += 2;
					len = DSJUtils.readShort(trakAtom, atomOffset);
					atomOffset += 2;
					
					// The sample rate serves as the track time scale only when no mdhd gave one.
					int sampleRate = (int)DSJUtils.readLong(trakAtom, atomOffset, 2);
					if (timeScales[1] == 0) timeScales[1] = sampleRate;
					mediaType.setSampleRate(sampleRate);
					atomOffset += 4;
					
					if (format == 0x33706D2E) {
						byte[] mp3Info = new byte[22];
						System.arraycopy(frameSyncBytes, 0, mp3Info, 0, 4);
						mediaType.setFormatBlock(mp3Info);
						BitstreamParser bp = BitstreamParser.createForType(3);
						mediaType.setBitRate(bp.parseInt(30, mediaType.getFormatBlock(), 3004));
					}
					else if (format == 0x6134706D) {
						// The offset of the 7 bytes taken from esds depends on the atom size, with
						// 22 for sizes not listed; the sample rate is then parsed from those
						// bytes.
						atomOffset = DSJUtils.findFCC_BE(trakAtom, "esds");
						atomSize = DSJUtils.readInt(trakAtom, atomOffset-4);
						
						byte[] esdsInfo = new byte[7];
						int skipBytes = 22;
						switch (atomSize) {
							case 50:
							case 54:
							case 51: skipBytes = 25+14; break;
							case 42: skipBytes = 25+5; break;
							case 47: skipBytes = 25+11; break;
							case 39: skipBytes = 25+5; break;
							case 44: skipBytes = 25+5; break;
						}
						System.arraycopy(trakAtom, atomOffset+skipBytes, esdsInfo, 0, esdsInfo.length);
						mediaType.setFormatBlock(esdsInfo);
						DSJUtils.dump(6, "AAC esds ", esdsInfo, 0, esdsInfo.length);
						BitstreamParser bp = BitstreamParser.createForType(5);
						mediaType.setSampleRate(bp.parseInt(2, esdsInfo, 0, esdsInfo.length, 5202));
					}

					// Version 1 entries carry 16 more bytes.
					if (version == 1) atomOffset+=16;
				}
			}
		}

		/**
		 * Parses stts, stss, stsc, stsz and stco, each searched for in the whole trak, and gives a
		 * missing table a one-entry placeholder. Returns the end of the stco atom, or offset when
		 * there is none.
		 */
		private int parseTimeToSample(int trackNr, byte[] data, final int offset) {
			atomOffset = DSJUtils.findFCC_BE(data, "stts"); 
			if (atomOffset >= 0) {
				atomSize = DSJUtils.readInt(data, atomOffset-4);
				int nrEntries = DSJUtils.readInt(data, atomOffset+8);

				DSJUtils.logln(6, "Time-to-sample atom, nr. entries: "+nrEntries);
				DSJUtils.dump(6, data, atomOffset-4, atomSize+4);
				readTimeToSample(trackNr, data, atomOffset+12, nrEntries);
			}
			else timeToSample[trackNr] = new TimeToSampleEntry[] { new TimeToSampleEntry(0, 0) };
	
			atomOffset = DSJUtils.findFCC_BE(data, "stss"); 
			if (atomOffset >= 0) {
				atomSize = DSJUtils.readInt(data, atomOffset-4);
				int nrEntries = DSJUtils.readInt(data, atomOffset+8);

				DSJUtils.logln(6, "Sync sample atom, numKeyFrames: "+nrEntries);
				DSJUtils.dump(6, data, atomOffset-4, atomSize+4);
				readSyncSamples(trackNr, data, atomOffset+12, nrEntries);
			}
			else syncSamples[trackNr] = new int[] { -1 };
	
			atomOffset = DSJUtils.findFCC_BE(data, "stsc"); 
			if (atomOffset >= 0) {
				atomSize = DSJUtils.readInt(data, atomOffset-4);
				int nrEntries = DSJUtils.readInt(data, atomOffset+8);

				DSJUtils.logln(6, "Sample-to-Chunk atom, numChunks: "+nrEntries);
				DSJUtils.dump(6, data, atomOffset-4, atomSize+4);
				readSampleToChunk(trackNr, data, atomOffset+12, nrEntries);
			}
			else sampleToChunk[trackNr] = new SampleChunkEntry[] { new SampleChunkEntry(0, 0, 0) };
	
			atomOffset = DSJUtils.findFCC_BE(data, "stsz"); 
			if (atomOffset >= 0) {
				atomSize = DSJUtils.readInt(data, atomOffset-4);
				int sampleSize = DSJUtils.readInt(data, atomOffset+8);
				int nrEntries = DSJUtils.readInt(data, atomOffset+12);
		
				DSJUtils.logln(6, "sample size atom, nr. entries: "+nrEntries+"  "+atomOffset+" "+(data.length-atomOffset));
				DSJUtils.dump(6, data, atomOffset-4, atomSize+4);
				int ret = 0;
				if (sampleSize != 0) {			// one size for all samples, no table follows
					Arrays.fill(sampleSizes[trackNr] = new int[nrEntries], sampleSize);
					maxSampleSize = Math.max(maxSampleSize, sampleSize);
				}
				else try { ret = readSampleSizes(trackNr, data, atomOffset+16, nrEntries); }
				catch (Exception x) {
					checkStreamLength((long)nrEntries<<2);
					byte[] remainingTable = new byte[nrEntries<<2];
					
					DSJUtils.dump(2, "exc. on read size: ", data, 0, data.length);
					System.arraycopy(data, atomOffset+16, remainingTable, 0, data.length-(atomOffset+16));
					readPos = data.length-(atomOffset+16);
					try {
					for (;readPos < remainingTable.length;) {
						if (fileMode) readCount = fileInput.read(remainingTable, readPos, remainingTable.length-readPos);
						else readCount = input.read(remainingTable, readPos, remainingTable.length-readPos);
						readPos += readCount;
						fileOffset +=readCount;
					}
					ret = readSampleSizes(trackNr, remainingTable, 0, nrEntries);
					if (fileMode) fileOffset += fileInput.read(readBuffer, 0, readBuffer.length);
					else fileOffset += input.read(readBuffer, 0, readBuffer.length);
					mdatPos = DSJUtils.findFCC_BE(readBuffer, "mdat");
					DSJUtils.dump(6, "2nd read: "+mdatPos, readBuffer, 0, readBuffer.length);
					}
					catch (Exception e) { e.printStackTrace(); }
				}
				// A negative result means a size of 0 or over 1000000 stopped the table read, so
				// the atom is dumped.
				if (ret < 0) DSJUtils.dump(6, "STSZ: ", data, atomOffset-4, atomSize+4);
			}
			else sampleSizes[trackNr] = new int[] { 0 };
				// chunk offset table
			atomOffset = DSJUtils.findFCC_BE(data, "stco"); 
			if (atomOffset >= 0) {
				atomSize = DSJUtils.readInt(data, atomOffset-4);
				int nrEntries = DSJUtils.readInt(data, atomOffset+8);
				
				DSJUtils.logln(6, "Chunk offset atom, nr. entries: "+nrEntries);
				DSJUtils.dump(6, data, atomOffset-4, atomSize+4);
				try { readChunkOffsets(trackNr, data, atomOffset+12, nrEntries); }
				catch (Exception x) { 
					DSJUtils.dump(2, "exc. on read chunkOffset: ", data, atomOffset, data.length-atomOffset);
					checkStreamLength((long)nrEntries<<2);
					byte[] remainingTable = new byte[nrEntries<<2];
					System.arraycopy(data, atomOffset+12, remainingTable, 0, data.length-(atomOffset+12));
					readPos = data.length-(atomOffset+12);
					try {
					for (;readPos < remainingTable.length;) {
						if (fileMode) readCount = fileInput.read(remainingTable, readPos, remainingTable.length-readPos);
						else readCount = input.read(remainingTable, readPos, remainingTable.length-readPos);
						readPos+=readCount;
						fileOffset +=readCount;
					}
					readChunkOffsets(trackNr, remainingTable, 0, nrEntries);
					}
					catch (Exception x1 ) { }
				}
			}
			else chunkOffsets[trackNr] = new int[] { Integer.MAX_VALUE };
			return atomOffset < 0 ? offset : atomOffset+atomSize;
		}

		/**
		 * Rejects lengths below 0, above Integer.MAX_VALUE, or above the content or file length
		 * when that length is known. With a 5000000-byte file, a trak size of 9000000 throws.
		 */
		private void checkStreamLength(long length) {
			long limit = contentLength;
			if (fileMode) try { limit = fileInput.length(); } catch (IOException iox) {}
			if (length < 0 || length > Integer.MAX_VALUE || (limit > 0 && length > limit)) 
				throw new DSJException("MPEG4Source: invalid atom or table size "+length, -4);
		}

		/**
		 * The atom, from its size field 4 bytes before offset, must fit inside data.
		 */
		private void checkAtomSize(byte[] data, int offset, int size) {
			if (size < 0 || offset < 4 || size > data.length-(offset-4)) 
				throw new DSJException("MPEG4Source: invalid atom size "+size, -4);
		}

		/**
		 * Checks by division so that a large count cannot overflow: 100 bytes from offset 20 allow
		 * at most 10 entries of 8 bytes.
		 */
		private void checkEntryCount(byte[] data, int offset, int nrEntries, int entrySize) {
			if (nrEntries < 0 || offset < 0 || offset > data.length || nrEntries > (data.length-offset)/entrySize) 
				throw new DSJException("MPEG4Source: invalid table entry count "+nrEntries, -4);
		}

		/**
		 * Entries of 8 bytes: sample count and sample duration.
		 */
		private void readTimeToSample(int trackNr, byte[] data, int offset, int nrEntries) {
			checkEntryCount(data, offset, nrEntries, 8);
			timeToSample[trackNr] = new TimeToSampleEntry[nrEntries];
			int cursor = offset;
			for (int i=0; i<nrEntries; i++) {
				timeToSample[trackNr][i] = new TimeToSampleEntry(
					DSJUtils.readInt(data, cursor),
					DSJUtils.readInt(data, cursor+4));
					
				cursor += 8;
			}
			for (int i=0; i < Math.min(16, nrEntries); i++) 
				DSJUtils.logln(timeToSample[trackNr][i].toString()); 
		}
			
		/**
		 * Entries of 4 bytes, each a 1-based sample number.
		 */
		private void readSyncSamples(int trackNr, byte[] data, int offset, int nrEntries) {
			checkEntryCount(data, offset, nrEntries, 4);
			syncSamples[trackNr] = new int[nrEntries];
			int cursor = offset;
			for (int i = 0; i < nrEntries; i++) {
				syncSamples[trackNr][i] = DSJUtils.readInt(data, cursor); 
				cursor += 4;
			}
		}
		
		/**
		 * Entries of 12 bytes: first chunk (1-based), samples per chunk and description index. A
		 * new table restarts chunkState at its first entry.
		 */
		private void readSampleToChunk(int trackNr, byte[] data, int offset, int nrEntries) {
			checkEntryCount(data, offset, nrEntries, 12);
			sampleToChunk[trackNr] = new SampleChunkEntry[nrEntries];
			int cursor = offset;
			for (int i = 0; i <nrEntries; i++) {
				sampleToChunk[trackNr][i] = new SampleChunkEntry(DSJUtils.readInt(data, cursor), DSJUtils.readInt(data, cursor+4), DSJUtils.readInt(data, cursor+8));
				if (i < 16) DSJUtils.logln(sampleToChunk[trackNr][i].toString()); 
				cursor += 12;
			}
			chunkState[trackNr] = new int[3];
		}

		/**
		 * 32-bit file offsets, one per chunk.
		 */
		private void readChunkOffsets(int trackNr, byte[] data, int offset, int nrEntries) {
			checkEntryCount(data, offset, nrEntries, 4);
			chunkOffsets[trackNr] = new int[nrEntries];
			int cursor = offset;
			for (int i=0; i<nrEntries; i++) {
				chunkOffsets[trackNr][i] = DSJUtils.readInt(data, cursor); 
				cursor += 4;
			}
			 DSJUtils.logln(6, "1 st chunk at "+chunkOffsets[trackNr][0]);
		}

		/**
		 * Stops at the first size that is 0 or over 1000000 and returns -1; otherwise it returns
		 * the count. maxSampleSize follows the largest size of both tracks.
		 */
		private int readSampleSizes(int trackNr, byte[] data, final int offset, int nrEntries) {
			checkEntryCount(data, offset, nrEntries, 4);
			sampleSizes[trackNr] = new int[nrEntries];
			int cursor = offset;
			for (int i=0; i<nrEntries; i++) {
				sampleSizes[trackNr][i] = DSJUtils.readInt(data, cursor); 
				if (sampleSizes[trackNr][i] == 0 || sampleSizes[trackNr][i] > 1000000) {
					DSJUtils.logln(3, "error reading size table: "+sampleSizes[trackNr][i]);
					return -1;
				}
				maxSampleSize = Math.max(maxSampleSize, sampleSizes[trackNr][i]);
				cursor += 4;
			}
			return nrEntries;
		}

		/**
		 * Entries of 12 bytes: track duration, media time and a 16.16 rate.
		 */
		private void readEditList(int trackNr, byte[] data, int offset, int nrEntries) {
			checkEntryCount(data, offset, nrEntries, 12);
			editLists[trackNr] = new EditListEntry[nrEntries];
			int cursor = offset;
			for (int i=0; i<nrEntries; i++) {
				editLists[trackNr][i] = new EditListEntry(
					DSJUtils.readInt(data, cursor),
					DSJUtils.readInt(data, cursor+4),
					DSJUtils.fromFix(DSJUtils.readInt(data, cursor+8)));
				DSJUtils.logln(editLists[trackNr][i].toString());
				cursor += 12;
			}
		}
	
		/**
		 * Gives placeholders only to a track that was not found: the loop skips video when video
		 * was found and stops at audio when audio was found.
		 */
		private void clearTables() {
			for (int i = 0; i < 2; i++) {
				if (i == 0 && videoTrackFound) continue;
				else if (i == 1 && audioTrackFound) break;
				chunkOffsets[i] = new int[] { Integer.MAX_VALUE };
				sampleSizes[i] = new int[] { 0 };
				sampleToChunk[i] = new SampleChunkEntry[] { new SampleChunkEntry(0, 0, 0) };
				syncSamples[i] = new int[] { -1 };
				timeToSample[i] = new TimeToSampleEntry[] { new TimeToSampleEntry(0, 0) };
			}
		}
	}

	/**
	 * Carries out a seek off the caller's thread; the reader checks seeking and leaves its sample
	 * loop while it is set.
	 */
	private final class SeekTask extends TimerTask {
		private int seekTime;

		private SeekTask(int seekTime) {
			this.seekTime = seekTime;
		}

		/**
		 * Pauses the graph, maps the time to chunk positions with buildSampleTable, and takes the
		 * lower of the two tracks' offsets as the point where reading resumes.
		 */
		public final void run() {
			try {
				DSJUtils.logln(6, "MPEG4, init seek: "+videoTime+"  "+audioTime+"  "+filterGraph.getTime()+" seekTo: "+seekTime);
				seeking = true;
				DSJUtils.logln(6, "current read position: "+fileOffset);
				filterGraph.setGraphRate(0);
	
				videoTime = audioTime = seekTime;
				sendEvent(10);
				int[][] table = buildSampleTable(seekTime);
	
				int seekOffset = Math.min(table[0][1], table[1][1]);
				// Always true in file mode; from HTTP, it is true when a filter has data buffered
				// beyond the target.
				boolean reFill = hasBufferedBeyond(MPEG4Source.this, seekTime);
				
				chunkSampleRun = 0; chunkSamples = 0;
				
				if (fileMode) {
					// the file is read again from the seek position, so nothing buffered stays
					for (int i = 0; i < filters.length; i++) {
						// A filter whose flushBuffers returns 0 is flushed as well, and then
						// flushBuffers is called again with the seek time.
						if (filters[i].flushBuffers((i == filters.length-1)) == 0) filters[i].flush();
						filters[i].flushBuffers(seekTime, (i == filters.length-1));
					}
					fileInput.seek(seekOffset);
					// the reader's next sample starts the chunk at seekOffset; each track resumes at its own chunk
					sampleInfo[2] = seekOffset; sampleInfo[3] = 0; chunkSampleRun = samplesPerChunk;
					// Each track skips its chunks before its own target chunk.
					trackSeekOffsets[0] = table[0][1]; trackSeekOffsets[1] = table[1][1];
					seeking = false;
					filterGraph.setGraphRate(1);
				}
				else {
					// A forward seek into data already buffered keeps the connection: the buffers
					// are flushed up to the seek time and the filters restarted.
					if (seekTime > filterGraph.getTime() && reFill) {
						seeking = true;
						for (int i = 0; i <filters.length; i++) filters[i].flushBuffers(seekTime, false);
						for (int i = 0; i <filters.length; i++) filters[i].start();
						seeking = false;
						filterGraph.setGraphRate(1);
					}
					else {
						// Otherwise the connection is dropped and every count the reader kept is
						// reset, so a new reader parses the moov the server sends for the start
						// time.
						try {
							seeking = true;
							running = false;
							socketOut.close();
							socketIn.close();
							Thread.currentThread().sleep(200);
							for (int i = 0; i < filters.length; i++) filters[i].flushBuffers(i == filters.length-1);
									// reset all relevant tables, counts, indices
							moovPos = mdatPos = -1;
							fileOffset = 0;
							chunkSamples = 0;
							chunkState[0][0] = chunkState[1][0] = chunkState[0][1] = chunkState[1][1] = 0;
							videoSampleIndex = audioSampleIndex = chunkSampleRun = samplesPerChunk = 0;
							maxSampleSize = 0;
							for (int i = 0; i < sampleInfo.length; i++) sampleInfo[i] = 0;
							
							Socket s = new Socket(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
							socketIn = s.getInputStream();
							socketOut = s.getOutputStream();
							// Tells the new reader to check the first chunk offsets of the rebuilt
							// tables.
							tablesRebuilt = true;
							seekBase = seekTime;
							new Thread(new ReaderThread(socketIn)).start();
							Thread.currentThread().sleep(100);
						}
						catch (Exception x) {x.printStackTrace(); }
	
						// The start parameter is in seconds with one decimal: 12345 ms gives
						// 12.345, which is cut to 12.3.
						String pts = String.valueOf(seekTime/1000f);
						StringBuffer buffer = new StringBuffer();
					
						buffer.append("GET ");
						// Path:
						buffer.append(url.getPath());
						buffer.append("?start="+pts.substring(0, pts.indexOf(".")+2));
						buffer.append(" HTTP/1.1"+"\r\n");
						buffer.append("Accept: */*\r\n");
						buffer.append("Host: ");
						
						// Server:
						buffer.append(url.getHost() + ":" + (url.getPort() < 0 ? 80 : url.getPort()) + "\r\n");
						buffer.append("Connection: Keep-Alive\r\n\r\n");
						
						DSJUtils.logln(6, buffer.toString());
						
						try {
							socketOut.write( buffer.toString().getBytes());
						}
						catch (Exception ex) {}
						// The filters are restarted once the request is sent.
						for (int i = 0; i < filters.length; i++) filters[i].start();
					}
				}
			}
			catch (Exception sx) { sx.printStackTrace(); }
		}
	}

	/**
	 * One stsc entry; the static getters read its fields.
	 */
	private static final class SampleChunkEntry {
		private int samplesPerChunk, firstChunk, sampleDescId;

		private SampleChunkEntry(int firstChunk, int samplesPerChunk, int sampleDescId) {
			this.firstChunk = firstChunk;
			this.samplesPerChunk = samplesPerChunk;
			this.sampleDescId = sampleDescId;
		}

		public final String toString() {
			return "STC, first chunk: "+firstChunk+" samples/chunk: "+samplesPerChunk+" sampleDescID: "+sampleDescId;
		}

		static int getSamplesPerChunk(SampleChunkEntry sce) {
			return sce.samplesPerChunk;
		}

		static int getFirstChunk(SampleChunkEntry sce) {
			return sce.firstChunk;
		}
	}

	/**
	 * One stts entry: a run of samples that share one duration in track time scale units.
	 */
	private static final class TimeToSampleEntry {
		private int sampleCount, sampleDuration;

		private TimeToSampleEntry(int sampleCount, int sampleDuration) {
			this.sampleCount = sampleCount;
			this.sampleDuration = sampleDuration;
		}

		public final String toString() {
			return "TTS, samplecount: "+sampleCount+" sample dur.: "+sampleDuration;
		}

		static int getSampleCount(TimeToSampleEntry tse) {
			return tse.sampleCount;
		}

		static int getSampleDuration(TimeToSampleEntry tse) {
			return tse.sampleDuration;
		}

	}

	/**
	 * One elst entry as read; here only its toString uses the fields.
	 */
	private final class EditListEntry {
		private int mediaTime, trackDuration;
		private float mediaRate;

		private EditListEntry(int trackDuration, int mediaTime, float mediaRate) {
			this.mediaTime = mediaTime;
			this.mediaRate = mediaRate;
			this.trackDuration = trackDuration;
		}

		public final String toString() {
			return "ELST, trackDur: "+trackDuration+" mediaTime.: "+mediaTime+" media rate.: "+mediaRate;
		}

	}
// ACCESSORS

	static DSGraph getFilterGraph(MPEG4Source arc) {
		return arc.filterGraph;
	}

	/**
	 * Used by addSourceFilter when no graph arrived within 2 s; createGraph then reuses that
	 * graph.
	 */
	static DSGraph setFilterGraph(MPEG4Source arc, DSGraph g) {
		return arc.filterGraph = g;
	}

	static boolean setTablesRebuilt(MPEG4Source arc, boolean rebuilt) {
		return arc.tablesRebuilt = true;
	}

	static InputStream setSocketIn(MPEG4Source arc, InputStream is) {
		return arc.socketIn = is;
	}

	static OutputStream setSocketOut(MPEG4Source arc, OutputStream os) {
		return arc.socketOut = os;
	}

	static URL getUrl(MPEG4Source arc) {
		return arc.url;
	}

	static int resetAudioSampleIndex(MPEG4Source arc, int newVal) {
		return arc.audioSampleIndex = 0;
	}

	static int resetVideoSampleIndex(MPEG4Source arc, int newVal) {
		return arc.videoSampleIndex = 0;
	}

	static Source getOwnerSource(MPEG4Source arc) {
		return arc.ownerSource;
	}

	static InputStream getSocketIn(MPEG4Source arc) {
		return arc.socketIn;
	}

	static OutputStream getSocketOut(MPEG4Source arc) {
		return arc.socketOut;
	}

	/**
	 * The reader that the constructor started; one started by a reconnecting seek is not stored
	 * here.
	 */
	static ReaderThread getReaderThread(MPEG4Source arc) {
		return arc.readerThread;
	}

	/**
	 * Tells SeekTask whether it may keep the connection: any filter holding data past the target
	 * is enough, and file mode always answers true.
	 */
	static boolean hasBufferedBeyond(final MPEG4Source arc, int seekTarget) {
		if (arc.fileMode) return true;
		for (int i = 0; i < arc.filters.length; i++)
			if (arc.filters[i].getMaxBufferedTime() > seekTarget) return true;
		return false;	
	}

	/**
	 * Exposes buildSampleTable, which also moves chunkState and the sample indices.
	 */
	static int[][] getSampleTableForTime(MPEG4Source arc, int seekTime) {
		return arc.buildSampleTable(seekTime);
	}

	static int getVideoTime(MPEG4Source arc) {
		return arc.videoTime;
	}

	static int setVideoTime(MPEG4Source arc, int newVal) {
		return arc.videoTime = newVal;
	}

	static int setAudioTime(MPEG4Source arc, int newVal) {
		return arc.audioTime = newVal;
	}

	static byte[] getFrameSyncBytes(MPEG4Source arc) {
		return arc.frameSyncBytes;
	}
	
	static boolean isAudioTrackFound(MPEG4Source arc) {
		return arc.audioTrackFound;
	}

	static boolean isVideoTrackFound(MPEG4Source arc) {
		return arc.videoTrackFound;
	}

	static EditListEntry[][] getEditLists(MPEG4Source arc) {
		return arc.editLists;
	}

	static int setMaxSampleSize(MPEG4Source arc, int newVal) {
		return arc.maxSampleSize = newVal;
	}

	static TimeToSampleEntry[][] getTimeToSample(MPEG4Source arc) {
		return arc.timeToSample;
	}

	static int[] getMediaDurations(MPEG4Source arc) {
		return arc.mediaDurations;
	}

	static int addAtomOffset(MPEG4Source arc, int offset) {
		return arc.atomOffset += offset;
	}

	static int setAudioFrameTime(MPEG4Source arc, int newVal) {
		return arc.audioFrameTime = newVal;
	}

	static DSMediaType setAudioMediaType(MPEG4Source arc, DSMediaType mt) {
		return arc.audioMediaType = mt;
	}

	static boolean setAudioTrackFound(MPEG4Source arc, boolean b) {
		return arc.audioTrackFound = true;
	}

	/**
	 * Builds a track's source filter on a new thread. It waits up to 2 s for createGraph's graph
	 * and creates one itself if none appears, then inserts the filter, queues it for createGraph
	 * and counts it. The order in sourceFilters is the order in which these threads finish.
	 */
	static void addSourceFilter(final MPEG4Source arc, final DSMediaType mediaType) {
		Runnable r = new Runnable() {
			public final void run() {
				long startTime = System.currentTimeMillis();
				while (getFilterGraph(arc) == null && (System.currentTimeMillis()-startTime < 2000)) {
					try { Thread.sleep(100); } catch (Exception x) {}
				}
				if (getFilterGraph(arc) == null) setFilterGraph(arc, DSGraph.createFilterGraph(0, null));
				
				DSJUtils.logln(3, "creating source filter for: "+mediaType.toString());
	
				CompressedJavaSource js = getFilterGraph(arc).insertCompressedSourceFilter(2, mediaType, getOwnerSource(arc));
				getSourceFilters(arc).add(js);
				incrementFilterCount(arc);
			}
		};
		new Thread(r).start();
	}

	static float setFrameDuration(MPEG4Source arc, float cTime) {
		return arc.frameDuration = cTime;
	}

	static JSampleBuffer setFormatBuffer(MPEG4Source arc, JSampleBuffer buffer) {
		return arc.formatBuffer = buffer;
	}

	static int[] getTimeScales(MPEG4Source arc) {
		return arc.timeScales;
	}

	static DSMediaType setVideoMediaType(MPEG4Source arc, DSMediaType mt) {
		return arc.videoMediaType = mt;
	}

	static DSMediaType getAudioMediaType(MPEG4Source arc) {
		return arc.audioMediaType;
	}

	static DSMediaType getVideoMediaType(MPEG4Source arc) {
		return arc.videoMediaType;
	}

	static int getVideoHeight(MPEG4Source arc) {
		return arc.videoHeight;
	}

	static int getVideoWidth(MPEG4Source arc) {
		return arc.videoWidth;
	}

	/**
	 * Like the other increment accessors, returns the value from before the increment.
	 */
	static int incrementTrackCount(MPEG4Source arc) {
		return arc.trackCount++;
	}

	static int incrementAudioFrameIndex(MPEG4Source arc) {
		return arc.audioBufferOffset++;
	}

	static int incrementVideoFrameIndex(MPEG4Source arc) {
		return arc.videoBufferOffset++;
	}

	static int getAudioFrameTime(MPEG4Source arc) {
		return arc.audioFrameTime;
	}

	static int incrementFileOffset(MPEG4Source arc) {
		return arc.fileOffset++;
	}

	static CompressedJavaSource getAudioSource(MPEG4Source arc) {
		return arc.audioSource;
	}

	static CompressedJavaSource getVideoSource(MPEG4Source arc) {
		return arc.videoSource;
	}

	static int getAudioTime(MPEG4Source arc) {
		return arc.audioTime;
	}

	static int getVideoBufferOffset(MPEG4Source arc) {
		return arc.videoBufferOffset;
	}

	static int getAudioBufferOffset(MPEG4Source arc) {
		return arc.audioBufferOffset;
	}

	static boolean isGraphReady(MPEG4Source arc) {
		return arc.graphReady;
	}

	static int[][] getSyncSamples(MPEG4Source arc) {
		return arc.syncSamples;
	}

	/**
	 * Adds sample bytes to the byte count of the current chunk.
	 */
	static int addChunkSamples(MPEG4Source arc, int increment) {
		return arc.chunkSamples += increment;
	}

	static int incrementChunkCount(MPEG4Source arc) {
		return arc.chunkCount++;
	}

	static int getAudioSampleIndex(MPEG4Source arc) {
		return arc.audioSampleIndex;
	}

	static int getVideoSampleIndex(MPEG4Source arc) {
		return arc.videoSampleIndex;
	}

	static int incrementChunkSampleRun(MPEG4Source arc) {
		return arc.chunkSampleRun++;
	}

	static int getChunkSamples(MPEG4Source arc) {
		return arc.chunkSamples;
	}

	static int getChunkSampleRun(MPEG4Source arc) {
		return arc.chunkSampleRun;
	}

	static int incrementAudioSampleIndex(MPEG4Source arc) {
		return arc.audioSampleIndex++;
	}

	static int incrementVideoSampleIndex(MPEG4Source arc) {
		return arc.videoSampleIndex++;
	}
	static int[] getSampleInfo(MPEG4Source arc) {
		return arc.sampleInfo;
	}

	static int getSamplesPerChunk(MPEG4Source arc) {
		return arc.samplesPerChunk;
	}

	static int getMaxSampleSize(MPEG4Source arc) {
		return arc.maxSampleSize;
	}

	static byte[] setSampleBuffer(MPEG4Source arc, byte[] buf) {
		return arc.sampleBuffer = buf;
	}

	static byte[] getSampleBuffer(MPEG4Source arc) {
		return arc.sampleBuffer;
	}

	static int[][] getChunkState(MPEG4Source arc) {
		return arc.chunkState;
	}

	static int[][] getSampleSizes(MPEG4Source arc) {
		return arc.sampleSizes;
	}

	static int[][] getChunkOffsets(MPEG4Source arc) {
		return arc.chunkOffsets;
	}

	static SampleChunkEntry[][] getSampleToChunkTable(MPEG4Source arc) {
		return arc.sampleToChunk;
	}

	static boolean isTablesRebuilt(MPEG4Source arc) {
		return arc.tablesRebuilt;
	}

	static int getFileOffset(MPEG4Source arc) {
		return arc.fileOffset;
	}

	static int addFileOffset(MPEG4Source arc, int offset) {
		return arc.fileOffset += offset;
	}

	static int setReadPos(MPEG4Source arc, int rp) {
		return arc.readPos = rp;
	}

	static int addReadPos(MPEG4Source arc, int offset) {
		return arc.readPos += offset;
	}

	static int getReadPos(MPEG4Source arc) {
		return arc.readPos;
	}

	static int getTrackCount(MPEG4Source arc) {
		return arc.trackCount;
	}

	static int getTimeScale(MPEG4Source arc) {
		return arc.timeScale;
	}

	static int setTimeScale(MPEG4Source arc, int newScale) {
		return arc.timeScale = newScale;
	}

	static int getAtomOffset(MPEG4Source arc) {
		return arc.atomOffset;
	}

	static int incrementRetryCount(MPEG4Source arc) {
		return arc.retryCount++;
	}

	static int getAtomSize(MPEG4Source arc) {
		return arc.atomSize;
	}

	static int setAtomSize(MPEG4Source arc, int size) {
		return arc.atomSize = size;
	}

	static long setBytesRead(MPEG4Source arc, long newRead) {
		return arc.bytesRead = newRead;
	}

	static int skipAtomHeader(MPEG4Source arc, int headerSize) {
		return arc.mdatPos += 8;
	}
	
	static int getMdatPos(MPEG4Source arc) {
		return arc.mdatPos;
	}

	static int setMdatPos(MPEG4Source arc, int mdatPos) {
		return arc.mdatPos = mdatPos;
	}

	static int resetMoovStatus(MPEG4Source arc, int moovStart) {
		return arc.moovAtStart = -1;
	}

	static int getChunkCount(MPEG4Source arc) {
		return arc.chunkCount;
	}

	static int setMoovPos(MPEG4Source arc, int newMoov) {
		return arc.moovPos = newMoov;
	}

	static AtomParser setAtomParser(MPEG4Source arc, AtomParser p) {
		return arc.atomParser = p;
	}

	static AtomParser getAtomParser(MPEG4Source arc) {
		return arc.atomParser;
	}

	static int getLastPercent(final MPEG4Source arc) {
		return arc.lastPercent;
	}

	static int setLastPercent(MPEG4Source arc, int newVal) {
		return arc.lastPercent = newVal;
	}

	static int getContentLength(MPEG4Source arc) {
		return arc.contentLength;
	}

	static FileOutputStream getDumpStream(MPEG4Source arc) {
		return arc.dumpStream;
	}

	static int setContentLength(MPEG4Source arc, int contentLength) {
		return arc.contentLength = contentLength;
	}

	static int setFileOffset(MPEG4Source arc, int fileOffset) {
		return arc.fileOffset = fileOffset;
	}

	static int getFtypPos(MPEG4Source arc) {
		return arc.ftypPos;
	}

	static int setFtypPos(MPEG4Source arc, int ftypPos) {
		return arc.ftypPos = ftypPos;
	}

	static long addBytesRead(MPEG4Source arc, long newVal) {
		return arc.bytesRead += newVal;
	}

	static RandomAccessFile getFileInput(MPEG4Source arc) {
		return arc.fileInput;
	}

	static byte[]  getReadBuffer(MPEG4Source arc) {
		return arc.readBuffer;
	}

	static int setReadCount(MPEG4Source arc, int newRc) {
		return arc.readCount = newRc;
	}

	static boolean isFileMode(MPEG4Source arc) {
		return arc.fileMode;
	}

	static int getMoovPos(MPEG4Source arc) {
		return arc.moovPos;
	}

	static boolean isRunning(MPEG4Source arc ) {
		return arc.running;
	}

	/**
	 * Clearing running ends the reader loops at their next check.
	 */
	static boolean setRunning(MPEG4Source arc, boolean newState) {
		return arc.running = newState;
	}
	
	static int getReadCount(MPEG4Source arc) {
		return arc.readCount;
	}

	/**
	 * createGraph waits for this count to reach trackCount.
	 */
	static int incrementFilterCount(MPEG4Source arc) {
		return arc.builtFilterCount++;
	}

	/**
	 * Filled by the addSourceFilter threads and drained by createGraph.
	 */
	static Vector getSourceFilters(MPEG4Source arc) {
		return arc.sourceFilters;
	}
}
