package de.rennotro.dsj.sink;

import static org.junit.Assert.*;

import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.src.MPEG4Source;
import de.rennotro.dsj.src.rtp.RTPChannel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The RTP sender side. The samples that MPEG4Source reads from MP4 files made by ffmpeg go
 * through RTPChannel.handleSample, as an RTP sink hands them on; ffmpeg receives the packets with
 * a session description and decodes them into the same frames as it decodes from the files.
 */
public class RTPSenderTest {

	static File file(String suffix) throws Exception {
		File f = File.createTempFile("rtpsend", suffix);
		f.deleteOnExit();
		return f;
	}

	/** 3 s of video (the codec given) and AAC */
	static File mp4(String... codec) throws Exception {
		File f = file(".mp4");
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=3",
				"-f", "lavfi", "-i", "sine=sample_rate=44100:duration=3", "-g", "25", "-c:a", "aac", "-ac", "2"));
		cmd.addAll(Arrays.asList(codec));
		cmd.add(f.getPath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return f;
	}

	/** the samples of video and audio, codec data (flag 32) left out, that MPEG4Source puts into its graph */
	static List<SampleBuffer>[] samples(File mp4) throws Exception {
		final List<SampleBuffer>[] s = new List[] {new Vector<SampleBuffer>(), new Vector<SampleBuffer>()};
		final int[] ends = {0};
		DSGraph g = new MPEG4Source(mp4.toURI().toURL(), 0, null).createGraph(0);
		g.addPropertyChangeListener(new PropertyChangeListenerProxy("SAMPLE_BUFFER_FILLED", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				SampleBuffer b = (SampleBuffer)e.getOldValue();
				// Flag 128 marks end of stream. The wait below stops after one from each track, or
				// after 200 × 50 ms.
				if ((b.getSampleFlags() & 128) != 0) ends[0]++;
				else if ((b.getSampleFlags() & 32) == 0) s[b.getMediaType().getMajorType()].add(b);
			}
		}));
		g.play();
		g.setGraphRate(20);
		for (int i = 0; i < 200 && ends[0] < 2; i++) Thread.sleep(50);
		g.dispose();
		return s;
	}

	/** starts ffmpeg decoding the input: the hash of each frame to out */
	static Process decode(File out, String... input) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error"));
		cmd.addAll(Arrays.asList(input));
		cmd.addAll(Arrays.asList("-map", "0", "-f", "framemd5", "-y", out.getPath()));
		return new ProcessBuilder(cmd).inheritIO().start();
	}

	/** the hashes of the frames per stream */
	static List<String>[] frames(File out) throws Exception {
		List<String>[] frames = new List[] {new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>()};
		// framemd5 lines start with the stream index and end with the hash. Lines starting with
		// "#" are header lines. Only stream indexes 0 to 2 fit.
		for (String l : Files.readAllLines(out.toPath())) if (!l.startsWith("#")) frames[l.charAt(0) - '0'].add(l.substring(l.lastIndexOf(',') + 1).trim());
		return frames;
	}

	@Test
	public void h264Mpeg4VisualAndAacSamplesDecodedBack() throws Exception {
		// H.264 without SEI units (a sample a NAL unit): IDR pictures (over 1436 bytes) go in FU-A fragments, the others in STAP-A packets
		File h264 = mp4("-c:v", "libx264", "-bf", "0", "-pix_fmt", "yuv420p", "-bsf:v", "filter_units=remove_types=6"), mpeg4 = mp4("-c:v", "mpeg4");
		List<SampleBuffer>[] a = samples(h264);
		// The order fixes the channel, payload type (96 + t) and port (port + 2t): 0 H.264, 1
		// MPEG-4 visual, 2 AAC.
		List<SampleBuffer>[] s = new List[] {a[0], samples(mpeg4)[0], a[1]};
		// the codec data goes into the session description: H.264 parameter sets (each behind its length from byte 22 of the format block), MPEG-4 configuration
		byte[] f = s[0].get(0).getMediaType().getFormatBlock(), c = s[1].get(0).getMediaType().getFormatBlock();
		// The SPS length is at byte 22 and the SPS starts at 24. The PPS length follows it at 24 +
		// sps and the PPS starts at 26 + sps. For example, an SPS of 25 bytes puts the PPS length
		// at 49 and the PPS at 51.
		int sps = DSJUtils.readShort(f, 22), pps = DSJUtils.readShort(f, 24 + sps);
		String config = "";
		for (int i = 16; i < c.length; i++) config += String.format("%02x", c[i]);
		DatagramSocket d = new DatagramSocket();
		// Operator precedence makes this (local port + 10) & ~1, so the base port is always even.
		// RTP takes the even ports and RTCP the odd ones above them, and the three streams use
		// port to port + 5. For example, 50001 becomes 50010.
		int port = d.getLocalPort() + 10 & ~1;
		File sdp = file(".sdp"), got = file(".md5"), ref = file(".md5");
		Files.write(sdp.toPath(), ("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=sent\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video " + port + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
				+ "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=" + new String(DSJUtils.base64encode(Arrays.copyOfRange(f, 24, 24 + sps))) + ","
				+ new String(DSJUtils.base64encode(Arrays.copyOfRange(f, 26 + sps, 26 + sps + pps))) + "\r\nm=video " + (port + 2) + " RTP/AVP 97\r\n"
				+ "a=rtpmap:97 MP4V-ES/90000\r\na=fmtp:97 profile-level-id=1;config=" + config + "\r\nm=audio " + (port + 4) + " RTP/AVP 98\r\n"
				+ "a=rtpmap:98 MPEG4-GENERIC/44100/2\r\na=fmtp:98 mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=1210\r\n").getBytes());
		Process receiver = decode(got, "-protocol_whitelist", "file,udp,rtp", "-listen_timeout", "1", "-i", sdp.getPath());
		// This polls for up to 100 × 50 ms until binding port + 5 fails, meaning ffmpeg has opened
		// its last RTCP port. Packets sent before that would be lost.
		for (int i = 0; i < 100; i++) {
			try { new DatagramSocket(port + 5).close(); Thread.sleep(50); } catch (BindException e) { break; }
		}

		RTPChannel[] ch = new RTPChannel[3];
		for (int t = 0; t < 3; t++) {
			ch[t] = new RTPChannel(new JSink(JSink.RTP, null, 0), String.valueOf(t + 1), 96 + t, t + 1);
			ch[t].setMediaType(s[t].get(0).getMediaType());
			ch[t].setClockRate(t < 2 ? 90000 : 44100);
		}
		int packets = 0;
		for (int[] next = new int[3]; ; ) {
			int t = -1;
			// Each step sends whichever pending sample across the three tracks has the lowest
			// time, so the receiver gets them interleaved as one timeline. On a tie the lower
			// track index wins.
			for (int i = 0; i < 3; i++) if (next[i] < s[i].size() && (t < 0 || s[i].get(next[i]).getSampleTime() < s[t].get(next[t]).getSampleTime())) t = i;
			if (t < 0) break;
			// A null return means the channel kept the sample back; AAC goes out two access units
			// to a packet.
			byte[][] p = ch[t].handleSample(s[t].get(next[t]++), 0);
			for (int i = 0; p != null && i < p.length; i++, packets++) {
				d.send(new DatagramPacket(p[i], p[i].length, InetAddress.getByName("127.0.0.1"), port + 2 * t));
				// A 1 ms gap between datagrams keeps the receiver's UDP buffer from overflowing.
				Thread.sleep(1);
			}
		}
		// ffmpeg ends 1 s after the last packet
		receiver.waitFor();
		// Two video streams of 75 frames give at least one packet per frame, and 130 AAC units
		// give 65 packets.
		assertTrue(packets > 2 * 75 + 65);
		decode(ref, "-ignore_editlist", "1", "-i", h264.getPath()).waitFor();
		List<String>[] sent = frames(got), h = frames(ref);
		assertEquals(75, h[0].size());
		assertEquals(h[0], sent[0]);
		// two access units a packet: the last, odd one stays behind
		assertEquals(h[1].subList(0, 130), sent[2]);
		decode(ref, "-i", mpeg4.getPath()).waitFor();
		assertEquals(frames(ref)[0], sent[1]);
	}

	@Test
	public void aacAccessUnitsOfOverHalfAPacket() throws Exception {
		// 5.1 noise at 640 kbit/s: two access units hold more than the 1482 bytes a 1500 byte packet has room for
		List<SampleBuffer> s = samples(mp4("-c:v", "mpeg4", "-af", "aeval=random(0)-0.5", "-ac", "6", "-b:a", "640k"))[1];
		RTPChannel ch = new RTPChannel(new JSink(JSink.RTP, null, 0), "1", 96, 1);
		ch.setMediaType(s.get(0).getMediaType());
		ch.setClockRate(44100);
		for (int i = 0; i + 1 < s.size(); i += 2) {
			// The first unit of each pair is always held back; an odd last unit is never checked.
			assertNull(ch.handleSample(s.get(i), 0));
			byte[] p = ch.handleSample(s.get(i + 1), 0)[0];
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(s.get(i).getSample(), 0, s.get(i).getSampleLength());
			b.write(s.get(i + 1).getSample(), 0, s.get(i + 1).getSampleLength());
			// Offset 18 is the 12-byte RTP header, plus the 2-byte AU-headers-length, plus two
			// 2-byte AU headers (13 + 3 bits each, as in the SDP). The two access units still
			// leave together in this one packet.
			assertArrayEquals(b.toByteArray(), Arrays.copyOfRange(p, 18, p.length));
		}
	}
}
