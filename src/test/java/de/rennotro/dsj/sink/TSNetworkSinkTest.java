/*
 * Checks that TSNetworkSink sends a transport stream as UDP datagrams of 1316 bytes (seven
 * 188-byte packets) to sockets on the loopback address. makeStream builds one two-program file
 * with ffmpeg before any test, and every test reads the static ts and stream it sets. Each test
 * builds a graph over that file and attaches a sink. It then reads datagrams back through receiver
 * and next, checks PIDs and PAT contents with receive and pid, checks the graph's connections with
 * links, and checks with free whether the sink's socket is released.
 */
package de.rennotro.dsj.sink;

import static org.junit.Assert.*;

import de.rennotro.dsj.DSBDAGraph;
import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.MPEGProgram;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A transport stream of two programs (1: PMT 4096, PIDs 256 and 257; 2: PMT 4097, PIDs 258 and
 * 259), made with ffmpeg, is what the stand-in tuner and capture device put out; the sinks' UDP
 * datagrams are read back on the loopback address.
 */
public class TSNetworkSinkTest {
	/**
	 * The file the graphs open; it holds the same bytes as stream once makeStream has rewritten
	 * it.
	 */
	static File ts;
	/**
	 * The expected output: the file's bytes after the priority bit is set, which the whole-stream
	 * test compares byte for byte.
	 */
	static byte[] stream;

	@BeforeClass
	public static void makeStream() throws Exception {
		ts = File.createTempFile("tssink", ".ts");
		ts.deleteOnExit();
		// Each input is mapped twice, giving four streams. The -program options put streams 0 and
		// 1 into program 1 and streams 2 and 3 into program 2, and the two start PIDs give the
		// numbers in the class comment. -t 2 keeps the file short.
		Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10",
				"-f", "lavfi", "-i", "sine=sample_rate=8000", "-t", "2", "-map", "0:v", "-map", "1:a", "-map", "0:v", "-map", "1:a",
				"-c:v", "mpeg2video", "-b:v", "50k", "-c:a", "mp2", "-ar", "16000", "-program", "program_num=1:st=0:st=1",
				"-program", "program_num=2:st=2:st=3", "-mpegts_pmt_start_pid", "4096", "-mpegts_start_pid", "256",
				"-f", "mpegts", ts.getPath()).inheritIO().start();
		// A failed ffmpeg run stops the class here, before any test runs on a missing file.
		assertEquals(0, p.waitFor());
		// the packets of PID 258 get the transport priority bit
		stream = Files.readAllBytes(ts.toPath());
		// Steps from packet start to packet start. Bit 0x20 of a packet's second byte is the
		// transport_priority flag, which lies outside the 13 PID bits that pid reads.
		for(int i = 0; i < stream.length; i += 188) if(pid(stream, i) == 258) stream[i + 1] |= 0x20;
		// Writes the edited bytes back, so the graphs read exactly what stream holds.
		Files.write(ts.toPath(), stream);
	}

	@Test
	public void sendsTheTunedStreamToTheBaseAddress() throws Exception {
		DatagramSocket base = receiver();
		DSBDAGraph g = new DSBDAGraph(ts.getPath(), 0);
		new TSNetworkSink(g, address(base), (MPEGProgram[])null, 0);
		// The sink leaves the graph running; no play call is made.
		assertTrue(g.getActive());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		while(got.size() < stream.length) got.write(next(base).getData(), 0, 1316);
		g.dispose();
		assertArrayEquals(stream, Arrays.copyOf(got.toByteArray(), stream.length));

		// samples of 10 and 4 packets go out as two datagrams of 7
		base = receiver();
		// This graph is not played; samples are fed straight into sampleReceived. The two buffers
		// cover bytes 0 to 1880 and 1880 to 2632 of stream.
		TSNetworkSink sink = new TSNetworkSink(new DSBDAGraph(ts.getPath(), 0x200), address(base), (MPEGProgram[])null, 0);
		sink.sampleReceived(new JSampleBuffer(stream, 0, 1880, 0, 0, 0, 0));
		sink.sampleReceived(new JSampleBuffer(stream, 1880, 2632, 10, 1, 0, 0));
		// The first sample's 10 packets fill only one datagram, so its last 3 packets wait. The
		// second sample's 4 packets complete the second datagram (3 + 4 = 7), which therefore
		// holds bytes 1316 to 2632.
		assertArrayEquals(Arrays.copyOf(stream, 1316), Arrays.copyOf(next(base).getData(), 1316));
		assertArrayEquals(Arrays.copyOfRange(stream, 1316, 2632), Arrays.copyOf(next(base).getData(), 1316));
	}

	@Test
	public void sendsEachProgramToItsDestinationWithItsOwnPATAndReconfigures() throws Exception {
		DatagramSocket base = receiver(), a = receiver(), b = receiver();
		// Program 1, with PMT PID 4096 and elementary PIDs 256 and 257, goes to socket a.
		MPEGProgram p1 = new MPEGProgram(4096, new int[][] {{256, 257}}, new String[] {address(a)});
		DSBDAGraph g = new DSBDAGraph(ts.getPath(), 0);
		TSNetworkSink sink = new TSNetworkSink(g, address(base),
				new MPEGProgram[] {p1, new MPEGProgram(4097, new int[][] {{258, 259}}, new String[] {address(b)})}, 0);
		Set<String> pats = new TreeSet<String>();
		// a sees only PID 0, its program's PIDs and its PMT, and every PAT it gets lists program 1
		// alone, so the sink writes a separate PAT for each destination.
		assertEquals("[0, 256, 257, 4096]", receive(a, 40, pats));
		assertEquals("[{1=4096}]", pats.toString());
		pats.clear();
		assertEquals("[0, 258, 259, 4097]", receive(b, 40, pats));
		assertEquals("[{2=4097}]", pats.toString());

		// both programs to a
		sink.reconfigure(address(base), new MPEGProgram[] {p1, new MPEGProgram(4097, new int[][] {{258, 259}}, new String[] {address(a)})}, 0);
		// Drains a for 300 ms, so datagrams sent under the old setup are not counted below.
		for(long t = System.currentTimeMillis() + 300; System.currentTimeMillis() < t;) next(a);
		pats.clear();
		assertEquals("[0, 256, 257, 258, 259, 4096, 4097]", receive(a, 60, pats));
		assertEquals("[{1=4096, 2=4097}]", pats.toString());
		// Every program now has a destination, so base must get nothing; a timeout is the passing
		// case.
		base.setSoTimeout(100);
		try {
			base.receive(new DatagramPacket(new byte[1316], 1316));
			fail("a program without destination went to the base address");
		} catch(SocketTimeoutException e) {}

		// no programs: the whole stream to the base address
		sink.reconfigure(address(base), null, 0);
		base.setSoTimeout(3000);
		pats.clear();
		// PID 17 shows up only here: when programs are split out, the sink sends just PAT, PMT and
		// elementary PIDs.
		assertEquals("[0, 17, 256, 257, 258, 259, 4096, 4097]", receive(base, 60, pats));
		assertEquals("[{1=4096, 2=4097}]", pats.toString());
		g.dispose();
	}

	@Test
	public void transmuxesACaptureGraphsMPEGOutputAndClosesOnStop() throws Exception {
		DatagramSocket base = receiver();
		// The graph flag values are used as given; this one gives a graph with a capture device.
		DSCapture g = new DSCapture(ts.getPath(), 0x800);
		TSNetworkSink sink = new TSNetworkSink(g, address(base), DSFilterInfo.doNotRender(), 0);
		assertEquals("[Infinite Pin Tee Filter>dsj_SampleAccess, capture device>Infinite Pin Tee Filter, dsj_SampleAccess>dsj_Dump]", links(g));
		assertTrue(g.getActive());
		DatagramPacket p = next(base);
		// p.getPort() is the source port of the sink's own sending socket, so free on that port
		// shows whether the sink still holds it.
		assertArrayEquals(Arrays.copyOf(stream, 1316), Arrays.copyOf(p.getData(), 1316));
		assertFalse(free(p.getPort()));
		g.stop();
		sink.stop(true);
		// stop(true) closes the sending socket, so its port can be bound again.
		assertTrue(free(p.getPort()));

		// with a multiplexer, started paused; the graph's closing closes the socket
		g = new DSCapture(ts.getPath(), 0xa00);
		base = receiver();
		new TSNetworkSink(g, address(base), DSFilterInfo.filterInfoForName("MPEG-2 Multiplexer"), 0);
		assertEquals("[Infinite Pin Tee Filter>Audio Renderer, Infinite Pin Tee Filter>MPEG-2 Multiplexer, "
				+ "MPEG-2 Demultiplexer>Infinite Pin Tee Filter, MPEG-2 Demultiplexer>MPEG-2 Multiplexer, "
				+ "MPEG-2 Multiplexer>dsj_SampleAccess, capture device>MPEG-2 Demultiplexer, dsj_SampleAccess>dsj_Dump]", links(g));
		// With a multiplexer, the sink leaves the graph stopped until play is called.
		assertFalse(g.getActive());
		g.play();
		int port = next(base).getPort();
		g.dispose();
		// Disposing the graph alone releases the sink's socket.
		assertTrue(free(port));
	}

	@Test
	public void encodesAGraphsRenderedStreams() throws Exception {
		DatagramSocket base = receiver();
		DSCapture g = new DSCapture(ts.getPath(), 0x10);
		// Renders the capture first, so the encoders below attach to the demultiplexer's streams.
		g.captureMPEG("none", 0, true);
		new TSNetworkSink(g, address(base), DSFilterInfo.filterInfoForName("Video Encoder"),
				DSFilterInfo.filterInfoForName("Audio Encoder"), DSFilterInfo.filterInfoForName("MPEG-2 Multiplexer"), 0);
		assertEquals("[Audio Encoder>MPEG-2 Multiplexer, Infinite Pin Tee Filter>Audio Encoder, Infinite Pin Tee Filter>Audio Renderer, "
				+ "MPEG-2 Demultiplexer>Infinite Pin Tee Filter, MPEG-2 Demultiplexer>Video Encoder, MPEG-2 Multiplexer>dsj_SampleAccess, "
				+ "Video Encoder>MPEG-2 Multiplexer, capture device>MPEG-2 Demultiplexer, dsj_SampleAccess>dsj_Dump]", links(g));
		assertTrue(g.getActive());
		// One full datagram is enough to show that the encoded, multiplexed output reaches base.
		next(base);
		g.dispose();
	}

	static DatagramSocket receiver() throws IOException {
		// The OS picks a free port, and the timeout turns a missing datagram into a
		// SocketTimeoutException rather than a hang.
		DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		s.setSoTimeout(3000);
		return s;
	}

	static String address(DatagramSocket s) {
		// The "host:port" form that the sink and MPEGProgram take as destinations.
		return s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort();
	}

	/** the next datagram, which must hold 7 packets */
	static DatagramPacket next(DatagramSocket s) throws IOException {
		// The buffer is larger than 1316 bytes, so a longer datagram keeps its real length and
		// fails the check rather than being cut to fit.
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		s.receive(p);
		assertEquals(1316, p.getLength());
		return p;
	}

	/** the PIDs in n datagrams; the programs of their PATs (CRC checked) go to pats */
	static String receive(DatagramSocket s, int n, Set<String> pats) throws IOException {
		// A TreeSet sorts the PIDs, so the returned string does not depend on arrival order.
		Set<Integer> pids = new TreeSet<Integer>();
		while(n-- > 0) {
			byte[] d = next(s).getData();
			for(int i = 0; i < 1316; i += 188) {
				assertEquals(0x47, d[i]);
				pids.add(pid(d, i));
				if(pid(d, i) != 0) continue;
				// The pointer field at byte 4 gives the section's offset after it, and the 12-bit
				// section_length counts the bytes after the length field. For example, with
				// pointer 0 and one program, the length is 13 and end = sect + 16: 8 header bytes,
				// 4 entry bytes and 4 CRC bytes.
				int sect = i + 5 + (d[i + 4] & 0xff), end = sect + 3 + ((d[sect + 1] & 0x0f) << 8 | d[sect + 2] & 0xff);
				// MPEG-2 CRC-32: register starts all ones, MSB first, no final XOR. Run over the
				// whole section including its stored CRC, it leaves 0 when the section is intact.
				int crc = -1;
				for(int j = sect; j < end; j++) {
					crc ^= (d[j] & 0xff) << 24;
					for(int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
				}
				assertEquals("PAT CRC", 0, crc);
				TreeMap<Integer, Integer> programs = new TreeMap<Integer, Integer>();
				// Entries run from the end of the 8-byte header up to the CRC. Each one is a
				// 16-bit program number followed by a PMT PID with the same 3-bit-plus-13-bit
				// layout as a packet header, so pid(d, j + 1) reads it. One program gives
				// "{1=4096}".
				for(int j = sect + 8; j < end - 4; j += 4) programs.put((d[j] & 0xff) << 8 | d[j + 1] & 0xff, pid(d, j + 1));
				pats.add(programs.toString());
			}
		}
		return pids.toString();
	}

	static int pid(byte[] d, int i) {
		// The mask drops the error, unit-start and priority bits, so PID 258 still reads as 258
		// after makeStream sets its flag.
		return (d[i + 1] & 0x1f) << 8 | d[i + 2] & 0xff;
	}

	/** the graph's connections, "upstream>downstream" */
	static String links(DSFiltergraph g) {
		// A sorted set gives one fixed string whatever order listFilters returns.
		Set<String> s = new TreeSet<String>();
		for(DSFilter f : g.listFilters())
			for(DSFilter.DSPin p : f.getOutputs()) if(p.connectedTo() != null) s.add(f.getName() + ">" + p.connectedTo().getFilter().getName());
		return s.toString();
	}

	/** true if the UDP port is not taken */
	static boolean free(int port) throws IOException {
		try {
			// Binding succeeds only while no socket holds the port; the test socket is closed at
			// once so it does not hold the port itself.
			new DatagramSocket(port).close();
			return true;
		} catch(BindException e) {
			return false;
		}
	}
}
