/*
 * main runs recognize and turns its outcome into the exit status. Status is 0 only when recognize
 * returns normally; a grammar syntax error is printed one detail per line, and any other failure
 * as a stack trace. Inside recognize, the synthesizer goes all the way through allocate, speak,
 * queue-empty and deallocate before the recognizer is created, so the temporary WAV is complete
 * and closed first. The recognizer's listener then wakes the waiting thread through the shared
 * done lock.
 */
import com.cloudgarden.speech.CGAudioManager;

import java.io.File;
import java.io.StringReader;

import javax.speech.Central;
import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.GrammarSyntaxDetail;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultAdapter;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.RuleGrammar;
import javax.speech.synthesis.Synthesizer;

/**
 * Speaks the phrase given after the grammar into a WAV file (16 kHz 16-bit), then recognizes
 * that file against the JSGF grammar given first, and prints the tokens and tags it heard.
 */
public class RecognizeSpeech {
    public static void main(String[] args) {
        // Starts at 1 so that every exception path leaves a non-zero status.
        int status = 1;
        try {
            recognize(args);
            status = 0;
        } catch (GrammarException e) {
            GrammarSyntaxDetail[] details = e.getDetails();
            // getDetails may be null, in which case nothing is printed and the status stays 1.
            for (int i = 0; details != null && i < details.length; i++)
                System.out.println("Grammar error, line " + details[i].lineNumber + ": " + details[i].message);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // the engines' threads keep the JVM alive
        System.exit(status);
    }

    static void recognize(String[] args) throws Exception {
        // Joins arguments 1 onward with single spaces, so "g" "call" "home" speaks "call home";
        // with no arguments at all, copyOfRange throws and main exits with 1.
        String phrase = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        File wav = File.createTempFile("speech", ".wav");
        // The file is removed when the JVM exits, which includes the System.exit in main.
        wav.deleteOnExit();
        Synthesizer synth = Central.createSynthesizer(null);
        synth.allocate();
        synth.waitEngineState(Synthesizer.ALLOCATED);
        CGAudioManager out = (CGAudioManager) synth.getAudioManager();
        out.setOutputFile(wav.getPath(), 16, 16);
        synth.speakPlainText(phrase, null);
        // Waiting for an empty queue means all of the phrase has been rendered before the file is
        // closed; closing earlier would cut the audio short.
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
        out.closeOutputFile();
        synth.deallocate();
        System.out.println("Spoke \"" + phrase + "\" into " + wav);

        final Recognizer rec = Central.createRecognizer(null);
        rec.allocate();
        rec.waitEngineState(Recognizer.ALLOCATED);
        // The grammar text itself is the first argument, read through a StringReader rather than
        // from a file.
        RuleGrammar grammar = rec.loadJSGF(new StringReader(args[0]));
        grammar.setEnabled(true);
        // Lock shared by the listener, which notifies on it, and this thread, which waits on it.
        final Object done = new Object();
        rec.addResultListener(new ResultAdapter() {
            public void resultAccepted(ResultEvent e) {
                FinalRuleResult r = (FinalRuleResult) e.getSource();
                System.out.println("Tokens: " + words(r.getBestTokens()));
                // Name of the rule matched by the first token of the accepted result.
                System.out.println("Rule: " + r.getRuleName(0));
                System.out.println("Tags: " + String.join(" ", r.getTags()));
                finish();
            }
            public void resultRejected(ResultEvent e) {
                System.out.println("Rejected: " + words(((Result) e.getSource()).getBestTokens()));
                finish();
            }
            void finish() {
                synchronized (done) { done.notify(); }
            }
        });
        // Commits the loaded and enabled grammar so it is in force before focus and listening.
        rec.commitChanges();
        rec.requestFocus();
        rec.waitEngineState(Recognizer.LISTENING);
        // The input file is set while the lock is held, so the listener's notify cannot come
        // before wait starts: finish blocks until wait releases the lock.
        synchronized (done) {
            ((CGAudioManager) rec.getAudioManager()).setInputFile(wav.getPath());
            // Returns on notify or after 20 seconds; a timeout is not reported and goes straight
            // on to deallocate.
            done.wait(20000);
        }
        rec.deallocate();
    }

    /**
     * Joins each token's spoken text with single spaces, e.g. "call", "home" gives "call home"; an
     * empty array gives an empty string.
     */
    static String words(ResultToken[] tokens) {
        String s = "";
        for (int i = 0; i < tokens.length; i++) s += (i > 0 ? " " : "") + tokens[i].getSpokenText();
        return s;
    }
}
