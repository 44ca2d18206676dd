import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.src.RTSPSource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Opens the RTP session that the first argument describes (an SDP file, a sap:// group to
 * listen on for an announcement, or an rtsp:// URL) with RTSPSource, plays the graph that it
 * builds for 10 seconds (or the seconds given second) and prints each sample that reaches it.
 */
public class ReceiveToGraph {
    public static void main(String[] args) throws Exception {
        try {
            RTSPSource source = new RTSPSource(args[0], new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // Only events whose old value is a SampleBuffer are printed; all others from
                    // the source are ignored.
                    if (!(e.getOldValue() instanceof SampleBuffer)) return;
                    SampleBuffer s = (SampleBuffer)e.getOldValue();
                    System.out.println(s.getSampleTime() + " ms: " + s.getSampleLength() + " bytes, flags " + s.getSampleFlags() + ", " + s.getMediaType());
                }
            });
            DSGraph graph = source.createGraph(0x200);
            // The optional second argument is in seconds: "5" sleeps 5000 ms.
            Thread.sleep(1000 * (args.length > 1 ? Integer.parseInt(args[1]) : 10));
            // The source is closed before its graph is disposed.
            source.closeSource(true);
            graph.dispose();
        } catch (Exception e) {
            // the session's threads would keep the JVM alive
            e.printStackTrace();
            System.exit(1);
        }
        // This also exits on success, for the same reason as above.
        System.exit(0);
    }
}
