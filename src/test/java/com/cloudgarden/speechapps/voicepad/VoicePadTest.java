/*
 * Drives a visible VoicePad window through its own menu items and buttons on the Swing event
 * thread, and checks what it shows, speaks and writes. Each test gets a fresh window from start(),
 * and end() stops and deallocates its synthesizer before disposing the window. The MP3 encoder is
 * registered once for the whole class. Helpers find components by walking the component tree,
 * click items by their text, approve files in the chooser that a menu item opens, and read written
 * WAV files back as 16-bit samples. The exit test runs main in a child JVM, since leaving VoicePad
 * ends the whole program.
 */
package com.cloudgarden.speechapps.voicepad;

import static com.cloudgarden.speech.userinterface.SpeechControlPanelTest.edt;
import static com.cloudgarden.speech.userinterface.SpeechControlPanelTest.waitFor;
import static org.junit.Assert.*;

import com.cloudgarden.speech.userinterface.Mouth;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.speech.Central;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import mp3encoder.MP3Encoder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * VoicePad's jobs through its own buttons and menu items (needs a display), on the speech engine
 * stand-in; MP3 through the encoder stand-in, registered as the README's start command does.
 */
public class VoicePadTest {
    /**
     * Speaking to the end highlights "word" last, which is why speakToWav callers wait for it.
     * Tests also look up "fox", "reads", "jumps" and "lazy" in this text by index.
     */
    static final String TEXT = "The quick brown fox jumps over the lazy dog.\n"
            + "VoicePad reads this text aloud, word by word.\n";

    /**
     * Each test gets a new folder. TemporaryFolder.newFile fails on a name that already exists, so
     * open, which always makes text.txt, can run only once per test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set by start before each test; pane is the first JEditorPane that find meets in the window.
     */
    VoicePad pad;
    JEditorPane pane;

    /**
     * Registers the MP3 encoder once, before any window is built, so the Speak to MP3 item has an
     * encoder to use.
     */
    @BeforeClass
    public static void registerEncoder() {
        MP3Encoder.register();
    }

    @Before
    public void start() throws Exception {
        // The window is built and shown on the event thread, and edt hands the lambda's result
        // back to this thread.
        pad = edt(() -> {
            VoicePad p = new VoicePad();
            p.setVisible(true);
            return p;
        });
        pane = (JEditorPane) find(pad, c -> c instanceof JEditorPane);
    }

    @After
    public void end() throws Exception {
        // The engine is cancelled and waited into DEALLOCATED before the window is disposed, so
        // end returns only once the engine has let go.
        pad.synthesizer.cancelAll();
        pad.synthesizer.deallocate();
        pad.synthesizer.waitEngineState(Synthesizer.DEALLOCATED);
        edt(() -> {
            pad.dispose();
            return null;
        });
    }

    /**
     * Depth-first search that returns the first component the predicate accepts, including c
     * itself, or null. JMenu is tested before Container because a menu's items sit in its popup,
     * not among its own children, so getComponents would miss them.
     */
    static Component find(Component c, Predicate<Component> is) {
        if (is.test(c)) return c;
        Component[] in = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component k : in) {
            Component t = find(k, is);
            if (t != null) return t;
        }
        return null;
    }

    /** The menu item, or else the button, of the text. */
    AbstractButton button(final String text) {
        // The text must match exactly. The menu bar is searched first, so a menu item wins over a
        // content-pane button with the same text.
        Predicate<Component> is = c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText());
        Component b = find(pad.getJMenuBar(), is);
        return (AbstractButton) (b != null ? b : find(pad.getContentPane(), is));
    }

    /**
     * doClick fires the action listeners synchronously on the event thread, so the action has run
     * by the time click returns.
     */
    void click(final String text) throws Exception {
        edt(() -> {
            button(text).doClick();
            return null;
        });
    }

    /** Picks the menu item and approves the file in the chooser it shows. */
    void choose(String item, final File f) throws Exception {
        // The click is posted with invokeLater rather than run through edt, because the modal
        // chooser it opens would keep doClick from returning until the dialog closes.
        final AbstractButton b = button(item);
        SwingUtilities.invokeLater(() -> b.doClick());
        // Polls every window until a showing one holds a JFileChooser, then returns that chooser.
        final JFileChooser fc = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, c -> c instanceof JFileChooser) != null)
                    return (JFileChooser) find(w, c -> c instanceof JFileChooser);
            return null;
        });
        edt(() -> {
            // Selecting and approving the file does what pressing the approve button would: it
            // closes the dialog and lets the posted doClick go on.
            fc.setSelectedFile(f);
            fc.approveSelection();
            return null;
        });
    }

    void open(String text) throws Exception {
        File f = dir.newFile("text.txt");
        // The wait below compares character counts with byte counts. They agree only while each
        // character is one byte in the default charset, as with this ASCII text.
        Files.write(f.toPath(), text.getBytes());
        choose("Open text file", f);
        waitFor(() -> pane.getDocument().getLength() == text.length());
    }

    /** Samples of a WAV file VoicePad writes, once written and its last word highlighted. */
    short[] speakToWav(String name, final String lastWord) throws Exception {
        // VoicePad creates this file itself, so only its path is made here, not the file.
        final File f = new File(dir.getRoot(), name);
        choose("Speak to WAV file", f);
        // A longer file than a plain 44-byte WAV header, with a readable nonzero frame count,
        // already holds samples. A half-written file that makes AudioSystem throw counts as not
        // ready yet.
        waitFor(() -> {
            try {
                return f.length() > 44 && AudioSystem.getAudioFileFormat(f).getFrameLength() > 0;
            } catch (Exception notYet) {
                return null;
            }
        });
        // Also waits for lastWord to be highlighted, which comes at the end of the spoken range.
        waitFor(() -> lastWord.equals(pane.getSelectedText()));
        AudioInputStream in = AudioSystem.getAudioInputStream(f);
        // Two bytes per frame, as the loop below also assumes for 16-bit mono: for example, 22050
        // frames give 44100 bytes and 22050 samples.
        byte[] b = new byte[(int) in.getFrameLength() * 2];
        new java.io.DataInputStream(in).readFully(b);
        in.close();
        short[] s = new short[b.length / 2];
        // Little-endian signed 16-bit: the low byte is masked to 0..255 and the high byte keeps
        // its sign. Bytes 0x18 and 0xfc give 24 | (-4 << 8) = -1000.
        for (int i = 0; i < s.length; i++) s[i] = (short) (b[2 * i] & 0xff | b[2 * i + 1] << 8);
        return s;
    }

    /**
     * Largest absolute sample; the tests take a peak above 3000 as audible sound rather than
     * silence. Math.abs(-32768) is 32768, which fits in the int.
     */
    static int peak(short[] s) {
        int p = 0;
        for (short v : s) p = Math.max(p, Math.abs(v));
        return p;
    }

    /**
     * The Voice menu must hold one submenu per synthesizer mode, in Central's order. Each is
     * titled with the mode's locale display name and lists that mode's voices, first voice first.
     */
    @Test
    public void startShowsButtonsMouthPaneAndEachModeWithItsVoices() throws Exception {
        assertNotNull(button("Speak"));
        assertNotNull(button("Stop"));
        assertNotNull(find(pad, c -> c instanceof Mouth));
        Vector modes = Central.availableSynthesizers(null);
        JMenu voices = (JMenu) button("Voice");
        assertEquals(modes.size(), voices.getMenuComponentCount());
        for (int i = 0; i < modes.size(); i++) {
            SynthesizerModeDesc mode = (SynthesizerModeDesc) modes.get(i);
            JMenu m = (JMenu) voices.getMenuComponent(i);
            assertEquals(mode.getLocale().getDisplayName(), m.getText());
            assertEquals(mode.getVoices().length, m.getMenuComponentCount());
            assertEquals(mode.getVoices()[0].getName(), ((JMenuItem) m.getMenuComponent(0)).getText());
        }
    }

    @Test
    public void opensATextFileIntoThePane() throws Exception {
        open(TEXT);
        assertEquals(TEXT, edt(() -> pane.getDocument().getText(0, TEXT.length())));
        assertEquals(0, (int) edt(() -> pane.getCaretPosition()));
    }

    @Test
    public void speaksWordByWordWithTheMouthMovingAndStops() throws Exception {
        open(TEXT);
        click("Speak");
        final Mouth mouth = pad.mouth;
        // An offscreen image the size of the mouth, so the mouth's pixels can be checked after
        // painting into it.
        final BufferedImage img = new BufferedImage(mouth.getWidth(), mouth.getHeight(), BufferedImage.TYPE_INT_RGB);
        // the mouth opens (black shows) while the words of the second line are selected in turn
        waitFor(() -> {
            // Only the middle row is scanned; any opaque black pixel there counts as the mouth
            // being open.
            mouth.paint(img.getGraphics());
            for (int x = 0; x < img.getWidth(); x++)
                if (img.getRGB(x, img.getHeight() / 2) == 0xff000000) return true;
            return null;
        });
        // When "reads" on the second line is selected, the first line's "fox" must already carry
        // the underline.
        assertEquals("reads", waitFor(() -> "reads".equals(pane.getSelectedText()) ? "reads" : null));
        assertTrue(underlined("fox"));
        click("Stop");
        // Stop gets 1.5 s to settle. After that, no selection, no speaking, no underline on "word
        // " and an empty queue are all required.
        Thread.sleep(1500);
        assertNull(edt(() -> pane.getSelectedText()));
        assertFalse(pad.speaking);
        assertFalse(underlined("word "));
        assertTrue(pad.synthesizer.testEngineState(Synthesizer.QUEUE_EMPTY));
    }

    /**
     * Reads the underline attribute of the first character of the word's first occurrence in TEXT,
     * taken from VoicePad's document. This relies on the pane holding exactly TEXT.
     */
    boolean underlined(String word) {
        return StyleConstants.isUnderline(pad.document.getCharacterElement(TEXT.indexOf(word)).getAttributes());
    }

    @Test
    public void voiceItemSwitchesTheSynthesizerWhichThenSpeaks() throws Exception {
        open(TEXT);
        short[] before = speakToWav("before.wav", "word");
        waitFor(() -> !pad.speaking); // it has ended, so the voice change does not speak again
        Synthesizer old = pad.synthesizer;
        JMenu voices = (JMenu) button("Voice");
        // Found by locale display name, which depends on the JVM's default display locale.
        final JMenu uk = (JMenu) find(voices, c -> c instanceof JMenu && "English (United Kingdom)".equals(((JMenu) c).getText()));
        edt(() -> {
            ((JMenuItem) uk.getMenuComponent(1)).doClick();
            // The caret goes back to the start so the next speak covers the whole text.
            pane.setCaretPosition(0);
            return null;
        });
        // Choosing a voice of another mode must replace the synthesizer object, leave the new one
        // idle, and use that mode's GB locale.
        assertNotSame(old, pad.synthesizer);
        assertTrue(pad.synthesizer.testEngineState(Synthesizer.QUEUE_EMPTY));
        assertEquals("GB", ((SynthesizerModeDesc) pad.synthesizer.getEngineModeDesc()).getLocale().getCountry());
        short[] after = speakToWav("after.wav", "word");
        // The new voice must still give audible samples that differ from the earlier recording.
        assertTrue(peak(after) > 3000 && !java.util.Arrays.equals(before, after));
    }

    @Test
    public void speaksTheSelectionOrFromTheCaretToWav() throws Exception {
        open(TEXT);
        edt(() -> {
            // Selects from "jumps" up to the space before "lazy", and the end is exclusive, so
            // "the" is the last word spoken.
            pane.select(TEXT.indexOf("jumps"), TEXT.indexOf("lazy") - 1);
            return null;
        });
        short[] part = speakToWav("part.wav", "the");
        edt(() -> {
            pane.setCaretPosition(0);
            return null;
        });
        short[] all = speakToWav("all.wav", "word");
        // At 22050 samples a second, the five-word part must last over half a second and the whole
        // text more than four times as long. On failure, the message shows both lengths.
        assertTrue(part.length + " " + all.length, part.length > 22050 / 2 && all.length > 4 * part.length);
        assertTrue(peak(part) > 3000 && peak(all) > 3000);
    }

    @Test
    public void speaksToMp3WithItsProgressWindow() throws Exception {
        open(TEXT);
        // The WAV of the same text supplies the sample count the MP3 is compared against.
        short[] wav = speakToWav("text.wav", "word");
        edt(() -> {
            pane.setCaretPosition(0);
            return null;
        });
        File f = new File(dir.getRoot(), "text.mp3");
        choose("Speak to MP3 file", f);
        // The progress window appears during encoding; once it is no longer displayable it has
        // been disposed and the file is finished.
        final ProgressWindow progress = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof ProgressWindow && w.isShowing()) return (ProgressWindow) w;
            return null;
        });
        waitFor(() -> !progress.isDisplayable());
        Bitstream in = new Bitstream(new FileInputStream(f));
        Decoder decoder = new Decoder();
        int samples = 0, peak = 0;
        // JLayer needs closeFrame after each readFrame before it reads the next frame.
        for (Header h; (h = in.readFrame()) != null; in.closeFrame()) {
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, in);
            assertEquals(22050, out.getSampleFrequency());
            samples += out.getBufferLength();
            for (int i = 0; i < out.getBufferLength(); i++) peak = Math.max(peak, Math.abs(out.getBuffer()[i]));
        }
        in.close();
        // The MP3 may differ from the WAV by up to 22050/5 = 4410 samples, a fifth of a second.
        assertEquals(wav.length, samples, 22050 / 5);
        assertTrue(peak > 3000);
    }

    @Test
    public void exitAndWindowCloseEndTheProgram() throws Exception {
        // Each way of leaving runs main in its own JVM with this JVM's library and class paths.
        // Exit code 0 means VoicePad ended the program itself; a window that stays gets main's 3
        // after 20 s.
        for (String how : new String[] { "Exit", "close" }) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path="
                    + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
                    VoicePadTest.class.getName(), how).inheritIO().start();
            // 60 s covers the child's 20 s sleep plus the start-up of the JVM and the engine.
            assertTrue(how, p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(how, 0, p.exitValue());
        }
    }

    /** Starts VoicePad, then leaves it by the Exit item or by closing its window; 3 if it stays. */
    public static void main(String[] args) throws Exception {
        // The finally block exits with 3 even when start or the click throws, so the child never
        // lingers. An exit by VoicePad ends the JVM before the sleep runs out.
        try {
            VoicePadTest t = new VoicePadTest();
            t.start();
            // WINDOW_CLOSING is dispatched straight to the window, as a press of the title-bar
            // close button would send it.
            if (args[0].equals("Exit")) t.click("Exit");
            else t.pad.dispatchEvent(new WindowEvent(t.pad, WindowEvent.WINDOW_CLOSING));
            Thread.sleep(20000);
        } finally {
            System.exit(3);
        }
    }

    @Test
    public void progressWindowMainShowsItsPreview() throws Exception {
        // ProgressWindow.main is run on the event thread, and the test then waits for the window
        // it shows.
        edt(() -> {
            ProgressWindow.main(new String[0]);
            return null;
        });
        ProgressWindow w = waitFor(() -> {
            for (Window v : Window.getWindows())
                if (v instanceof ProgressWindow && v.isShowing()) return (ProgressWindow) v;
            return null;
        });
        // Checks the first label and the first progress bar found depth-first in the preview.
        assertTrue(((JLabel) find(w, c -> c instanceof JLabel)).getText().startsWith("IIII"));
        assertEquals("0%", ((JProgressBar) find(w, c -> c instanceof JProgressBar)).getString());
        edt(() -> {
            w.dispose();
            return null;
        });
    }
}
