/*
 * Plays an RTSP stream, or a stream described by an SDP file or a SAP announcement, by running the
 * RTSP request sequence over a TCP control socket and splitting the received RTP data into one
 * RTPChannel per media description. Opening parses the SDP into channels through
 * parseMediaDescriptions or parseSdpBody and configureChannel, and startSession then tries UDP
 * receivers first. If no UDP data arrives within tcpRolloverTimeout, startSession reconnects and
 * switches to RTP interleaved in the RTSP TCP connection. createGraph then waits until
 * createSourceFilter has been called once per channel, assembles the graph, and starts RTCP and a
 * one-second StreamWatchdog. The receiver threads, the watchdog and the seek task share channels,
 * rtcpHandler, filters, dataReceived and extendedTimeout. In TCP mode, sendRequest and TcpReceiver
 * read from the same input stream.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.src.rtp.RTCPHandler;
import de.rennotro.dsj.src.rtp.RTPChannel;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Media source for RTSP / RTP sources.
 */

public class RTSPSource extends NetworkSource {
	/**
	 * serverType is -1 until OPTIONS, DESCRIBE or a redirect reply matches a server marker.
	 * transportMode 0 means UDP and 1 means interleaved TCP. requestType tags the request in
	 * flight (0 OPTIONS, 1 DESCRIBE, 2 SETUP, 3 PLAY, 4 TEARDOWN, 10 seek) so sendRequest can
	 * adapt how it reads the reply. elapsedWaitMs is never reset, so time spent in the UDP wait in
	 * startSession also counts against the channel wait in createGraph.
	 */
	private int serverType = -1, cseqCounter = 1, elapsedWaitMs, transportMode = 0, requestType, blockSize = 4096, packetLength, defaultBufferTime = 800;
	/**
	 * receivers holds UdpReceiver threads for unicast and raw MulticastSocket objects for
	 * multicast, which is why stopReceivers tells them apart by cast. channels holds RTPChannel
	 * objects in SDP order, and a channel's index is also its position in serverPorts,
	 * destinationHosts and ttls.
	 */
	private Vector <Object> receivers = new Vector <Object>(), channels = new Vector <Object> ();
	/**
	 * userAgentHeader is appended to every request. authScheme, realm and nonce are filled from a
	 * 401 reply and used by authorizationHeader. digestUri is the path part of the URL that goes
	 * into the digest hash.
	 */
	private String userAgentHeader = "User-Agent: dsj_RTSPSource (" + DSEnvironment.getJarVersion() + ")", url, request, response, sessionId, serverHost, username, password, authScheme, realm, nonce, digestUri, ttlSuffix;
	/**
	 * described and setUpDone gate describe, setup and teardown. dataReceived is set by a
	 * UdpReceiver and ends the UDP wait. extendedTimeout is set by both receivers on incoming data
	 * and cleared by the watchdog each tick. eosSent keeps end of stream from being sent twice.
	 */
	private boolean described, setUpDone, playing, dataReceived, windowsMediaServer, multicast, live555Server, realServer, redirected, rtcpPacket,
					timestampsSynced, embeddedAudioHandled, windowsMediaUrl, sdpUrl, sapUrl, extendedTimeout, eosSent, seekPending, credentialsSet, basicAuth;
	/**
	 * serverPorts holds one RTP/RTCP pair per channel: RTP at the even index 2i and RTCP at 2i+1.
	 * ttls and destinationHosts are indexed per channel, so the UDP loops read them at i/2.
	 */
	private int[] serverPorts, ttls;
	private String[] destinationHosts;
	private RTCPHandler rtcpHandler;
	/**
	 * Base64-decoded block from a DESCRIBE reply when windowsMediaServer is set. While it is
	 * non-null, configureChannel gives no channel with codec id 149 a media type.
	 */
	private byte[] embeddedMedia;

	/**
	 * seekable is cleared for live sources. udpEnabled is false when FORCE_TCP is given, so
	 * startSession goes straight to the TCP path. interleaved becomes true once SETUP replies
	 * assign interleaved channel numbers.
	 */
	private boolean seekable = true, udpEnabled = true, interleaved;

	/**
	 * Static, so the value set through setTCPRolloverTimeout applies to every instance opened
	 * afterwards.
	 */
	private static int tcpRolloverTimeout = 3000;
	/**
	 * Both fields are static. open and parseMediaDescriptions overwrite minBufferTime for live
	 * sources, and parseSdpBody can replace localPort with the port of an SDP media line, which
	 * affects later instances too.
	 */
	private static int localPort = 8080, minBufferTime = 10000;


//--------------------------------------------------------------
	/**
	 * Opens the specified RTSP URL.
	 * @param url	rtsp url
	 * @param eventDispatcher delegate that will receive PropertyChangeEvents
	 * @throws IOException
	 */
	public RTSPSource(String url, PropertyChangeListener eventDispatcher) throws IOException {
		// With no hints, UDP is tried first, and the source is only treated as live if the SDP
		// range says so.
		open(url, 0, eventDispatcher);
	}
//--------------------------------------------------------------
	/**
	 * Opens the specified RTSP URL.
	 * @param url	rtsp url
	 * @param hints combination of buffering hints
	 * @param eventDispatcher delegate that will receive PropertyChangeEvents
	 * @throws IOException
	 */
	public RTSPSource(String url, int hints, PropertyChangeListener eventDispatcher) throws IOException {
		open(url, hints, eventDispatcher);
	}
//--------------------------------------------------------------
	private void open(String url, int hints, PropertyChangeListener eventDispatcher) throws IOException {
		this.sourceType = 5;
		state = 0;
		this.url = url;
		path = url;
		this.pcl = eventDispatcher;
		flags = hints;
		// The hint bits decide the transport and the latency mode before any network call is made.
		udpEnabled = (hints & FORCE_TCP) == 0;
		lowLatency = (hints & LIVE_SRC) != 0;

		// Live mode doubles the connection timeout, sets the static minBufferTime to the 800 ms
		// default and disables seeking. setSourceTime then returns at once.
		if (lowLatency) {
			setConnectionTimeout(TIMEOUT<<1);
			minBufferTime = defaultBufferTime;
			seekable = false;
		}

		// A non-empty agentName replaces the default User-Agent line for all following requests.
		if (agentName.length() > 0) userAgentHeader = "User-Agent: " + agentName + " (dsj_RTSP_SOURCE " + DSEnvironment.getJarVersion() + ")";
		// indexOf > 0 requires the extension to appear after the first character. A Windows Media
		// URL later makes startSession tear down the RTSP session and createGraph open the URL
		// through a filter instead.
		windowsMediaUrl = this.url.toLowerCase().indexOf(".wmv") > 0 || this.url.toLowerCase().indexOf(".asf") > 0 || this.url.toLowerCase().indexOf(".wma") > 0;
		// An .sdp path that is not an rtsp: URL is read from disk by loadSdpFile, and no RTSP
		// server is contacted.
		sdpUrl = this.url.toLowerCase().indexOf(".sdp") > 0  && this.url.toLowerCase().indexOf("rtsp:") < 0;
		// Any non-RTSP, non-SDP URL containing "sap" is treated as a multicast announcement to
		// listen for.
		sapUrl = this.url.toLowerCase().indexOf("sap") >= 0  && this.url.toLowerCase().indexOf("rtsp:") < 0  && this.url.toLowerCase().indexOf(".sdp") < 0;

		// Polls every 500 ms with no upper bound until an announcement delivers SDP. An interrupt
		// closes the listener and raises InterruptedIOException.
		if(sapUrl) {
			SAPListener sap = new SAPListener(url);
			sap.listen();
			while(sap.getSDP() == null) {
				try { Thread.sleep(500); } catch(InterruptedException e) { sap.close(); throw new InterruptedIOException("no SAP announcement"); }
			}

			this.sendEvent(1);
			// parseSdpBody also runs startSession, so the whole session starts inside this call.
			// The finally clause closes the listener even if parsing throws.
			try { parseSdpBody(sap.getSDP()); } finally { sap.close(); }
			return;
		}

		digestUri = parseUrlPart(url, 4);

		if(!sdpUrl) {
			this.sendEvent(1);
			socket = new Socket(parseUrlPart(this.url, 1), Integer.valueOf(parseUrlPart(this.url, 2)).intValue());
			in = socket.getInputStream();
			out = socket.getOutputStream();

			// startSession throws on most failures. It returns false only when DESCRIBE finds no
			// media or the TCP SETUP fails.
			if(!startSession()) throw new DSJException("error setting up RTSP session: " + errorCode, -1);
		} else loadSdpFile(url);
	}
//--------------------------------------------------------------
	/**
	 * Opens the specified RTSP URL.
	 * @param url	rtsp url
	 * @param username for authorization
	 * @param password for authorization
	 * @param hints combination of buffering hints
	 * @param eventDispatcher delegate that will receive PropertyChangeEvents
	 * @throws IOException
	 */
	public RTSPSource(String url, String username, String password, int hints, PropertyChangeListener eventDispatcher) throws IOException {
		// Same sequence as open, but with credentials stored up front. When the first DESCRIBE is
		// answered with 401, sendRequest throws the code-0 exception, and describe retries once
		// using the realm and nonce from that reply.
		this.sourceType = 5;
		state = 0;
		this.url = url;
		path = url;
		flags = hints;
		this.pcl = eventDispatcher;
		udpEnabled = (hints & FORCE_TCP) == 0;
		lowLatency = (hints & LIVE_SRC) != 0;

		if (lowLatency) {
			setConnectionTimeout(TIMEOUT<<1);
			// Same effect as the direct assignment in open: the static minBufferTime becomes 800
			// ms for every instance.
			setMinBufferTime(defaultBufferTime);
			seekable = false;
		}
		this.username = username;
		this.password = password;
		credentialsSet = true;

		if (agentName.length() > 0) userAgentHeader = "User-Agent: " + agentName + " (dsj_RTSP_SOURCE " + DSEnvironment.getJarVersion() + ")";
		windowsMediaUrl = this.url.toLowerCase().indexOf(".wmv") > 0 || this.url.toLowerCase().indexOf(".asf") > 0 || this.url.toLowerCase().indexOf(".wma") > 0;
		sdpUrl = this.url.toLowerCase().indexOf(".sdp") > 0  && this.url.toLowerCase().indexOf("rtsp:") < 0;
		sapUrl = this.url.toLowerCase().indexOf("sap") > 0 && this.url.toLowerCase().indexOf("rtsp:") < 0 && this.url.toLowerCase().indexOf(".sdp") < 0;
		if(sapUrl) {
			SAPListener sap = new SAPListener(url);
			sap.listen();
			while(sap.getSDP() == null) try { Thread.sleep(500); } catch(InterruptedException e) { sap.close(); throw new InterruptedIOException("no SAP announcement"); }

			this.sendEvent(1);
			try { parseSdpBody(sap.getSDP()); } finally { sap.close(); }
			return;
		}

		// Unlike open, a URL whose path cannot be parsed leaves digestUri null here instead of
		// failing.
		try { digestUri = parseUrlPart(url, 4); } catch(Exception e) {}

		if(!sdpUrl) {
			this.sendEvent(1);
			socket = new Socket(parseUrlPart(this.url, 1), Integer.valueOf(parseUrlPart(this.url, 2)).intValue());
			in = socket.getInputStream();
			out = socket.getOutputStream();

			if(!startSession()) throw new DSJException("error setting up RTSP session: " + errorCode, -1);
		} else loadSdpFile(url);
	}
//--------------------------------------------------------------
	/**
	 * Defines which (local!) port to start from when looking for a free port to use for data retrieval.
	 * @param port
	 */
	public static void setLocalPort(int port) {
		// In UDP mode, channel i asks for client ports localPort + 2i and localPort + 2i + 1. With
		// the default 8080, two channels use 8080-8081 and 8082-8083.
		localPort = port;
	}
//--------------------------------------------------------------
	/**
	 * Retrieves the local port from which RTCPHandler look for the first free port.
	 * @return the local port
	 */
	public int getLocalPort() {
		return localPort;
	}
//--------------------------------------------------------------
	/**
	 * Specifies the buffer size the internal source filters will operate with.
	 * @param time
	 */
	public static void setMinBufferTime(int time) {
		// Static, so it changes the value for all instances.
		minBufferTime = time;
	}
//--------------------------------------------------------------
	/**
	 * Returns the buffer size the internal source filters will operate with.
	 * @return the buffer size
	 */
	public int getMinBufferTime() {
		return minBufferTime;
	}
//--------------------------------------------------------------
	private boolean startSession() throws IOException {
		// Runs the UDP attempt first: OPTIONS, DESCRIBE and SETUP, then one receiver per channel,
		// PLAY, and a wait for data. If nothing arrives, or UDP is disabled, it tears down and
		// repeats the sequence with interleaved TCP. SDP sources come here with setUpDone already
		// set and skip all RTSP requests.
		MulticastSocket mSock;

		try{
			if(udpEnabled) {
				if(!sdpUrl) {
					this.sendEvent(2);

					String check;
					// The OPTIONS reply text is searched for server markers. The resulting
					// serverType picks the SETUP path style and the reply-reading rules in
					// sendRequest.
					if((check = options()).indexOf("WMServer") > 0) {
						windowsMediaServer = true;
						serverType = 5;
					} else if(check.indexOf("555") > 0) {
						live555Server = true;
						serverType = 2;
					} else if(check.indexOf("VStream") > 0) {
						serverType = 4;
					} else if(check.indexOf("RealServer") > 0) {
						realServer = true;
						serverType = 6;
					}
					// Cleared so that describe takes the host from Content-Base, or setup from the
					// source= parameter.
					serverHost = null;

					describe();
					if(!described) return false;
					setup();
				} else this.sendEvent(2);

				if(setUpDone) {
					// For this server and URL kind, the RTSP session is closed again and true is
					// returned. createGraph then plays the URL through a filter that reads it
					// directly.
					if(windowsMediaServer && windowsMediaUrl) {	//windows media
						try {
							teardown(true);
							socket.close();
							for(int i = 0; i < channels.size(); i++) {
								try { ((RTPChannel)channels.get(i)).close(); } catch(Exception e1) {}
							}
						} catch(Exception e) {}
						return true;
					}

					// With interleaved transport, PLAY is sent first and a TcpReceiver then parses
					// media out of the control connection.
					if(transportMode == 1) {
						play();

						Thread tcpReceiver = new Thread(new TcpReceiver());
						tcpReceiver.start();
						playing = true;

						return true;
					}

					// For a multicast server host, one MulticastSocket per channel listens on the
					// channel's RTP port and joins the group in destinationHosts.
					multicast = DSJUtils.isMulticast(serverHost);
					if(multicast) {
						for(int i = 0; i < serverPorts.length; i += 2) {
							mSock = new MulticastSocket(serverPorts[i]);

							Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
							InetAddress address = null;

							// Without a preset interface, the loop stops at the first interface
							// whose first address equals the local host address. If none matches,
							// theInterface stays on the last interface enumerated.
							if(theInterface == null) {
								while(interfaces.hasMoreElements()) {
									theInterface = interfaces.nextElement();
									try {
										Enumeration<InetAddress> enu = theInterface.getInetAddresses();
										address = enu.nextElement();
										if (address != null && address.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) break;
									} catch (Exception ignore) {  }
								}
							} else {
								Enumeration<InetAddress> iFaceAddresses = theInterface.getInetAddresses();
								address = iFaceAddresses.nextElement();
							}

							DSJUtils.log(4, "RTSP multicast, using interface: " + theInterface);

							mSock.setInterface(address);
							try {
								// The TTL is set only when the SDP connection line gave a positive
								// value.
								if(ttls[i/2] > 0) mSock.setTimeToLive(ttls[i/2]);
							} catch(Exception e) {
								DSJUtils.logln(e.toString());
							}
							this.address = InetAddress.getByName(destinationHosts[i/2]);
							mSock.joinGroup(this.address);
							DSJUtils.logln(4, "connected to: " + this.address + ", port: " + serverPorts[i] + ", ttl: " + ttls[i/2]);

							receiverThread = new UdpReceiver(mSock, i/2);
							// The socket itself is stored, not the thread, so stopReceivers closes
							// the socket. The receiver then leaves its loop on the "socket closed"
							// exception.
							receivers.add(mSock);
							receiverThread.start();
						}
					} else {
						DatagramSocket dSock;
						// i steps by two, so channel n is bound to localPort + 2n, matching the
						// client_port pair requested in SETUP. RTSP sockets are connected to the
						// server's RTP port. SDP sockets are bound to the destination address
						// instead.
						for(int i = 0; i < serverPorts.length; i += 2) {
							try {
								dSock = null;

								if(!sdpUrl) {
									dSock = new DatagramSocket(localPort + i);
									dSock.connect(InetAddress.getByName(destinationHosts[i / 2]), serverPorts[i]);
								} else dSock = new DatagramSocket(localPort + i, InetAddress.getByName(destinationHosts[i / 2]));

								receiverThread = new UdpReceiver(dSock, i / 2);
								receivers.add(receiverThread);
								receiverThread.start();
							} catch(Exception e) { e.printStackTrace(); }
						}
					}

					// PLAY is sent only after every receiver is listening, so the first packets
					// are not lost.
					if(!sdpUrl) {	//send play once the udp receivers are active
						play();
					}

					// Waits in 100 ms steps until a UdpReceiver sets dataReceived or the total
					// exceeds tcpRolloverTimeout. The default 3000 ms allows about 30 sleeps.
					while(!dataReceived) {
						try { elapsedWaitMs += 100; if(elapsedWaitMs > tcpRolloverTimeout) break; Thread.currentThread().sleep(100); } catch(Exception e) {}
					}
				}
			}

			if(!dataReceived) {
				// An SDP source has no RTSP server to renegotiate with, so a silent UDP stream
				// closes the source and fails.
				if(sdpUrl) {	//no data from sdp url
					closeSource(true);
					elapsedWaitMs = TIMEOUT;
					throw new DSJException("sdp, no data", -1);
				}

				if(setUpDone) {
					DSJUtils.logln(1, "no udp data received for " + (tcpRolloverTimeout/1000f) + " seconds, switching to tcp");
					this.sendEvent(3);
				}

				// TCP fallback: TEARDOWN, stop the UDP receivers, close the socket and channels,
				// wait 1.5 s, then reconnect. CSeq restarts at 1 and OPTIONS, DESCRIBE and SETUP
				// run again with transportMode 1.
				if(!windowsMediaServer) {	//no window media server
					if(udpEnabled) {
						try {
							teardown(true);
							stopReceivers();
							socket.close();
							for(int i = 0; i < channels.size(); i++) {
								try { ((RTPChannel)channels.get(i)).close(); } catch(Exception e1) {}
							}
						} catch(Exception e) {}
					}

					// describe returns early while described is set, and teardown does nothing
					// while setUpDone is false, so both flags must be cleared before
					// renegotiating.
					described = false;
					setUpDone = false;

					try { Thread.currentThread().sleep(1500); } catch(InterruptedException e) {}

					socket = new Socket(parseUrlPart(url, 1), Integer.valueOf(parseUrlPart(url, 2)).intValue());
					in = socket.getInputStream();
					out = socket.getOutputStream();
					if(!udpEnabled) this.sendEvent(2);

					cseqCounter = 1;
					transportMode = 1;

					options();
					describe();
					if(!described) return false;
					setup();
					if(!setUpDone) return false;
				} else stopReceivers();

				// Also reached for windowsMediaServer, where the existing connection is read as
				// interleaved TCP without a new PLAY.
				receiverThread = new TcpReceiver();
				receiverThread.start();

				if(!windowsMediaServer) play();
			}
		} catch(Exception e) { throw e; }

		playing = true;

		return true;
	}
//--------------------------------------------------------------
	/**
	 * Specifies the time in milliseconds we wait before switching over to TCP mode when there is no data coming in via UDP.
	 * @param millis milliseconds
	 */
	public static void setTCPRolloverTimeout(int millis) {
		tcpRolloverTimeout = millis;
	}
//--------------------------------------------------------------
	/**
	 * Closes the source and any associated Realtime Transport Control Protocol (RTCP), TCP or UDP connections.
	 * @param tearDown not evaluated
	 */
	public void closeSource(boolean tearDown) {
		// The order matters: deliver is cleared first so no more samples reach the filters, then
		// the channels and RTCP close, then TEARDOWN is sent without waiting. The first exception
		// skips the remaining steps and is only logged.
		try {
			deliver = false;	//stops sending to filter sources

			for(int i = 0; i < channels.size(); i++) ((RTPChannel)channels.get(i)).close();

			try { rtcpHandler.close(); } catch(Exception e1) {}

			// SDP sources never opened a control socket, so TEARDOWN and socket close are skipped
			// for them.
			if(!sdpUrl) teardown(false);
			stopReceivers();
			if(!sdpUrl) socket.close();
			if(watchdogTask != null) watchdogTask.cancel();

			DSJUtils.logln(2, "RTSPSource closed");

		    this.sendEvent(12);
		} catch(Exception e) { DSJUtils.logln(", RTSP close: " + e.toString()); }
	}
//--------------------------------------------------------------
	/**
	 * Returns the current playback time.
	 * @return the current playback time in milliseconds
	 */
	public int getSourceTime() {
		// The playback time is the largest last-sent time of any channel, and 0 when there are no
		// channels.
		sourceTime = 0;
		for (int i = 0; i < channels.size(); i++) sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());
		return sourceTime;
	}
//--------------------------------------------------------------
	/**
	 * Sets the playback time to the given value.
	 * @param ms the playback time in milliseconds to jump to
	 */
	public void setSourceTime(int ms) {
		// Each call replaces a pending SeekTask, and the task runs 1000 ms later. Calls for 10000
		// and then 20000 within that second seek only to 20000.
		if(!seekable) return;
	    if(seekTask != null) {
			seekTask.cancel();
			seekTask = null;
	    }

	    seekTask = new SeekTask(ms);
	    this.schedule(seekTask, 1000, -1);
	}
//--------------------------------------------------------------
	/**
	 * Changes the playback speed.
	 * @param rate playback rate modifier (one = normal, two = double speed etc.)
	 */
	public void setSourceRate(float rate) {
		if(!getBuffered()) return;
	}
//--------------------------------------------------------------
	/**
	 * Creates and runs a new graph.
	 * @param flags	graph flags
	 * @return the graph
	 */
	public DSGraph createGraph(int flags) {
		return createGraph(flags, null, null);
	}
//--------------------------------------------------------------
	/**
	 * Creates and runs a new graph.
	 * @param flags	graph flags
	 * @param videofx optional transform or effect
	 * @param audiofx	optional audio effect
	 * @return the graph
	 */
	public DSGraph createGraph(int flags, DSFilterInfo videofx, DSFilterInfo audiofx) {
		// A repeated call returns the existing graph after rebuilding filters from the channels
		// that have a source filter. Effects are not added to an existing graph, so requesting one
		// only posts the effect-failure notification.
		if(graph != null) {
			int i = 0;
			filters = new CompressedJavaSource[channels.size()];
			RTPChannel[] chan = new RTPChannel[channels.size()];

			for(int j = 0; j < channels.size(); j++) {
				if(((RTPChannel)channels.get(j)).getSourceFilter() != null) {
					filters[i] = ((RTPChannel)channels.get(j)).getSourceFilter();
					chan[i++] = (RTPChannel)channels.get(j);
				}
			}

			if(pcl != null) graph.addPropertyChangeListener(pcl);

			if(videofx != null || audiofx != null) postNotification(-12, 12);

			return graph;
		}
		// The graph is always created with bit 0x200 set. Whether it plays at the end depends only
		// on the caller's flags, checked against the same bit.
		graph = DSGraph.createFilterGraph(flags | 0x200, pcl);

		// A "none" effect is ignored. An effect that fails to insert posts a notification, and
		// graph building continues.
		if(videofx != null && !videofx.getName().equalsIgnoreCase("none")) if(graph.addFilterToGraph(videofx) == null) postNotification(-12, 12);
		if(audiofx != null && !audiofx.getName().equalsIgnoreCase("none")) if(graph.addFilterToGraph(audiofx) == null) postNotification(-12, 12);

		// The filter opens the URL itself. Each output pin is rendered separately, so a stream
		// with only some renderable pins still plays.
		if(windowsMediaServer && windowsMediaUrl) {
			try {
				DSFilter src = graph.addFilterToGraph(DSFilterInfo.filterInfoForName("WM ASF Reader"));
				src.setParameter("src", url);
				DSFilter.DSPin[] pins = src.getOutputs();
				for(int j = 0; j < pins.length; j++) try { src.renderPin(pins[j]); } catch(Exception onlyAudio) { }
				graph.setupComplete();
				this.sendEvent(4);
				postNotification(18, -1);
			} catch(Exception e) { }
			return graph;
		}

		// Waits in 100 ms steps until every described channel has produced a filter through
		// createSourceFilter. The limit is TIMEOUT, doubled once data has arrived
		// (extendedTimeout), and on timeout the channels built so far are used.
		while (numChannels <= 0 || channelsBuilt < numChannels) {
			try {
				Thread.currentThread().sleep(100); elapsedWaitMs += 100;
				if(elapsedWaitMs > (extendedTimeout ? TIMEOUT << 1: TIMEOUT)) {
					DSJUtils.logln(1, "RTSPSource: only " + channelsBuilt + " of " + numChannels + " ch. built!");
					break;
				}
			} catch(Exception t) {}
		}

		// Without any channel filter there is nothing to play, so the source is closed, the graph
		// disposed, and an exception thrown.
		if (channels.size() == 0 || channelsBuilt == 0) {
			this.closeSource(true);
			graph.dispose();
			throw new DSJException("RTSPSource could not resolve streams", -1);
		}

		int i = 0;
		// Sized by channelsBuilt and filled in channel order, skipping channels that never got a
		// filter.
		filters = new CompressedJavaSource[channelsBuilt];
		RTPChannel[] chan = new RTPChannel[channelsBuilt];
		for(int j = 0; j < channels.size(); j++) {
			if(((RTPChannel)channels.get(j)).getSourceFilter() != null) {
				filters[i] = ((RTPChannel)channels.get(j)).getSourceFilter();
				chan[i++] = (RTPChannel)channels.get(j);
			}
		}

		graph.setupComplete();
		// setupComplete is followed by stop, so the graph is in a known stopped state before the
		// optional play.
		graph.stop();
		this.sendEvent(4);

		// For live sources, t is the smallest newest-sample time across filters, and each filter
		// is flushed with t - 300. With newest samples at 5000 and 4200, t is 4200 and the flush
		// argument is 3900. Nothing is flushed when t is 300 or less.
		if(lowLatency) {
			int t = Integer.MAX_VALUE;
			for(int j = 0; j < filters.length; j++) {
				t = Math.min(t, filters[j].getSampleTimeAt(filters[j].getSamplesBuffered() - 1));
			}
			for(int j = 0; j < filters.length; j++) {
				if(t > 300) filters[j].flushBuffers(t - 300);
			}
		}

		if((flags & 0x200) != 0) graph.play();
		// SDP sources have no server to report to, so RTCP is never started for them.
		if(sdpUrl) return graph;

		if(rtcpHandler == null) startRtcp();
		return graph;
	}
//--------------------------------------------------------------
 	private void startRtcp() {
		// Only channels that built a filter go into the handler. It uses TCP transport when
		// interleaved, and its channels come from localPort and serverPorts. On success one report
		// is sent and the watchdog runs every 1000 ms. On failure the handler is dropped and no
		// watchdog runs.
		try {
			int i = 0;
			RTPChannel[] rtp = new RTPChannel[numChannels];
			for(int j = 0; j < channels.size(); j++) {
				if(((RTPChannel)channels.get(j)).getSourceFilter() != null) rtp[i++] = (RTPChannel)channels.get(j);
			}

			rtcpHandler = new RTCPHandler(url);
			if(transportMode == 1) rtcpHandler.setTransport(1);
			if(rtcpHandler.createRTCPChannels(localPort, serverPorts, rtp)) {
				rtcpHandler.sendRTCP(202);
				this.schedule(new StreamWatchdog(), 0, 1000);
			} else rtcpHandler = null;
		} catch(Exception e) {
			DSJUtils.logln("RTSP, createRTCPHandler: " + e.toString());
		}
	}
//--------------------------------------------------------------
	private void stopReceivers() {
		// A ClassCastException marks a multicast entry, which is closed as a socket. Unicast
		// entries are asked to shut down. The list is emptied afterwards either way.
		for(int i = 0; i < receivers.size(); i++) {
			try {
				((UdpReceiver)receivers.get(i)).shutdown();
			} catch(ClassCastException e) {
				try { ((MulticastSocket)receivers.get(i)).close(); } catch(Exception e1) {}
			}
		}

		receivers.removeAllElements();
	}
//--------------------------------------------------------------
	final boolean isInterleavedFrame(byte[] header, int offset) {
		//an interleaved frame starts with a dollar sign and the interleaved channel number, followed by the payload size and the RTP header
		if(header[0] != '$' || (header[1] >> 4) != 0  || (header[4] & 0xf0) != 128) return false;
		// The first two tests reject bytes that are not '$' and interleaved channels of 16 or
		// more. The third requires RTP version 2 with padding and extension bits clear. The marker
		// bit is then masked off to get the payload type.
		int payloadType = header[5] & 0x7f;
		// RTCP packet types 200 to 204 appear as 72 to 76 once the top bit is masked, and they are
		// always accepted.
		if(!isNotRtcpType(payloadType)) return true;
		// A media packet counts only if some channel owns it, by payload type or, after
		// interleaved SETUP, by channel number. For windowsMediaServer every packet is accepted.
		if(!windowsMediaServer) {
			if(!interleaved) return findChannelByPayload(payloadType) != null;
			else return hasInterleavedChannel(header[1]);
		} else return true;
	}
//--------------------------------------------------------------
	private static boolean isNotRtcpType(int payloadType) {
		// Payload types 72 to 76 are the masked RTCP packet types. All others are treated as
		// media.
		return !(payloadType >= 72 && payloadType <= 76);
	}
//--------------------------------------------------------------
	private boolean hasInterleavedChannel(int channel) {
		// Compares the frame's channel byte with each channel's getInterleavedChannel(true).
		for(int i = 0; i < channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getInterleavedChannel(true) == channel) return true;
		}
		return false;
	}
//--------------------------------------------------------------
	private void describe() throws IOException {
		// Repeated calls are ignored until teardown or startSession clears described.
		if(described) return;

		requestType = 1;
		numChannels = 0;
		// numChannels is reset because it is recounted below from the channels that got a media
		// type.
		request = newRequest("DESCRIBE " + url);
		request += "\r\nAccept: application/sdp\r\n" + userAgentHeader;

		if(credentialsSet) request += authorizationHeader("DESCRIBE");
		try {
			response = sendRequest(request, true);
		} catch(Exception e) {
			// A DSJException with code 0 comes from sendRequest after a 401 once credentials are
			// available. The request is rebuilt with a new CSeq and an Authorization header built
			// from the new realm and nonce, and is tried once more.
			if(e instanceof DSJException && ((DSJException)e).getErrorCode() == 0) {
				request = newRequest("DESCRIBE " + url);
				request += "\r\nAccept: application/sdp\r\n" + userAgentHeader;

				request += authorizationHeader("DESCRIBE");

				try {
					response = sendRequest(request, true);
				} catch(Exception ee) { throw ee; }
			} else throw e;
		}

		try {
			if(windowsMediaServer) embeddedMedia = decodeEmbeddedMedia(response);
			// On a 302, sendRequest sets redirected. The Location value replaces url and OPTIONS
			// plus DESCRIBE run again recursively. Any exception in this block is ignored.
			if(redirected) {
				String location = response.substring(response.indexOf("Location: ") + 10, response.indexOf("\r\n", response.indexOf("Location:")));
				DSJUtils.logln(2, "Redirect, streamlocation " + location);
				this.url = location;
				redirected = false;
				options();
				describe();
				return;
			}
		} catch(Exception e) {}

		String resp = response.toLowerCase();
		if (resp.indexOf("content-base:") != -1) {
			int start = resp.indexOf("://", resp.indexOf("content-base:")) + 3;
			if (start == 2) start = resp.indexOf("content-base:") + 14;
			int end = resp.indexOf(":", start);
			int end2 = resp.indexOf("/", start);
			if (end2 > 0 && (end2 < end || end == -1)) end = end2;
			serverHost = resp.substring(start, end);
		}

		parseMediaDescriptions(response);

		// Channels without a media type, such as skipped embedded streams, are not counted, so
		// createGraph does not wait for their filters.
		for(int i = 0; i < channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getMediaType() != null) { numChannels++; }
		}

		// Each channel starts with the Content-Base host, which may still be null. setup then
		// fills null entries from the source= parameter.
		destinationHosts = new String[channels.size()];
		ttls = new int[channels.size()];
		for(int i = 0; i < destinationHosts.length; i++) destinationHosts[i] = serverHost;
		described = channels.size() > 0;
    }
//--------------------------------------------------------------
    private void setup() throws IOException {
		// The first channel is set up without a Session header and takes the session id from the
		// reply. Every later SETUP carries that id.
		int serverBlockSize;
		if(!described) throw new IOException("Not Described!");

		requestType = 2;
		String interleavedRange = null;

		if(windowsMediaServer) {
			// For windowsMediaServer, channel 0 is not set up. Index i of the loop stores its
			// server port at i - 1.
			serverPorts = new int[channels.size() - 1];

			for(int i = 1; i < channels.size(); i++) {
				request = null;
				// A track id containing "rtx" is set up under "/video" with interleaved TCP. All
				// other tracks use UDP, with the client_port value left empty.
				if(((RTPChannel)channels.elementAt(i)).getTrackID().indexOf("rtx") < 0) {
					request = newRequest("SETUP " + url + "/" + ((RTPChannel)channels.elementAt(i)).getTrackID());
					if(sessionId != null) request += "\r\nSession: " + sessionId + "\r\n" + "TRANSPORT: RTP/AVP;unicast;client_port=" + "\r\n" + userAgentHeader;
					else request += "\r\nTRANSPORT: RTP/AVP;unicast;client_port=\r\n" + userAgentHeader;
				} else {
					request = newRequest("SETUP " + url + "/video");
					request += "\r\nSession: " + sessionId + "\r\n";
					request += "TRANSPORT: RTP/AVP/TCP;unicast;interleaved=0-1";
					request += "\r\n" + userAgentHeader;
				}
				if(credentialsSet) request += authorizationHeader("SETUP");
				response = sendRequest(request, true);

				parseSessionId(response);
				try {
					// Only the first number of "server_port=a-b" is kept. A reply without the
					// parameter leaves the entry at 0.
					String t = response.substring(response.indexOf("server_port=") + "server_port=".length(), response.indexOf(";", response.indexOf("server_port="))).trim();
					if(t.indexOf("-") > 0) t = t.split("-")[0];
					serverPorts[i - 1] = Integer.valueOf(t);
				} catch(Exception e) {}
				// The larger of the server's Blocksize and the current blockSize is kept.
				try {
					serverBlockSize = Integer.valueOf(response.substring(response.indexOf("Blocksize:") + "Blocksize:".length(), response.indexOf("\r", response.indexOf("Blocksize: "))).trim());
					blockSize = serverBlockSize > blockSize ? serverBlockSize : blockSize;
				} catch(Exception e) { e.printStackTrace(); }
			}
		} else {	//no windows media
			request = null;

			if(live555Server) request = newRequest("SETUP " + url + "/track" + ((RTPChannel)channels.elementAt(0)).getTrackID());
			else if(serverType == 6) request = newRequest("SETUP " + url + "/streamid=" + ((RTPChannel)channels.elementAt(0)).getTrackID());
			else request = newRequest("SETUP " + url + "/trackID=" + ((RTPChannel)channels.elementAt(0)).getTrackID());

			if(transportMode == 0) {
				// The first channel asks for the pair localPort and localPort+1. Later channels
				// ask for localPort+2i and localPort+2i+1.
				request += "\r\nTRANSPORT: RTP/AVP;unicast;client_port=" + String.valueOf(localPort) + "-" + String.valueOf(localPort + 1) + "\r\n" + userAgentHeader;
				if(serverType == 7) request += ";mode=play;RTP/AVC/TCP;unicast;mode=play";
			} else {
				request += "\r\nTRANSPORT: RTP/AVP/TCP;unicast;interleaved=0-1\r\n" + userAgentHeader;
			}

			if(credentialsSet) request += authorizationHeader("SETUP");
			response = sendRequest(request, true);

			// A null reply means the request could not be written. setUpDone then stays false.
			if(response == null || response.indexOf("closed") != -1) return;

			parseSessionId(response);
			if(sessionId == null) throw new IOException("Could not find session info");

			if(transportMode == 0) {
				// parseServerPorts appends one pair per call, so after n SETUPs serverPorts has 2n
				// entries in channel order.
				serverPorts = parseServerPorts(response);
				if(serverHost == null) {
					// Used when DESCRIBE had no Content-Base: the host comes from the source=
					// parameter of the transport reply.
					serverHost = response.substring(response.indexOf("source=") + "source=".length(), response.indexOf(";", response.indexOf("source="))).trim();
					for(int i = 0; i < destinationHosts.length; i++) {
						if(destinationHosts[i] == null) destinationHosts[i] = serverHost;
					}
				}
			} else if(response.indexOf("ssrc") < 0) {
				// Reads the three characters after "interleaved=", so "interleaved=0-1" sets
				// channels 0 and 1.
				interleavedRange = response.substring(response.indexOf("interleaved=") + 12, response.indexOf("interleaved=") + 15);
				((RTPChannel)channels.get(0)).setInterleavedChannels(Integer.parseInt(interleavedRange.split("-")[0]), Integer.parseInt(interleavedRange.split("-")[1]));
			}

			interleavedRange = null;
			for(int i = 1; i < channels.size(); i++) {
				request = null;

				if(live555Server) request = newRequest("SETUP " + url + "/track" + ((RTPChannel)channels.elementAt(i)).getTrackID());
				else if(serverType == 6) request = newRequest("SETUP " + url + "/streamid=" + ((RTPChannel)channels.elementAt(i)).getTrackID());
				else request = newRequest("SETUP " + url + "/trackID=" + ((RTPChannel)channels.elementAt(i)).getTrackID());
				request += "\r\nSession: " + sessionId + "\r\n";

				if(transportMode == 0) {
					// For i = 1 and localPort 8080 the request carries client_port=8082-8083. In
					// TCP mode it carries interleaved=2-3.
					request += "TRANSPORT: RTP/AVP;unicast;client_port=" + String.valueOf(localPort + (i << 1)) + "-" + String.valueOf(localPort + (i << 1) + 1);
					if(serverType == 7) request += ";mode=play;RTP/AVC/TCP;unicast;mode=play";
				} else {
					request += "TRANSPORT: RTP/AVP/TCP;unicast;interleaved=";
					request += String.valueOf(i << 1) + "-" + String.valueOf((i << 1) + 1);
				}

				request += "\r\n" + userAgentHeader;

				if(credentialsSet) request += authorizationHeader("SETUP");
				response = sendRequest(request, true);

				if(transportMode == 0) serverPorts = parseServerPorts(response);
				else {
					if(response.indexOf("ssrc") < 0) {
						interleavedRange = response.substring(response.indexOf("interleaved=") + 12, response.indexOf("interleaved=") + 15);
						((RTPChannel)channels.get(i)).setInterleavedChannels(Integer.parseInt(interleavedRange.split("-")[0]), Integer.parseInt(interleavedRange.split("-")[1]));
					}
				}
			}
		    // The array is built only when some channel reports a non-zero interleaved number. In
		    // that case the RTCP handler for interleaved RTCP is created here rather than in
		    // startRtcp.
		    int[] interleavedChannels = null;
		    for(int i = 0; i < channels.size(); i++) {
		    	RTPChannel chan = (RTPChannel)channels.get(i);
		    	if(chan.getInterleavedChannel(false) != 0 && interleavedChannels == null) interleavedChannels = new int[channels.size()];
		    	if(interleavedChannels != null) interleavedChannels[i] = chan.getInterleavedChannel(false);
		    }
		    if(interleavedChannels != null) {
		    	interleaved = true;
		    	RTPChannel[] rt = new RTPChannel[channels.size()];
		    	channels.copyInto(rt);
		    	rtcpHandler = new RTCPHandler(interleavedChannels, rt);
		    }
		}

		setUpDone = true;
    }
//--------------------------------------------------------------
    private void play() throws IOException {
		// PLAY always asks for the range from zero. Seeking uses seekTo, which sends its own PLAY
		// with a start time.
		requestType = 3;

		request = newRequest("PLAY " + url);
		request += "\r\nSession: " + sessionId;
		request += "\r\nRange: npt=0.000-";
		request += "\r\n" + userAgentHeader;

		if(credentialsSet) request += authorizationHeader("PLAY");
		// In TCP mode sendRequest reports success for this request whatever the reply says,
		// because media frames may already follow it on the socket.
		sendRequest(request, true);
    }
//--------------------------------------------------------------
    private String options() throws IOException {
		// The raw reply is returned so startSession can detect the server type from it.
		requestType = 0;

		request = newRequest("OPTIONS " + url);

		request += "\r\n" + userAgentHeader;
		return sendRequest(request, true);
    }
//--------------------------------------------------------------
    private void teardown(boolean waitForResponse) throws IOException {
		// Does nothing unless setup completed. Afterwards all three flags are cleared so a new
		// describe and setup run from the start.
		if(!setUpDone) return;
		requestType = 4;

		this.request = this.newRequest("TEARDOWN " + this.url);
		this.request += "\r\nSession: " + this.sessionId;
		this.request += "\r\n" + this.userAgentHeader;
		if(this.credentialsSet) {
		    this.request += this.authorizationHeader("TEARDOWN");
		}

		this.sendRequest(this.request, waitForResponse);
		playing = false;
		setUpDone = false;
		described = false;
    }
//--------------------------------------------------------------
    private String sendRequest(String request, boolean waitForResponse) throws IOException {
		// Replies are read in chunks of up to 1500 bytes. Longer ones are joined in the loops
		// below.
		byte[] response = new byte[1500];

		//credentials are not written to the log
		String loggedRequest = request;
		// Callers add Authorization last, so cutting from that header onward masks only the
		// credentials.
		int authIndex = loggedRequest == null ? -1 : loggedRequest.indexOf("\r\nAuthorization:");
		if(authIndex >= 0) loggedRequest = loggedRequest.substring(0, authIndex) + "\r\nAuthorization: ***";

		DSJUtils.logln(2, ">> - to server ");
		DSJUtils.logln(2, loggedRequest + "\r\n");

		try {
		    // A blank line ends the request. A write failure returns null, and is logged unless
		    // the socket was closed.
		    out.write((request + "\r\n" + "\r\n").getBytes());
		} catch(IOException e) {
		   if(e.toString().indexOf("socket closed") == -1) DSJUtils.logln("RTSPSource execute: " + e.toString());
		   return null;
		}

		// This marker text is what setup's check for "closed" matches when no reply is awaited.
		if(!waitForResponse) return "connection closed";

		String getResponse = null;
		int len;
		long timeOut = System.currentTimeMillis();

		//wait for first bytes to arrive
		while(in.available() < 0 && System.currentTimeMillis() - timeOut < 5000) {
		    try { Thread.currentThread().sleep(100); } catch(Exception e) {}
		}
		if(System.currentTimeMillis() - timeOut > 5000) throw new DSJException("dsj_RTSPSource: Error, no server response", -1);

		// DESCRIBE replies from these two server kinds are read until the text after "v=" reaches
		// Content-Length. With Content-Length 900 and 400 characters after "v=" so far, the reader
		// keeps reading.
		if(requestType == 1 && (windowsMediaServer || realServer)) {
		    len = in.read(response);

		    getResponse = new String(response, 0, len);

		    int contentIndex = 0;
		    try {
			    contentIndex = getResponse.toLowerCase().indexOf("content-length: ") + "content-length: ".length();
				int contentLength;
				if(requestType == 1 && getResponse.toLowerCase().indexOf("content-length: ") > 0) {
					contentLength = Integer.valueOf(getResponse.substring(contentIndex, getResponse.indexOf("\r", contentIndex)));
				    if((getResponse.length() - getResponse.indexOf("v=")) < contentLength) {
					timeOut = System.currentTimeMillis();
					while(getResponse.length() - getResponse.indexOf("v=") < contentLength) {
					    while(in.available() < 0 && System.currentTimeMillis() - timeOut < 1000) {
						try { Thread.currentThread().sleep(100); } catch(Exception e) {}
					    }

					    len = in.read(response);
					    getResponse += new String(response, 0, len);
					}
				    }
				}
		    } catch(Exception e) {}
		} else {
		    // A negative read means the server closed the connection. Reading continues while a
		    // chunk fills the whole buffer. For serverType 6 before PLAY, it also continues while
		    // the last 10 characters hold no line break.
		    len = in.read(response);
		    if(len < 0) throw new DSJException("dsj_RTSPSource: Error, no server response", -1);

		    getResponse = new String(response, 0, len);

		    if(len == response.length || getResponse.indexOf("\r\n", getResponse.length() - 10) < 0) {
				timeOut = System.currentTimeMillis();
				while(len == response.length || (serverType == 6 && requestType < 3 && getResponse.indexOf("\r\n", getResponse.length() - 10) < 0)) {
				    while(in.available() < 0 && System.currentTimeMillis() - timeOut < 1000) {
					try { Thread.currentThread().sleep(100); } catch(Exception e) {}
				    }

				    len = in.read(response);
				    getResponse += new String(response, 0, len);
				}
		    }
		}

		// A PLAY from zero in TCP mode counts as success without inspecting the reply.
		if(request.indexOf("PLAY") >= 0 && request.indexOf("Range: npt=0.000-") > 0 && transportMode == 1) return " 200 OK";
		if(getResponse.indexOf(" 200 OK") < 0 ) {
		    // Seek PLAYs and PAUSE may see media bytes first. Chunks are read for up to 5 s until
		    // one contains "200 OK", and each is trimmed to start at "RTSP/".
		    if((request.indexOf("PLAY") >= 0 && request.indexOf("Range: npt=0.000-") < 0) || request.indexOf("PAUSE") >= 0) {
		    	timeOut = System.currentTimeMillis();
				while(!(getResponse.indexOf(" 200 OK") >= 0) && System.currentTimeMillis() - timeOut < 5000) {
				    if((len = in.read(response)) <= 0) {
				    	try { Thread.currentThread().sleep(500); } catch(Exception e2) {}
					continue;
				    }
				    getResponse = new String(response, 0, len);
				    int start = getResponse.indexOf("RTSP/");
				    int end = getResponse.indexOf("\r\n\r\n", start);
				    if(start != -1) getResponse = getResponse.substring(start, end < 0 ? getResponse.length() : end);
				}
		    	if(System.currentTimeMillis() - timeOut > 5000) DSJUtils.logln(-1, "timeout");
		    } else {
		    	// A 302 reply with a location is returned to describe with redirected set.
		    	// serverType 7 is set when the reply names that server, and setup later uses it.
		    	if(getResponse.indexOf("302 Found") != -1) {
		    		DSJUtils.logln(2, "<< - from server");
		    		DSJUtils.logln(2, getResponse);
		    		if(getResponse.toLowerCase().indexOf("location") != -1) {
		    			redirected = true;
		    			if(getResponse.indexOf("Google RTSP") != -1) serverType = 7;
		    			return getResponse;
		    		}
		    	} else {
			    	DSJUtils.logln(2, "<< - from server");
					DSJUtils.logln(2, getResponse);
					// Any non-200 reply other than 302 and 401 fails the request.
					if(getResponse.indexOf("RTSP/1.0 401") == -1) {
						throw new IOException("invalid / unexpected return from server: " + getResponse);
					}
			    	// Gives up once CSeq has passed 6. It also gives up when DESCRIBE fails again
			    	// after credentials were set and a scheme was already known, which stops the
			    	// retry loop in describe.
			    	if(cseqCounter > 6 || (credentialsSet && authScheme != null && requestType == 1)) throw new IOException("authorization failed: " + getResponse);
				  int index = getResponse.indexOf("WWW-Authenticate:");
				    // Everything after the header name is parsed. For "Digest realm=\"cam\",
				    // nonce=\"ab12\"" the scheme is Digest, the realm cam and the nonce ab12.
				    String authInfo = getResponse.substring(index + 17).trim();
				    	try {
					authScheme = authInfo.substring(0, authInfo.indexOf(" ")).trim();
					basicAuth = authScheme.equalsIgnoreCase("basic");
					realm = authInfo.substring(authInfo.indexOf("realm=\"") + 7, authInfo.indexOf("\"", authInfo.indexOf("realm") + 8)).trim();
					nonce = authInfo.substring(authInfo.indexOf("nonce=\"") + 7, authInfo.indexOf("\"", authInfo.indexOf("nonce") + 8)).trim();
					DSJUtils.logln(1, "requires authorization: scheme: " + authScheme	+ ", realm: " + realm + ", nonce: " + nonce);
				   	} catch(Exception u) {
				    u.printStackTrace();
				    }
				    // Code 0 tells describe to rebuild the request with the Authorization header
				    // and send it again.
				    if(credentialsSet && requestType == 1) throw new DSJException("", 0);	//credentials given: retry DESCRIBE
				    if(!credentialsSet) {
					// The dialog shows with lookAndFeelClass and the previous look and feel is
					// restored afterwards. OK stores the trimmed entries and requests a retry.
					// Cancel fails with IOException.
					LookAndFeel oldLook = null;
	    				try {
	    					oldLook = UIManager.getLookAndFeel();
						UIManager.setLookAndFeel(lookAndFeelClass);
	    				} catch (Exception l) { }
					JLabel text = new JLabel(dialogMessage);
					JTextField username = new JTextField();
					JPasswordField password = new JPasswordField();
					Object[] msg = {text, username, password};
					int choice = JOptionPane.showConfirmDialog(null, msg, dialogTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);
				
					if(oldLook != null) {
						try { UIManager.setLookAndFeel(oldLook); } catch (Exception l) { }
					}

					if(choice == JOptionPane.OK_OPTION) {
					    this.password = new String(password.getPassword()).trim();
					    this.username = username.getText().trim();
					    credentialsSet = true;
					    throw new DSJException("", 0);
					} else throw new IOException("invalid username / password");
				    }
		    	}
		    }
		}

		// Only the status and header part is logged, cut at a blank line or at the first byte
		// outside the scanned character range. Replies of realServer are logged whole.
		if(getResponse.indexOf(" 200 OK") != -1) {
		    DSJUtils.logln(2, "<< - from server");
		    if(!realServer) {
				try {
					int end, start = getResponse.indexOf("RTSP/");
					if((end = getResponse.lastIndexOf("\r\n\r\n", start)) < 0) {
					    end = start + 1;
					    while(end < getResponse.length() && (getResponse.getBytes()[end] == '\n'
							|| getResponse.getBytes()[end] == '\r'
							|| ((getResponse.getBytes()[end] & 0xFF) >= 0x20 && (getResponse.getBytes()[end] & 0xFF) < 0xC8))) {
					    	end++;
					    }
					}
					DSJUtils.logln(2, getResponse.substring(start, end < 0 ? getResponse.length() : end).trim());
				} catch(Exception e) {}
				DSJUtils.logln(2, "");
		    } else DSJUtils.logln(2, getResponse);
		}

		return getResponse;
    }
//--------------------------------------------------------------
    private String newRequest(String request) {
    	return request + " " + "RTSP/1.0" + "\r\n" + "CSeq: " + (cseqCounter++);
    }
//--------------------------------------------------------------
    private String authorizationHeader(String request) {
    	// Basic sends base64 of "user:password". Otherwise the header is a Digest response without
    	// qop: MD5(HA1:nonce:HA2), where HA1 = MD5(user:realm:password) and HA2 =
    	// MD5(method:digestUri).
    	if(basicAuth) return "\r\nAuthorization: Basic " + new String(DSJUtils.base64encode((username + ":" + password).getBytes()));
		try {
		    MessageDigest md5 = MessageDigest.getInstance("MD5");
	    
		    MessageDigest firstHalfDigest = MessageDigest.getInstance("MD5");
		    StringBuffer md5Buffer = new StringBuffer();

		    firstHalfDigest.update(new String(username + ":" + realm + ":" + password).getBytes());
		    byte[] hash = firstHalfDigest.digest();
	    
		    for(int i = 0; i < hash.length; i++) {
				// Each byte becomes two lowercase hex digits. 0x0a gives "00a", trimmed to "0a",
				// and 0xff gives "0ff", trimmed to "ff".
				String number = "0" + Integer.toHexString(hash[i] & 0xFF);
				if(number.length() > 2) number = number.substring(number.length() - 2);
				md5Buffer.append(number);
		    }
	    
		    String firstHalf = md5Buffer.toString();
		    md5Buffer.setLength(0);
		    firstHalfDigest.reset();

		    firstHalfDigest.update(new String(request + ":" + digestUri).getBytes());
		    hash = firstHalfDigest.digest();

		    for(int i = 0; i < hash.length; i++) {
				String number = "0" + Integer.toHexString(hash[i] & 0xFF);
				if(number.length() > 2) number = number.substring(number.length() - 2);
				md5Buffer.append(number);
		    }
	    
		    String secondHalf = md5Buffer.toString();
		    md5Buffer.setLength(0);

		    // The final hash runs over HA1, then ":nonce:", then HA2. This is the same as hashing
		    // the whole joined string.
		    md5.update(firstHalf.getBytes());
		    md5.update(new String(":" + nonce + ":").getBytes());
	    
		    byte[] response = md5.digest(secondHalf.getBytes());
		    md5Buffer.setLength(0);
	    
		    for(int i = 0; i < response.length; i++) {
				String number = "0" + Integer.toHexString(response[i] & 0xFF);
				if(number.length() > 2) number = number.substring(number.length() - 2);
				md5Buffer.append(number);
		    }
	    
		    String digestResponse = md5Buffer.toString();
	    
		    return "\r\n" + "Authorization: Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + digestUri + "\", response=\"" + digestResponse + "\"";
		} catch(Exception e) { e.printStackTrace(); }

		// Any failure while hashing yields an empty header, and the request is sent without
		// authorization.
		return "";
    }
//--------------------------------------------------------------
    /**
     * Uses rtsp(p) header strings to extract source mediatype & stream name information.
     */
    private void parseMediaDescriptions(String response) {
		int nr = 0;
		String channelID;
		int index;

		// Channels are rebuilt from scratch on every DESCRIBE, which matters after a redirect or
		// the TCP fallback.
		if(channels.size() > 0) channels.removeAllElements();

		if(response.indexOf("a=tool:LIVE555") > 0) {
		    live555Server = true;
		    serverType = 2;
		    serverInfo = response.substring(response.toLowerCase().indexOf("a=tool:") + 7, response.toLowerCase().indexOf("\r\n", response.toLowerCase().indexOf("a=tool:"))).trim();
		} else {
		    if(response.indexOf("DSS") > 0) serverType = 0;
		    else if(response.indexOf("QTSS") > 0) serverType = 1;
		    else if(response.indexOf("RealServer") > 0) serverType = 6;
		    // serverInfo is taken from the Server header of the reply.
		    if(response.toLowerCase().indexOf("server") != -1) {
			serverInfo = response.substring(response.toLowerCase().indexOf("server:") + 7, response.toLowerCase().indexOf("\r\n", response.toLowerCase().indexOf("server:"))).trim();
		    }
		}

		try {
			if(response.indexOf("a=range:npt=") != -1) {
		    	// An open range starting at now marks a live source, with the same settings as the
		    	// LIVE_SRC hint.
		    	if(response.indexOf("a=range:npt=now-") != -1) {
		    		lowLatency = true;
		    		setConnectionTimeout(TIMEOUT<<1);
		    		minBufferTime = defaultBufferTime;
		    		seekable = false;
		    	} else {
		    		String range = response.substring(response.indexOf("a=range:npt=") + 12, response.indexOf("\n", response.indexOf("a=range:npt=")));
		    		String[] times = range.split("-");
		    		// "a=range:npt=0-120.5" gives a duration of 120500 ms. An open range such as
		    		// "0-" splits into one part and leaves duration unset.
		    		if(times.length > 1) duration = (int)(Float.valueOf(times[1]) * 1000 - Float.valueOf(times[0]) * 1000);
		    	}
			}
		} catch(Exception e) {}

		// The text before the first "m=" is the session part and is skipped. Each later piece is
		// one media description.
		String[] mediaStrings = response.split("m=");

		for(int i = 1; i < mediaStrings.length; i++) {
		    String payloadType = null;
		    try{
			// The payload type is the last token of the m= line. "video 0 RTP/AVP 96\r\n" gives
			// 96. A line with several types yields only the last one, and a parsing failure falls
			// back to 97.
			int payloadStart = mediaStrings[i].indexOf("\n") - 3;
			int payloadEnd = mediaStrings[i].indexOf("\n");
			while(!mediaStrings[i].substring(payloadStart, payloadStart + 1).equalsIgnoreCase(" ")) payloadStart--;
			if((payloadEnd - payloadStart) <= 5) payloadType = mediaStrings[i].substring(payloadStart, payloadEnd).trim();
			else payloadType = mediaStrings[i].substring(mediaStrings[i].indexOf("\n") - 3, mediaStrings[i].indexOf("\n")).trim();
		    } catch(Exception t) { payloadType = "97"; }

		    int payloadTypeNumber = Integer.valueOf(payloadType);

		    // New channels are inserted before the first channel whose id contains "rtx", so that
		    // channel stays last. The id is the full a=control value.
		    if(windowsMediaServer) {
				int start = mediaStrings[i].indexOf("a=control:") + "a=control:".length();
				int end = mediaStrings[i].indexOf("\r", start);
				boolean found = false;
				for(int j = 0; j < channels.size(); j++) {
					if(((RTPChannel)channels.get(j)).getTrackID().indexOf("rtx") < 0) continue;
					RTPChannel channel = new RTPChannel(this, mediaStrings[i].substring(start, end), payloadTypeNumber, i);
					configureChannel(channel, mediaStrings[i]);

					channels.insertElementAt(channel, j);
					found = true;
					break;
				}
				if(!found) {
					RTPChannel channel = new RTPChannel(this, mediaStrings[i].substring(start, end), payloadTypeNumber, channels.size());
					configureChannel(channel, mediaStrings[i]);
					channels.addElement(channel);
				}
		    } else {
				int idStart;
				// The attribute form follows the server type, and the other forms are tried in
				// turn. Only one character after the prefix is taken, so "a=control:trackID=2"
				// gives "2". Without any control attribute, ids count up from 1.
				if(serverType == 2) {
					index = mediaStrings[i].indexOf("a=control:track");
					if(index < 0) index = mediaStrings[i].indexOf("a=control:track".toLowerCase());
					idStart = index + "a=control:track".length();
				} else if(serverType == 6) {
					index = mediaStrings[i].indexOf("a=control:streamid=");
					if(index < 0) index = mediaStrings[i].indexOf("a=control:streamid=".toLowerCase());
					idStart = index + "a=control:streamid=".length();
				} else {
					index = mediaStrings[i].indexOf("a=control:trackID=");
					if(index < 0) index = mediaStrings[i].indexOf("a=control:trackID=".toLowerCase());
					idStart = index + "a=control:trackID=".length();
					if(index < 0) {
						index = mediaStrings[i].indexOf("a=control:track");
						if(index < 0) index = mediaStrings[i].indexOf("a=control:track".toLowerCase());
						idStart = index + "a=control:track".length();
					}
					if(index < 0) {
						index = mediaStrings[i].indexOf("a=control:streamid=");
						if(index < 0) index = mediaStrings[i].indexOf("a=control:streamid=".toLowerCase());
						idStart = index + "a=control:streamid=".length();
					}
				}

				if(index < 0) channelID = String.valueOf(++nr);
				else channelID = mediaStrings[i].substring(idStart, idStart + 1);

				// The stream number given to the channel is its index in channels.
				RTPChannel channel = new RTPChannel(this, channelID, payloadTypeNumber, channels.size());
				configureChannel(channel, mediaStrings[i]);
				channels.addElement(channel);
		    }
		}

		if(channels.size() == 0) postNotification(-955, 12);
    }
//--------------------------------------------------------------
    private void parseSessionId(String response) {
    	// The id ends at the next header for most servers. "Session: 4711\r\nDate: ..." gives
    	// "4711". For windowsMediaServer it ends at ';'. A parsing failure leaves sessionId
    	// unchanged.
    	int offset = response.indexOf("Session: ");

    	if(!windowsMediaServer) {
    		try {
    			int offset2 = 0;
    			// For serverType 6 the id ends at the first line break, and the other servers try
    			// a series of delimiters.
    			if(serverType == 6) {
	    			if((offset2 = response.indexOf("\n", offset)) < 0) offset2 = response.indexOf("\r", offset);
	    			if(offset2 < 0) offset2 = response.indexOf("-", offset) + 2;
    			} else {
	    			if((offset2 = response.indexOf("Date:", offset)) < 0) offset2 = response.indexOf("\r\n", offset);
	    			if(offset2 < 0) offset2 = response.indexOf("\n", offset);
		    		if(offset2 < 0) offset2 = response.indexOf("\r", offset);
		    		if(offset2 < 0) offset2 = response.indexOf(";", offset);
		    		if(offset2 < 0) offset2 = response.indexOf("Transport");
	    			if(offset2 < 0) offset2 = response.length();
    			}

    			sessionId = response.substring(offset + "Session: ".length(), offset2).trim();
    		} catch(Exception e) {}
    	} else sessionId = response.substring(response.indexOf("Session:") + "Session:".length(), response.indexOf(";", response.indexOf("Session:"))).trim();
    }
//--------------------------------------------------------------
    private int[] parseServerPorts(String response) {
		// "server_port=6970-6971;ssrc=..." gives 6970 and 6971. These are appended to the existing
		// pairs. A reply without the parameter yields {554}.
		try {
			int start = response.indexOf("server_port=") + "server_port=".length();
			int end = response.indexOf(";", start);
			if(end < 0) end = response.indexOf("\r", start);
			if(end < 0) end = response.length();

		    String[] ports = response.substring(start, end).trim().split("-");
		    if(serverPorts == null) return new int[] {Integer.valueOf(ports[0]), Integer.valueOf(ports[1])};
		    else {
				int[] newPorts = new int[serverPorts.length + 2];
				System.arraycopy(serverPorts, 0, newPorts, 0, serverPorts.length);
				newPorts[newPorts.length - 2] = Integer.valueOf(ports[0]);
				newPorts[newPorts.length - 1] = Integer.valueOf(ports[1]);

				return newPorts;
		    }
		} catch(Exception e) { return new int[] {554}; }
    }
//--------------------------------------------------------------
    private static String parseUrlPart(String url, int what) {
		// Without "//", indexOf gives -1 + 2 = 1, and the index is reset to 0. Part 0 is the
		// scheme prefix, 1 the host, 2 the port and 4 the path. Unknown parts, or a failing path,
		// give "?".
		int index = url.indexOf("//") + 2;
		if(index == 1) index = 0;

		switch(what) {
		case 0: return url.substring(0, index);
		case 1:
		    try { return url.substring(index, url.indexOf(":", index)); }
		    catch(Exception e) {
		    	return url.substring(index, url.indexOf("/", index) < 0 ? url.length() : url.indexOf("/", index));
		    }
		case 2:
		    try {
			// A missing port gives the default RTSP port "554".
			if(url.indexOf(":", index) < 0) return "554";
			return url.substring(url.indexOf(":", index) + 1, url.indexOf("/", index) < 0 ? url.length() : url.indexOf("/", index));
		    } catch(Exception e) { return "554"; }
		case 4:
		    try {
				if(url.indexOf(":", index) < 0) return url.substring(url.indexOf("/", index));
				else return url.substring(url.indexOf("/", url.indexOf(":", index)));
		    } catch(Exception e) {}
		    break;
		default:
		    break;
		}

		return "?";
    }
//--------------------------------------------------------------
    private void loadSdpFile(String path) throws IOException {
		try{
			byte[] file = null;
			InputStream input = null;
		    if(path.indexOf("file://") != -1) {
		    	path = path.substring(path.indexOf("file://") + 7);
			}

		    input = new FileInputStream(new File(path));

		    // The whole file is read in one call, sized by available().
		    file = new byte[input.available()];
		    input.read(file, 0, input.available());
		    parseSdpBody(new String(file));
		} catch(Exception e) { throw e; }
    }
//--------------------------------------------------------------
	private void parseSdpBody(String sdpBody) throws IOException {
		try{
			// Setting sdpUrl here makes startSession skip every RTSP request and makes closeSource
			// skip TEARDOWN and socket close.
			sdpUrl = true;

			int start = sdpBody.indexOf("c=IN IP4 ") + 9;
			int end = sdpBody.indexOf("\n", start);
			serverHost = sdpBody.substring(start, end).trim();

			if(serverHost.indexOf("/") != -1) {
				ttlSuffix = serverHost.substring(serverHost.indexOf("/"));
				serverHost = serverHost.substring(0, serverHost.indexOf("/"));
			}


			// The text after the first "m=" is split into blocks, one per media line. serverPorts
			// gets two slots per block.
			String[] mediaBlocks = sdpBody.substring(sdpBody.indexOf("m=") + 2).split("m=");
			serverPorts = new int[mediaBlocks.length<<1];

			if(serverHost != null && serverHost.split("/").length == 3) {
				destinationHosts = new String[Integer.parseInt(serverHost.split("/")[2])];
				ttls = new int[destinationHosts.length];

				InetAddress ad = InetAddress.getByName(serverHost.split("/")[0]);
				byte[] addressBytes = ad.getAddress();

				for(int j = 0; j < destinationHosts.length; j++) {
					addressBytes[3]++;
					destinationHosts[j] = InetAddress.getByAddress(addressBytes).getHostAddress();
					ttls[j] = Integer.parseInt(serverHost.split("/")[1]);
				}
			} else {
				// Each block starts with the session-level host. A block with its own c= line
				// overrides it below.
				destinationHosts = new String[mediaBlocks.length];
				ttls = new int[mediaBlocks.length];
				for(int j = 0; j < destinationHosts.length; j++) destinationHosts[j] = serverHost;	//unless a media description has its own c= line
			}

			try {
				int i = sdpBody.toLowerCase().indexOf("s=")+2;
				int j = sdpBody.toLowerCase().indexOf("\r", sdpBody.toLowerCase().indexOf("s="));
				serverInfo = sdpBody.substring(i,j);
			} catch(Exception e) {}

			if(sdpBody.indexOf("a=range:npt=") != -1 && sdpBody.indexOf("a=range:npt=now-") != -1) {
				 lowLatency = true;
				 setConnectionTimeout(TIMEOUT<<1);
				 minBufferTime = defaultBufferTime;
				 seekable = false;
			}

			// Only audio and video blocks become channels. numChannels counts them for
			// createGraph.
			for(int i = 0; i < mediaBlocks.length; i++) {
				if(mediaBlocks[i].indexOf("audio") >= 0 || mediaBlocks[i].indexOf("video ") >= 0) {
					numChannels++;
					if(mediaBlocks[i].indexOf("c=IN IP4 ") != -1) {
						start = mediaBlocks[i].indexOf("c=IN IP4 ") + 9;
						end = mediaBlocks[i].indexOf("\n", start);
						destinationHosts[i]  = mediaBlocks[i].substring(start, end).trim();

						if(destinationHosts[i].indexOf("/") != -1) {
							ttlSuffix = destinationHosts[i].substring(destinationHosts[i].indexOf("/"));
							try {
								ttls[i] = Integer.parseInt(ttlSuffix.split("/")[1]);
							} catch(Exception e) {}
							destinationHosts[i] = destinationHosts[i].substring(0, destinationHosts[i].indexOf("/"));
						}
					}

					// The port follows the media word, e.g. "audio 5004 RTP/AVP 97" gives 5004.
					start = mediaBlocks[i].indexOf("audio") >= 0 ? mediaBlocks[i].indexOf("audio ") + 6 : mediaBlocks[i].indexOf("video ") + 6;
					end = mediaBlocks[i].indexOf(" ", start);

					// The static localPort takes the SDP port when it is still 8080 or negative,
					// or for multicast. For unicast, only the first block sets it, and
					// startSession listens on localPort + 2 per later block. For multicast the
					// port is also stored as the block's RTP port.
					if(localPort < 0 || (localPort == 8080 || DSJUtils.isMulticast(serverHost))) {
						localPort = Integer.valueOf(mediaBlocks[i].substring(start, end));
						if(DSJUtils.isMulticast(serverHost)) serverPorts[i<<1] = localPort;
					}

					int payloadTypeID = 0;
					// The payload type is taken from "a=fmtp:96 ..." as 96, or else from the last
					// token of the block's first line.
					if(mediaBlocks[i].indexOf("a=fmtp:") != -1) {
						start = mediaBlocks[i].indexOf("a=fmtp:") + 7;
						end = mediaBlocks[i].indexOf(" ", start);
						payloadTypeID = new Integer(mediaBlocks[i].substring(start, end));
					} else {
						String first = mediaBlocks[i].split("\r\n")[0];
						payloadTypeID = Integer.parseInt(first.substring(first.lastIndexOf(" ") + 1).trim());
					}

					// The channel id is the block index. The stream number is the channel's
					// position.
					RTPChannel channel = new RTPChannel(this, String.valueOf(i), payloadTypeID, channels.size());
					configureChannel(channel, mediaBlocks[i]);
					channels.addElement(channel);
				}
			}

			// Both flags are set so that startSession goes straight to opening receivers.
			setUpDone = true;
			described = true;
			startSession();

		} catch(Exception io) { throw io; }
    }
//--------------------------------------------------------------
    /**
     * Extracts possible stream locations from reference movie or playlist.
     * @param urlOrLocal path to the local file or url
     * @return the first url found within
     */
    public static String parseReferenceMovie(String urlOrLocal) {
		// The URL is opened as a stream, and plain paths are opened as files. The whole content is
		// then searched for atoms by their four-character codes.
		try{
		    String streamPath = "";
		    InputStream input = null;

		    try {
				URL url = new URL(urlOrLocal);
				input = url.openStream();
		    } catch(MalformedURLException mal) {
				input = new FileInputStream(new File(urlOrLocal).getAbsoluteFile());
		    }

		    byte[] movieFile = new byte[input.available()];
		    input.read(movieFile, 0, movieFile.length);
		    String movieFileString = new String(movieFile);

		    int searchIndex = 0, dataOffset = 0, dataLength = 0;
		    do {
				int rdrfIndex;
				// When no further "rdrf" atom is found, the search restarts at the first "dref"
				// atom. With neither left, the last extracted string is returned if it contains
				// "rtsp", followed recursively if it names a "ref.mov", and null is returned
				// otherwise.
				if(searchIndex < 0 || searchIndex >= movieFile.length
						|| ((rdrfIndex = DSJUtils.findFCC(movieFile, searchIndex, "rdrf", true)) < 0
						&& (rdrfIndex = DSJUtils.findFCC(movieFile, 0, "dref", true)) < 0)) {
					streamPath = movieFileString.substring(dataOffset, dataOffset + dataLength).trim();
					if(streamPath.toLowerCase().indexOf("rtsp") != -1) return streamPath;
					if(streamPath.toLowerCase().indexOf("ref.mov") != -1) return parseReferenceMovie(streamPath);
					return null;
				}
				// With a "url " atom, the length is at +4 and the text at +8. With a "data" atom,
				// the length is the size field 4 bytes before it minus 8, and the text is at +4.
				searchIndex = DSJUtils.findFCC(movieFile, rdrfIndex, "url ", true);
				dataOffset = searchIndex + 8;
				if(searchIndex < 0) {
				    searchIndex = DSJUtils.findFCC(movieFile, rdrfIndex, "data", true);
				    dataOffset = searchIndex + 4;
				    dataLength = DSJUtils.readInt(movieFile, searchIndex - 4, 4) - 8;
				} else dataLength = DSJUtils.readInt(movieFile, searchIndex + 4, 4);
				// The loop moves on to the next atom until a string containing "rtsp" is found.
				streamPath = movieFileString.substring(dataOffset, dataOffset + dataLength).trim();
		    } while(streamPath.indexOf("rtsp") == -1);

		    return streamPath;
		} catch(Exception io) { io.printStackTrace(); }

		return null;
	}
//--------------------------------------------------------------
	private void configureChannel(RTPChannel channel, String mediaDescription) {
		try {
		    int end;
		    String codec = null;
		    String rateRange = null;

		    // The first five characters of the block pick the kind: "video" or "OTHER" becomes
		    // video type 0, and "audio" becomes audio type 1. Anything else leaves the channel
		    // unconfigured.
		    if(mediaDescription.substring(0,5).equalsIgnoreCase("video") || mediaDescription.substring(0,5).equalsIgnoreCase("OTHER")) {
		    	// The codec is the four characters after the rtpmap payload number, e.g.
		    	// "a=rtpmap:96 H264/90000" gives "H264". Without rtpmap, the static payload-type
		    	// name is used.
		    	int offset = mediaDescription.indexOf(" ", mediaDescription.indexOf("a=rtpmap"));
		    	if(mediaDescription.indexOf("a=rtpmap") < 0 || offset < 0) codec = rtpPayloadName(channel.getPayloadType());
				else codec = mediaDescription.substring(offset + 1, offset + 5);

				int ffCodecID = 0;
				int formatType = 0;
				// Names containing "X-" are mapped by xCodecType. "MPV " is handled as a special
				// case. Other names go through subTypeFromFCC.
				if(codec.toUpperCase().indexOf("X-") >= 0) ffCodecID = xCodecType(0, mediaDescription.substring(offset, mediaDescription.indexOf("\r", offset)));
				else {
					if(codec.equalsIgnoreCase("MPV ")) {
						ffCodecID = 44;
						formatType = 2;
					} else ffCodecID = DSJUtils.subTypeFromFCC(codec);
				}

				DSMediaType mediaType = new DSMediaType(0, ffCodecID, formatType);

				// The clock rate is the text between '/' and the line end, e.g. 90000.
				try {
					rateRange = mediaDescription.substring(mediaDescription.indexOf("/", offset) + 1, mediaDescription.indexOf("\r", offset));
					channel.setClockRate(Integer.valueOf(rateRange));
				} catch(Exception e) {}

				int cliprectStart = 0;
				// "a=framesize:96 640-480" gives 640 by 480. For a=cliprect, the fourth value is
				// the width and the third the height, so "0,0,480,640" gives 640 by 480.
				if((cliprectStart = mediaDescription.indexOf("a=framesize")) > 0) {
					rateRange = mediaDescription.substring(mediaDescription.indexOf(" ", cliprectStart) + 1, mediaDescription.indexOf("\r", cliprectStart));
					mediaType.configureVideoType(Integer.valueOf(rateRange.split("-")[0]), Integer.valueOf(rateRange.split("-")[1]), -1, -1.0F);
				} else if((cliprectStart = mediaDescription.indexOf("a=cliprect")) > 0) {
					rateRange = mediaDescription.substring(mediaDescription.indexOf(":", cliprectStart) + 1, mediaDescription.indexOf("\r", cliprectStart));
					mediaType.configureVideoType(Integer.valueOf(rateRange.split(",")[3]), Integer.valueOf(rateRange.split(",")[2]), -1, -1.0F);
				}

				// With fmtp present, the fmtp line is passed as codec info. Codec 149 with
				// embedded media gets no media type in either branch, so it is not counted as a
				// channel.
				if(mediaDescription.indexOf("a=fmtp:") != -1 && ffCodecID != 149) {
				   channel.setMediaType(mediaType);
				   end = mediaDescription.indexOf("\r", mediaDescription.indexOf("a=fmtp:"));
				   channel.setSDPCodecInfo(mediaDescription.substring(mediaDescription.indexOf("a=fmtp:"), end));
				} else if(ffCodecID == 149 && embeddedMedia != null) {
					if(embeddedAudioHandled) return;	//have only one embedded media stream at a time
					embeddedAudioHandled = true;
				} else {
					try {
						channel.setMediaType(mediaType);
					} catch(Exception e) {
						errorCode = -1100;
						closeSource(true);
						throw e;
					}
				}
		    } else if(mediaDescription.substring(0,5).equalsIgnoreCase("audio")) {
		    	int offset = mediaDescription.indexOf(" ", mediaDescription.indexOf("a=rtpmap"));
		    	// Payload types below 18 always use the static name. Others use the rtpmap name up
		    	// to '/', e.g. "mpeg4-generic" or "AMR".
		    	if(mediaDescription.indexOf("a=rtpmap") < 0 || offset < 0 || channel.getPayloadType() < 18) codec = rtpPayloadName(channel.getPayloadType());
		    	else codec = mediaDescription.substring(offset + 1, mediaDescription.indexOf("/", offset));

		    	int ffCodecID = -1;
			    int formatType = 0;
			    if(codec.toUpperCase().indexOf("X-") >= 0) ffCodecID = xCodecType(1, mediaDescription.substring(offset, mediaDescription.indexOf("\r", offset)));
			    else if(codec.equalsIgnoreCase("MPA ")) {
			    	ffCodecID = 103;
			    	formatType = 2;
			    } else if(codec.equalsIgnoreCase("mpeg4-generic")) {
			    	// These names stay at -1 unless an fmtp line follows, and "mpeg4-generic"
			    	// additionally needs "AAC" in the text.
			    	if(mediaDescription.indexOf("a=fmtp:", offset) > 0 && mediaDescription.indexOf("AAC", offset) > 0) ffCodecID = 255;
			    } else if(codec.equalsIgnoreCase("mp4a-latm")) {
			    	if(mediaDescription.indexOf("a=fmtp:", offset) > 0) ffCodecID = 256;
			    } else if(codec.equalsIgnoreCase("AMR")) {
			    	if(mediaDescription.indexOf("a=fmtp:", offset) > 0) ffCodecID = 1919770995;
			    } else ffCodecID = DSJUtils.subTypeFromFCC(codec);


				DSMediaType mediaType = new DSMediaType(1, ffCodecID, formatType);

				try {
					rateRange = mediaDescription.substring(mediaDescription.indexOf("/", offset) + 1, mediaDescription.indexOf("\r", offset));
					int sampleRate = -1;
					if(rateRange.split("/").length > 0) {
						sampleRate = Integer.valueOf(rateRange.split("/")[0]).intValue();
						// "44100/2" gives 44100 Hz and 2 channels, and a single value gives one
						// channel. 90000 is the video clock rate, so the sample rate stays unknown
						// and no clock rate is set.
						if(sampleRate == 90000) sampleRate = -1;
						mediaType.configureAudioType(sampleRate, -1, rateRange.split("/").length > 1 ? Integer.valueOf(rateRange.split("/")[1]) : 1, -1);	//no channel count: one
						if(sampleRate > 0) channel.setClockRate(sampleRate);
					}
				} catch(Exception e) {}

				if(mediaDescription.indexOf("a=fmtp:") != -1 && ffCodecID != 149) {
					channel.setMediaType(mediaType);
				    end = mediaDescription.indexOf("\r", mediaDescription.indexOf("a=fmtp:"));
					channel.setSDPCodecInfo(mediaDescription.substring(mediaDescription.indexOf("a=fmtp:"), end));
				} else {
					if(ffCodecID == 149 && embeddedMedia != null) {
						if(embeddedAudioHandled) return;	//have only one embedded media stream at a time
						embeddedAudioHandled = true;
					} else channel.setMediaType(mediaType);
				}

				// Without fmtp, the payload type number itself is passed as codec info.
				if(mediaDescription.indexOf("a=fmtp:") < 0) channel.setSDPCodecInfo(String.valueOf(channel.getPayloadType()));
		    }
		} catch(Exception e) {e.printStackTrace();}
	}
//--------------------------------------------------------------
    /**
     * Maps static RTP payload types to codec names.
     */
    private static String rtpPayloadName(int payloadType) {
		// Static RTP payload types map to four-character names padded with spaces. Unlisted types
		// return null.
		String name = null;

		switch(payloadType) {
			case 0: name = "PCMU"; break;
			case 1: name = "1016"; break;
			case 2: name = "G721"; break;
			case 3: name = "GSM "; break;
			case 4: name = "G723"; break;
			case 5: name = "DVI4"; break;
			case 6: name = "DVI4"; break;
			case 7: name = "LPC "; break;
			case 8: name = "PCMA"; break;
			case 9: name = "G722"; break;
			case 10: name = "L16 "; break;
			case 11: name = "L16 "; break;
			case 12: name = "QCEL"; break;
			case 13: name = "CN  "; break;
			case 14: name = "MPA "; break;
			case 15: name = "G728"; break;
			case 16: name = "DVI4"; break;
			case 17: name = "DVI4"; break;
			case 18: name = "G729"; break;
			case 26: name = "JPEG"; break;
			case 28: name = "nv  "; break;
			case 31: name = "H261"; break;
			case 32: name = "MPV "; break;
			case 33: name = "MP2T"; break;
			case 34: name = "H263"; break;
		}

		return name;
    }
//--------------------------------------------------------------
    private static int xCodecType(int mediaType, String name) {
		try {
		    // The name between "X-" and '/' is matched. "X-SorensonVideo/90000" gives the SVQ3
		    // subtype. Unknown or unparsable names give 0.
		    name = name.substring(name.indexOf("X-") + 2, name.indexOf("/"));

		    if(name.toUpperCase().indexOf("SORENSONVIDEO") != -1 || name.toUpperCase().indexOf("SORENSON-VIDEO") != -1) return DSJUtils.subTypeFromFCC("SVQ3");
		    else if(name.toUpperCase().indexOf("ASF") != -1 || name.toUpperCase().indexOf("WMV") != -1) return mediaType == 0 ? 149 : 149;
		    else if(name.toUpperCase().indexOf("QT") != -1 || name.toUpperCase().indexOf("QDM") != -1) return mediaType == 0 ? -2 : -2;
		    else if(name.toLowerCase().indexOf("realaudio") != -1) return 270;
		} catch(Exception e) {}

		return 0;
    }
//--------------------------------------------------------------
    private static byte[] decodeEmbeddedMedia(String response) {
		int start, end;
		// The text from after "base64," to the next "m=" is decoded. A missing marker or a decode
		// failure gives null.
		if((start = response.indexOf("base64,")) < 0) return null;

		String embeddedData;
		start += 7;

		if((end = response.indexOf("m=", start)) < 0) return null;
		embeddedData = response.substring(start, end);
		byte[] bytes = null;
		try {
			bytes = DSJUtils.base64decode(embeddedData.getBytes());
		} catch (Exception e) {}

		return bytes;
    }
//--------------------------------------------------------------
    private RTPChannel findChannelByPayload(int payloadType) {
		// Returns the first match, so two streams with the same payload type both go to the
		// earlier channel.
		for(int i = 0; i < channels.size(); i++) {
		    RTPChannel channel = (RTPChannel)channels.get(i);
		    if(channel.getPayloadType() == payloadType) return channel;
		}
		return null;
    }
//--------------------------------------------------------------
	/**
	 * Creates and adds a CompressedJavaSource according to the supplied mediatype.
	 * @param streamNumber number of the stream (as set by the placement of the associated source channel)
	 * @param type data type
	 * @return the source filter
	 */
	public CompressedJavaSource createSourceFilter(int streamNumber, DSMediaType type) {
		if(state != 5) postNotification(5, -150);

		// Waits up to 2 s for createGraph to create the graph, then falls back to a graph of its
		// own with flags 0.
		long timeOut = System.currentTimeMillis();
		while(graph == null && System.currentTimeMillis() - timeOut < 2000) {
			try { Thread.currentThread().sleep(100); } catch(Exception e) {}
		}

		if(graph == null) graph = DSGraph.createFilterGraph(0, null);

		DSJUtils.logln(3, "creating source filter for: " + type.toString());
		int defaultBufferSec = 2;
		// Live sources with flag bit 1 buffer 130 seconds instead of 2.
		if(lowLatency && (flags & 1) != 0) defaultBufferSec = 130;
		CompressedJavaSource filter = graph.insertCompressedSourceFilter(defaultBufferSec, type, this);
		// createGraph waits for this counter to reach numChannels.
		channelsBuilt++;

		return filter;
	}
//--------------------------------------------------------------
	/**
	 * @return array of pushsource filters
	 */
	public CompressedJavaSource[] getSourceFilters() { return filters; }
//--------------------------------------------------------------
	/**
	 * Reports failure for any of the channels.
	 * @param restart nr of restarts
	 * @param trackNumber which channel
	 * @param message additional text info
	 */
	public void notifyChannelFailure(int restart, int trackNumber, String message) {
		postNotification(message, 12);
		// When the last channel fails, the source is closed and the graph disposed. Earlier
		// failures only post the message.
		numChannels--;
		if(numChannels == 0) {
		    closeSource(true);	//tidy up
		    try { graph.dispose(); } catch(Exception ignore) {}
		    DSJUtils.logln(-1, message);
		}
    }
//--------------------------------------------------------------
	private void sendEndOfStream() {
		// A call with -1 values is the end marker for each channel. It is followed by an RTCP BYE
		// and a TEARDOWN without waiting. eosSent keeps TcpReceiver from repeating this.
		for(int i = 0; i < channels.size(); i++) ((RTPChannel)channels.get(i)).prepareNextPacket(-1, -1, -1, false);
		try { rtcpHandler.sendRTCP(RTCPHandler.RTCP_BYE); } catch(Exception e) {}
		try { teardown(false); } catch(Exception e) {}
		this.sendEvent(-1);
		eosSent = true;
	}
//--------------------------------------------------------------
	private int channelNrForSsrc(long ssrc) {
		for(int i = 0; i < channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getSSRC() == ssrc) return ((RTPChannel)channels.get(i)).getChannelNr();
		}
		// An unknown SSRC maps to channel 0.
		return 0;
	}
//--------------------------------------------------------------
	private void syncTimestamps() {
		// The channel with the smallest frame time becomes the timestamp reference for all the
		// others. TcpReceiver calls this until it has succeeded once.
		int minFrameTime = Integer.MAX_VALUE;
		RTPChannel reference = null;
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel channel = (RTPChannel)channels.get(i);
			if(channel.getMediaType().getFrameTime() < minFrameTime) {
				minFrameTime = channel.getMediaType().getFrameTime();
				reference = channel;
			}
		}
		if(reference != null) {
			for(int i = 0; i < channels.size(); i++) {
				RTPChannel channel = (RTPChannel)channels.get(i);
				if(channel != reference) channel.setTimeStampSource(reference);
			}
			timestampsSynced = true;
		}
	}
//--------------------------------------------------------------
	final class TcpReceiver extends ReceiverThread {
        /**
         * Sliding window over the TCP stream: '$', channel, two length bytes, then the first 12
         * RTP header bytes. Bytes leave the window at index 0, so every byte reaches the channel
         * 15 reads after it arrived.
         */
        private byte[] header = new byte[16];
		private int skipBytes, packetCount, channelNr, payloadType;
		private boolean running = true;
		private RTPChannel currentChannel, lastChannel;

		public final void run() {
			if(!windowsMediaServer) blockSize = 1500 + 4;

		    while(running) {
				try {
				    // The thread waits on its own monitor while the source is paused and the graph
				    // is active.
				    synchronized(this) {
						while(sourcePaused && graph.getActive()) wait();
				    }

				    // Shifts the window left by one so the new byte lands in the last slot.
				    for(int i = 0; i < header.length - 1; i++) header[i] = header[i + 1];	//shift one byte

				    int readByte = in.read();

				    if(readByte == -1) {
		    			// End of stream on a live source, or without an active graph, is retried
		    			// every 100 ms. Otherwise end of stream is sent once.
		    			if(lowLatency || graph == null || !graph.getActive()) { Thread.sleep(100); continue; }
		    			DSJUtils.logln(2, "RTSPSource - EOS");
		    			if(eosSent) return;
		    			sendEndOfStream();
					}

				    header[header.length - 1] = (byte)readByte;	//read next

				    // Tells the watchdog and createGraph that data is flowing.
				    extendedTimeout = true;

				    if(isInterleavedFrame(header, 0)) {
						payloadType = header[5] & 0x7F;	//getting rid of the marker bit
						// RTCP is recognised by packet type, unless the frame's channel number
						// belongs to a media channel. The sender SSRC in window bytes 8 to 11
						// selects the channel for the RTCP handler.
						if(!isNotRtcpType(payloadType) && (!interleaved || !hasInterleavedChannel(header[1]))) {
						    rtcpPacket = true;
					    	// Big-endian frame length, e.g. bytes 0x05 0xDC give 1500.
					    	packetLength = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
					    	long ssrc = ((header[8] & 0xFF) << 24 | (header[9] & 0xFF) << 16 | (header[10] & 0xFF) << 8 | header[11] & 0xFF) & 0xffffffffL;
				    		channelNr = channelNrForSsrc(ssrc);
			
				    		if(rtcpHandler != null) rtcpHandler.prepareNextPacket(channelNr, packetLength);
						} else {
						    rtcpPacket = false;
					    	packetLength = (header[2] & 0xFF) << 8 | header[3] & 0xFF;

					    	// With the RTP header starting at index 4, the timestamp is at 8 to
					    	// 11, the sequence number at 6 to 7 and the marker bit in byte 5.
					    	int timeStamp = (header[8] & 0xFF)   << 24
								| (header[9] & 0xFF)  << 16
								| (header[10] & 0xFF) << 8
								| header[11] & 0xFF;

					    	boolean markerBit = (header[5] & 0x80) != 0;

					    	boolean extension = (header[4] & 0x20) != 0;
					    	if(extension)  DSJUtils.logln(5, "padded packet!");

						    // The CSRC count. Each CSRC adds 4 bytes to the header.
						    int extraHeaders = (header[4] & 0x0F);
						    int sequenceNumber = (header[6] & 0xFF) << 8 | header[7] & 0xFF;

						    if(!windowsMediaServer) {
								if(!interleaved) currentChannel = findChannelByPayload(payloadType);
								else {
									// Each channel owns an even/odd interleaved pair, so channel
									// byte 3 maps to channel index 1.
									int channelIndex = header[1] / 2;
									currentChannel = channelIndex >= 0 && channelIndex < channels.size() ? (RTPChannel) channels.get(channelIndex) : null;
								}
						    } else currentChannel = (RTPChannel) channels.get(0);

						    if(currentChannel != null) {
								if(currentChannel.getSSRC() == -1) {
								    int ssrc = (header[12] & 0xFF) << 24
									| (header[13] & 0xFF) << 16
									| (header[14] & 0xFF) << 8
									| header[15] & 0xFF;
								    currentChannel.setSSRC(ssrc);
								}

							    currentChannel.prepareNextPacket(timeStamp, packetLength - 12, sequenceNumber, markerBit);
							    // The 15 bytes after '$' (channel, length, 12 header bytes) plus 4
							    // per CSRC leave the window before the payload reaches index 0.
							    skipBytes = 15 + (extraHeaders << 2);
							    lastChannel = currentChannel;
						    } else {
								DSJUtils.logln(2, "ERROR Channel is null " + payloadType);
								// A frame for an unknown channel keeps feeding the previous
								// channel.
								currentChannel = lastChannel;
						    }

						    packetCount = 0;
						}
						// While the average buffered time per channel exceeds 10000, each frame
						// header costs a 1 ms sleep. Before createGraph sets filters, the
						// resulting exception is ignored.
						try {
							int buffered = 0;
							for(int i = 0; i < filters.length; i++) buffered += filters[i].getBufferedTime();
							if(buffered / channels.size() > 10000) try { Thread.sleep(1); } catch(Exception t) {}
						} catch(Exception e) {}
				    } else {
						if(!rtcpPacket) {	//audio / video
							// Header bytes are counted off first. Only then is the oldest window
							// byte handed to the channel.
							if(currentChannel == null || skipBytes-- > 0) continue;
							currentChannel.read(header[0]);
						} else if(rtcpHandler != null) rtcpHandler.read(channelNr, header[0]);	//control

				    	packetCount++;
				    }

				    if(playing && !timestampsSynced && channels.size() > 1) syncTimestamps();
				} catch(Exception e) {
				    // Only a closed socket ends the loop. Other errors are logged, and reading
				    // goes on.
				    if(e.toString().toLowerCase().indexOf("socket closed") != -1) running = false;
				    else DSJUtils.logln(-1, "RTSPSource, TCP run: " + e.toString());
				}
			}
		}
	}
//--------------------------------------------------------------
	final class UdpReceiver extends ReceiverThread {
		/**
		 * channelNr is the channel's index, used to route RTCP bytes from this socket.
		 */
		private int skipBytes, packetCount, channelNr;
		private boolean running, discarding;
		private RTPChannel currentChannel;
		private DatagramSocket datagramSocket;
		private DatagramPacket packet;

		UdpReceiver(DatagramSocket s, int channelNr) {
			this.channelNr = channelNr;
		    this.datagramSocket = s;
		    // One 1500-byte buffer is reused for every datagram.
		    byte[] buffer = new byte[1500];
		    packet = new DatagramPacket(buffer, buffer.length);
		    running = true;
		}
	//--------------------------------------------------------------
		final void shutdown() {
			// Closing the socket unblocks receive. The resulting "socket closed" exception ends
			// the loop.
			running = false;
			datagramSocket.close();
		}
	//--------------------------------------------------------------
		public final void run() {
		    while(running) {
				try {
				    synchronized(this) {
						while(sourcePaused && graph.getActive()) wait();
				    }

			    	datagramSocket.receive(packet);

				    // Ends the UDP wait in startSession and marks activity for the watchdog.
				    dataReceived = true;
				    extendedTimeout = true;

				    int length = packet.getLength();

				    byte[] packetBytes = packet.getData();
				    // padding (P bit): the last byte counts the bytes to leave out
				    if((packetBytes[0] & 0x20) != 0) length -= packetBytes[length - 1] & 0xFF;

				    for(int i = 0; i < length; i++) {
						// Byte 0 with the version bit set starts a header. RTCP packet types send
						// the rest of the packet to the RTCP handler.
						if(i == 0 && (packetBytes[i] & 0x80) != 0) {
						    int timeStamp = ((packetBytes[i + 4] & 0xFF) << 24)
							| ((packetBytes[i + 5] & 0xFF) << 16)
							| ((packetBytes[i + 6] & 0xFF) << 8)
							| (packetBytes[i + 7] & 0xFF);

						    boolean markerBit = (packetBytes[i + 1] & 0x80) != 0;
	
						    int payloadType = (packetBytes[i + 1] & 0xFF) & 0x7f;
						    if(isNotRtcpType(payloadType)) {
								discarding = false;
								int extraHeaders = (packetBytes[i] & 0x0F);
								int sequenceNumber = (packetBytes[2] & 0xFF) << 8 | packetBytes[3] & 0xFF;
								currentChannel = findChannelByPayload(payloadType);
								if(currentChannel.getSSRC() == -1) {
								    int ssrc = (packetBytes[8] & 0xFF) << 24
									| (packetBytes[9] & 0xFF) << 16
									| (packetBytes[10] & 0xFF) << 8
									| packetBytes[11] & 0xFF;
								    currentChannel.setSSRC(ssrc);
								}
	
								currentChannel.prepareNextPacket(timeStamp, length - 12, sequenceNumber, markerBit);
								// Moves i to the last header byte, so the loop's increment lands
								// on the first payload byte: index 12, or 16 with one CSRC.
								skipBytes = 11 + (extraHeaders << 2);
								i += skipBytes;
								packetCount = 0;
						    } else {
								discarding = true;
								if(rtcpHandler != null) rtcpHandler.prepareNextPacket(channelNr, length - 12);
						    }
						} else if(!discarding) {
							if(currentChannel == null) continue;
						    packetCount++;
						    currentChannel.read(packetBytes[i]);
						} else if(rtcpHandler != null) rtcpHandler.read(channelNr, packetBytes[i]);
				    }
				} catch(Exception socketClosed) {
				    // Only a closed socket stops the receiver. Any other failure drops the rest of
				    // that datagram.
				    if(socketClosed.toString().toLowerCase().indexOf("socket closed") != -1) running = false;
				}
			}
		}
	}
//------------------------------------------------------------------
	private final class StreamWatchdog extends TimerTask {
		/**
		 * ticks counts every run. idleTicks counts consecutive seconds without data while the
		 * source is not paused.
		 */
		private int ticks, idleTicks;

		public final void run() {
			try {
			    ticks++;
			    if(!extendedTimeout && !sourcePaused) {
					DSJUtils.logln(4, "no more data?");
					idleTicks++;
					// More than 4 idle seconds, or 10 while a seek is pending, ends the stream and
					// stops the watchdog. Five silent seconds trigger end of stream.
					if(idleTicks > (seekPending ? 10 : 4)) {
					    DSJUtils.logln(4, "sending eof");
					    sendEndOfStream();
					    cancel();
					    return;
					}
			    } else idleTicks = 0;

			    // Every tenth tick, about every 10 seconds, an RTCP report is sent if a handler
			    // exists.
			    if(ticks % 10 == 0) try { rtcpHandler.sendRTCP(201); } catch(Exception ignore) { }
			    // Cleared each tick, so the next tick sees only data that arrived in between.
			    extendedTimeout = false;
			} catch(Exception ignore) { }
		}
	}
//------------------------------------------------------------------
	private final class SeekTask extends TimerTask {
		private int targetTime;

		SeekTask(int targetSourceTime) {
			this.targetTime = targetSourceTime;
		}

		public final void run() {
			try {
			    // Rate 0 holds the graph while the filters are flushed. When flushBuffers returns
			    // 0, flush is called too. The last filter gets true.
			    graph.setGraphRate(0);

			    for(int i = 0; i < filters.length; i++) {
					if(filters[i].flushBuffers(i == filters.length - 1) == 0) filters[i].flush();
			    }

			    seekPending = true;
			    seekTo(targetTime);
			    graph.setGraphRate(1);
			} catch(Exception e) { e.printStackTrace();}
		}
	}
//--------------------------------------------------------------
	private void seekTo(int ms) {
		requestType = 10;

		// RTCP is paused so reports don't interleave with the PLAY exchange.
		if(rtcpHandler != null) rtcpHandler.pauseExecution(true);

		request = newRequest("PLAY " + url);
		request += "\r\nSession: " + sessionId;

		// Pads to three decimals: 2500 ms gives "2.5", then "2.500". 3000 ms gives "3.000", and
		// 12345 ms gives "12.345".
		String time = String.valueOf(ms/1000f);
		if(time.substring(time.indexOf(".") + 1).length() == 1) time += "00";
		else if(time.substring(time.indexOf(".") + 1).length() == 2) time += "0";

		request += "\r\nRange: npt=" + time + "-";
		request += "\r\n" + userAgentHeader;

		if(credentialsSet) request += authorizationHeader("PLAY");

		// In TCP mode the reply is not awaited, because TcpReceiver reads the same stream.
		try { sendRequest(request, transportMode != 1); } catch(Exception e) { e.printStackTrace(); }

		// Each channel is told the seek time after the request, so it can handle the stream
		// restart at that time.
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel c = (RTPChannel)channels.get(i);
			c.seekTo(ms);
		}

		if(rtcpHandler != null) rtcpHandler.pauseExecution(false);
	}
}
