import com.cloudgarden.speech.userinterface.SpeechControlPanel;

import java.awt.EventQueue;
import java.awt.Frame;

import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.SpeakerProfile;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;
import javax.swing.JDialog;

/**
 * Shows the speech control panel in a dialog and prints the engines chosen in it. Arguments
 * "synth" and/or "reco" list only those engines (default: both).
 */
public class ChooseEngines {
    public static void main(String[] args) {
        // Arguments other than "synth" and "reco" add nothing, and when none is given both kinds
        // of engine are listed.
        int flags = 0;
        for (String a : args)
            flags |= a.equals("synth") ? SpeechControlPanel.SHOW_SYNTHESIZERS : a.equals("reco") ? SpeechControlPanel.SHOW_RECOGNIZERS : 0;
        SpeechControlPanel panel = new SpeechControlPanel(flags == 0 ? SpeechControlPanel.SHOW_SYNTHESIZERS | SpeechControlPanel.SHOW_RECOGNIZERS : flags, null, null);
        // The dialog is modal, so setVisible(true) below returns only once one of the listeners
        // has disposed it.
        JDialog dialog = new JDialog((Frame) null, "Choose speech engines", true);
        dialog.getContentPane().add(panel);
        // closed once the panel has handled the button itself (it sees the press after these listeners);
        // OK only when checkSelection finds a voice and a profile ticked for the engines shown
        panel.getOKButton().addActionListener(e -> { if (panel.checkSelection()) EventQueue.invokeLater(dialog::dispose); });
        panel.getCancelButton().addActionListener(e -> EventQueue.invokeLater(dialog::dispose));
        dialog.pack();
        // This blocks until OK with a complete selection or Cancel, so the getters below read the
        // final choice.
        dialog.setVisible(true);
        // all null after Cancel
        SynthesizerModeDesc synth = panel.getSynthesizerModeDesc();
        Voice voice = panel.getVoice();
        RecognizerModeDesc reco = panel.getRecognizerModeDesc();
        SpeakerProfile profile = panel.getSpeakerProfile();
        System.out.println("Synthesizer: " + (synth == null ? "none" : synth.getModeName() + ", " + synth.getLocale()));
        System.out.println("Voice: " + (voice == null ? "none" : voice.getName()));
        System.out.println("Recognizer: " + (reco == null ? "none" : reco.getModeName() + ", " + reco.getLocale()));
        System.out.println("Profile: " + (profile == null ? "none" : profile.getName()));
        panel.cleanup();
        System.exit(0);
    }
}
