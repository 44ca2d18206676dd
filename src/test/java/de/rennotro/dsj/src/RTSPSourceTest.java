package de.rennotro.dsj.src;

import static org.junit.Assert.*;

import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.src.rtp.RTPHandlerTest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RTSPSource: RTSP sessions with the test server (RTSPTestServer) over UDP and
 * interleaved TCP, with credentials and a redirect; RTP described by an SDP file or a SAP
 * announcement; QuickTime reference movies; RTCP. The RTP is ffmpeg's: H.264 and AAC.
 */
public class RTSPSourceTest {
	static String sdp;
	/**
	 * Video packets at index 0 and audio at 1, the same order as CLOCK and the media descriptions.
	 * Vectors, because the receiving threads add to them.
	 */
	static List<byte[]>[] rtp = new List[] {new Vector<byte[]>(), new Vector<byte[]>()};
	static final int[] CLOCK = {90000, 44100};

	/** 8 s of H.264 (64 x 48, 25 frames a second) and AAC (an access unit a packet) sent by ffmpeg, and its session description */
	@BeforeClass
	public static void capture() throws Exception {
		File f = File.createTempFile("rtp", ".sdp");
		f.deleteOnExit();
		Thread[] t = new Thread[2];
		final DatagramSocket[] d = new DatagramSocket[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			d[i] = new DatagramSocket();
			// The receive loops end only when no packet has come for 1 s after ffmpeg stops, so
			// the joins below return.
			d[i].setSoTimeout(1000);
			t[i] = new Thread() {
				public void run() {
					byte[] b = new byte[2000];
					DatagramPacket p = new DatagramPacket(b, b.length);
					try {
						while (true) {
							d[n].receive(p);
							// The buffer is reused for every receive, so each packet is copied out
							// at its length.
							rtp[n].add(Arrays.copyOf(b, p.getLength()));
						}
					} catch (Exception e) {}
				}
			};
			t[i].start();
		}
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=25:duration=8", "-f", "lavfi", "-i", "sine=sample_rate=44100:duration=8",
				"-map", "0:v", "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-g", "25", "-flags:v", "+global_header", "-f", "rtp", "-seq", "1000", "rtp://127.0.0.1:" + d[0].getLocalPort(),
				"-map", "1:a", "-c:a", "aac", "-max_delay", "0", "-f", "rtp", "-seq", "1000", "rtp://127.0.0.1:" + d[1].getLocalPort(), "-y", "-sdp_file", f.getPath()).inheritIO().start().waitFor());
		for (int i = 0; i < 2; i++) t[i].join();
		// 8 s at 25 frames a second gives 200 frames of at least a packet each. 8 s of 1024-sample
		// access units at 44100 Hz gives 344, at one a packet.
		assertTrue(rtp[0].size() >= 200 && rtp[1].size() >= 344);
		// ISO-8859-1 maps each byte to one char, so the description round-trips unchanged.
		sdp = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
		// This is static and shared by every test. The no-UDP case below waits this long before
		// setting the session up again over TCP.
		RTSPSource.setTCPRolloverTimeout(1000);
	}

	/** a server with ffmpeg's media descriptions */
	static RTSPTestServer server() throws Exception {
		// A fresh local port for each server, because the setting is static and shared between
		// tests.
		RTSPSource.setLocalPort(freePort());
		// Cuts off the session-level lines and splits before each "m=", keeping it, so there is
		// one string per media description, video first.
		return new RTSPTestServer(sdp.substring(sdp.indexOf("m=")).split("(?=m=)"), rtp, CLOCK);
	}

	static int freePort() throws Exception {
		DatagramSocket d = new DatagramSocket();
		// An even port, so that RTP gets the even one and RTCP the next, e.g. 50001 becomes 50000.
		// The socket is closed before the port is used.
		int p = d.getLocalPort() & ~1;
		d.close();
		return p;
	}

	/** the source's states, the samples reaching the graph per major type */
	static class Events implements PropertyChangeListener {
		List<Integer> states = new Vector<Integer>();
		List<SampleBuffer>[] samples = new List[] {new Vector<SampleBuffer>(), new Vector<SampleBuffer>()};

		public void propertyChange(PropertyChangeEvent e) {
			// A sample comes as the old value and is filed by its major type, 0 or 1. A state
			// comes as the old value of a Source event of type 150.
			if (e.getOldValue() instanceof SampleBuffer) samples[((SampleBuffer)e.getOldValue()).getMediaType().getMajorType()].add((SampleBuffer)e.getOldValue());
			else if (e.getSource() instanceof Source && DSJUtils.getEventType(e) == 150) states.add((Integer)e.getOldValue());
		}

		/** waits until the tracks have as many samples as given */
		void await(int video, int audio) throws Exception {
			// Polls at most 200 times 50 ms, i.e. 10 s.
			for (int i = 0; i < 200 && (samples[0].size() < video || samples[1].size() < audio); i++) Thread.sleep(50);
			assertTrue(samples[0].size() + " video samples", samples[0].size() >= video);
			assertTrue(samples[1].size() + " audio samples", samples[1].size() >= audio);
		}

		/** the samples so far (the graph goes on adding) */
		List<SampleBuffer> got(int major) {
			// A copy, because iterating the Vector while the graph adds to it would throw
			// ConcurrentModificationException.
			return new ArrayList<SampleBuffer>(samples[major]);
		}

		int ends(int major) {
			int n = 0;
			// Counts the samples flagged 128. The tests expect exactly one per track once the
			// stream has ended.
			for (SampleBuffer s : got(major)) if ((s.getSampleFlags() & 128) != 0) n++;
			return n;
		}
	}

	@Test(timeout = 30000)
	public void h264AndAacOverUdpWithSeekAndClose() throws Exception {
		RTSPTestServer srv = server();
		Events l = new Events();
		RTSPSource src = new RTSPSource(srv.url, l);
		assertEquals(Arrays.asList(1, 2), l.states);
		DSGraph g = src.createGraph(0x200);
		// createGraph goes on from the constructor's states with 5, then 4.
		assertEquals(Arrays.asList(1, 2, 5, 4), l.states);
		assertTrue(g.getActive());
		// The requests so far are OPTIONS, DESCRIBE, SETUP of track 1 and SETUP of track 2.
		assertTrue(srv.requests.get(3), srv.requests.get(3).startsWith("SETUP " + srv.url + "/trackID=2 RTSP/1.0|"));
		// Each track takes an RTP and RTCP port pair, so track 2 starts 2 above the local port.
		assertTrue(srv.requests.get(3), srv.requests.get(3).contains("client_port=" + (src.getLocalPort() + 2)));
		l.await(30, 50);

		// the media types from the session description and the stream
		DSMediaType v = src.getSourceFilters()[0].getMediaType(), a = src.getSourceFilters()[1].getMediaType();
		assertEquals(DSJUtils.subTypeFromFCC("H264"), v.getSubType());
		assertEquals(64, v.getWidth());
		assertEquals(48, v.getHeight());
		// 1000 ms / 25 frames = 40 ms a frame.
		assertEquals(40, v.getFrameTime());
		assertEquals(255, a.getSubType());
		assertEquals(44100, a.getSampleRate());
		assertEquals(1, a.getNumChannels());
		assertArrayEquals(new byte[] {0x12, 0x08, 0x56, (byte)0xe5, 0}, a.getFormatBlock());
		// parameter sets first (flag 32), key frames every second
		SampleBuffer config = l.samples[0].get(0);
		assertEquals(32, config.getSampleFlags() & 32);
		assertArrayEquals(DSJUtils.base64decode("AAAAAWdCwArZBHsBEAAAAwAQAAADAyDxImSAAAAAAWjLg8sg".getBytes()), Arrays.copyOf(config.getSample(), config.getSampleLength()));
		int keys = 0;
		// Flag 1 without flag 32, so the parameter-set sample is not counted as a key frame.
		for (SampleBuffer s : l.got(0)) if ((s.getSampleFlags() & 33) == 1) keys++;
		assertTrue(keys >= 1);
		// 1024 samples an AAC access unit at 44100 Hz is about 23.2 ms, within 1.
		assertEquals(23, l.samples[1].get(11).getSampleTime() - l.samples[1].get(10).getSampleTime(), 1);

		// seeking asks the server to play from there; the samples go on
		int t = src.getSourceTime();
		src.setSourceTime(5000);
		// Request 4 was the first PLAY, so the seek's PLAY is request 5.
		for (int i = 0; i < 40 && srv.requests.size() < 6; i++) Thread.sleep(50);
		assertTrue(srv.requests.get(5), srv.requests.get(5).startsWith("PLAY " + srv.url + " RTSP/1.0|") && srv.requests.get(5).contains("|Range: npt=5.000-|"));
		// More samples than before the seek, so delivery has gone on after it.
		l.await(l.samples[0].size() + 10, l.samples[1].size() + 20);
		assertTrue(src.getSourceTime() > t + 1000);

		src.closeSource(true);
		for (int i = 0; i < 20 && srv.requests.size() < 7; i++) Thread.sleep(50);
		assertTrue(srv.requests.get(6).startsWith("TEARDOWN " + srv.url));
		assertEquals(12, (int)l.states.get(l.states.size() - 1));
		g.dispose();
	}

	@Test(timeout = 30000)
	public void liveRangeSessionBuildsItsGraph() throws Exception {
		RTSPTestServer srv = server();
		srv.live = true;
		Events l = new Events();
		RTSPSource src = new RTSPSource(srv.url, l);
		DSGraph g = src.createGraph(0x200);
		l.await(30, 50);
		src.closeSource(true);
		g.dispose();
		// Puts the static value back for the tests that follow.
		RTSPSource.setMinBufferTime(10000); // a live session sets the shared buffer time
	}

	@Test(timeout = 30000)
	public void interleavedTcpWhenForcedAndWhenNoUdpArrives() throws Exception {
		RTSPTestServer srv = server();
		// The server sends twice as fast, and the graph plays at rate 2 to match.
		srv.speed = 2;
		Events l = new Events();
		RTSPSource src = new RTSPSource(srv.url, NetworkSource.FORCE_TCP, l);
		// Interleaved channels 0-1 for track 1 and 2-3 for track 2, one of each pair for RTP and
		// one for RTCP.
		assertTrue(srv.requests.get(2), srv.requests.get(2).contains("|TRANSPORT: RTP/AVP/TCP;unicast;interleaved=0-1|"));
		assertTrue(srv.requests.get(3), srv.requests.get(3).contains("interleaved=2-3|"));
		DSGraph g = src.createGraph(0x200);
		g.setGraphRate(2);
		l.await(30, 50);
		assertEquals(DSJUtils.subTypeFromFCC("H264"), l.samples[0].get(0).getMediaType().getSubType());
		assertEquals(255, l.samples[1].get(0).getMediaType().getSubType());
		// seeking near the end: the server plays the last 2 s, then closes the connection, which ends the stream
		src.setSourceTime(6000);
		// From 6 s to 8 s is 2 s of media, about 1 s at speed 2. Polls up to 10 s for the last
		// sample of both tracks.
		for (int i = 0; i < 200 && (l.ends(0) == 0 || l.ends(1) == 0); i++) Thread.sleep(50);
		assertTrue(srv.requests.get(5), srv.requests.get(5).contains("|Range: npt=6.000-|"));
		assertTrue(l.states.contains(-1));
		assertEquals(1, l.ends(0));
		assertEquals(1, l.ends(1));
		src.closeSource(true);
		g.dispose();

		// no UDP packet comes: after the rollover time the session is set up again over TCP
		srv = server();
		srv.udp = false;
		l = new Events();
		src = new RTSPSource(srv.url, l);
		// Requests 0 to 4 are the UDP session and 5 its TEARDOWN. Two more requests come before
		// the first TCP SETUP, request 8.
		assertEquals(Arrays.asList(1, 2, 3), l.states);
		assertTrue(srv.requests.get(5), srv.requests.get(5).startsWith("TEARDOWN"));
		assertTrue(srv.requests.get(8), srv.requests.get(8).contains("interleaved=0-1|"));
		g = src.createGraph(0x200);
		l.await(30, 50);
		src.closeSource(true);
		g.dispose();

		// the server sends all and closes the connection before the graph plays: the receiver waits without spinning
		srv = server();
		// At speed 50 the 8 s go out in about 0.16 s, and the server then closes the connection,
		// all well within the 3 s sleep.
		srv.speed = 50;
		src = new RTSPSource(srv.url, NetworkSource.FORCE_TCP, new Events());
		Thread.sleep(3000);
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		long cpu = 0;
		// The first pass sums the receivers' CPU time. The second, 0.5 s later, starts from its
		// negation, so cpu ends as the time used in between.
		for (int i = 0; i < 2; i++, Thread.sleep(500)) {
			cpu = -cpu;
			for (Thread r : Thread.getAllStackTraces().keySet()) if (r instanceof RTSPSource.TcpReceiver) cpu += mx.getThreadCpuTime(r.getId());
		}
		// 100 ms of CPU in 0.5 s, i.e. below a fifth of one core.
		assertTrue(cpu + " ns in 0.5 s", cpu < 100000000);
		src.closeSource(true);
	}

	@Test(timeout = 30000)
	public void basicAndDigestCredentialsAnswerA401AndARedirectIsFollowed() throws Exception {
		// null runs the redirect case with no credentials.
		for (String scheme : new String[] {"Basic", "Digest", null}) {
			RTSPTestServer srv = server();
			srv.scheme = scheme;
			srv.user = "dsj";
			srv.password = "secret";
			Events l = new Events();
			if (scheme != null) {
				// OPTIONS, DESCRIBE (401), DESCRIBE with the credentials, SETUP, SETUP, PLAY
				RTSPSource src = new RTSPSource(srv.url, "dsj", "secret", 0, l);
				// OPTIONS needs no credentials, so the 401 answers request 1 and request 2 is the
				// DESCRIBE retried with them.
				assertTrue(srv.requests.get(2), srv.requests.get(2).startsWith("DESCRIBE") && srv.requests.get(2).contains("|Authorization: " + scheme + " "));
				assertTrue(srv.requests.get(5), srv.requests.get(5).startsWith("PLAY"));
				src.closeSource(true);
				try {
					// The retry gets a 401 too, and the constructor throws.
					new RTSPSource(srv.url, "dsj", "wrong", 0, l);
					fail();
				} catch (IOException e) {
					assertTrue(e.getMessage(), e.getMessage().startsWith("authorization failed: RTSP/1.0 401"));
				}
			} else {
				// The 302 sends the client to Location, where it starts again with OPTIONS.
				RTSPSource src = new RTSPSource(srv.url + "/old", l);
				assertTrue(srv.requests.get(1).startsWith("DESCRIBE " + srv.url + "/old "));
				assertTrue(srv.requests.get(2).startsWith("OPTIONS " + srv.url + " "));
				assertTrue(srv.requests.get(3).startsWith("DESCRIBE " + srv.url + " "));
				assertTrue(srv.requests.get(4).startsWith("SETUP " + srv.url + "/trackID=1 "));
				src.closeSource(true);
				// a URL with its port and no path
				String root = srv.url.substring(0, srv.url.lastIndexOf('/'));
				new RTSPSource(root, l).closeSource(true);
				assertTrue(srv.requests.toString(), srv.requests.toString().contains("DESCRIBE " + root + " RTSP/1.0|"));
			}
		}
	}

	/** streams the packets, speed times as fast, to port (the first track) and port + 2 of the address, from the socket */
	static Thread send(final DatagramSocket out, final InetAddress to, final int port, final float speed, final List<byte[]>[] packets, final int[] clock) {
		Thread t = new Thread() {
			public void run() {
				try {
					RTSPTestServer.stream(packets, clock, 0, speed, new RTSPTestServer.Out() {
						public void send(int track, byte[] p, boolean rtcp) throws Exception {
							// RTCP is dropped. Track t goes to port + 2t, as the descriptions here
							// give.
							if (!rtcp) out.send(new DatagramPacket(p, p.length, to, port + 2 * track));
						}
					});
				} catch (Exception e) {}
			}
		};
		t.start();
		return t;
	}

	static void receiveBothTracks(RTSPSource src, Events l) throws Exception {
		DSGraph g = src.createGraph(0x200);
		l.await(30, 50);
		assertEquals(DSJUtils.subTypeFromFCC("H264"), l.samples[0].get(0).getMediaType().getSubType());
		assertEquals(64, l.samples[0].get(0).getMediaType().getWidth());
		assertEquals(44100, l.samples[1].get(0).getMediaType().getSampleRate());
		src.closeSource(true);
		g.dispose();
	}

	@Test(timeout = 30000)
	public void rtpDescribedByAnSdpFileOrASapAnnouncement() throws Exception {
		// ffmpeg's session description (a c= line in each media description) with other ports
		int port = freePort();
		String desc = sdp.replaceAll("m=video \\d+", "m=video " + port).replaceAll("m=audio \\d+", "m=audio " + (port + 2));
		File f = File.createTempFile("session", ".sdp");
		f.deleteOnExit();
		Files.write(f.toPath(), desc.getBytes("ISO-8859-1"));
		RTSPSource.setLocalPort(-1);
		DatagramSocket out = new DatagramSocket();
		// At speed 4 the 8 s take about 2 s.
		Thread t = send(out, InetAddress.getByName("127.0.0.1"), port, 4, rtp, CLOCK);
		Events l = new Events();
		receiveBothTracks(new RTSPSource("file://" + f.getPath(), l), l);
		// The sender stops at its next interrupt check, or with an exception from its sleep.
		t.interrupt();

		// announced on a multicast group, the RTP on another given for both media, both on the loopback interface
		final MulticastSocket m = new MulticastSocket();
		m.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
		// TTL 0 keeps the multicast packets on this host.
		m.setTimeToLive(0);
		RTSPSource.setNetworkInterface(m.getNetworkInterface());
		RTSPSource.setLocalPort(-1);
		final int sapPort = freePort();
		// Every c= line is taken out of the media descriptions and one session-level c= line for
		// the group is put before "t=0 0". The 8 x's hold the place of the SAP header.
		final byte[] sap = ("xxxxxxxxapplication/sdp\0" + desc.replace("c=IN IP4 127.0.0.1\r\n", "").replace("t=0 0", "c=IN IP4 239.255.0.2/1\r\nt=0 0")).getBytes("ISO-8859-1");
		// The 8 header bytes replace the 8 x's.
		System.arraycopy(new byte[] {0x20, 0, 0x12, 0x34, 127, 0, 0, 1}, 0, sap, 0, 8);
		Thread announcer = new Thread() {
			public void run() {
				try {
					while (true) {
						// Announces every 100 ms, so a listener joining late still gets one soon.
						m.send(new DatagramPacket(sap, sap.length, InetAddress.getByName("239.255.0.1"), sapPort));
						Thread.sleep(100);
					}
				} catch (Exception e) {}
			}
		};
		announcer.start();
		t = send(m, InetAddress.getByName("239.255.0.2"), port, 4, rtp, CLOCK);
		l = new Events();
		receiveBothTracks(new RTSPSource("sap://239.255.0.1:" + sapPort, l), l);
		t.interrupt();
		announcer.interrupt();
	}

	@Test(timeout = 30000)
	public void sdpSessionWithoutDataFailsAndFreesItsPortsSapWaitEndsOnInterrupt() throws Exception {
		int port = freePort();
		File f = File.createTempFile("nodata", ".sdp");
		f.deleteOnExit();
		// The same description, but nothing is sent to these ports.
		Files.write(f.toPath(), sdp.replaceAll("m=video \\d+", "m=video " + port).replaceAll("m=audio \\d+", "m=audio " + (port + 2)).getBytes("ISO-8859-1"));
		RTSPSource.setLocalPort(-1);
		try {
			new RTSPSource("file://" + f.getPath(), new Events());
			fail();
		} catch (DSJException e) {
			assertEquals("sdp, no data", e.getMessage());
		}
		Thread.sleep(500);   // a socket is released once its receiving thread has left receive
		// Binding the ports again throws unless the source has closed its sockets.
		new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
		new DatagramSocket(port + 2, InetAddress.getByName("127.0.0.1")).close();

		final Exception[] thrown = new Exception[1];
		final int sapPort = freePort();
		Thread t = new Thread() {
			public void run() {
				try {
					new RTSPSource("sap://239.255.0.1:" + sapPort, new Events());
				} catch (Exception e) {
					thrown[0] = e;
				}
			}
		};
		t.start();
		// No announcement is ever sent, so the constructor can only end by the interrupt.
		Thread.sleep(700);
		t.interrupt();
		t.join(2000);
		// If nothing was thrown, the message reads "null".
		assertTrue(thrown[0] + "", thrown[0] instanceof InterruptedIOException);
	}

	@Test(timeout = 30000)
	public void mediaDescriptionsSetUpTheChannels() throws Exception {
		// MPEG-4 visual, its size from the configuration in the fmtp line; AAC without a channel count
		int port = freePort();
		File f = File.createTempFile("media", ".sdp");
		f.deleteOnExit();
		Files.write(f.toPath(), ("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=media\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video " + port + " RTP/AVP 96\r\na=rtpmap:96 MP4V-ES/90000\r\n"
				+ "a=fmtp:96 profile-level-id=1; config=000001B001000001B58913000001000000012000C48D8800CD0204061443000001B24C61766335392E33372E313030\r\n"
				+ "m=audio " + (port + 2) + " RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/44100\r\na=fmtp:97 mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=120856E500\r\n").getBytes());
		RTSPSource.setLocalPort(-1);
		DatagramSocket out = new DatagramSocket();
		Thread t = send(out, InetAddress.getByName("127.0.0.1"), port, 4, new List[] {RTPHandlerTest.repeat(RTPHandlerTest.packets("mp4v.rtp"), 40, 5 * 3600), rtp[1]}, CLOCK);
		Events l = new Events();
		RTSPSource src = new RTSPSource("file://" + f.getPath(), l);
		DSGraph g = src.createGraph(0x200);
		l.await(20, 50);
		src.closeSource(true);
		g.dispose();
		t.interrupt();
		DSMediaType v = l.samples[0].get(0).getMediaType(), a = l.samples[1].get(0).getMediaType();
		assertEquals(DSJUtils.subTypeFromFCC("MP4V"), v.getSubType());
		assertEquals(64, v.getWidth());
		assertEquals(48, v.getHeight());
		assertEquals(255, a.getSubType());
		assertEquals(44100, a.getSampleRate());
		assertEquals(1, a.getNumChannels());
		// the clock rate from the rtpmap line
		assertEquals(23, l.samples[1].get(21).getSampleTime() - l.samples[1].get(20).getSampleTime(), 1);
	}

	/** an atom of the type holding the parts */
	static byte[] atom(String type, byte[]... parts) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) b.write(p);
		// The size counts the 8 bytes of size and type, e.g. 12 bytes of parts make a 20-byte
		// atom.
		byte[] a = new byte[8 + b.size()];
		DSJUtils.writeInt(a.length, a, 0);
		// The type must be exactly four characters.
		System.arraycopy(type.getBytes(), 0, a, 4, 4);
		System.arraycopy(b.toByteArray(), 0, a, 8, b.size());
		return a;
	}

	/** a reference movie's reference to the url: rmda > rdrf (flags, type 'url ', size, the url ended by a 0) */
	static byte[] reference(String url) throws Exception {
		// 4 bytes of flags (0), 'url ', a 4-byte size, then the url. The last byte stays 0 as its
		// end.
		byte[] d = new byte[12 + url.length() + 1];
		System.arraycopy("url ".getBytes(), 0, d, 4, 4);
		// The size counts the ending 0. One byte a char, so only ASCII urls fit.
		DSJUtils.writeInt(url.length() + 1, d, 8);
		System.arraycopy(url.getBytes(), 0, d, 12, url.length());
		return atom("rmda", atom("rdrf", d), atom("rmdr", new byte[8]));
	}

	@Test
	public void referenceMovieGivesTheRtspUrlInside() throws Exception {
		File f = File.createTempFile("ref", ".mov");
		f.deleteOnExit();
		Files.write(f.toPath(), atom("moov", atom("rmra", reference("http://127.0.0.1/movie.mov"), reference("rtsp://127.0.0.1:8554/movie.mov"))));
		// Of the two references, the http one comes first and must be passed over.
		assertEquals("rtsp://127.0.0.1:8554/movie.mov", RTSPSource.parseReferenceMovie(f.getPath()));
	}

	/** the packets of a compound RTCP packet, each as {type, count, offset}; their lengths must fill it */
	static List<int[]> rtcp(byte[] p) {
		List<int[]> l = new ArrayList<int[]>();
		int o = 0;
		while (o < p.length) {
			// Version 2 in the top two bits of every packet.
			assertEquals(2, (p[o] & 0xff) >> 6);
			l.add(new int[] {p[o + 1] & 0xff, p[o] & 31, o});
			// The length field is in 32-bit words less one, e.g. 6 gives 28 bytes.
			o += 4 * (DSJUtils.readShort(p, o + 2) + 1);
		}
		assertEquals(p.length, o);
		return l;
	}

	/** the CNAME of the SDES packet at o (one chunk, CNAME first) */
	static String cname(byte[] p, int o) {
		// Item type 1 (CNAME) after the 4-byte header and the 4-byte SSRC. Its length byte
		// follows, then the text.
		assertEquals(1, p[o + 8]);
		return new String(p, o + 10, p[o + 9]);
	}

	@Test(timeout = 40000)
	public void rtcpReportsOnTheirIntervalSenderReportsReadByeAtTheEnd() throws Exception {
		RTSPTestServer srv = server();
		Events l = new Events();
		RTSPSource src = new RTSPSource(srv.url, l);
		DSGraph g = src.createGraph(0x200);
		String name = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
		// the server sends its 8 s, a sender report every 50 packets, then a BYE: 5 s later the stream ends
		for (int i = 0; i < 300 && !l.states.contains(-1); i++) Thread.sleep(50);
		assertTrue(l.states.contains(-1));
		for (int i = 0; i < 20 && (l.ends(0) == 0 || l.ends(1) == 0); i++) Thread.sleep(50);
		assertEquals(1, l.ends(0));
		assertEquals(1, l.ends(1));
		src.closeSource(true);
		g.dispose();

		// at once a source description (behind an empty receiver report)
		List<int[]> p = rtcp(srv.rtcp.get(0));
		// 201 is a receiver report and 202 a source description. Count 0 means no report block
		// yet.
		assertEquals(Arrays.asList(201, 202), Arrays.asList(p.get(0)[0], p.get(1)[0]));
		assertEquals(0, p.get(0)[1]);
		assertEquals(name, cname(srv.rtcp.get(0), p.get(1)[2]));
		// 10 s later a receiver report about the server's source, as its sender reports name it, and the description
		p = rtcp(srv.rtcp.get(1));
		assertEquals(Arrays.asList(201, 202), Arrays.asList(p.get(0)[0], p.get(1)[0]));
		assertEquals(1, p.get(0)[1]);
		// The report block's SSRC, at bytes 8 to 11 after the header and the reporter's own SSRC,
		// is the server's video SSRC, from its RTP packets' bytes 8 to 11.
		assertEquals(DSJUtils.readInt(rtp[0].get(0), 8), DSJUtils.readInt(srv.rtcp.get(1), 8));
		// Fraction lost is 0: nothing is dropped on loopback.
		assertEquals(0, srv.rtcp.get(1)[12]);
		assertEquals(name, cname(srv.rtcp.get(1), p.get(1)[2]));
		// a BYE at the end of the stream and on closing
		for (int i = 0; i < 20 && srv.rtcp.size() < 4; i++) Thread.sleep(50);
		// The two reports plus a BYE at the stream's end and one on closing. In each BYE compound,
		// the BYE follows a receiver report.
		assertEquals(4, srv.rtcp.size());
		for (int i = 2; i < 4; i++) assertEquals(203, rtcp(srv.rtcp.get(i)).get(1)[0]);
	}
}
