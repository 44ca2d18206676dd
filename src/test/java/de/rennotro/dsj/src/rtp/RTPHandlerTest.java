package de.rennotro.dsj.src.rtp;

import static org.junit.Assert.*;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.src.RTSPSource;
import de.rennotro.dsj.src.Source;
import de.rennotro.dsj.util.BitstreamParser;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.ToIntFunction;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * RTP payloads received by an RTPChannel set up as RTSPSource sets it up from a session
 * description and fed packet by packet as RTSPSource's receivers feed it; the samples that reach
 * the stand-in graph's renderer are checked. The packets were captured from ffmpeg (-f rtp) and
 * GStreamer (GSM, AMR); each capture holds a group of frames that is sent again and again.
 */
public class RTPHandlerTest {

	/** the packets of a capture: each a 2 byte length, then the RTP packet */
	public static List<byte[]> packets(String name) throws Exception {
		List<byte[]> l = new ArrayList<byte[]>();
		// Each length is a big-endian unsigned short before the packet bytes.
		DataInputStream d = new DataInputStream(RTPHandlerTest.class.getResourceAsStream("/rtp/" + name));
		while (d.available() > 0) {
			byte[] p = new byte[d.readUnsignedShort()];
			d.readFully(p);
			l.add(p);
		}
		return l;
	}

	/** a channel as RTSPSource configures it: clock rate, media type, fmtp line or else payload type */
	static RTPChannel channel(int pt, int clock, DSMediaType mt, String fmtp) {
		RTPChannel ch = new RTPChannel(new Source(), "1", pt, 0);
		ch.setClockRate(clock);
		ch.setMediaType(mt);
		// Without an fmtp line the channel gets the payload type as a string, as for static types.
		ch.setSDPCodecInfo(fmtp != null ? fmtp : String.valueOf(pt));
		return ch;
	}

	static DSMediaType audio(int subType, int formatType, int rate, int channels) {
		DSMediaType mt = new DSMediaType(1, subType, formatType);
		// A rate of 0 leaves the audio format unconfigured, so the channel has to take the rate
		// from the payload type.
		if (rate > 0) mt.configureAudioType(rate, -1, channels, -1);
		return mt;
	}

	/** hands a packet to the channel as RTSPSource's UDP receiver does */
	static void feed(RTPChannel ch, byte[] p) {
		// Timestamp from bytes 4-7, sequence number from bytes 2-3, marker from the top bit of
		// byte 1; the length counts everything after the 12 byte fixed header.
		ch.prepareNextPacket(DSJUtils.readInt(p, 4), p.length - 12, (p[2] & 0xff) << 8 | p[3] & 0xff, (p[1] & 0x80) != 0);
		// Skips the CSRC list: the count is the low 4 bits of byte 0, 4 bytes each, so a count of
		// 2 starts the payload at byte 20.
		for (int i = 12 + ((p[0] & 15) << 2); i < p.length; i++) ch.read(p[i]);
	}

	/** the packets sent loops times, sequence numbers and timestamps (tsStep a time) going on */
	public static List<byte[]> repeat(List<byte[]> packets, int loops, int tsStep) {
		List<byte[]> l = new ArrayList<byte[]>();
		// Sequence numbers go on from the first packet's and wrap through the short cast.
		int seq = DSJUtils.readShort(packets.get(0), 2);
		for (int n = 0; n < loops; n++) {
			for (byte[] q : packets) {
				byte[] p = q.clone();
				DSJUtils.writeShort((short)seq++, p, 2);
				// Loop n is shifted by n × tsStep, e.g. 5 frames of 3600 ticks give 18000 a loop.
				DSJUtils.writeInt(DSJUtils.readInt(p, 4) + n * tsStep, p, 4);
				l.add(p);
			}
		}
		return l;
	}

	/**
	 * Feeds the packets to the channel. Once it has made its source filter and put a first sample
	 * into it, the graph plays, fifty times as fast; returns the samples that reach its renderer.
	 */
	static List<SampleBuffer> play(RTPChannel ch, List<byte[]> packets) throws Exception {
		final List<SampleBuffer> samples = new Vector<SampleBuffer>();
		DSFiltergraph graph = null;
		for (byte[] p : packets) {
			feed(ch, p);
			// The graph only exists once the channel has a source filter, and it is started only
			// when a sample is buffered in it.
			if (graph == null && ch.getSourceFilter() != null && ch.getSourceFilter().getSamplesBuffered() > 0) {
				graph = ch.getSourceFilter().getGraph();
				graph.addPropertyChangeListener(new PropertyChangeListenerProxy("SAMPLE_BUFFER_FILLED", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						// The sample comes as the event's old value; the list is a Vector because
						// the graph's thread adds to it.
						samples.add((SampleBuffer)e.getOldValue());
					}
				}));
				graph.setGraphRate(50);
				graph.play();
			}
		}
		assertNotNull("no source filter", graph);
		// Waits at most 5 s for the buffered samples to play out.
		for (int i = 0; i < 500 && ch.getSourceFilter().getSamplesBuffered() > 0; i++) Thread.sleep(10);
		graph.stop();
		return samples;
	}

	static byte[] bytes(SampleBuffer s) {
		// The sample array can be longer than the sample.
		return Arrays.copyOf(s.getSample(), s.getSampleLength());
	}

	/** lengths of n samples from index from on */
	static List<Integer> lengths(List<SampleBuffer> s, int from, int n) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) l.add(s.get(from + i).getSampleLength());
		return l;
	}

	/** the frame sizes in the packets: the payloads of each timestamp less their headers */
	static List<Integer> frameSizes(List<byte[]> packets, ToIntFunction<byte[]> header) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 0; i < packets.size(); i++) {
			int n = packets.get(i).length - 12 - header.applyAsInt(packets.get(i));
			// Packets with the timestamp of the one before belong to the same frame, so their
			// sizes are summed; three packets of 500, 400 and 300 payload bytes give one entry of
			// 1200.
			if (i > 0 && DSJUtils.readInt(packets.get(i), 4) == DSJUtils.readInt(packets.get(i - 1), 4)) n += l.remove(l.size() - 1);
			l.add(n);
		}
		return l;
	}

	/** the first key frame that is not codec data (flag 32) */
	static int firstKeyFrame(List<SampleBuffer> s) {
		int i = 0;
		while ((s.get(i).getSampleFlags() & 33) != 1) i++;
		return i;
	}

	static boolean startCode(SampleBuffer s, int code) {
		// Byte 3 is the code that follows the three prefix bytes.
		return DSJUtils.MPEGStart(s.getSample(), 0) && (s.getSample()[3] & 0xff) == code;
	}

	@Test
	public void h264FramesWithParameterSetsFirstAndKeyFrameFlags() throws Exception {
		// SPS and PPS in a STAP-A, the IDR slice in FU-A fragments, single NAL P slices
		RTPChannel ch = channel(96, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("H264"), 0),
				"a=fmtp:96 packetization-mode=1; sprop-parameter-sets=Z0LACtkEewEQAAADABAAAAMDIPEiZIA=,aMuDyyA=; profile-level-id=42C00A");
		List<byte[]> p = packets("h264.rtp");
		// A loop is 5 frames of 3600 ticks, 40 ms each at 90 kHz.
		List<SampleBuffer> s = play(ch, repeat(p, 10, 5 * 3600));
		byte[] config = bytes(s.get(0));
		assertEquals(32, s.get(0).getSampleFlags() & 32);
		assertArrayEquals(DSJUtils.base64decode("AAAAAWdCwArZBHsBEAAAAwAQAAADAyDxImSAAAAAAWjLg8sg".getBytes()), config);
		assertEquals(64, ch.getMediaType().getWidth());
		// the IDR picture: parameter sets, then the slice's NAL header and its fragments
		int idr = config.length + 5;
		for (int i = 1; i < 9; i++) idr += p.get(i).length - 14;
		int k = firstKeyFrame(s);
		assertEquals(Arrays.asList(idr, 30, 33, 38, 49, config.length, idr), lengths(s, k, 7));
		assertEquals(0x65, s.get(k).getSample()[config.length + 4]);
		assertArrayEquals(config, Arrays.copyOf(s.get(k).getSample(), config.length));
		for (int i = k + 1; i < k + 5; i++) {
			assertEquals(0, s.get(i).getSampleFlags() & 1);
			// The single NAL P-slice packets follow the 8 fragment packets; each sample holds one
			// behind a 4 byte start code.
			byte[] nal = Arrays.copyOfRange(p.get(8 + i - k), 12, p.get(8 + i - k).length);
			assertArrayEquals(nal, Arrays.copyOfRange(bytes(s.get(i)), 4, nal.length + 4));
		}
		assertEquals(32, s.get(k + 5).getSampleFlags() & 32);
		assertEquals(1, s.get(k + 6).getSampleFlags() & 1);
		// no packetization-mode (0 then), a second PPS; a picture of one NAL unit that is an SPS is left out
		ch = channel(96, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("H264"), 0),
				"a=fmtp:96 sprop-parameter-sets=Z0LACtkEewEQAAADABAAAAMDIPEiZIA=,aMuDyyA=,aMuDyyA=; profile-level-id=42C00A");
		List<byte[]> q = repeat(p, 10, 5 * 3600);
		// Loop 5 (13 packets a loop), packet 9: the first P slice, its NAL header turned into type
		// 7.
		q.get(5 * 13 + 9)[12] = 0x67;
		s = play(ch, q);
		assertArrayEquals(DSJUtils.base64decode("AAAAAWdCwArZBHsBEAAAAwAQAAADAyDxImSAAAAAAWjLg8sgAAAAAWjLg8sg".getBytes()), bytes(s.get(0)));
		List<Integer> f = frames(s, 40);
		// Loop 5 starts at frame 25, so its second frame, 26, is left out.
		assertEquals(Arrays.asList(25, 27), f.subList(f.indexOf(25), f.indexOf(25) + 2));
	}

	@Test
	public void mpeg4VisualFramesWithConfigFirst() throws Exception {
		String config = "000001B001000001B58913000001000000012000C48D8800CD0204061443000001B24C61766335392E33372E313030";
		RTPChannel ch = channel(96, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("MP4V"), 0), "a=fmtp:96 profile-level-id=1; config=" + config);
		List<byte[]> p = packets("mp4v.rtp");
		List<SampleBuffer> s = play(ch, repeat(p, 10, 5 * 3600));
		// the configuration through the video object layer first, then I-VOPs with it in front
		byte[] vol = RTPHandler.hexToBytes(config.substring(0, config.indexOf("000001B2")));
		assertArrayEquals(vol, bytes(s.get(0)));
		List<Integer> sizes = frameSizes(p, q -> 0);
		// The first frame is an I-VOP and carries the configuration in front.
		sizes.set(0, sizes.get(0) + vol.length);
		assertEquals(sizes, lengths(s, 1, 5));
		assertArrayEquals(vol, Arrays.copyOf(bytes(s.get(1)), vol.length));
		assertTrue(startCode(s.get(2), 0xb6));
		assertEquals(0, s.get(2).getSampleFlags() & 1);
		assertEquals(1, s.get(6).getSampleFlags() & 1);
		assertEquals(64, ch.getMediaType().getWidth());
		// no configuration in the fmtp line: the one before the I-VOPs in the stream
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The configuration goes between the RTP header and the first payload.
		b.write(p.get(0), 0, 12);
		b.write(vol);
		b.write(p.get(0), 12, p.get(0).length - 12);
		List<byte[]> q = new ArrayList<byte[]>(p);
		q.set(0, b.toByteArray());
		ch = channel(96, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("MP4V"), 0), "a=fmtp:96 profile-level-id=1");
		s = play(ch, repeat(q, 10, 5 * 3600));
		assertArrayEquals(vol, bytes(s.get(0)));
		assertEquals(sizes.get(0) + vol.length, s.get(1).getSampleLength());
		assertEquals(1, s.get(1).getSampleFlags() & 1);
		assertEquals(64, ch.getMediaType().getWidth());
		// joined after the I-VOP: the P-VOPs before the next one as they are, then the configuration
		ch = channel(96, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("MP4V"), 0), "a=fmtp:96 profile-level-id=1");
		s = play(ch, repeat(q, 10, 5 * 3600).subList(5, 90));
		assertEquals(4, s.get(0).getSampleFlags() & 4);
		assertArrayEquals(vol, bytes(s.get(4)));
		assertEquals(1, s.get(5).getSampleFlags() & 1);
	}

	@Test
	public void aacAccessUnitsOfMpeg4Generic() throws Exception {
		// six AUs a packet, each behind a 16 bit AU header (13 bits size, 3 bits index)
		RTPChannel ch = channel(97, 8000, audio(255, 0, 8000, 2), "a=fmtp:97 profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3; config=159056E500");
		List<byte[]> p = packets("aac.rtp");
		// Two packets of six AUs a loop, 1024 samples each.
		List<SampleBuffer> s = play(ch, repeat(p, 16, 12 * 1024));
		List<Integer> sizes = new ArrayList<Integer>();
		// Offset 14 skips the RTP header and the 2 byte AU-headers-length; the shift drops the 3
		// index bits, leaving the 13 bit size.
		for (int i = 0; i < 12; i++) sizes.add(DSJUtils.readShort(p.get(i / 6), 14 + 2 * (i % 6)) >> 3);
		assertEquals(sizes, lengths(s, 0, 12));
		assertEquals(sizes, lengths(s, 120, 12));
		// 1024 samples at 8000 Hz are 128 ms.
		assertEquals(128, s.get(121).getSampleTime() - s.get(120).getSampleTime());
		assertEquals(0x21, s.get(0).getSample()[0]);
		assertArrayEquals(new byte[] {0x15, (byte)0x90, 0x56, (byte)0xe5, 0}, ch.getMediaType().getFormatBlock());
		assertEquals(8000, ch.getMediaType().getSampleRate());
	}

	@Test
	public void aacAccessUnitsOfLatm() throws Exception {
		// two AUs, each behind its length and spread over 4 and 3 packets
		RTPChannel ch = channel(97, 8000, audio(256, 0, 8000, 1), "a=fmtp:97 profile-level-id=40;cpresent=0;config=40002b103fc0");
		List<byte[]> p = packets("latm.rtp");
		// Two AUs of 1024 samples a loop.
		List<SampleBuffer> s = play(ch, repeat(p, 18, 2048));
		assertEquals(Arrays.asList(255 + 15, 182, 255 + 15), lengths(s, 0, 3));
		// Offset 14 skips the RTP header and the two length bytes (255 and 15) in front of the AU.
		assertArrayEquals(Arrays.copyOfRange(p.get(0), 14, 80), Arrays.copyOf(bytes(s.get(0)), 66));
		assertEquals(128, s.get(31).getSampleTime() - s.get(30).getSampleTime());
		assertArrayEquals(new byte[] {0x15, (byte)0x88}, ch.getMediaType().getFormatBlock());
		assertEquals(1, ch.getMediaType().getNumChannels());
	}

	@Test
	public void gsmFrames() throws Exception {
		// no rtpmap rate: the static payload type 3 gives 8000 Hz
		RTPChannel ch = channel(3, 90000, audio(DSJUtils.subTypeFromFCC("GSM"), 0, 0, 0), null);
		// Four packets of one 160 sample frame each: 20 ms at 8000 Hz.
		List<SampleBuffer> s = play(ch, repeat(packets("gsm.rtp"), 10, 4 * 160));
		for (SampleBuffer b : s) {
			assertEquals(33, b.getSampleLength());
			assertEquals(0xd0, b.getSample()[0] & 0xf0);
		}
		assertEquals(20, s.get(s.size() - 1).getSampleTime() - s.get(s.size() - 2).getSampleTime());
		assertEquals(8000, ch.getMediaType().getSampleRate());
	}

	@Test
	public void g711Packets() throws Exception {
		List<byte[]> p = packets("pcmu.rtp");
		RTPChannel ch = channel(0, 90000, audio(DSJUtils.subTypeFromFCC("PCMU"), 0, 0, 0), null);
		// Four packets of 80 one byte samples each, 10 ms at 8000 Hz; bytes 12 to 92 are one
		// packet's payload.
		List<SampleBuffer> s = play(ch, repeat(p, 10, 4 * 80));
		assertArrayEquals(Arrays.copyOfRange(p.get(0), 12, 92), bytes(s.get(0)));
		assertEquals(10, s.get(s.size() - 1).getSampleTime() - s.get(s.size() - 2).getSampleTime());
		assertEquals(8000, ch.getMediaType().getSampleRate());
	}

	@Test
	public void amrStorageFrames() throws Exception {
		RTPChannel ch = channel(96, 8000, audio(DSJUtils.subTypeFromFCC("samr"), 0, 8000, 1), "a=fmtp:96 octet-align=1");
		List<byte[]> p = packets("amr.rtp");
		List<SampleBuffer> s = play(ch, repeat(p, 10, 4 * 160));
		// mode request byte left out; table of contents byte (5.15 kbit/s, quality bit) and 13 speech bytes
		for (SampleBuffer b : s) assertEquals(0x0c, b.getSample()[0]);
		// Bytes 13 to 27 skip the RTP header and the mode request byte.
		assertArrayEquals(Arrays.copyOfRange(p.get(0), 13, 27), bytes(s.get(0)));
	}

	@Test
	public void mpegAudioFramesFromFragments() throws Exception {
		// one layer II frame of 288 bytes in 3 fragments; the clock is 90 kHz
		RTPChannel ch = channel(14, 90000, audio(103, 2, 0, 0), null);
		// A frame of 1152 samples at 16000 Hz lasts 72 ms, 0.072 × 90000 = 6480 ticks.
		List<SampleBuffer> s = play(ch, repeat(packets("mpa.rtp"), 40, 6480));
		BitstreamParser mpa = BitstreamParser.createForType(3);
		for (SampleBuffer b : s) {
			assertEquals(288, b.getSampleLength());
			assertEquals(288, mpa.parseInt(31, b.getSample(), 0, 4, 3011));
		}
		assertEquals(72, s.get(5).getSampleTime() - s.get(4).getSampleTime());
		assertEquals(16000, ch.getMediaType().getSampleRate());
	}

	@Test
	public void mpegVideoPictures() throws Exception {
		RTPChannel ch = channel(32, 90000, new DSMediaType(0, 44, 2), null);
		List<byte[]> p = packets("mpv.rtp");
		List<SampleBuffer> s = play(ch, repeat(p, 10, 5 * 3600));
		int i = firstKeyFrame(s);
		// Each packet has a 4 byte video-specific header.
		assertEquals(frameSizes(p, q -> 4), lengths(s, i, 5));
		assertTrue(startCode(s.get(i), 0xb3));
		assertTrue(startCode(s.get(i + 1), 0));
		assertEquals(0, s.get(i + 1).getSampleFlags() & 1);
		assertEquals(48, ch.getMediaType().getHeight());
	}

	@Test
	public void h263Pictures() throws Exception {
		// RFC 2190 (payload type 34): modes A and B
		RTPChannel ch = channel(34, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("H263"), 0), null);
		List<byte[]> p = packets("h263.rtp");
		List<SampleBuffer> s = play(ch, repeat(p, 10, 5 * 3600));
		int i = firstKeyFrame(s);
		// Mode A's header is 4 bytes when the top bit of the first payload byte is 0, mode B's 8.
		assertEquals(frameSizes(p, q -> (q[12] & 0x80) == 0 ? 4 : 8), lengths(s, i, 5));
		// The first 22 bits of every picture are the start code, 0000 0000 0000 0000 1000 00.
		for (SampleBuffer b : s) assertEquals(0x80, DSJUtils.readInt(b.getSample(), 0, 3) & 0xfffffc);
		assertEquals(0, s.get(i + 1).getSampleFlags() & 1);
		assertEquals(128, ch.getMediaType().getWidth());
		// RFC 4629 (H263-2000, dynamic payload type): the two zero bytes left out at picture and GOB starts
		ch = channel(96, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("H263"), 0), null);
		p = packets("h263p.rtp");
		s = play(ch, repeat(p, 10, 5 * 3600));
		i = firstKeyFrame(s);
		// With the P bit (4 in the first header byte) the 2 zero bytes put back make up for the 2
		// header bytes; without it only the header goes.
		assertEquals(frameSizes(p, q -> (q[12] & 4) != 0 ? 0 : 2), lengths(s, i, 5));
		assertEquals(0x80, DSJUtils.readInt(s.get(i + 1).getSample(), 0, 3) & 0xfffffc);
	}

	@Test
	public void jpegFramesRebuiltAsJfif() throws Exception {
		List<byte[]> p = packets("jpeg.rtp");
		RTPChannel ch = channel(26, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("JPEG"), 0), null);
		List<SampleBuffer> s = play(ch, repeat(p, 40, 3600));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes(s.get(s.size() - 1))));
		assertEquals(64, image.getWidth());
		assertEquals(48, ch.getMediaType().getHeight());
		assertEquals(1, s.get(s.size() - 1).getSampleFlags() & 1);
		// Q below 128: the standard tables scaled instead of tables in the first packet
		byte[] first = new byte[p.get(0).length - 68];
		System.arraycopy(p.get(0), 0, first, 0, 20);
		System.arraycopy(p.get(0), 88, first, 20, first.length - 20);
		// Byte 17 is Q, offset 5 in the JPEG main header.
		first[17] = 50;
		ch = channel(26, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("JPEG"), 0), null);
		s = play(ch, repeat(Arrays.asList(first, p.get(1), p.get(2)), 40, 3600));
		assertEquals(64, ImageIO.read(new ByteArrayInputStream(bytes(s.get(s.size() - 1)))).getWidth());
	}

	/** a QuickTime payload packet: header, a payload description with a sample description if sd */
	static byte[] qtPacket(int seq, int ts, boolean sd, byte[] data, int from, int to) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] h = new byte[16];
		// RTP version 2, payload type 96 without the marker; the 16 byte header is 12 RTP bytes
		// and 4 payload header bytes.
		h[0] = (byte)0x80;
		h[1] = 96;
		DSJUtils.writeShort((short)seq, h, 2);
		DSJUtils.writeInt(ts, h, 4);
		// version 0, packing scheme 3, key frame, Q
		h[12] = (byte)(0x0e | (sd ? 1 : 0));
		b.write(h, 0, 16);
		if (sd) {
			// B and E, length 52; media type, time scale; 'sd' (36 bytes): stsd entry 'jpeg' 16 x 16
			byte[] d = new byte[52];
			d[0] = 0x30;
			d[3] = 52;
			System.arraycopy("vide".getBytes(), 0, d, 4, 4);
			DSJUtils.writeInt(90000, d, 8);
			d[13] = 36;
			d[14] = 's';
			d[15] = 'd';
			d[19] = 36;
			System.arraycopy("jpeg".getBytes(), 0, d, 20, 4);
			d[49] = 16;
			d[51] = 16;
			b.write(d, 0, 52);
		}
		b.write(data, from, to - from);
		return b.toByteArray();
	}

	@Test
	public void quickTimeSamplesJoinedFromPackets() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
		byte[] j = jpeg.toByteArray();
		List<byte[]> p = new ArrayList<byte[]>();
		for (int n = 0; n < 40; n++) {
			// Each frame is split at byte 100 over two packets of one timestamp; every tenth frame
			// carries the sample description.
			p.add(qtPacket(2 * n, 3600 * n, n % 10 == 0, j, 0, 100));
			p.add(qtPacket(2 * n + 1, 3600 * n, false, j, 100, j.length));
		}
		RTPChannel ch = channel(96, 90000, new DSMediaType(0, -2, 0), null);
		List<SampleBuffer> s = play(ch, p);
		assertArrayEquals(j, bytes(s.get(s.size() - 1)));
		assertEquals(1, s.get(s.size() - 1).getSampleFlags() & 1);
		assertEquals(DSJUtils.subTypeFromFCC("jpeg"), ch.getMediaType().getSubType());
		assertEquals(16, ch.getMediaType().getWidth());
	}

	/** the times of the samples other than codec data (flag 32), in frames of the given ms */
	static List<Integer> frames(List<SampleBuffer> s, int ms) {
		List<Integer> l = new ArrayList<Integer>();
		for (SampleBuffer b : s) if ((b.getSampleFlags() & 32) == 0) l.add(b.getSampleTime() / ms);
		return l;
	}

	@Test
	public void lostReorderedAndDuplicatedPacketsLeaveOutTheirFrames() throws Exception {
		// JPEG frames of 3 packets: from frame 31 on, 1 of 4 loses its last, first or middle
		// packet, has two packets swapped or one twice. The frame after a lost or extra packet is
		// left out too, as it can't be told whole, and so is the frame before a lost first packet
		List<byte[]> p = repeat(packets("jpeg.rtp"), 80, 3600), q = new ArrayList<byte[]>();
		for (int n = 0; n < 80; n++) {
			List<byte[]> f = new ArrayList<byte[]>(p.subList(3 * n, 3 * n + 3));
			// Frames 31, 35, 39, ... are changed; n / 4 % 5 picks the case, so 31 loses its last
			// packet, 35 has two swapped, 39 one twice, 43 loses its first, 47 its middle one.
			if (n % 4 == 3 && n > 30) {
				switch (n / 4 % 5) {
				case 0: f.remove(0); break;
				case 1: f.remove(1); break;
				case 2: f.remove(2); break;
				case 3: f.add(1, f.remove(2)); break;
				default: f.add(f.get(1));
				}
			}
			q.addAll(f);
		}
		List<SampleBuffer> s = play(channel(26, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("JPEG"), 0), null), q);
		for (SampleBuffer b : s) assertArrayEquals(bytes(s.get(0)), bytes(b));
		List<Integer> f = frames(s, 40);
		assertEquals(Arrays.asList(30, 33, 34, 36, 37, 38, 41, 44, 45, 46, 49, 50, 53, 54), f.subList(f.indexOf(30), f.indexOf(54) + 1));
		// H.264: an FU-A fragment of an IDR picture lost
		p = repeat(packets("h264.rtp"), 10, 5 * 3600);
		// Loop 5, packet 4: one of the IDR's FU-A fragments (packets 1 to 8).
		p.remove(5 * 13 + 4);
		s = play(channel(96, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("H264"), 0),
				"a=fmtp:96 packetization-mode=1; sprop-parameter-sets=Z0LACtkEewEQAAADABAAAAMDIPEiZIA=,aMuDyyA=; profile-level-id=42C00A"), p);
		for (SampleBuffer b : s) assertTrue(b.getSampleLength() == 650 || (b.getSampleFlags() & 1) == 0 || (b.getSampleFlags() & 32) != 0);
		f = frames(s, 40);
		// The IDR at frame 25 and the frame after it are left out.
		assertEquals(Arrays.asList(24, 27), f.subList(f.indexOf(24), f.indexOf(24) + 2));
		// MPEG audio: two fragments swapped; LATM: a lost packet
		p = repeat(packets("mpa.rtp"), 40, 6480);
		// Packets 99 to 101 are frame 33's fragments, so frame 33 is left out.
		p.add(100, p.remove(101));
		s = play(channel(14, 90000, audio(103, 2, 0, 0), null), p);
		for (SampleBuffer b : s) assertArrayEquals(bytes(s.get(0)), bytes(b));
		f = frames(s, 72);
		assertEquals(Arrays.asList(32, 34), f.subList(f.indexOf(32), f.indexOf(32) + 2));
		p = repeat(packets("latm.rtp"), 18, 2048);
		// Seven packets a loop: packet 71 is in loop 10, part of AU 20, which is left out.
		p.remove(71);
		s = play(channel(97, 8000, audio(256, 0, 8000, 1), "a=fmtp:97 profile-level-id=40;cpresent=0;config=40002b103fc0"), p);
		f = frames(s, 128);
		assertEquals(Arrays.asList(19, 21), f.subList(f.indexOf(19), f.indexOf(19) + 2));
		// MPEG-4 generic: a lost packet, the access units after it as they came
		p = repeat(packets("aac.rtp"), 16, 12 * 1024);
		p.remove(21);
		s = play(channel(97, 8000, audio(255, 0, 8000, 2), "a=fmtp:97 profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3; config=159056E500"), p);
		// Packets 0 to 20 give 126 AUs; with packet 21 gone the next come from packet 22, the
		// first of a loop, like AUs 0 to 5.
		for (int i = 0; i < 6; i++) assertArrayEquals(bytes(s.get(i)), bytes(s.get(126 + i)));
	}

	@Test
	public void frameTimesFromTheTimestamps() throws Exception {
		// JPEG frames 3500 to 3680 ticks apart, each step twice: every delta is seen too rarely, so they are averaged
		List<byte[]> p = repeat(packets("jpeg.rtp"), 60, 0);
		for (int i = 0, ts = 0; i < p.size(); i++) {
			// A new frame every 3 packets; the step changes every 2 frames through 3500, 3520, ...
			// 3680, averaging 3590 ticks, about 40 ms at 90 kHz.
			if (i % 3 == 0 && i > 0) ts += 3500 + 20 * (i / 6 % 10);
			DSJUtils.writeInt(ts, p.get(i), 4);
		}
		RTPChannel ch = channel(26, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("JPEG"), 0), null);
		play(ch, p);
		assertEquals(3590, ch.getRTPTimeStampDelta(), 5);
		assertEquals(40, ch.getMediaType().getFrameTime());
		// avc1, timed by the average of the last deltas: 40 ms apart from the first frame on
		ch = channel(96, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("avc1"), 0),
				"a=fmtp:96 packetization-mode=1; sprop-parameter-sets=Z0LACtkEewEQAAADABAAAAMDIPEiZIA=,aMuDyyA=; profile-level-id=42C00A");
		List<Integer> f = frames(play(ch, repeat(packets("h264.rtp"), 10, 5 * 3600)), 40);
		// Frame i has to come at i × 40 ms.
		for (int i = 0; i < f.size(); i++) assertEquals(i, (int)f.get(i));
	}

	@Test
	public void receiverReportGivesTheFractionLost() throws Exception {
		// sequence numbers 2 and 4: half of them out of order
		RTPChannel ch = channel(26, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("JPEG"), 0), null);
		ch.prepareNextPacket(0, 0, 2, false);
		// Numbers 2 to 4 expected, 2 received.
		ch.prepareNextPacket(0, 0, 4, false);
		DatagramSocket server = new DatagramSocket(), local = new DatagramSocket();
		int port = local.getLocalPort();
		// Only a free port number is wanted; the socket is closed to leave it to the handler.
		local.close();
		server.setSoTimeout(5000);
		RTCPHandler rtcp = new RTCPHandler("rtsp://127.0.0.1:" + server.getLocalPort() + "/x");
		assertTrue(rtcp.createRTCPChannels(port - 1, new int[] {0, server.getLocalPort()}, new RTPChannel[] {ch}));
		rtcp.sendRTCP(201);
		DatagramPacket r = new DatagramPacket(new byte[1500], 1500);
		server.receive(r);
		rtcp.close();
		server.close();
		assertEquals(201, r.getData()[1] & 0xff);
		// Byte 12, the fraction lost of the first report block, in 1/256 units: 128 is half; 201
		// is the receiver report type.
		assertEquals(128, r.getData()[12] & 0xff);
	}

	/** a handler registered for a type: it passes the payloads on as they are */
	public static class RawHandler extends RTPHandler {
		public RawHandler(DSMediaType mType, RTPChannel channel) {
			super(mType, channel);
		}
	}

	@Test
	public void registeredHandlerComesBeforeTheTable() throws Exception {
		// the table has Mp4vRtpHandler for 'xvid' (which would find no start code in these packets)
		RTPHandler.setHandlerForType(new DSMediaType(0, DSJUtils.subTypeFromFCC("xvid"), 0), RawHandler.class.getName());
		List<byte[]> p = packets("jpeg.rtp");
		List<SampleBuffer> s = play(channel(96, 90000, new DSMediaType(0, DSJUtils.subTypeFromFCC("xvid"), 0), null), repeat(p, 40, 3600));
		// the three payloads as they came, RTP/JPEG headers and all
		assertEquals(p.get(0).length + p.get(1).length + p.get(2).length - 36, s.get(s.size() - 1).getSampleLength());
		// Bytes 12 to 20 of the first packet are its 8 byte JPEG header.
		assertArrayEquals(Arrays.copyOfRange(p.get(0), 12, 20), Arrays.copyOf(s.get(s.size() - 1).getSample(), 8));
	}

	@Test
	public void rtpHeaderEdgeCasesThroughAnSdpFile() throws Exception {
		// RTSPSource opens a session description as ffmpeg writes it and receives JPEG frames of 3
		// packets on its port; the sequence numbers wrap, every other frame has its packets padded
		// (P bit, the last byte counting the padding), the marker bit is on the middle packet
		DatagramSocket out = new DatagramSocket();
		final int port = out.getLocalPort() + 2;
		File sdp = File.createTempFile("rtp", ".sdp");
		sdp.deleteOnExit();
		FileOutputStream f = new FileOutputStream(sdp);
		f.write(("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=No Name\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video " + port + " RTP/AVP 26\r\n").getBytes());
		f.close();
		final List<byte[]> p = repeat(packets("jpeg.rtp"), 90, 3600);
		for (int i = 0; i < p.size(); i++) {
			byte[] q = p.get(i);
			// 270 packets from 65400 on: the number wraps to 0 at i = 136.
			DSJUtils.writeShort((short)(65400 + i), q, 2);
			q[1] = (byte)(i % 3 == 1 ? 0x80 | 26 : 26);
			// Frames alternate: the three packets of every other one get the P bit (0x20) and 3
			// padding bytes, the last holding the count.
			if (i % 6 < 3) {
				q = Arrays.copyOf(q, q.length + 3);
				q[0] |= 0x20;
				q[q.length - 1] = 3;
				p.set(i, q);
			}
		}
		final DatagramSocket sender = out;
		Thread t = new Thread() {
			public void run() {
				try {
					for (byte[] q : p) {
						sender.send(new DatagramPacket(q, q.length, InetAddress.getByName("127.0.0.1"), port));
						Thread.sleep(2);
					}
				} catch (Exception e) {}
			}
		};
		t.start();
		final List<SampleBuffer> s = new Vector<SampleBuffer>();
		RTSPSource.setLocalPort(-1);
		RTSPSource src = new RTSPSource(sdp.getPath(), new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getOldValue() instanceof SampleBuffer) s.add((SampleBuffer)e.getOldValue());
			}
		});
		src.createGraph(0x200).setGraphRate(10);
		t.join();
		for (int i = 0; i < 500 && src.getSourceFilters()[0].getSamplesBuffered() > 0; i++) Thread.sleep(10);
		src.closeSource(true);
		out.close();
		// whole frames without a gap (the first, which initializes the decoder, comes at time 0)
		List<Integer> frames = frames(s, 40);
		assertTrue(frames.size() > 20);
		assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes(s.get(0)))));
		for (int i = 1; i < s.size(); i++) {
			assertArrayEquals(bytes(s.get(0)), bytes(s.get(i)));
			// Each frame from the second on is 40 ms after the one before.
			assertEquals(frames.get(1) + i - 1, (int)frames.get(i));
		}
	}
}
