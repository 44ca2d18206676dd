package de.rennotro.dsj.sink;

import static org.junit.Assert.*;

import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** MPEG audio cut into random pieces comes out of FrameHandler.create(..).handleSample as whole frames. */
public class MpegFrameAssemblerTest {

	/** an MPEG audio stream from ffmpeg, without tags */
	static byte[] encode(String codec, int rate, String bitrate, String format) throws Exception {
		File f = File.createTempFile("mpa", "." + format);
		f.deleteOnExit();
		// No ID3v2 tag and no Xing frame, so the file starts at a frame header and frames can be
		// walked from byte 0.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + rate,
				"-t", "2", "-ac", "2", "-c:a", codec, "-b:a", bitrate, "-id3v2_version", "0", "-write_xing", "0", "-f", format,
				f.getPath()).inheritIO().start();
		// ffmpeg must be on the PATH.
		assertEquals(0, p.waitFor());
		return Files.readAllBytes(f.toPath());
	}

	/** the frames of a stream, sized from their headers (MPEG-1 layer II and III) */
	static List<byte[]> frames(byte[] d, int kbits, int rate) {
		List<byte[]> l = new ArrayList<byte[]>();
		for(int p = 0; p + 4 <= d.length; ) {
			// Frame size is 144000 × kbit / rate plus the padding bit, for example 192 kbit at
			// 48000 Hz gives 576 bytes, and 320 kbit at 44100 Hz gives 1044, or 1045 when padded.
			int size = 144000 * kbits / rate + ((d[p+2] >> 1) & 1);
			// The last frame may be cut short by the end of the stream.
			l.add(Arrays.copyOfRange(d, p, Math.min(d.length, p + size)));
			p += size;
		}
		return l;
	}

	/** the frames that come out of the stream cut into pieces of the given size (0: random sizes from the seed) */
	static List<byte[]> assemble(byte[] stream, int kbits, int rate, long seed, int piece) {
		final List<byte[]> out = new ArrayList<byte[]>();
		JSink sink = new JSink(1, DSGraph.createFilterGraph(0, null), 0) {
			boolean acceptSample(SampleBuffer s) {
				// Only the valid length is copied out of the sample.
				out.add(Arrays.copyOf(s.getSample(), s.getSampleLength()));
				return true;
			}
		};
		DSMediaType type = new DSMediaType(1, 80, 0);
		type.setSampleRate(rate);
		type.setNumChannels(2);
		type.setBitRate(kbits * 1000);
		// 1152 samples per frame, in ms: 24 at 48000 Hz, 26 at 44100 Hz.
		type.setFrameTime(1152000 / rate);
		FrameHandler handler = FrameHandler.create(80, type, sink);
		Random r = new Random(seed);
		for(int p = 0, t = 0; p < stream.length; t += 10) {
			// Pieces of 1 to 1400 bytes; the last piece is cut to what remains.
			int n = Math.min(stream.length - p, piece > 0 ? piece : 1 + r.nextInt(1400));
			handler.handleSample(new JSampleBuffer(type, Arrays.copyOfRange(stream, p, p + n), n, t, 0, 0, 0));
			p += n;
		}
		return out;
	}

	@Test
	public void randomPiecesOfMp2AndMp3ComeOutAsTheirFrames() throws Exception {
		Object[][] streams = {{encode("mp2", 48000, "192k", "mp2"), 192, 48000}, {encode("libmp3lame", 44100, "128k", "mp3"), 128, 44100},
				{encode("libmp3lame", 44100, "320k", "mp3"), 320, 44100}};   // frames of 1044 and 1045 bytes
		for(Object[] s : streams) {
			byte[] stream = (byte[])s[0];
			List<byte[]> expected = frames(stream, (Integer)s[1], (Integer)s[2]);
			for(long seed = 1; seed <= 3; seed++) {
				// every frame that comes out is a whole frame of the stream, in order; a frame whose
				// header is cut between two pieces is dropped while the assembler syncs again
				List<byte[]> got = assemble(stream, (Integer)s[1], (Integer)s[2], seed, 0);
				assertTrue(got.size() + " of " + expected.size(), got.size() >= expected.size() - 4);
				int j = 0;
				for(byte[] frame : got) {
					while(j < expected.size() && !Arrays.equals(expected.get(j), frame)) j++;
					assertTrue("not a frame of the stream, seed " + seed, j++ < expected.size());
				}
			}
		}
	}

	@Test
	public void aStreamJoinedInAFrameOrAPieceStartingWithAnotherHeaderKeepsItsFrames() throws Exception {
		byte[] mp2 = encode("mp2", 48000, "192k", "mp2");   // frames of 576 bytes
		List<byte[]> expected = frames(mp2, 192, 48000);
		// joined 100 bytes into the first frame, and frame 3 lost 2 bytes: the frames after the next come out
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		// 3 × 576 = 1728: bytes 100 to 2027 are kept, starting inside frame 0, and bytes 2028 and
		// 2029 of frame 3 are dropped.
		d.write(mp2, 100, 3 * 576 + 200);
		d.write(mp2, 3 * 576 + 302, mp2.length - 3 * 576 - 302);
		assertTrue(found(assemble(d.toByteArray(), 192, 48000, 0, 1000), expected) >= expected.size() - 3);

		// a piece that starts in frame 1 with the header of another bit rate is the frame's data
		mp2[600] = (byte)0xff; mp2[601] = (byte)0xfd; mp2[602] = (byte)0x84; mp2[603] = 0x04;
		List<byte[]> got = assemble(mp2, 192, 48000, 0, 300);
		// Expected frames are recomputed because frame 1 now holds the changed bytes.
		assertEquals(expected.size(), found(got, frames(mp2, 192, 48000)));
		assertEquals(expected.size(), got.size());
	}

	/** how many of the frames are frames of the stream */
	static int found(List<byte[]> got, List<byte[]> expected) {
		int n = 0;
		// Order is ignored; each frame that comes out counts once if it equals any frame of the
		// stream.
		for(byte[] f : got) for(byte[] e : expected) if(Arrays.equals(e, f)) { n++; break; }
		return n;
	}
}
