import com.cloudgarden.speech.CGAudioManager;

import javax.speech.Central;
import javax.speech.synthesis.Synthesizer;

/** Speaks the text given on the command line (after the file name) into a WAV file, 22 kHz 16-bit. */
public class SpeakToWav {
    public static void main(String[] args) throws Exception {
        try {
            Synthesizer synth = Central.createSynthesizer(null);
            synth.allocate();
            synth.waitEngineState(Synthesizer.ALLOCATED);
            CGAudioManager audio = (CGAudioManager) synth.getAudioManager();
            // The 22, 16 gives 22 kHz 16-bit output.
            audio.setOutputFile(args[0], 22, 16);
            synth.speakPlainText(String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)), null);
            // Speaking must finish before the file is closed, or the text is cut short.
            synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
            audio.closeOutputFile();
            synth.deallocate();
            // This waits for deallocation to finish before the VM exits.
            synth.waitEngineState(Synthesizer.DEALLOCATED);
        } catch (Exception e) {
            // the engine's threads would keep the JVM alive
            e.printStackTrace();
            System.exit(1);
        }
        // This is reached only if no exception was thrown.
        System.out.println("Wrote " + args[0]);
        System.exit(0);
    }
}
