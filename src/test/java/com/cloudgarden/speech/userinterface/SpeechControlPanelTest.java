package com.cloudgarden.speech.userinterface;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.speech.Central;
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
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The speech control panel's jobs through its own buttons and engine tree, in a frame (needs a
 * display), on the speech engine stand-in.
 */
public class SpeechControlPanelTest {
    SpeechControlPanel panel;
    JFrame frame;
    SpeechEngineTree tree;
    SynthesizerModeDesc mode;
    String synthLabel, voiceName;

    /** Shows the panel; the first synthesizer mode is expanded and its first voice named. */
    void open(final int flags) throws Exception {
        mode = (SynthesizerModeDesc) Central.availableSynthesizers(null).get(0);
        synthLabel = mode.getModeName() + ", " + mode.getLocale().getDisplayName();
        voiceName = mode.getVoices()[0].getName();
        edt(() -> {
            panel = new SpeechControlPanel(flags, null, null);
            frame = new JFrame();
            frame.getContentPane().add(panel);
            frame.pack();
            frame.setVisible(true);
            tree = find(panel, SpeechEngineTree.class, null);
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

    static <T> T edt(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        SwingUtilities.invokeLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 600; i++) {
            T t = edt(found);
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The first component that is one, depth first. */
    static Component find(Component c, Predicate<Component> is) {
        if (is.test(c)) return c;
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                Component t = find(k, is);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first component of the type whose text (button, label) starts with text, if given. */
    static <T> T find(Component in, final Class<T> type, final String text) {
        return type.cast(find(in, c -> type.isInstance(c) && (text == null || text(c).startsWith(text))));
    }

    static String text(Component c) {
        return c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : "";
    }

    int row(String label) {
        for (int i = 0; i < tree.getRowCount(); i++)
            if (tree.getPathForRow(i).getLastPathComponent().toString().startsWith(label)) return i;
        throw new AssertionError("no row " + label);
    }

    /** A press on the row's check box, once the row has been drawn. */
    void tick(final String label) throws Exception {
        edt(() -> {
            int row = row(label);
            tree.paint(new BufferedImage(tree.getWidth(), tree.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            Rectangle r = tree.getRowBounds(row);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, r.x + 3, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    static void click(final Container in, final String button) throws Exception {
        edt(() -> {
            find(in, AbstractButton.class, button).doClick();
            return null;
        });
    }

    String label(final Component in, final String prefix) throws Exception {
        return edt(() -> find(in, JLabel.class, prefix).getText());
    }

    String log() throws Exception {
        return edt(() -> find(panel, JTextPane.class, null).getText());
    }

    @Test
    public void tickedVoiceIsChosenOnOkAndDroppedOnCancel() throws Exception {
        open(SpeechControlPanel.SHOW_SYNTHESIZERS);
        tick(voiceName);
        assertEquals("Synthesizer: " + synthLabel, label(panel, "Synthesizer:"));
        assertEquals("Voice: " + voiceName, label(panel, "Voice:"));
        click(panel, "OK");
        assertEquals(voiceName, panel.getVoice().getName());
        assertEquals(mode.getModeName(), panel.getSynthesizerModeDesc().getModeName());
        click(panel, "Cancel");
        assertNull(panel.getVoice());
        assertNull(panel.getSynthesizerModeDesc());
    }

    @Test
    public void checkSelectionWithNothingTickedSaysWhatIsMissing() throws Exception {
        open(SpeechControlPanel.SHOW_SYNTHESIZERS);
        FutureTask<Boolean> check = new FutureTask<Boolean>(() -> panel.checkSelection());
        SwingUtilities.invokeLater(check);
        JOptionPane message = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, JOptionPane.class, null) != null) return find(w, JOptionPane.class, null);
            return null;
        });
        assertEquals("You have not selected a voice", message.getMessage());
        edt(() -> {
            SwingUtilities.getWindowAncestor(message).dispose();
            return null;
        });
        assertFalse(check.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void testVoiceLogsEachWordAndMovesTheMouthThenClearLogEmptiesTheLog() throws Exception {
        open(SpeechControlPanel.SHOW_SYNTHESIZERS);
        tick(voiceName);
        click(panel, "Test Voice");
        final Mouth mouth = waitFor(() -> find(panel, Mouth.class, null));
        Set<Integer> shapes = new HashSet<Integer>();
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
        assertEquals("Synthesizer: " + mode.getLocale().getDisplayName(), find(props, JLabel.class, "Synthesizer:").getText());
        JComboBox voices = find(find(props, JLabel.class, "Voice").getParent(), JComboBox.class, null);
        assertEquals(mode.getVoices().length, voices.getItemCount());
        assertEquals("160 wpm", label(props, "160 "));
        final JSlider speed = (JSlider) find(props, c -> c instanceof JSlider && ((JSlider) c).getMaximum() == 350);
        final JSlider volume = (JSlider) find(props, c -> c instanceof JSlider && ((JSlider) c).getMaximum() == 100);
        edt(() -> {
            speed.setValue(250);
            volume.setValue(50);
            return null;
        });
        Synthesizer synth = props.getSynthesizer();
        assertEquals(250f, synth.getSynthesizerProperties().getSpeakingRate(), 0);
        assertEquals(0.5f, synth.getSynthesizerProperties().getVolume(), 0);
        assertEquals("250 wpm", label(props, "250 "));
        assertEquals("50 %", label(props, "50 "));

        final StringBuffer spoken = new StringBuffer();
        synth.addSpeakableListener(new SpeakableAdapter() {
            public void wordStarted(SpeakableEvent e) {
                spoken.append(e.getText().substring(e.getWordStart(), e.getWordEnd())).append(' ');
            }
        });
        edt(() -> {
            find(find(props, AbstractButton.class, "Test Voice").getParent(), JTextField.class, null).setText("one two");
            return null;
        });
        click(props, "Test Voice");
        synth.waitEngineState(Synthesizer.QUEUE_EMPTY);
        assertEquals("one two ", spoken.toString());

        final JComboBox words = find(find(props, AbstractButton.class, "Remove word").getParent(), JComboBox.class, null);
        edt(() -> {
            find(find(props, JLabel.class, "Spelling").getParent(), JTextField.class, null).setText("zorp");
            find(find(props, JLabel.class, "Pronunciation").getParent(), JTextField.class, null).setText("z'0rp");
            return null;
        });
        click(props, "Add word");
        assertEquals("z'0rp", synth.getVocabManager().getWords("zorp")[0].getPronunciations()[0]);
        final DefaultComboBoxModel listed = (DefaultComboBoxModel) words.getModel();
        assertTrue(edt(() -> listed.getIndexOf("zorp")) >= 0);
        edt(() -> {
            words.setSelectedItem("zorp");
            return null;
        });
        click(props, "Remove word");
        assertEquals(-1, (int) edt(() -> listed.getIndexOf("zorp")));
        // no engine dialogs here: the buttons show nothing
        click(props, "Native Properties");
        click(props, "Native Add/Remove");
        for (Window w : Window.getWindows())
            assertFalse(w != frame && w.isShowing());
    }
}
