/*
 * Pulls a Motion-JPEG stream from an HTTP device and feeds each JPEG frame into a DirectShow graph
 * through a compressed source filter. The constructor calls connect, which opens the connection
 * and checks the content type. It then starts a FrameReader thread and blocks, polling once a
 * second, until that thread has parsed the frame dimensions and measured an average frame time. If
 * either never arrives, connect throws. After that, createGraph builds the graph from the measured
 * width, height and frame rate. Only once compressedSource is set does the reader, which shares
 * these fields with the caller's thread, start pushing samples.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class MJPGNetworkSource extends NetworkSource {
	
	private HttpURLConnection connection;
	
	private CompressedJavaSource compressedSource;
	
	private DSGraph graph;

	private boolean streaming;

	/**
	 * Intervals in ms between successive boundaries; frameCount indexes this array and
	 * updateFrameRate resets it to 0.
	 */
	private int[] frameTimes = new int[10];
	
	/**
	 * Used when the content type names no boundary; otherwise replaced by the text after
	 * "boundary=".
	 */
	private String boundary = "--myboundary";
	
	/**
	 * elapsedMillis is shared by both waits in connect, so their total stays bounded by TIMEOUT.
	 */
	private long lastFrameTime, elapsedMillis = 0;
	
	/**
	 * frameStart is -1 while no SOI (FF D8) has been found for the current frame; width and height
	 * stay -1 until the reader parses the first frame header.
	 */
	private int frameStart = -1, width = -1, height = -1, dataSize;
	
	/**
	 * averageFrameTime stays -1 until the first updateFrameRate; targetFrameRate then becomes
	 * 1000/average, e.g. 40 ms gives 25 fps.
	 */
	private float averageFrameTime = -1, targetFrameRate = 25;

	/**
	 * frameTimeSum grows by the average frame time on each boundary and becomes the sample
	 * timestamp.
	 */
	private int frameTimeSum, frameCount;
	
	/**
	 *  Reads MJPG streams from HTTP network devices.
	 */
	
	public MJPGNetworkSource(String url, PropertyChangeListener pcl) throws Exception {
		
		this.pcl = pcl;
		this.path = url;

		connect(url, null);
	}
	
	public MJPGNetworkSource(String url, String user, String password, PropertyChangeListener pcl) throws Exception {
		
		// Null credentials are rejected before any network activity.
		if (user == null || password == null) {
			throw new DSJException("Error, null username or password", -1);
		}
		
		this.pcl = pcl;
		this.path = url;

		// Joined as user:password, the string HTTP Basic authorization encodes.
		connect(url, user + ":" + password);
	}

	private void connect(String urlString, String auth) throws Exception {
	
		sendEvent(1);
		state = 4;
		
		URL url = new URL(urlString);
		
		DSJUtils.logln(2, "opening: " + url);
		
		String encoded;
		
		connection = (HttpURLConnection)url.openConnection();
		
		if(connection == null) {
			throw new DSJException("URLConnection, failed to open: "+urlString, 1);
		}
	
		if(auth != null) {
			connection.setDoInput(true);
			// The header value is "Basic " followed by the Base64 of user:password.
			encoded = new String(DSJUtils.base64encode(auth.getBytes()));
			connection.setRequestProperty("Authorization", "Basic "+encoded); 		
			connection.connect();
		}
		
		connection.setReadTimeout(TIMEOUT);
		
		if(connection.getContentType() == null) {
			throw new DSJException("URLConnection, content type is null", 1);			
		}
		
		// Accepted if either type appears anywhere in the lowercased content type.
		if(connection.getContentType().toLowerCase().indexOf("multipart/x-mixed-replace") == -1 && 
				connection.getContentType().toLowerCase().indexOf("image/jpeg") == -1) {
			throw new Exception("MJPGNetworkSource: unsupported content type: "+connection.getContentType());
		}

		// For "multipart/x-mixed-replace; boundary=frame" the boundary becomes "frame"; the reader
		// matches these bytes exactly.
		if(connection.getContentType().indexOf("boundary")>0) {
			try {
				boundary = connection.getContentType().substring(
						connection.getContentType().indexOf("boundary=")+9);
			} catch(Exception ex) {}
				
		}
		
		InputStream input;
		
		try {
			input = connection.getInputStream();	   
		} catch(Exception e) {
			throw new DSJException("URLConnection, cant open stream: "+e.toString(), 1);
		}
				
		sendEvent(2);
		
		new Thread(new FrameReader(input, boundary)).start();
		
		// Waits until the reader sets width or height, or until half of TIMEOUT has passed, in
		// one-second steps.
		while(width < 0 && height < 0 && elapsedMillis < TIMEOUT/2) {
			try {
				Thread.currentThread().sleep(1000);
			} catch(InterruptedException e) {}
			elapsedMillis += 1000;
		}	
		
		if(width<=0 || height<=0) {
			streaming = false;
			throw new Exception("MJPGNetworkSource: could not read format");
		}
		
		// Keeps waiting while no average exists yet or it exceeds one second per frame; the shared
		// elapsedMillis makes this use only the rest of TIMEOUT.
		while((averageFrameTime<0 || averageFrameTime>1000) && elapsedMillis < TIMEOUT) {
			try {
				Thread.currentThread().sleep(1000);
			} catch(InterruptedException e) {}
			elapsedMillis += 1000;
		}	
		
		if(elapsedMillis >= TIMEOUT) {
			streaming = false;
			throw new Exception("MJPGNetworkSource: connection-timeout "+TIMEOUT);
		}
	}
	
	public void closeSource(boolean wait) {
		// Returns early unless streaming; clearing the flag also ends the reader's loops.
		if (!streaming)
			return;
		
		try {
			streaming = false;
			// Disconnecting makes the reader's pending read fail with a closed-socket error, which
			// the reader does not print.
			connection.disconnect();
			compressedSource.shutDown(true);
			DSJUtils.logln(2, "MJPEGNetworkSource - closed");
			sendEvent(12);
		} catch(Exception e) {e.printStackTrace();}
	}
	
	public DSGraph createGraph(int displayMode) {
		return createGraph(displayMode, null, null);
	}
	
	public DSGraph createGraph(int displayMode, DSFilterInfo videoFilter, DSFilterInfo previewFilter) {
		graph = DSGraph.createFilterGraph(displayMode, pcl);

		// A filter named "none" is skipped; if adding one fails, a notification is posted and the
		// graph is still built.
		if (videoFilter != null && !videoFilter.getName().equalsIgnoreCase("none") && graph.addFilterToGraph(videoFilter) == null) {
			postNotification(-12, 12);
		}

		if (previewFilter != null && !previewFilter.getName().equalsIgnoreCase("none") && graph.addFilterToGraph(previewFilter) == null) {
			postNotification(-12, 12);
		}

		DSMediaType mt = new DSMediaType(0,
										 DSJUtils.subTypeFromFCC("MJPG"),
										 0);
		
		// The measured rate is clamped to at least 2 fps before it goes into the media type.
		if(targetFrameRate<2) targetFrameRate = 2;
		mt.configureVideoType(width, height, 24, targetFrameRate);
		mt.setDataSize(dataSize);
		
		// Once compressedSource is non-null, the reader starts delivering frames; frames read
		// earlier served only for measurement.
		compressedSource = graph.insertCompressedSourceFilter(2, mt, this);		
		filters = new CompressedJavaSource[] {compressedSource};
		
		graph.setupComplete();
		
		sendEvent(4);
		return graph;
	}
	
	private final class FrameReader extends Thread {
	
		/**
		 * readBuffer holds one read of up to 8192 bytes; frameBuffer starts at 48 KiB and grows
		 * when a frame does not fit.
		 */
		private byte[] readBuffer = new byte[8192], frameBuffer = new byte[8192*2*3];
		
		private byte[] boundaryBytes;
		
		private int frameLength;
		
		private InputStream input;
		
		private FrameReader(InputStream in, String boundary) {
			this.input = in;
			// streaming is set before the thread starts, so the run loop does not exit at once.
			streaming = true;
			boundaryBytes = boundary.getBytes();
		}
		
		public final void run() {
			int bytesRead, offset;
			boolean match;
			// Discards bytes already buffered so parsing starts from fresh stream data.
			try {input.skip(input.available());} catch(Exception ex){	ex.printStackTrace();}
			lastFrameTime = System.currentTimeMillis();
			offset = 0;
			bytesRead = 0;
			JSampleBuffer sample = null;
			
			while(streaming) {
				// Reads until read returns -1; the outer loop then only logs and sleeps once a
				// second until streaming is cleared.
				while(bytesRead != -1 && streaming) {
					try {
						bytesRead=input.read(readBuffer,0,readBuffer.length);
						if(bytesRead>0) {
							if(frameStart >= 0 && frameLength + bytesRead > frameBuffer.length) frameBuffer = Arrays.copyOf(frameBuffer, Math.max(frameBuffer.length<<1, frameLength + bytesRead));	// a frame larger than the buffer
							offset = -1;
							// Looks for the first full boundary inside this read only; offset
							// stays -1 when none is found.
							for (int i = 0; i < bytesRead - boundaryBytes.length; i++) { // search for boundary 
								if (readBuffer[i] == boundaryBytes[0]) {
									match = true;
									for (int j = i; j < i + boundaryBytes.length; j++) {
										if (readBuffer[j] != boundaryBytes[j - i]) {
											match = false;
											break;
										}
									}
									if (match) {
										offset = i;
										break;
									}
								}
							}
							if(offset>=0) {
								// With a frame in progress, the bytes before the boundary finish
								// it; otherwise a frame is looked for between the start of the
								// read and the boundary.
								if(frameStart >=0) {
									System.arraycopy(readBuffer, 0,frameBuffer, frameLength, offset);	
									frameLength += offset;
								} else if((frameStart = findStartOfImage(readBuffer, 0, offset)) >= 0) {   // a whole frame in this read
									System.arraycopy(readBuffer, frameStart, frameBuffer, 0, offset - frameStart);
									frameLength = offset - frameStart;
								}
								
								// Only the first parsed frame sets the format; parseDimensions
								// returns height first, then width.
								if(width<0 && height<0) {
									int[] dim = parseDimensions(frameBuffer);
									if(dim != null) {
										width = dim[1];
										height = dim[0];
										
										// dataSize is the index of the first EOI (FF D9) plus 6.
										dataSize = findEndOfImage(0, frameBuffer)+6;
										sendEvent(6);
										logFrameInfo(frameBuffer, frameLength + offset);
									}
								}
					
								frameTimes[frameCount++] = 
									(int)(System.currentTimeMillis() - lastFrameTime);

								// Averages over 10 intervals when the first is under 200 ms, else
								// over 5; a 500 ms camera is thus measured after 5 frames.
								if(frameCount == (frameTimes[0]<200 ? frameTimes.length : frameTimes.length/2)) {
									updateFrameRate();
								}
								
								lastFrameTime = System.currentTimeMillis();
								frameTimeSum += averageFrameTime;

								// A frame is sent only once the graph exists and the frame holds
								// data.
								if(compressedSource != null && compressedSource.getGraph() != null && frameLength > 0) {
									sample = new JSampleBuffer(frameBuffer, 0, frameLength, frameTimeSum, vSeqNumber++, -1, 1);
									compressedSource.putSample(sample);
									frameStart = -1;
								}
		
								// the next frame starts at the first SOI after the boundary, else in a later read
								frameStart = findStartOfImage(readBuffer, offset, bytesRead);
								
								// When no SOI follows the boundary, frameStart is -1, the copy
								// throws and frameLength is reset to 0.
								try {
									System.arraycopy(readBuffer, frameStart, frameBuffer, 0, bytesRead - frameStart);	
									frameLength = bytesRead - frameStart;
								} catch(Exception ex) {
									frameLength = 0;
								}								
							} else {	
								// No boundary here: either start a frame at the first SOI in this
								// read, or append the whole read to the current frame.
								if(frameStart<0) {
									frameStart = findStartOfImage(readBuffer, 0, bytesRead);
									if(frameStart>=0) {
										System.arraycopy(readBuffer, frameStart, frameBuffer, 0, bytesRead - frameStart);	
										frameLength = bytesRead - frameStart;
									}
								} else {
									try {
										System.arraycopy(readBuffer, 0, frameBuffer, frameLength, bytesRead);	
										frameLength += bytesRead;
									} catch(Exception ex) {}								
								}
							}
						}
					}  catch (ArrayIndexOutOfBoundsException e) {
						// On overflow, the buffer is replaced by a doubled, empty one.
						frameBuffer = new byte[frameBuffer.length<<1];
					} catch(Exception ex) {
						if(ex.toString().toLowerCase().indexOf("socket closed")<0 &&
								ex.toString().toLowerCase().indexOf("stream closed")<0) {
							ex.printStackTrace();
						}
					}
				}
				
				if(streaming) {
					DSJUtils.logln(2, "MJPGNetworkSource - read eof");
					try {Thread.sleep(1000);} catch(Exception ex) {}
				}
			}
		}
		
		private void logFrameInfo(byte[] frame, int length) {
			DSJUtils.logln(2, "JPEG frame: ");
			int start = findStartOfImage(frame, 0, length);
			int end = findEndOfImage(0, frame);
			DSJUtils.logln(2, "  headerlength: " + findHuffmanTable(frame));
			DSJUtils.logln(2, "  frame length: " + length);
			DSJUtils.logln(2, "  start code at: " + start);
			DSJUtils.logln(2, "  end code at: " + end);
			int[] dim = parseDimensions(frame);
			if(dim != null) {
				DSJUtils.logln(2, "  Dimension: " + dim[1] + " * " + dim[0]);
			}
			try {
				DSJUtils.logln(2, parseComment(frame));
			} catch(NullPointerException ex) {}
		}
		
		private void updateFrameRate() {
			int sum = 0;
			// Takes the mean of the first avgCount intervals, e.g. ten summing to 400 ms give 40
			// ms and 25 fps.
			int avgCount = frameTimes[0] > 200 ? frameTimes.length/2 : frameTimes.length; 
			for(int i=0;i<avgCount; i++)
				sum += frameTimes[i];
			averageFrameTime = (float)sum / avgCount;
			targetFrameRate = 1000/averageFrameTime;
			frameCount = 0;
		}
		
		/**
		 * Returns the index of the first FF D8 at or after from, or -1; scanning stops one byte
		 * early so that i + 1 stays in range.
		 */
		private int findStartOfImage(byte[] frameBuffer, int from, int total) {
			int last = Math.min(total, frameBuffer.length) - 1;
			for (int i = from; i < last; i++) {
		  		  if ((frameBuffer[i] & 0xff) == 0xff
		      		  && (frameBuffer[i + 1] & 0xff) == 0xd8) { // SOI
		  			  return i;
		  		  }
		  	}
		  	return -1;
		}
		
		/**
		 * The index of the first FF C4 marker, or -1, is what logFrameInfo reports as the header
		 * length.
		 */
		private int findHuffmanTable(byte[] frameBuffer) {
			for (int i=0; i < frameBuffer.length-1; i++) {
		  		  if ((frameBuffer[i] & 0xff) == 0xff
		      		  && (frameBuffer[i + 1] & 0xff) == 0xc4) {
		  			  return i;
		  		  }
		  	}
		  	return -1;
		}
		
		/**
		 * Scans the whole buffer from index 0; the total argument is not used.
		 */
		private int findEndOfImage(int total, byte[] frameBuffer) {
			for (int i = 0; i < frameBuffer.length-1; i++) {
		  		  if ((frameBuffer[i] & 0xff) == 0xff
		      		  && (frameBuffer[i + 1] & 0xff) == 0xd9) {
		  			  return i;
		  		  }
		  	}
		  	return -1;
		}
		
		/**
		 * Matches an FF C0 or FF C2 marker and reads two big-endian pairs, e.g. bytes 01 E0 02 80
		 * at i+5..i+8 give {480, 640}.
		 */
		private int[] parseDimensions(byte[] frameBuffer) {
			for (int i = 0; i < frameBuffer.length-10; i++) {
		  		  if (((frameBuffer[i] & 0xff) == 0xff
		      		  && (frameBuffer[i + 1] & 0xff) == 0xc0) ||
		      		  (((frameBuffer[i] & 0xff) == 0xff)
				      		  && (frameBuffer[i + 1] & 0xff) == 0xc2)) {		  			  
		  			  return new int[] {((frameBuffer[i + 5] & 0xFF)<<8) | (frameBuffer[i + 6] & 0xFF),
		  					  (((frameBuffer[i + 7] & 0xFF)<<8) | (frameBuffer[i + 8] & 0xFF))};
		  		  }
		  	}
		  	return null;
		}
		
		/**
		 * Sizes a byte array by the two big-endian bytes after FF FE and returns it as a String,
		 * or null when no marker exists.
		 */
		private String parseComment(byte[] frameBuffer) {
			for (int i = 0; i < frameBuffer.length-1; i++) {
		  		  if ((frameBuffer[i] & 0xff) == 0xff
		      		  && (frameBuffer[i + 1] & 0xff) == 0xfe) {
		  			  byte[] b = new byte[((frameBuffer[i + 2] & 0xFF)<<8) | (frameBuffer[i + 3] & 0xFF)];
		  			  return new String(b);
		  		  }
		  	}
		  	return null;
		}
	}

}
