/*
 * Checks MPEG4Source on MP4 and QuickTime files that ffmpeg makes, read from disk and over HTTP.
 * makeMedia makes the shared files once, and some tests make their own files with ffmpeg. Samples
 * collects samples per major type (0 video, 1 audio) together with the source's events. Its play
 * builds the graph, hooks the listener, starts playback and sets the rate, and awaitEnd waits for
 * the end marker of both tracks. Tests then check media types, sample counts, timestamps,
 * key-frame flags, the NAL framing of H.264 samples, and seeking on files and over HTTP.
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

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** MP4 and QuickTime files, from disk and over HTTP, through MPEG4Source into the stand-in graph. */
public class MPEG4SourceTest {
	static File dir, h264, mpeg4, oneChunk;

	@BeforeClass
	public static void makeMedia() throws Exception {
		// A temporary directory lets the files keep fixed names, which the HTTP test requests by
		// name.
		dir = Files.createTempDirectory("mp4src").toFile();
		// the MP4 file has its moov atom first, as HTTP needs; the QuickTime file has it last
		h264 = ffmpeg("h264aac.mp4", "10", "160x120", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2", "-movflags", "+faststart");
		mpeg4 = ffmpeg("mpeg4mp3.mov", "2", "176x144", "-c:v", "mpeg4", "-c:a", "libmp3lame", "-b:a", "128k", "-ac", "1");
		// H.264 without B-frames: one sample in each video chunk, one entry in its sample-to-chunk table
		oneChunk = ffmpeg("onechunk.mp4", "6", "160x120", "-r", "30000/1001", "-c:v", "libx264", "-bf", "0", "-c:a", "aac", "-ar", "48000");
	}

	static File ffmpeg(String name, String seconds, String size, String... codecs) throws Exception {
		// A 25 fps test pattern with a 44.1 kHz tone; -g 25 puts a key frame every 25 frames, one
		// per second, so a 10 s file has 250 frames and 10 key frames. The codec options go just
		// before the output path.
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=size=" + size + ":rate=25", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", seconds, "-g", "25"));
		cmd.addAll(Arrays.asList(codecs));
		File f = new File(dir, name);
		cmd.add(f.getPath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		f.deleteOnExit();
		return f;
	}

	/** the samples that reach the graph, per major type; the source's events */
	static class Samples implements PropertyChangeListener {
		/**
		 * Indexed by major type. Every sample except end markers lands here, codec configuration
		 * samples included.
		 */
		List<SampleBuffer>[] got = new List[] {new ArrayList<SampleBuffer>(), new ArrayList<SampleBuffer>()};
		List<Integer> states = new ArrayList<Integer>(), events = new ArrayList<Integer>();
		DSMediaType[] types = new DSMediaType[2];
		int ends;

		/**
		 * Records every event from a Source in events, and the old value of each type-150 event in
		 * states.
		 */
		PropertyChangeListener source = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if(!(e.getSource() instanceof Source)) return;
				events.add(DSJUtils.getEventType(e));
				if(DSJUtils.getEventType(e) == 150) states.add((Integer)e.getOldValue());
			}
		};

		/**
		 * Synchronized with media, because samples arrive on graph threads while tests copy the
		 * lists.
		 */
		public synchronized void propertyChange(PropertyChangeEvent e) {
			SampleBuffer s = (SampleBuffer)e.getOldValue();
			int major = s.getMediaType().getMajorType();
			types[major] = s.getMediaType();
			// Bit 128 marks a track's end, and ends counts these markers.
			if((s.getSampleFlags() & 128) != 0) ends++;
			else got[major].add(s);
		}

		synchronized List<SampleBuffer> media(int major) {
			List<SampleBuffer> l = new ArrayList<SampleBuffer>();
			// Copies the list without the samples flagged 32, the codec configuration.
			for(SampleBuffer s : got[major]) if((s.getSampleFlags() & 32) == 0) l.add(s);
			return l;
		}

		DSGraph play(MPEG4Source source, float rate) {
			DSGraph g = source.createGraph(0);
			// The listener is attached before play, so no sample is missed.
			g.addPropertyChangeListener(new PropertyChangeListenerProxy("SAMPLE_BUFFER_FILLED", this));
			g.play();
			g.setGraphRate(rate);
			return g;
		}

		void awaitEnd() throws InterruptedException {
			// Waits at most 300 × 50 ms = 15 s for one end marker per track; single-track files
			// wait for ends < 1 instead.
			for(int i = 0; i < 300 && ends < 2; i++) Thread.sleep(50);
			assertEquals("end of stream on both tracks", 2, ends);
		}
	}

	/** each H.264 sample is a run of length-prefixed NAL units filling it exactly */
	static void assertWholeAvcSample(SampleBuffer s) {
		// Steps over each 4-byte length and its unit. For example, units of 10 and 12 bytes in a
		// 30-byte sample take p from 0 to 14 to 30. A wrong length leaves p short of or past the
		// sample's end, so the assert fails.
		int p = 0;
		while(p + 4 < s.getSampleLength()) p += 4 + DSJUtils.readInt(s.getSample(), p);
		assertEquals(s.getSampleLength(), p);
	}

	@Test
	public void h264AndAacFileGivesTypesTimedSamplesKeyFramesAndEndOfStream() throws Exception {
		Samples l = new Samples();
		MPEG4Source source = new MPEG4Source(h264.toURI().toURL(), 0, l.source);
		l.play(source, 10);
		l.awaitEnd();

		DSMediaType v = l.types[0], a = l.types[1];
		assertEquals(DSJUtils.subTypeFromFCC("avc1"), v.getSubType());
		assertEquals(160, v.getWidth());
		assertEquals(128, v.getHeight());   // the coded height from the SPS (8 macroblocks) replaces the track's 120
		assertEquals(25f, v.getFrameRate(), 0.01f);
		assertEquals(40, v.getFrameTime());
		assertEquals(0x67, v.getFormatBlock()[16 + 8] & 0xff);   // the SPS from the avcC box
		assertEquals(255, a.getSubType());
		assertEquals(44100, a.getSampleRate());
		assertEquals(2, a.getNumChannels());
		assertEquals(0x12, a.getFormatBlock()[0]);   // AudioSpecificConfig: AAC LC, 44.1 kHz
		assertEquals(0x10, a.getFormatBlock()[1]);

		List<SampleBuffer> video = l.media(0), audio = l.media(1);
		// 10 s at 25 fps.
		assertEquals(250, video.size());
		assertEquals(432, audio.size());
		for(int i = 0; i < video.size(); i++) {
			SampleBuffer s = video.get(i);
			assertEquals(i * 40, s.getSampleTime());
			// Flags are exactly 1 on each 25th sample, which is the -g 25 key frame, and 0 on all
			// others.
			assertEquals("key frame flag of sample " + i, i % 25 == 0 ? 1 : 0, s.getSampleFlags());
			assertWholeAvcSample(s);
		}
		// Each AAC frame holds 1024 samples; for example, frame 3 is at round(3072 / 44.1) = 70
		// ms.
		for(int i = 0; i < audio.size(); i++) assertEquals(Math.round(i * 1024 / 44.1), audio.get(i).getSampleTime());
		// the codec configuration goes ahead of each key frame
		assertEquals(260, l.got[0].size());
		assertEquals(32, l.got[0].get(0).getSampleFlags());
		assertEquals(Arrays.asList(1, 2, 4, -1, 11, 12), l.states);
	}

	@Test
	public void seekingBackReadsTheFileAgainFromThere() throws Exception {
		Samples l = new Samples();
		MPEG4Source source = new MPEG4Source(h264.toURI().toURL(), 0, l.source);
		// Plays slowly, at rate 3, so the seek back at 3 s can be made while the file is still
		// playing.
		DSGraph g = l.play(source, 3);
		while(g.getTime() < 3000) Thread.sleep(20);
		source.setSourceTime(1000);
		int before = 0;
		for(int i = 0; i < 200 && before == 0; i++) {
			Thread.sleep(20);
			List<SampleBuffer> v = l.media(0);
			// before is the index where a sample time first falls below its predecessor, which is
			// where the seek back took effect.
			for(int k = 1; k < v.size(); k++) if(v.get(k).getSampleTime() < v.get(k - 1).getSampleTime()) before = k;
		}
		assertTrue("seek back seen", before > 0);
		g.setGraphRate(10);
		l.awaitEnd();
		// from the sample at 1 s on, every sample follows once and in order up to the end
		List<SampleBuffer> video = l.media(0);
		assertEquals(1000, video.get(before).getSampleTime());
		// 1000 ms is frame 25, a key frame.
		assertEquals(1, video.get(before).getSampleFlags());
		// Frames 25 to 249 follow, with none dropped or repeated.
		assertEquals(250 - 25, video.size() - before);
		for(int k = before; k < video.size(); k++) {
			assertEquals(1000 + (k - before) * 40, video.get(k).getSampleTime());
			assertWholeAvcSample(video.get(k));
		}
		List<SampleBuffer> audio = l.media(1);
		int a = audio.size() - 1;
		while(audio.get(a - 1).getSampleTime() < audio.get(a).getSampleTime()) a--;
		// The restart is no later than 1023 ms.
		assertTrue(audio.get(a).getSampleTime() <= 1023);
		// More than 387 frames remain, so roughly the first second's 43 frames or so were all that
		// was skipped.
		assertTrue(audio.size() - a > 432 - 45);
	}

	@Test
	public void seekingForwardInAFileWithOneSampleInEachChunk() throws Exception {
		Samples l = new Samples();
		MPEG4Source source = new MPEG4Source(oneChunk.toURI().toURL(), 0, l.source);
		DSGraph g = l.play(source, 1);
		// Seeks at once, before the graph reaches that point.
		source.setSourceTime(4000);
		while(g.getTime() < 4000) Thread.sleep(20);
		g.setGraphRate(10);
		l.awaitEnd();
		// from the sample the seek lands on, each sample of the file follows once and in order up to the end
		List<SampleBuffer> video = l.media(0);
		int at = 1;
		while(video.get(at).getSampleTime() - video.get(at - 1).getSampleTime() < 100) at++;
		// Turns the time into a frame number; for example, 4004 ms × 30 / 1001 gives frame 120.
		// Frame 120 starts at 4004 ms, the first frame at or after 4000 ms.
		int first = (int)Math.round(video.get(at).getSampleTime() * 30 / 1001.0);
		assertTrue(first + "", first >= 120 && first < 125);
		// All remaining frames up to the 180th follow.
		assertEquals(180 - first, video.size() - at);
		for(int k = at; k < video.size(); k++) {
			assertEquals(Math.round((first + k - at) * 1001 / 30.0), video.get(k).getSampleTime());
			assertWholeAvcSample(video.get(k));
		}
	}

	@Test
	public void sampleTimesAreTheExactSumsOfTheDurationsBeforeThem() throws Exception {
		Samples l = new Samples();
		l.play(new MPEG4Source(oneChunk.toURI().toURL(), 0, l.source), 10);
		l.awaitEnd();
		List<SampleBuffer> video = l.media(0), audio = l.media(1);
		assertEquals(180, video.size());
		assertEquals(283, audio.size());
		// Times are computed from i rather than by adding rounded durations, so any drift from
		// summing in milliseconds would fail. For example, i = 3 gives 100.1, rounded to 100.
		for(int i = 0; i < video.size(); i++) assertEquals(Math.round(i * 1001 / 30.0), video.get(i).getSampleTime());
		// At 48 kHz each AAC frame lasts 1024 / 48 ms, so frame 3 is at 64 ms.
		for(int i = 0; i < audio.size(); i++) assertEquals(Math.round(i * 1024 / 48.0), audio.get(i).getSampleTime());
	}

	@Test
	public void cbrMp3At48kHzHasOneSizeForAllItsSamples() throws Exception {
		File f = ffmpeg("cbr.mov", "2", "160x120", "-c:v", "libx264", "-c:a", "libmp3lame", "-b:a", "128k", "-ar", "48000");
		Samples l = new Samples();
		l.play(new MPEG4Source(f.toURI().toURL(), 0, l.source), 10);
		l.awaitEnd();
		assertEquals(50, l.media(0).size());
		List<SampleBuffer> audio = l.media(1);
		assertEquals(85, audio.size());
		for(SampleBuffer s : audio) {   // 128 kbit/s at 48 kHz: 384 bytes, never padded
			// 0xff is the first byte of an MP3 frame sync.
			assertEquals(0xff, s.getSample()[0] & 0xff);
			// 144 × 128000 / 48000 = 384 exactly, so no frame needs padding.
			assertEquals(384, s.getSampleLength());
		}
	}

	@Test
	public void aFileWhoseFirstTrakIsAudioGivesAllItsSamples() throws Exception {
		// Mapping audio first makes it the first track; the major types still put video in list 0.
		File f = ffmpeg("audiofirst.mp4", "2", "160x120", "-map", "1:a", "-map", "0:v", "-c:v", "libx264", "-bf", "0", "-c:a", "aac", "-ar", "48000");
		Samples l = new Samples();
		l.play(new MPEG4Source(f.toURI().toURL(), 0, l.source), 10);
		l.awaitEnd();
		assertEquals(50, l.media(0).size());
		assertEquals(95, l.media(1).size());
		for(SampleBuffer s : l.media(0)) assertWholeAvcSample(s);
	}

	@Test
	public void aFileWithOneTrackPlaysWholeAndSeeks() throws Exception {
		// its moov atom first and so short that the mdat atom follows the trak in the same read
		File f = ffmpeg("video.mp4", "3", "160x120", "-map", "0:v", "-c:v", "libx264", "-movflags", "+faststart");
		Samples l = new Samples();
		DSGraph g = l.play(new MPEG4Source(f.toURI().toURL(), 0, l.source), 10);
		// One track gives one end marker, so this waits for ends < 1 rather than calling awaitEnd.
		for(int i = 0; i < 100 && l.ends < 1; i++) Thread.sleep(50);
		List<SampleBuffer> video = l.media(0);
		// 3 s at 25 fps.
		assertEquals(75, video.size());
		for(SampleBuffer s : video) assertWholeAvcSample(s);
		g.dispose();

		// its moov atom last: seeking back plays on from there (the track's one chunk holds all samples)
		f = ffmpeg("video10.mp4", "10", "160x120", "-map", "0:v", "-c:v", "libx264");
		l = new Samples();
		MPEG4Source source = new MPEG4Source(f.toURI().toURL(), 0, l.source);
		g = l.play(source, 3);
		while(g.getTime() < 2000) Thread.sleep(20);
		source.setSourceTime(1000);
		int before = 0;
		for(int i = 0; i < 200 && before == 0; i++) {
			Thread.sleep(20);
			video = l.media(0);
			for(int k = 1; k < video.size(); k++) if(video.get(k).getSampleTime() < video.get(k - 1).getSampleTime()) before = k;
		}
		assertTrue("seek back seen", before > 0);
		g.setGraphRate(10);
		for(int i = 0; i < 200 && l.ends < 1; i++) Thread.sleep(50);
		video = l.media(0);
		int first = video.get(before).getSampleTime();
		// The seek lands at or before 1 s.
		assertTrue(first + "", first <= 1000);
		// Every frame from there to the 250th follows; for example, a seek landing at 1000 ms
		// leaves 250 - 25 = 225 frames.
		assertEquals(250 - first / 40, video.size() - before);
		for(int k = before; k < video.size(); k++) {
			assertEquals(first + (k - before) * 40, video.get(k).getSampleTime());
			assertWholeAvcSample(video.get(k));
		}
	}

	@Test
	public void mpeg4VisualAndMp3TracksOfAQuickTimeFile() throws Exception {
		Samples l = new Samples();
		MPEG4Source source = new MPEG4Source(mpeg4.toURI().toURL(), 0, l.source);
		l.play(source, 10);
		l.awaitEnd();
		DSMediaType v = l.types[0], a = l.types[1];
		assertEquals(DSJUtils.subTypeFromFCC("mp4v"), v.getSubType());
		assertEquals(176, v.getWidth());
		assertTrue(DSJUtils.MPEGStart(v.getFormatBlock(), 16) && v.getFormatBlock()[19] == (byte)0xb0);   // VOS onwards
		assertEquals(85, a.getSubType());
		assertEquals(44100, a.getSampleRate());
		assertEquals(1, a.getNumChannels());
		List<SampleBuffer> video = l.media(0), audio = l.media(1);
		assertEquals(50, video.size());
		for(int i = 0; i < video.size(); i++) {
			assertTrue(DSJUtils.MPEGStart(video.get(i).getSample(), 0));   // a VOP, key frames after a GOV header
			assertEquals(i % 25 == 0 ? 1 : 0, video.get(i).getSampleFlags());
		}
		assertTrue(audio.size() >= 76);
		for(SampleBuffer s : audio) {   // whole MP3 frames: 128 kbit/s at 44.1 kHz are 417 or 418 bytes
			assertEquals(0xff, s.getSample()[0] & 0xff);
			// 144 × 128000 / 44100 ≈ 417.96, so frames are 417 bytes, or 418 when the padding bit
			// (bit 1 of byte 2) is set.
			assertEquals(417 + ((s.getSample()[2] >> 1) & 1), s.getSampleLength());
		}
	}

	/** Serves the file at every path on the port (0: any), noting each request's path and Host. */
	static HttpServer serve(int port, final byte[] file, final List<String> requests) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				// Records the request path with its query, plus the Host header, for the seek test
				// to compare.
				requests.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Host"));
				// The full length is announced, and the whole file goes out on every request,
				// whatever the path or query.
				x.sendResponseHeaders(200, file.length);
				x.getResponseBody().write(file);
				x.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	public void httpProgressiveDownloadAndDumpMode() throws Exception {
		final byte[] file = Files.readAllBytes(h264.toPath());
		HttpServer server = serve(0, file, new Vector<String>());
		try {
			Samples l = new Samples();
			MPEG4Source source = new MPEG4Source(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/h264aac.mp4"), 0, l.source);
			l.play(source, 10);
			l.awaitEnd();
			assertEquals(250, l.media(0).size());
			assertEquals(432, l.media(1).size());
		} finally {
			server.stop(0);
		}
		// dump mode copies the file to the working directory under its name
		File copy = new File(dir, "dumped" + System.nanoTime() + ".mp4"), dumped = new File(copy.getName());
		Files.copy(h264.toPath(), copy.toPath());
		copy.deleteOnExit();
		Samples l = new Samples();
		try {
			MPEG4Source source = new MPEG4Source(copy.toURI().toURL(), 0x100, l.source);
			// In dump mode no graph is made; the source only copies the file.
			assertNull(source.createGraph(0));
			for(int i = 0; i < 100 && !l.events.contains(105); i++) Thread.sleep(50);   // 105: the file is read
			assertArrayEquals(file, Files.readAllBytes(dumped.toPath()));
		} finally {
			// Removes the copy from the working directory even when the test fails.
			dumped.delete();
		}
	}

	@Test
	public void httpUrlWithoutPortAndSeekingBack() throws Exception {
		final byte[] file = Files.readAllBytes(h264.toPath());
		final List<String> requests = new Vector<String>();
		HttpServer server = null;
		try {
			// The URL has no port, so it goes to port 80; Assume skips the test when that port
			// cannot be bound.
			server = serve(80, file, requests);
		} catch(IOException e) {
			Assume.assumeNoException("port 80 taken or not allowed", e);
		}
		try {
			Samples l = new Samples();
			MPEG4Source source = new MPEG4Source(new URL("http://127.0.0.1/h264aac.mp4"), 0, l.source);
			DSGraph g = l.play(source, 3);
			while(g.getTime() < 2000) Thread.sleep(20);
			// back before what is buffered: the movie is asked for again from there
			source.setSourceTime(500);
			for(int i = 0; i < 100 && requests.size() < 2; i++) Thread.sleep(50);
			// The second request asks for the movie from 0.5 s via a start query given in seconds.
			assertEquals(Arrays.asList("/h264aac.mp4 127.0.0.1:80", "/h264aac.mp4?start=0.5 127.0.0.1:80"), requests);
			source.closeSource(true);
			g.dispose();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aGraphMadeMoreThanTwoSecondsAfterOpeningGetsTheSamples() throws Exception {
		Samples l = new Samples();
		MPEG4Source source = new MPEG4Source(h264.toURI().toURL(), 0, l.source);
		// Waits longer than the 2 s that the source filters wait for the graph.
		Thread.sleep(2500);   // the source filters wait 2 s for the graph, then make it
		l.play(source, 10);
		l.awaitEnd();
		assertEquals(250, l.media(0).size());
		assertEquals(432, l.media(1).size());
	}

	@Test
	public void aFileThatIsNoMp4IsRefused() throws Exception {
		File mp3 = new File(dir, "tone.mp3");
		// 3000 zero bytes with no MP4 box structure.
		Files.write(mp3.toPath(), new byte[3000]);
		try {
			new MPEG4Source(mp3.toURI().toURL(), 0, null);
			fail();
		} catch(DSJException e) {
			// The constructor refuses the file with error code -952.
			assertEquals(-952, e.getErrorCode());
		}
	}
}
