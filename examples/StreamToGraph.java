/*
 * One listener, narrowed by a proxy to SAMPLE_BUFFER_FILLED events, prints every sample and counts
 * those carrying the end flag 128 in ends. For a movie file, main plays MPEG4Source's graph until
 * ends reaches the number of CompressedJavaSource filters in it. Otherwise it builds an empty
 * graph with one MJPG source filter sized from the first image. It then queues every file as one
 * frame followed by an end sample, plays, and polls until the filter has no samples left.
 */
import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.src.MPEG4Source;
import de.rennotro.dsj.src.Source;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Hands the JPEG files given on the command line, 10 frames a second, as an MJPG stream to a
 * source filter of a graph, plays the graph and prints each sample that reaches it. Given an MP4
 * or QuickTime file (or an http URL of one), an MPEG4Source reads it into its graph instead.
 */
public class StreamToGraph {
    /**
     * Count of end-of-stream samples seen, raised by the listener and polled by main.
     */
    static int ends;

    public static void main(String[] args) throws Exception {
        PropertyChangeListener printer = new PropertyChangeListenerProxy("SAMPLE_BUFFER_FILLED", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                SampleBuffer s = (SampleBuffer)e.getOldValue();
                // Flag 128 marks end of stream, the same value the end sample put in below
                // carries.
                if ((s.getSampleFlags() & 128) != 0) {
                    System.out.println(s.getSampleTime() + " ms: end of stream");
                    ends++;
                } else System.out.println(s.getSampleTime() + " ms: " + s.getSampleLength() + " bytes, flags " + s.getSampleFlags() + ", " + s.getMediaType().getDisplayString());
            }
        });
        // Case-insensitive match on the whole argument, so "clip.MOV" takes this path and
        // "clip.mov.jpg" does not.
        if (args[0].matches("(?i).*\\.(mp4|m4v|mov)")) {
            // Only an argument beginning "http:" is used as a URL; anything else is taken as a
            // local file path.
            MPEG4Source source = new MPEG4Source(args[0].startsWith("http:") ? new URL(args[0]) : new File(args[0]).toURI().toURL(), 0, null);
            DSGraph graph = source.createGraph(0);
            graph.addPropertyChangeListener(printer);
            graph.play();
            int sources = 0;
            // Each compressed source filter sends its own end sample, so waiting for this count
            // waits for every stream.
            for (DSFilter f : graph.listFilters()) if (f instanceof CompressedJavaSource) sources++;
            while (ends < sources) Thread.sleep(50);
            graph.dispose();
            return;
        }
        DSGraph graph = DSGraph.createFilterGraph(0, null);
        graph.addPropertyChangeListener(printer);

        // The stream's width and height come from the first file only.
        BufferedImage first = ImageIO.read(new File(args[0]));
        DSMediaType type = new DSMediaType(0, DSJUtils.subTypeFromFCC("MJPG"), 0);
        // 24 bits per pixel at 10 frames a second, matching the 100 ms step per frame below.
        type.configureVideoType(first.getWidth(), first.getHeight(), 24, 10);
        CompressedJavaSource filter = graph.insertCompressedSourceFilter(2, type, new Source());

        int time = 0;
        // Frame i gets time i×100 ms and duration 100; with 3 files the frames fall at 0, 100 and
        // 200 and the end sample at 300.
        for (int i = 0; i < args.length; i++, time += 100) {
            byte[] jpeg = Files.readAllBytes(new File(args[i]).toPath());
            filter.putSample(new JSampleBuffer(jpeg, 0, jpeg.length, time, i, 100, 1));
        }
        // End sample: no data, the next index, and flag 128, timed just after the last frame.
        filter.putSample(new JSampleBuffer(null, -1, -1, time, args.length, -1, 128));

        graph.play();
        while (filter.getSamplesBuffered() > 0) Thread.sleep(50);
        System.out.println("graph time " + graph.getTime() + " ms");
        graph.dispose();
    }
}
