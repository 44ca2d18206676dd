/*
 * Drives SpeechControlPanel in a visible frame through its buttons and engine tree, checking
 * engine choice, property panels, voice and recognizer tests, and profile dialogs. Every Swing
 * access goes through edt, which runs a Callable on the event thread and waits up to 60 seconds.
 * waitFor polls such a Callable until it yields something other than null or false. Each test
 * starts with open, which empties the capture file named by SOUND_STUB_IN, and close disposes the
 * panel and frame. Recognizer tests append sayHelloWorld's samples to that file and watch the file
 * named by SOUND_STUB_OUT for playback.
 */
package com.cloudgarden.speech.userinterface;

import static org.junit.Assert.*;

import com.cloudgarden.speech.CGAudioManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.speech.Central;
import javax.speech.VocabManager;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.synthesis.SpeakableAdapter;
import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Test;

/**
 * The speech control panel's jobs through its own buttons and engine tree, in a frame (needs a
 * display), on the speech engine stand-in. Speech for the recognizer goes into the sound device
 * stand-in's capture file once the recognizer listens.
 */
public class SpeechControlPanelTest {
    /**
     * Flag mask that puts both recognizers and synthesizers in the tree.
     */
    static final int BOTH = SpeechControlPanel.SHOW_RECOGNIZERS | SpeechControlPanel.SHOW_SYNTHESIZERS;
    /**
     * Static, so the speech is synthesized once and reused by later tests in the same JVM.
     */
    static byte[] helloWorld;

    SpeechControlPanel panel;
    JFrame frame;
    SpeechEngineTree tree;
    SynthesizerModeDesc mode;
    /**
     * Set only when open's flags include SHOW_RECOGNIZERS, otherwise null.
     */
    RecognizerModeDesc recoMode;
    /**
     * Labels are mode name, a comma, then the locale's display name, which is the prefix row
     * matches against tree row text.
     */
    String synthLabel, voiceName, recoLabel;

    /** Shows the panel with the first synthesizer mode expanded; the capture file starts empty. */
    void open(final int flags) throws Exception {
        // Opening and closing a FileOutputStream truncates the capture file, so no speech left
        // from an earlier test is heard.
        new FileOutputStream(System.getenv("SOUND_STUB_IN")).close();
        mode = (SynthesizerModeDesc) Central.availableSynthesizers(null).get(0);
        synthLabel = mode.getModeName() + ", " + mode.getLocale().getDisplayName();
        voiceName = mode.getVoices()[0].getName();
        if ((flags & SpeechControlPanel.SHOW_RECOGNIZERS) != 0) {
            recoMode = (RecognizerModeDesc) Central.availableRecognizers(null).get(0);
            recoLabel = recoMode.getModeName() + ", " + recoMode.getLocale().getDisplayName();
        }
        // The panel and frame are built and shown on the event thread, where Swing components must
        // be created and touched.
        edt(() -> {
            panel = new SpeechControlPanel(flags, null, null);
            frame = new JFrame();
            frame.getContentPane().add(panel);
            frame.pack();
            frame.setVisible(true);
            // find never descends into a JTree, but the JTree itself is tested first, so it can
            // still be returned.
            tree = find(panel, SpeechEngineTree.class, null);
            // Expanding the synthesizer row makes its voice rows visible, so row(voiceName) can
            // find them.
            if ((flags & SpeechControlPanel.SHOW_SYNTHESIZERS) != 0) tree.expandRow(row(synthLabel));
            return null;
        });
    }

    @After
    public void close() throws Exception {
        edt(() -> {
            panel.cleanup();
            frame.dispose();
            return null;
        });
    }

    /** Runs the job on the Swing thread and returns its result (VoicePadTest uses this and waitFor). */
    public static <T> T edt(Callable<T> job) throws Exception {
        // Already on the event thread, the job runs directly, because queueing it and then waiting
        // there would deadlock.
        if (SwingUtilities.isEventDispatchThread()) return job.call();
        FutureTask<T> task = new FutureTask<T>(job);
        SwingUtilities.invokeLater(task);
        // get wraps the job's exception in ExecutionException and throws TimeoutException after 60
        // seconds.
        return task.get(60, TimeUnit.SECONDS);
    }

    /**
     * Up to 600 tries with 50 ms sleeps, about 30 seconds plus the calls themselves. Only null and
     * Boolean.FALSE count as not yet found, so a condition can be written as a Boolean lambda.
     */
    public static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 600; i++) {
            T t = edt(found);
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The first component that is one, depth first (not among the tree's rendered rows). */
    static Component find(Component c, Predicate<Component> is) {
        if (is.test(c)) return c;
        if (c instanceof Container && !(c instanceof JTree)) {
            for (Component k : ((Container) c).getComponents()) {
                Component t = find(k, is);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first component of the type whose text (button, label) starts with text, if given. */
    static <T> T find(Component in, final Class<T> type, final String text) {
        // A missing component yields null, because Class.cast passes null through.
        return type.cast(find(in, c -> type.isInstance(c) && (text == null || text(c).startsWith(text))));
    }

    static String text(Component c) {
        // Other components have text "", which starts with a given text only when that text is
        // empty.
        return c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : "";
    }

    /** The showing option pane (message, input or confirm dialog). */
    static JOptionPane dialog() throws Exception {
        // Every window is scanned on each poll, because the pane appears in a window of its own.
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, JOptionPane.class, null) != null) return find(w, JOptionPane.class, null);
            return null;
        });
    }

    /**
     * Only visible rows are searched, so the parent row must be expanded first. The first row
     * whose node text starts with the label wins.
     */
    int row(String label) {
        for (int i = 0; i < tree.getRowCount(); i++)
            if (tree.getPathForRow(i).getLastPathComponent().toString().startsWith(label)) return i;
        throw new AssertionError("no row " + label);
    }

    /** A press on the row: on its check box (a tick) or on its label (a selection). */
    void press(final String label, final boolean checkBox) throws Exception {
        edt(() -> {
            int row = row(label);
            // Painting into a throwaway image renders every row before getRowBounds is read.
            tree.paint(new BufferedImage(tree.getWidth(), tree.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            Rectangle r = tree.getRowBounds(row);
            // Only a MOUSE_PRESSED is sent. x lands 3 pixels in from the row's left edge for the
            // check box, or 3 in from its right edge for the label, and y is the row's vertical
            // middle.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, r.x + (checkBox ? 3 : r.width - 3), r.y + r.height / 2, 1, false,
                    MouseEvent.BUTTON1));
            return null;
        });
    }

    void tick(String label) throws Exception {
        press(label, true);
    }

    /** Expands the recognizer, which lists its profiles. */
    void expandRecognizer() throws Exception {
        edt(() -> {
            tree.expandRow(row(recoLabel));
            return null;
        });
    }

    static void click(final Container in, final String button) throws Exception {
        edt(() -> {
            find(in, AbstractButton.class, button).doClick();
            return null;
        });
    }

    /** Clicks without waiting: the button opens a dialog. */
    static void clickLater(final Container in, final String button) {
        // invokeLater returns at once, because doClick on the event thread does not return while
        // the modal dialog it opens is showing. The caller then takes the dialog with dialog().
        SwingUtilities.invokeLater(() -> find(in, AbstractButton.class, button).doClick());
    }

    /** Answers an option pane: the text typed, if any, then the button. */
    static void answer(final JOptionPane pane, final String input, final String button) throws Exception {
        edt(() -> {
            if (input != null) find(pane, JTextField.class, null).setText(input);
            find(pane, AbstractButton.class, button).doClick();
            return null;
        });
    }

    static String label(final Container in, final String prefix) throws Exception {
        return edt(() -> find(in, JLabel.class, prefix).getText());
    }

    /** The slider that follows the panel of the named label, and the value label in that panel. */
    static JSlider slider(Container in, String name) {
        // Takes the named label's parent panel and returns the sibling right after it in the
        // grandparent. A ClassCastException follows if that sibling is not a slider.
        Container p = find(in, JLabel.class, name).getParent();
        return (JSlider) p.getParent().getComponent(Arrays.asList(p.getParent().getComponents()).indexOf(p) + 1);
    }

    static String value(final Container in, final String name) throws Exception {
        // The value label is child 1 of the panel that holds the named label.
        return edt(() -> ((JLabel) find(in, JLabel.class, name).getParent().getComponent(1)).getText());
    }

    static void set(final JSlider slider, final int value) throws Exception {
        edt(() -> {
            slider.setValue(value);
            return null;
        });
    }

    static void type(final Container in, final String label, final String text) throws Exception {
        edt(() -> {
            // The field filled is the first text field inside the label's parent panel.
            find(find(in, JLabel.class, label).getParent(), JTextField.class, null).setText(text);
            return null;
        });
    }

    String log() throws Exception {
        return edt(() -> find(panel, JTextPane.class, null).getText());
    }

    /**
     * "hello world" into the capture file, as 16 kHz 16-bit mono PCM with half a second of silence
     * on each side, spoken once by the synthesizer into a WAV file.
     */
    static void sayHelloWorld() throws Exception {
        if (helloWorld == null) {
            File wav = File.createTempFile("hello", ".wav");
            Synthesizer synth = Central.createSynthesizer(null);
            synth.allocate();
            synth.waitEngineState(Synthesizer.ALLOCATED);
            ((CGAudioManager) synth.getAudioManager()).setOutputFile(wav.getPath(), 16, 16);
            synth.speakPlainText("hello world", null);
            // Waiting for QUEUE_EMPTY before closing the output file ensures the whole utterance
            // is in it.
            synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
            ((CGAudioManager) synth.getAudioManager()).closeOutputFile();
            synth.deallocate();
            byte[] speech = Files.readAllBytes(wav.toPath());
            wav.delete();
            // The 44-byte WAV header is dropped and 32000 zero bytes are added. At 16 kHz, 2 bytes
            // a sample and one channel, 16000 bytes is half a second, placed before and after the
            // copied samples.
            helloWorld = new byte[speech.length - 44 + 32000];
            System.arraycopy(speech, 44, helloWorld, 16000, speech.length - 44);
        }
        // APPEND keeps whatever the capture file already holds and adds this speech after it.
        Files.write(Paths.get(System.getenv("SOUND_STUB_IN")), helloWorld, StandardOpenOption.APPEND);
    }

    static File played() {
        File played = new File(System.getenv("SOUND_STUB_OUT"));
        // Deleting the playback file means a later length() above 0 shows only output made after
        // this point, since length() is 0 for a missing file.
        played.delete();
        return played;
    }

    @Test
    public void tickedVoiceAndProfileAreChosenOnOkAndDroppedOnCancel() throws Exception {
        open(BOTH);
        tick(voiceName);
        expandRecognizer();
        // true presses the check box, so the Default profile is ticked rather than merely
        // selected.
        press("Profile: Default", true);
        assertEquals("Synthesizer: " + synthLabel, label(panel, "Synthesizer:"));
        assertEquals("Voice: " + voiceName, label(panel, "Voice:"));
        assertEquals("Recognizer: " + recoLabel, label(panel, "Recognizer:"));
        assertEquals("Profile: Default", label(panel, "Profile:"));
        // The labels show the ticks at once, but the getters are only checked after OK, and Cancel
        // must clear all four.
        click(panel, "OK");
        assertTrue(panel.checkSelection());
        assertEquals(voiceName, panel.getVoice().getName());
        assertEquals(mode.getModeName(), panel.getSynthesizerModeDesc().getModeName());
        assertEquals("Default", panel.getSpeakerProfile().getName());
        assertEquals(recoMode.getModeName(), panel.getRecognizerModeDesc().getModeName());
        click(panel, "Cancel");
        assertNull(panel.getVoice());
        assertNull(panel.getSynthesizerModeDesc());
        assertNull(panel.getSpeakerProfile());
        assertNull(panel.getRecognizerModeDesc());
    }

    @Test
    public void checkSelectionWithNothingTickedSaysWhatIsMissing() throws Exception {
        open(BOTH);
        // checkSelection opens a modal message, so it runs as a FutureTask on the event thread
        // without waiting. This thread reads and answers the message, then expects false.
        FutureTask<Boolean> check = new FutureTask<Boolean>(() -> panel.checkSelection());
        SwingUtilities.invokeLater(check);
        JOptionPane message = dialog();
        assertEquals("You have not selected a profile", message.getMessage());
        answer(message, null, "OK");
        assertFalse(check.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void testVoiceLogsEachWordAndMovesTheMouthThenClearLogEmptiesTheLog() throws Exception {
        open(SpeechControlPanel.SHOW_SYNTHESIZERS);
        tick(voiceName);
        click(panel, "Test Voice");
        // The Mouth component only appears once the voice test starts, so it is polled for.
        final Mouth mouth = waitFor(() -> find(panel, Mouth.class, null));
        Set<Integer> shapes = new HashSet<Integer>();
        // About every 20 ms the mouth is painted at 100 by 100, and the hash of its pixels is
        // kept. Each distinct hash counts as one shape, and more than three must appear before the
        // log reports the end.
        while (!log().contains("Voice Test Finished")) {
            shapes.add(edt(() -> {
                BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
                mouth.setSize(100, 100);
                mouth.paint(image.getGraphics());
                return Arrays.hashCode(image.getRGB(0, 0, 100, 100, null, 0, 100));
            }));
            Thread.sleep(20);
        }
        assertTrue(log().contains("Voice=" + voiceName + "\nHello\nworld\nhow\nare\nyou\n"));
        assertTrue("mouth shapes: " + shapes.size(), shapes.size() > 3);
        click(panel, "Clear Log");
        assertEquals("", log());
    }

    @Test
    public void synthesizerPropertiesSetTheEngineAndItsWords() throws Exception {
        open(SpeechControlPanel.SHOW_SYNTHESIZERS);
        tick(voiceName);
        click(panel, "Synthesizer Properties");
        final SynthesizerPropertyPanel props = find(panel, SynthesizerPropertyPanel.class, null);
        Synthesizer synth = props.getSynthesizer();
        assertEquals("Synthesizer: " + mode.getLocale().getDisplayName(), label(props, "Synthesizer:"));
        JComboBox voices = find(find(props, JLabel.class, "Voice").getParent(), JComboBox.class, null);
        assertEquals(mode.getVoices().length, voices.getItemCount());
        edt(() -> {
            props.setSynthesizer(synth); // set again: the same items, not twice as many
            return null;
        });
        assertEquals(mode.getVoices().length, voices.getItemCount());
        // 160 wpm is expected before any slider is moved.
        assertEquals("160 wpm", value(props, "Speed"));
        set(slider(props, "Speed"), 250);
        set(slider(props, "Volume"), 50);
        // A slider value of 250 must become a speaking rate of 250, and volume 50 must become 0.5.
        assertEquals(250f, synth.getSynthesizerProperties().getSpeakingRate(), 0);
        assertEquals(0.5f, synth.getSynthesizerProperties().getVolume(), 0);
        assertEquals("250 wpm", value(props, "Speed"));
        assertEquals("50 %", value(props, "Volume"));

        final StringBuffer spoken = new StringBuffer();
        synth.addSpeakableListener(new SpeakableAdapter() {
            public void wordStarted(SpeakableEvent e) {
                // Each started word is cut from the speakable's text by its start and end offsets,
                // followed by a space.
                spoken.append(e.getText().substring(e.getWordStart(), e.getWordEnd())).append(' ');
            }
        });
        edt(() -> {
            // The text field used is the one beside the Test Voice button.
            find(find(props, AbstractButton.class, "Test Voice").getParent(), JTextField.class, null).setText("one two");
            return null;
        });
        click(props, "Test Voice");
        // Waiting for an empty queue ensures both words have started before the comparison.
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
        assertEquals("one two ", spoken.toString());

        addAndRemoveWord(props, synth.getVocabManager(), "zorp", "z'0rp", "z'0rp");
        // no engine dialogs here: the buttons show nothing
        click(props, "Native Properties");
        click(props, "Native Add/Remove");
        // Any showing window other than the test frame counts as a failure here.
        for (Window w : Window.getWindows())
            assertFalse(w != frame && w.isShowing());
    }

    /** Adds the word on the Vocab Manager tab (the engine keeps it as stored), then removes it. */
    static void addAndRemoveWord(Container props, VocabManager vm, final String word, String pron, String stored)
            throws Exception {
        // The word list is the combo box beside the Remove word button, and its model must be a
        // DefaultComboBoxModel.
        JComboBox words = find(find(props, AbstractButton.class, "Remove word").getParent(), JComboBox.class, null);
        final DefaultComboBoxModel listed = (DefaultComboBoxModel) words.getModel();
        type(props, "Spelling", word);
        type(props, "Pronunciation", pron);
        click(props, "Add word");
        // The engine's vocabulary manager must hold the word with the stored form given by the
        // caller. The recognizer test expects an upper-case form of what was typed.
        assertEquals(stored, vm.getWords(word)[0].getPronunciations()[0]);
        assertTrue(edt(() -> listed.getIndexOf(word)) >= 0);
        edt(() -> {
            listed.setSelectedItem(word);
            return null;
        });
        click(props, "Remove word");
        // edt returns an Integer, so it is cast to int for the numeric assertEquals.
        assertEquals(-1, (int) edt(() -> listed.getIndexOf(word)));
    }

    /** The recognizer's property panel, from its row in the tree. */
    RecognizerPropertyPanel recognizerProperties() throws Exception {
        // Shows recognizers only, selects the recognizer's row by its label rather than its check
        // box, then opens its properties.
        open(SpeechControlPanel.SHOW_RECOGNIZERS);
        press(recoLabel, false);
        click(panel, "Recognizer Properties");
        return find(panel, RecognizerPropertyPanel.class, null);
    }

    @Test
    public void recognizerPropertiesSetTheEngineAndItsWords() throws Exception {
        RecognizerPropertyPanel props = recognizerProperties();
        Recognizer rec = props.getRecognizer();
        assertEquals("Rec: " + recoLabel, label(props, "Rec:"));
        assertEquals("Default", props.getSpeakerBox().getItemAt(0));
        edt(() -> {
            props.setRecognizer(rec); // set again: still one item per profile
            return null;
        });
        // Setting the same recognizer again must still leave exactly one speaker profile listed.
        assertEquals(1, props.getSpeakerBox().getItemCount());
        set(slider(props, "Confidence"), 80);
        set(slider(props, "Complete Timeout"), 150);
        // Each slider unit is a hundredth: 80 gives a confidence of 0.8, and 150 gives a 1.5 s
        // complete timeout.
        assertEquals(0.8f, rec.getRecognizerProperties().getConfidenceLevel(), 0.001);
        assertEquals(1.5f, rec.getRecognizerProperties().getCompleteTimeout(), 0.001);
        assertEquals("0.8 ", value(props, "Confidence"));
        assertEquals("1.5 s", value(props, "Complete Timeout"));

        addAndRemoveWord(props, rec.getVocabManager(), "flibber", "f l ih b er", "F L IH B ER");
    }

    @Test
    public void testCommandsHearsHelloWorldAndPlaysItBack() throws Exception {
        final RecognizerPropertyPanel props = recognizerProperties();
        File played = played();
        click(props, "Test Cmds");
        final JTextArea output = find(props, JTextArea.class, null);
        // The speech is appended only after the prompt appears, so the recognizer is already
        // listening when it arrives.
        waitFor(() -> output.getText().contains("start speaking"));
        sayHelloWorld();
        waitFor(() -> output.getText().contains("ACCEPTING"));
        // A non-empty playback file shows the heard audio was played back.
        waitFor(() -> played.length() > 0);
        click(props, "Stop Test");
        waitFor(() -> output.getText().contains("Test Finished"));
        String out = output.getText();
        assertTrue(out, out.contains("speech started\n"));
        assertTrue(out, out.contains("speech stopped\n"));
        // (?s) lets the dot cross newlines. The confidence must be a positive integer with no
        // leading zero.
        assertTrue(out, out.matches("(?s).*ACCEPTING Grammar:testGram, Conf:[1-9]\\d*, Tokens\\{hello world\\}.*"));
    }

    @Test
    public void testProfileListensForTwentySecondsWithLevelAndCountdown() throws Exception {
        open(SpeechControlPanel.SHOW_RECOGNIZERS);
        expandRecognizer();
        tick("Profile: Default");
        File played = played();
        click(panel, "Test Profile");
        waitFor(() -> log().contains("Recognizer listening"));
        sayHelloWorld();
        final JProgressBar level = find(panel, JProgressBar.class, null);
        // The countdown is the text field in the same panel as the "test seconds left" label.
        final JTextField countdown = find(find(panel, JLabel.class, "test seconds left").getParent(), JTextField.class, null);
        int loudest = 0;
        Set<String> counted = new HashSet<String>();
        // Polls every 50 ms, keeping the highest level and each distinct countdown text, so 20,
        // 10, 1 and 0 must each be seen. The read after the loop catches the final value.
        while (!log().contains("Test Finished")) {
            loudest = Math.max(loudest, edt(() -> level.getValue()));
            counted.add(edt(() -> countdown.getText()));
            Thread.sleep(50);
        }
        counted.add(edt(() -> countdown.getText()));
        String log = log();
        assertTrue(log, log.matches("(?s).*ACCEPTING Grammar:testGram, Conf:[1-9]\\d*, Tokens\\{hello world\\}\n.*"));
        assertTrue(log, log.contains("20-second Test timed out\n"));
        assertTrue(loudest > 30);
        assertTrue(counted.toString(), counted.containsAll(Arrays.asList("20", "10", "1", "0")));
        assertTrue(played.length() > 0);
    }

    @Test
    public void newAndDeleteProfileAskThenTheSapi5EngineKeepsItsProfiles() throws Exception {
        open(SpeechControlPanel.SHOW_RECOGNIZERS);
        expandRecognizer();
        press(recoLabel, false);
        // Both profile buttons open modal option panes, so they are clicked without waiting and
        // answered through dialog().
        clickLater(panel, "New Profile");
        JOptionPane ask = dialog();
        assertEquals("Enter Profile Name:", ask.getMessage());
        answer(ask, "Anna", "OK");
        // The Default row is selected by its label so Delete Profile acts on it.
        press("Profile: Default", false);
        clickLater(panel, "Delete Profile");
        JOptionPane confirm = dialog();
        assertEquals("Really delete Default?", confirm.getMessage());
        answer(confirm, null, "Yes");
        // After Anna is added and Default deleted, the recognizer node's children must still be
        // exactly Default.
        assertEquals("[Profile: Default]", edt(() -> {
            Object node = tree.getPathForRow(row(recoLabel)).getLastPathComponent();
            return Collections.list(((TreeNode) node).children()).toString();
        }));
    }
}
