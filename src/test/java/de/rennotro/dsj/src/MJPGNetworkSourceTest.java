/*
 * Checks MJPGNetworkSource against a small HttpServer that streams multipart/x-mixed-replace JPEG
 * parts, with Basic login on one path. startCamera encodes 40 parts once and starts the server
 * before any test. Each test makes a source and its graph, collects samples through samplesOf, and
 * checks the media type, timing, whole frames and the state values that Events records. The
 * handler writes authorization on each request to /cam.mjpg, and the refusal test reads it
 * afterwards.
 */
package de.rennotro.dsj.src;

import static org.junit.Assert.*;

import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A multipart MJPEG stream over HTTP (a small camera-like server here) through MJPGNetworkSource into the graph. */
public class MJPGNetworkSourceTest {
	static HttpServer server;
	static String url, authorization;
	/**
	 * Forty encoded parts, each a boundary line, headers, JPEG bytes and a line end, served in
	 * order.
	 */
	static byte[][] parts = new byte[40][];

	@BeforeClass
	public static void startCamera() throws Exception {
		for(int i = 0; i < parts.length; i++) {
			BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			// The filled strip moves 8 pixels a frame, so all 40 frames differ and together span
			// the 320-pixel width.
			img.getGraphics().fillRect(i * 8, 0, 8, 240);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The boundary "frame" matches the boundary parameter of the Content-Type header the
			// handler sends.
			out.write(("--frame\r\nContent-Type: image/jpeg\r\n\r\n").getBytes());
			ImageIO.write(img, "jpg", out);
			out.write("\r\n".getBytes());
			parts[i] = out.toByteArray();
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cam.mjpg", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				// Stored before the check, so the refused-login test can read the header the
				// source sent.
				authorization = x.getRequestHeaders().getFirst("Authorization");
				if(!"Basic dXNlcjpzZWNyZXQ=".equals(authorization)) {   // user:secret
					x.sendResponseHeaders(401, -1);
					x.close();
					return;
				}
				x.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace;boundary=frame");
				// Length 0 means a response of unknown length, so parts keep flowing until the
				// handler closes the exchange.
				x.sendResponseHeaders(200, 0);
				OutputStream out = x.getResponseBody();
				try {   // 10 frames a second
					// The loop's update sleeps 100 ms after each part. Exceptions are swallowed,
					// so a client that closes early simply ends the loop.
					for(int i = 0; i < parts.length; i++, Thread.sleep(100)) {
						out.write(parts[i]);
						out.flush();
					}
				} catch(Exception e) {
				}
				x.close();
			}
		});
		// Without an executor, a handler that streams for seconds would hold up every other
		// request.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		// Built from the port the OS chose for port 0.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cam.mjpg";
	}

	@AfterClass
	public static void stopCamera() {
		server.stop(0);
	}

	static class Events implements PropertyChangeListener {
		List<Integer> states = new ArrayList<Integer>();

		public void propertyChange(PropertyChangeEvent e) {
			// Records the old value of each event of type 150 raised by a Source, in order; the
			// tests compare these lists.
			if(e.getSource() instanceof Source && DSJUtils.getEventType(e) == 150) states.add((Integer)e.getOldValue());
		}
	}

	/** The samples that reach the graph, as they come. */
	static List<SampleBuffer> samplesOf(DSGraph graph) {
		final List<SampleBuffer> samples = new ArrayList<SampleBuffer>();
		graph.addPropertyChangeListener(new PropertyChangeListenerProxy("SAMPLE_BUFFER_FILLED", new PropertyChangeListener() {
			// Synchronized because samples arrive on graph threads while the test thread reads the
			// list after its sleeps.
			public synchronized void propertyChange(PropertyChangeEvent e) {
				samples.add((SampleBuffer)e.getOldValue());
			}
		}));
		return samples;
	}

	@Test
	public void jpegFramesWithSizeAndRateReachTheGraphAfterBasicLogin() throws Exception {
		Events events = new Events();
		MJPGNetworkSource source = new MJPGNetworkSource(url, "user", "secret", events);
		DSGraph graph = source.createGraph(0);
		final List<SampleBuffer> samples = samplesOf(graph);
		graph.play();
		// About 8 frames arrive at 10 a second; the size check below asks for only 4.
		Thread.sleep(800);
		source.closeSource(true);
		// Gives the closing events time to arrive before states is checked.
		Thread.sleep(300);

		DSMediaType type = samples.get(0).getMediaType();
		assertEquals(DSJUtils.subTypeFromFCC("MJPG"), type.getSubType());
		assertEquals(320, type.getWidth());
		assertEquals(240, type.getHeight());
		assertEquals(10f, type.getFrameRate(), 2f);
		assertTrue(samples.size() >= 4);
		for(int i = 0; i < samples.size(); i++) {
			SampleBuffer s = samples.get(i);
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(s.getSample(), 0, s.getSampleLength()));
			assertEquals(320, img.getWidth());
			// The server's 100 ms pacing shows in the timestamps, with 20 ms slack either way.
			if(i > 0) assertEquals(100, s.getSampleTime() - samples.get(i - 1).getSampleTime(), 20);
		}
		assertEquals(java.util.Arrays.asList(1, 2, 6, 4, 12), events.states);
	}

	@Test
	public void framesLargerThanTheBufferComeWhole() throws Exception {
		// after 3 s of the small frames, frames of noise (180 kB) larger than the frame buffer
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		// A fixed seed gives the same noise every run; noise barely compresses, so the JPEG comes
		// out far larger than the small frames.
		Random random = new Random(1);
		for(int y = 0; y < 480; y++) for(int x = 0; x < 640; x++) img.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("--frame\r\nContent-Type: image/jpeg\r\n\r\n").getBytes());
		// The length of the part header, which is skipped when samples are compared with sent
		// parts.
		final int head = out.size();
		ImageIO.write(img, "jpg", out);
		out.write("\r\n".getBytes());
		final List<byte[]> sent = new ArrayList<byte[]>(java.util.Arrays.asList(parts).subList(0, 30));
		sent.add(out.toByteArray());
		server.createContext("/big.mjpg", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				x.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace;boundary=frame");
				x.sendResponseHeaders(200, 0);
				try {   // 10 frames a second
					for(int i = 0; i < 40; i++, Thread.sleep(100)) {
						// Parts 30 to 39 all send the large frame, so up to 10 large frames follow
						// the 30 small ones.
						x.getResponseBody().write(sent.get(Math.min(i, 30)));
						x.getResponseBody().flush();
					}
				} catch(Exception e) {
				}
				x.close();
			}
		});
		MJPGNetworkSource source = new MJPGNetworkSource(url.replace("cam", "big"), new Events());
		DSGraph graph = source.createGraph(0);
		final List<SampleBuffer> samples = samplesOf(graph);
		graph.play();
		// Waits up to 6 s for a sample of over 100000 bytes, then 500 ms more for further large
		// frames.
		for(int i = 0; i < 120 && (samples.isEmpty() || samples.get(samples.size() - 1).getSampleLength() < 100000); i++) Thread.sleep(50);
		Thread.sleep(500);
		source.closeSource(true);
		graph.dispose();
		int big = 0;
		for(SampleBuffer s : samples) {   // a part's JPEG image and line end, then the "--" of the boundary
			// Removing the trailing "--" leaves the JPEG and its line end, which is exactly a part
			// minus its header.
			byte[] got = java.util.Arrays.copyOf(s.getSample(), s.getSampleLength() - 2);
			boolean whole = false;
			for(byte[] p : sent) whole |= java.util.Arrays.equals(java.util.Arrays.copyOfRange(p, head, p.length), got);
			assertTrue("a whole frame of " + got.length + " bytes", whole);
			if(got.length > 100000) big++;
		}
		// At least 3 of the 10 large frames must arrive whole.
		assertTrue(big + " large frames", big >= 3);
	}

	@Test
	public void refusedLoginAndDeadUrlAreErrors() throws Exception {
		Events events = new Events();
		try {
			new MJPGNetworkSource(url, "user", "wrong", events);
			fail();
		} catch(DSJException e) {
			// The handler saw a Basic header, so the source sent credentials and was refused with
			// 401.
			assertEquals("Basic dXNlcjp3cm9uZw==", authorization);
			assertEquals(1, e.getErrorCode());
		}
		try {
			// Nothing listens on port 1 of the loopback address, so the connection fails; this
			// gives the same error code as the refused login.
			new MJPGNetworkSource("http://127.0.0.1:1/cam.mjpg", events);
			fail();
		} catch(DSJException e) {
			assertEquals(1, e.getErrorCode());
		}
		// Each failed constructor reports one state event, with value 1.
		assertEquals(java.util.Arrays.asList(1, 1), events.states);
	}
}
