/*
 * Builds a tabbed Swing panel where a user picks a recognizer, speaker profile, synthesizer and
 * voice from a SpeechEngineTree, opens engine property panels and runs live tests. Tree selections
 * update the node fields, the header labels and which buttons are enabled; the public getters then
 * read the tree unless Cancel was pressed. A profile test runs runTest on a worker thread, which
 * installs a two-phrase rule grammar, attaches the listener fields, starts a CountdownThread and
 * waits on testLock until that thread notifies it. A voice test hands off to VoiceTestThread,
 * which speaks through the shared mouth. Log output from any thread goes through appendLog onto
 * the Swing event thread.
 */
package com.cloudgarden.speech.userinterface;

import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.speech.Central;
import javax.speech.Engine;
import javax.speech.EngineAdapter;
import javax.speech.EngineEvent;
import javax.speech.EngineStateError;
import javax.speech.recognition.FinalResult;
import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerAdapter;
import javax.speech.recognition.RecognizerAudioAdapter;
import javax.speech.recognition.RecognizerAudioEvent;
import javax.speech.recognition.RecognizerEvent;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.RecognizerProperties;
import javax.speech.recognition.ResultAdapter;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleToken;
import javax.speech.recognition.SpeakerProfile;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Document;

/**
 * Drop-in UI component to select Recognizer, SpeakerProfile, Synthesizer, Voice
 */
public class SpeechControlPanel extends JPanel {

    private Synthesizer synth = null;
    /**
     * Recognizer most recently taken from a selected node by newProfile, deleteProfile or runTest;
     * the resultListener's playback thread pauses and resumes whichever one is held here.
     */
    private Recognizer recognizer = null;
    /**
     * Panels shown in the two property tabs; each is cleaned up before a replacement is built and
     * again in cleanup().
     */
    private SynthesizerPropertyPanel synthPanel = null;
    private RecognizerPropertyPanel recognPanel = null;
    /**
     * Bit flags for the constructor's showFlags, meant to be ORed: SHOW_SYNTHESIZERS |
     * SHOW_RECOGNIZERS = 1 | 2 = 3 shows both sections, while 2 alone hides the synthesizer
     * section and makes checkSelection skip the voice check.
     */
    public static final int SHOW_SYNTHESIZERS = 1;
    public static final int SHOW_RECOGNIZERS = 1 << 1;
    private int showFlags;
    private SpeechEngineTree engineTree;
    /**
     * Current selection, kept by the tree listener: choosing a profile also sets engineNode to its
     * parent, choosing a recognizer clears profileNode, and onCancel nulls all four.
     */
    private SpeakerProfileNode profileNode = null;
    private RecognizerNode engineNode = null;
    /**
     * Package-private because VoiceTestThread reads the selected voice's descriptor and Voice from
     * it.
     */
    VoiceNode voiceNode = null;
    private SynthesizerNode synthEngineNode = null;
    /**
     * Created on the first voice test and reused for later ones; VoiceTestThread registers it as
     * the speakable listener.
     */
    Mouth mouth;
    /**
     * Set by Cancel and cleared only by OK; while set, every public getter returns null whatever
     * the tree has selected.
     */
    private boolean cancelled = false;
    /**
     * Read by CountdownThread to decide whether to log a timeout; runTest sets it to true once the
     * countdown has woken it.
     */
    boolean resultReceived = false;

    /**
     * Widgets are built first because the section panels hidden below only exist after
     * initComponents; the same flags and mode descriptors are then passed on to the engine tree.
     */
    public SpeechControlPanel(int showFlags, RecognizerModeDesc rdesc, SynthesizerModeDesc sdesc) {
        this.showFlags = showFlags;
        initComponents();
        if ((showFlags & SHOW_RECOGNIZERS) == 0) {
            recogSection.setVisible(false);
        }
        if ((showFlags & SHOW_SYNTHESIZERS) == 0) {
            synthSection.setVisible(false);
        }
        engineTree = new SpeechEngineTree(showFlags, rdesc, sdesc);
        engineScroll.setViewportView(engineTree);
        // Each selection first disables all six action buttons and then re-enables only those that
        // fit the selected node's type, so buttons from an earlier selection do not stay enabled.
        engineTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent event) {
                BasicTreeNode node = engineTree.getSelectedNode();
                // A cleared selection returns early, leaving buttons, labels and node fields as
                // they were.
                if (node == null) return;
                synthPropsButton.setEnabled(false);
                recogPropsButton.setEnabled(false);
                newProfileButton.setEnabled(false);
                testProfileButton.setEnabled(false);
                testVoiceButton.setEnabled(false);
                deleteProfileButton.setEnabled(false);
                // A recognizer row, not its header, becomes the engine with no profile; only New
                // Profile and Recognizer Properties apply to it.
                if (node instanceof RecognizerNode && !node.isHeader()) {
                    engineNode = (RecognizerNode) node;
                    profileNode = null;
                    newProfileButton.setEnabled(true);
                    recognizerLabel.setText("Recognizer: " + engineNode);
                    profileLabel.setText("Profile: none");
                    recogPropsButton.setEnabled(true);
                }
                // A synthesizer row drops any earlier voice; only Synthesizer Properties is
                // enabled until a voice under it is picked.
                if (node instanceof SynthesizerNode && !node.isHeader()) {
                    synthEngineNode = (SynthesizerNode) node;
                    voiceNode = null;
                    synthLabel.setText("Synthesizer: " + synthEngineNode);
                    voiceLabel.setText("Voice: none");
                    synthPropsButton.setEnabled(true);
                }
                // A profile enables test, delete and properties; its tree parent is cast to
                // RecognizerNode, so a profile node has to sit directly under a recognizer node or
                // the cast throws ClassCastException.
                if (node instanceof SpeakerProfileNode) {
                    testProfileButton.setEnabled(true);
                    deleteProfileButton.setEnabled(true);
                    recogPropsButton.setEnabled(true);
                    profileNode = (SpeakerProfileNode) node;
                    engineNode = (RecognizerNode) profileNode.getParent();
                    recognizerLabel.setText("Recognizer: " + engineNode);
                    profileLabel.setText("" + profileNode);
                }
                // A voice enables Test Voice and Synthesizer Properties, and its parent, cast to
                // SynthesizerNode, becomes the selected synthesizer.
                if (node instanceof VoiceNode) {
                    testVoiceButton.setEnabled(true);
                    synthPropsButton.setEnabled(true);
                    voiceNode = (VoiceNode) node;
                    synthEngineNode = (SynthesizerNode) voiceNode.getParent();
                    synthLabel.setText("Synthesizer: " + synthEngineNode.toString());
                    voiceLabel.setText("Voice: " + voiceNode.toString());
                }
            }
        });
        // Nothing is selected at start, so every action button waits for the first tree selection.
        synthPropsButton.setEnabled(false);
        testVoiceButton.setEnabled(false);
        recogPropsButton.setEnabled(false);
        testProfileButton.setEnabled(false);
        newProfileButton.setEnabled(false);
        deleteProfileButton.setEnabled(false);
    }

    //================================================public methods
    public void cleanup() {
        // Property panels exist only once their button has been pressed, hence the null checks;
        // the tree is released in every case.
        if (recognPanel != null) recognPanel.cleanup();
        if (synthPanel != null) synthPanel.cleanup();
        engineTree.cleanup();
    }

    public SynthesizerModeDesc getSynthesizerModeDesc() {
        // Each getter returns null after Cancel and otherwise whatever the tree currently reports
        // as selected; the node fields of this class are not consulted.
        if (cancelled) return null;
        return engineTree.getSynthesizerModeDesc();
    }

    public RecognizerModeDesc getRecognizerModeDesc() {
        if (cancelled) return null;
        return engineTree.getRecognizerModeDesc();
    }

    public SpeakerProfile getSpeakerProfile() {
        if (cancelled) return null;
        return engineTree.getProfile();
    }


    public Voice getVoice() {
        if (cancelled) return null;
        return engineTree.getVoice();
    }

    /**
     * Creates every widget up front, then configures and nests them; the tabs end up in the order
     * Engine List, Output from Test, Synth Properties, Reco Properties, and the last two start
     * with placeholder labels that the property buttons replace.
     */
    private void initComponents() {
        tabs = new JTabbedPane();
        engineListTab = new JPanel();
        engineListPanel = new JPanel();
        engineScroll = new JScrollPane();
        engineSettingsPanel = new JPanel();
        recogSection = new JPanel();
        recogHeader = new JPanel();
        recognizerLabelPanel = new JPanel();
        recognizerLabel = new JLabel();
        profileLabelPanel = new JPanel();
        profileLabel = new JLabel();
        recogButtons = new JPanel();
        recogPropsButton = new JButton();
        testProfileButton = new JButton();
        newProfileButton = new JButton();
        deleteProfileButton = new JButton();
        synthSection = new JPanel();
        synthButtons = new JPanel();
        synthPropsButton = new JButton();
        testVoiceButton = new JButton();
        voiceHeader = new JPanel();
        voiceLabelPanel = new JPanel();
        voiceLabel = new JLabel();
        synthLabelPanel = new JPanel();
        synthLabel = new JLabel();
        okCancelPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        outputTab = new JPanel();
        logScroll = new JScrollPane();
        logContentPanel = new JPanel();
        logPane = new JTextPane();
        outputPanel = new JPanel();
        mouthPanel = new JPanel();
        levelPanel = new JPanel();
        levelBar = new JProgressBar();
        statusPanel = new JPanel();
        processingLabel = new JLabel();
        listeningLabel = new JLabel();
        suspendedLabel = new JLabel();
        noSpeechLabel = new JLabel();
        logControls = new JPanel();
        clearLogPanel = new JPanel();
        clearLogButton = new JButton();
        countdownPanel = new JPanel();
        countdownLabel = new JLabel();
        countdownField = new JTextField();
        synthTab = new JPanel();
        noSynthPanel = new JPanel();
        noSynthLabel = new JLabel();
        recogTab = new JPanel();
        noRecogPanel = new JPanel();
        noRecognizerLabel = new JLabel();
        setLayout(new BorderLayout());

        setPreferredSize(new Dimension(600, 460));
        tabs.setFont(new Font("Tahoma", Font.PLAIN, 12));
        tabs.setPreferredSize(new Dimension(305, 500));
        engineListTab.setLayout(new BorderLayout());

        engineListTab.setFont(new Font("Comic Sans MS", Font.PLAIN, 12));
        engineListTab.setPreferredSize(new Dimension(300, 380));
        engineListPanel.setLayout(new BorderLayout());

        engineListPanel.setBorder(new TitledBorder(null, "Speech Engines", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11)));
        engineListPanel.setPreferredSize(new Dimension(13, 240));
        engineListPanel.add(engineScroll, BorderLayout.CENTER);

        engineListTab.add(engineListPanel, BorderLayout.CENTER);

        engineSettingsPanel.setLayout(new BoxLayout(engineSettingsPanel, BoxLayout.Y_AXIS));

        engineSettingsPanel.setBackground(new Color(153, 153, 153));
        engineSettingsPanel.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), "Set and test engine properties", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11)));
        engineSettingsPanel.setEnabled(false);
        recogSection.setLayout(new BorderLayout());

        recogSection.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
        recogSection.setOpaque(false);
        recogHeader.setLayout(new BorderLayout(2, 0));

        recogHeader.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
        // The BorderLayout in recogSection sizes this header from its labels.
        recogHeader.setEnabled(false);
        recognizerLabelPanel.setLayout(new BorderLayout());

        recognizerLabelPanel.setBackground(new Color(194, 195, 221));
        recognizerLabelPanel.setBorder(new EtchedBorder());
        recognizerLabelPanel.setPreferredSize(new Dimension(300, 18));
        recognizerLabel.setBackground(new Color(51, 51, 51));
        recognizerLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
        recognizerLabel.setForeground(new Color(255, 255, 255));
        recognizerLabel.setHorizontalAlignment(SwingConstants.LEFT);
        recognizerLabel.setText("Recognizer: none");
        recognizerLabel.setBorder(new EmptyBorder(new Insets(0, 2, 0, 0)));
        recognizerLabel.setPreferredSize(new Dimension(290, 12));
        recognizerLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        recognizerLabel.setOpaque(true);
        recognizerLabelPanel.add(recognizerLabel, BorderLayout.CENTER);

        recogHeader.add(recognizerLabelPanel, BorderLayout.WEST);

        profileLabelPanel.setLayout(new BorderLayout());

        profileLabelPanel.setBackground(new Color(194, 195, 221));
        profileLabelPanel.setBorder(new EtchedBorder());
        profileLabelPanel.setPreferredSize(new Dimension(79, 18));
        profileLabel.setBackground(new Color(51, 51, 51));
        profileLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
        profileLabel.setForeground(new Color(255, 255, 255));
        profileLabel.setHorizontalAlignment(SwingConstants.LEFT);
        profileLabel.setText("Profile: none");
        profileLabel.setBorder(new EmptyBorder(new Insets(0, 2, 0, 0)));
        profileLabel.setPreferredSize(new Dimension(200, 12));
        profileLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        profileLabel.setOpaque(true);
        profileLabelPanel.add(profileLabel, BorderLayout.CENTER);

        recogHeader.add(profileLabelPanel, BorderLayout.CENTER);

        recogSection.add(recogHeader, BorderLayout.NORTH);

        // One row of four equal cells, one per recognizer button, with 2 px horizontal gaps.
        recogButtons.setLayout(new GridLayout(1, 4, 2, 1));

        recogButtons.setBorder(new EmptyBorder(new Insets(1, 0, 1, 0)));
        recogButtons.setOpaque(false);
        recogPropsButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        recogPropsButton.setText("Recognizer Properties");
        recogPropsButton.setMargin(new Insets(1, 1, 1, 1));
        recogPropsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showRecognizerProperties(e);
            }
        });

        recogButtons.add(recogPropsButton);

        testProfileButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        testProfileButton.setText("Test Profile");
        testProfileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                testProfile(e);
            }
        });

        recogButtons.add(testProfileButton);

        newProfileButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        newProfileButton.setText("New Profile");
        newProfileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newProfile(e);
            }
        });

        recogButtons.add(newProfileButton);

        deleteProfileButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        deleteProfileButton.setText("Delete Profile");
        deleteProfileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteProfile(e);
            }
        });

        recogButtons.add(deleteProfileButton);

        recogSection.add(recogButtons, BorderLayout.CENTER);

        engineSettingsPanel.add(recogSection);

        synthSection.setLayout(new BorderLayout());

        synthSection.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
        synthSection.setOpaque(false);
        // One row of two cells: Synthesizer Properties and Test Voice.
        synthButtons.setLayout(new GridLayout(1, 2, 2, 0));

        synthButtons.setBorder(new EmptyBorder(new Insets(1, 0, 1, 0)));
        synthButtons.setOpaque(false);
        synthPropsButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        synthPropsButton.setText("Synthesizer Properties");
        synthPropsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showSynthesizerProperties(e);
            }
        });

        synthButtons.add(synthPropsButton);

        testVoiceButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        testVoiceButton.setText("Test Voice");
        testVoiceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                testVoice(e);
            }
        });

        synthButtons.add(testVoiceButton);

        synthSection.add(synthButtons, BorderLayout.CENTER);

        voiceHeader.setLayout(new BorderLayout(2, 0));

        voiceHeader.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
        voiceHeader.setEnabled(false);
        voiceLabelPanel.setLayout(new BorderLayout());

        voiceLabelPanel.setBackground(new Color(194, 195, 221));
        voiceLabelPanel.setBorder(new EtchedBorder());
        voiceLabelPanel.setPreferredSize(new Dimension(79, 18));
        voiceLabel.setBackground(new Color(51, 51, 51));
        voiceLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
        voiceLabel.setForeground(new Color(255, 255, 255));
        voiceLabel.setHorizontalAlignment(SwingConstants.LEFT);
        voiceLabel.setText("Voice: none");
        voiceLabel.setBorder(new EmptyBorder(new Insets(0, 2, 0, 0)));
        voiceLabel.setPreferredSize(new Dimension(200, 12));
        voiceLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        voiceLabel.setOpaque(true);
        voiceLabelPanel.add(voiceLabel, BorderLayout.CENTER);

        voiceHeader.add(voiceLabelPanel, BorderLayout.CENTER);

        synthLabelPanel.setLayout(new BorderLayout());

        synthLabelPanel.setBackground(new Color(194, 195, 221));
        synthLabelPanel.setBorder(new EtchedBorder());
        synthLabelPanel.setPreferredSize(new Dimension(300, 18));
        synthLabel.setBackground(new Color(51, 51, 51));
        synthLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
        synthLabel.setForeground(new Color(255, 255, 255));
        synthLabel.setHorizontalAlignment(SwingConstants.LEFT);
        synthLabel.setText("Synthesizer: none");
        synthLabel.setBorder(new EmptyBorder(new Insets(0, 2, 0, 0)));
        synthLabel.setPreferredSize(new Dimension(290, 12));
        synthLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        synthLabel.setOpaque(true);
        synthLabelPanel.add(synthLabel, BorderLayout.CENTER);

        voiceHeader.add(synthLabelPanel, BorderLayout.WEST);

        synthSection.add(voiceHeader, BorderLayout.NORTH);

        engineSettingsPanel.add(synthSection);

        okCancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 1));

        okCancelPanel.setBackground(new Color(153, 153, 153));
        okCancelPanel.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(new Insets(1, 1, 1, 1))));
        okCancelPanel.setOpaque(false);
        okButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        okButton.setText("OK");
        okButton.setPreferredSize(new Dimension(100, 27));
        // OK and Cancel only set or clear the cancelled flag and the selection fields; these
        // handlers close nothing themselves.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk(e);
            }
        });

        okCancelPanel.add(okButton);

        cancelButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        cancelButton.setText("Cancel");
        cancelButton.setPreferredSize(new Dimension(100, 27));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });

        okCancelPanel.add(cancelButton);

        engineSettingsPanel.add(okCancelPanel);

        engineListTab.add(engineSettingsPanel, BorderLayout.SOUTH);

        tabs.addTab("Engine List", null, engineListTab, "");

        outputTab.setLayout(new BorderLayout());

        // Both scrollbars are always shown; the log pane sits inside logContentPanel, and that
        // panel is what scrolls.
        logScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        logScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        logScroll.setPreferredSize(new Dimension(25, 300));
        logContentPanel.setLayout(new BorderLayout());

        logPane.setFont(new Font("Tahoma", Font.PLAIN, 11));
        logPane.setMinimumSize(new Dimension(400, 300));
        logContentPanel.add(logPane, BorderLayout.CENTER);

        logScroll.setViewportView(logContentPanel);

        outputTab.add(logScroll, BorderLayout.NORTH);

        outputPanel.setLayout(new BorderLayout());

        outputPanel.setPreferredSize(new Dimension(168, 120));
        outputPanel.setEnabled(false);
        mouthPanel.setLayout(new BorderLayout());

        mouthPanel.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), "Mouth shape", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11)));
        mouthPanel.setPreferredSize(new Dimension(200, 250));
        mouthPanel.setEnabled(false);
        outputPanel.add(mouthPanel, BorderLayout.EAST);

        levelPanel.setLayout(new BorderLayout(20, 0));

        levelPanel.setBorder(new CompoundBorder(new TitledBorder(null, "Level & Recognizer Status", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11)), new EmptyBorder(new Insets(1, 20, 1, 20))));
        levelPanel.setEnabled(false);
        levelBar.setBackground(Color.white);
        levelBar.setForeground(Color.red);
        // Vertical bar on JProgressBar's default 0..100 range, which matches the audioListener's
        // scaling of the audio level.
        levelBar.setOrientation(JProgressBar.VERTICAL);
        levelBar.setMaximumSize(new Dimension(150, 10));
        levelBar.setMinimumSize(new Dimension(10, 10));
        levelBar.setPreferredSize(new Dimension(20, 90));
        levelPanel.add(levelBar, BorderLayout.CENTER);

        // Four rows, one per status label added below, 15 px apart.
        statusPanel.setLayout(new GridLayout(4, 1, 0, 15));

        statusPanel.setPreferredSize(new Dimension(100, 117));
        statusPanel.setEnabled(false);
        // Processing and listening start grey, suspended and no speech start red;
        // recognizerListener and audioListener recolour them during a test.
        processingLabel.setBackground(Color.gray);
        processingLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
        processingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        processingLabel.setText("processing");
        processingLabel.setBorder(new LineBorder(new Color(0, 0, 0)));
        processingLabel.setOpaque(true);
        statusPanel.add(processingLabel);

        listeningLabel.setBackground(Color.gray);
        listeningLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
        listeningLabel.setHorizontalAlignment(SwingConstants.CENTER);
        listeningLabel.setText("listening");
        listeningLabel.setBorder(new LineBorder(new Color(0, 0, 0)));
        listeningLabel.setOpaque(true);
        statusPanel.add(listeningLabel);

        suspendedLabel.setBackground(Color.red);
        suspendedLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
        suspendedLabel.setHorizontalAlignment(SwingConstants.CENTER);
        suspendedLabel.setText("suspended");
        suspendedLabel.setBorder(new LineBorder(new Color(0, 0, 0)));
        suspendedLabel.setOpaque(true);
        statusPanel.add(suspendedLabel);

        noSpeechLabel.setBackground(Color.red);
        noSpeechLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
        noSpeechLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noSpeechLabel.setText("no speech");
        noSpeechLabel.setBorder(new LineBorder(new Color(0, 0, 0)));
        noSpeechLabel.setOpaque(true);
        statusPanel.add(noSpeechLabel);

        levelPanel.add(statusPanel, BorderLayout.EAST);

        outputPanel.add(levelPanel, BorderLayout.WEST);

        logControls.setLayout(new BorderLayout());

        logControls.setEnabled(false);
        clearLogPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 20));

        clearLogPanel.setEnabled(false);
        clearLogButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        clearLogButton.setText("Clear Log");
        clearLogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearLog(e);
            }
        });

        clearLogPanel.add(clearLogButton);

        logControls.add(clearLogPanel, BorderLayout.CENTER);

        countdownPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 20));

        countdownPanel.setEnabled(false);
        countdownLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        countdownLabel.setText("test seconds left:");
        countdownPanel.add(countdownLabel);

        // Written once a second by CountdownThread, from 20 down to 0.
        countdownField.setColumns(5);
        countdownField.setFont(new Font("Tahoma", Font.PLAIN, 12));
        countdownPanel.add(countdownField);

        logControls.add(countdownPanel, BorderLayout.NORTH);

        outputPanel.add(logControls, BorderLayout.CENTER);

        outputTab.add(outputPanel, BorderLayout.CENTER);

        tabs.addTab("Output from Test", null, outputTab, "");

        synthTab.setLayout(new BorderLayout());

        // Placeholder shown until showSynthesizerProperties replaces the tab's contents.
        noSynthPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 60));

        noSynthLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
        noSynthLabel.setText("No Synthesizer selected yet.");
        noSynthPanel.add(noSynthLabel);

        synthTab.add(noSynthPanel, BorderLayout.CENTER);

        tabs.addTab("Synth Properties", synthTab);

        recogTab.setLayout(new BorderLayout());

        // Placeholder shown until showRecognizerProperties replaces the tab's contents.
        noRecogPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 60));

        noRecognizerLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
        noRecognizerLabel.setText("No Recognizer selected yet.");
        noRecogPanel.add(noRecognizerLabel);

        recogTab.add(noRecogPanel, BorderLayout.CENTER);

        tabs.addTab("Reco Properties", recogTab);

        add(tabs, BorderLayout.CENTER);

    }

    private void clearLog(ActionEvent event) {
        // Empties the log document; messages that appendLog queued before this may still appear
        // after it, since they run later on the event thread.
        logPane.setText("");
    }

    /**
     * Replaces the synth tab's content with a fresh property panel and switches to it, then
     * creates a synthesizer from the selected engine's descriptor and hands it over; unlike the
     * recognizer path it is not allocated here. A failure only prints a stack trace and leaves the
     * new panel on screen without an engine.
     */
    private void showSynthesizerProperties(ActionEvent event) {
        if (synthPanel != null) synthPanel.cleanup();
        synthPanel = new SynthesizerPropertyPanel();
        synthTab.removeAll();
        synthTab.add(synthPanel, BorderLayout.CENTER);
        tabs.setSelectedComponent(synthTab);
        tabs.requestFocus();
        try {
            Synthesizer synth = Central.createSynthesizer(synthEngineNode.getDesc());
            synthPanel.setSynthesizer(synth);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The recognizer is created and allocated before the tab is touched, so if either step throws
     * the previous panel stays in place; the button is then disabled and the error goes to
     * standard output.
     */
    private void showRecognizerProperties(ActionEvent event) {
        try {
            Recognizer recog = Central.createRecognizer(engineNode.getDesc());
            recog.allocate();
            if (recognPanel != null) recognPanel.cleanup();
            recognPanel = new RecognizerPropertyPanel();
            recogTab.removeAll();
            recogTab.add(recognPanel, BorderLayout.CENTER);
            tabs.setSelectedComponent(recogTab);
            tabs.requestFocus();
            recognPanel.setRecognizer(recog);
        } catch (Exception e) {
            recogPropsButton.setEnabled(false);
            System.out.println("Error [" + e + " ]");
        }
    }

    /**
     * Needs a selected profile node that actually holds a profile; any answer but Yes, including
     * closing the dialog, cancels the delete.
     */
    private void deleteProfile(ActionEvent event) {
        if (profileNode == null || profileNode.getProfile() == null) return;
        if (JOptionPane.showConfirmDialog(this, "Really delete " + profileNode.getProfile().getName() + "?", "Confirm delete", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        try {
            // Deletion goes through the profile node's own recognizer, and afterwards engineNode,
            // which the profile selection set to its parent, reloads its profile list; errors are
            // only printed.
            recognizer = profileNode.getRecognizer();
            recognizer.getSpeakerManager().deleteSpeaker(profileNode.getProfile());
            engineNode.updateProfiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks for a name and registers it with the selected engine's speaker manager. A null name
     * means the dialog was cancelled; the entered name fills all three SpeakerProfile arguments,
     * so "test1" gives SpeakerProfile("test1", "test1", "test1"). A null return from
     * newSpeakerProfile is reported to the user and the tree is not refreshed.
     */
    private void newProfile(ActionEvent event) {
        try {
            recognizer = engineNode.getRecognizer();
            String name = JOptionPane.showInputDialog("Enter Profile Name:");
            if (name == null) return;
            if (recognizer.getSpeakerManager().newSpeakerProfile(new SpeakerProfile(name, name, name)) == null) {
                JOptionPane.showMessageDialog(this, "Unable to create a new Speaker Profile");
                return;
            }
            engineNode.updateProfiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets containing code attach its own listeners next to the internal onOk and onCancel
     * handlers.
     */
    public JButton getOKButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * Checks only the sections enabled by showFlags, recognizers first, so only the first gap is
     * reported: with showFlags 3 and nothing chosen, just the profile message appears and false is
     * returned. Because the getters return null after Cancel, the check also fails for every shown
     * section once Cancel has been pressed.
     */
    public boolean checkSelection() {
        if ((showFlags & SHOW_RECOGNIZERS) != 0) {
            if (getSpeakerProfile() == null) {
                JOptionPane.showMessageDialog(this, "You have not selected a profile");
                return false;
            }
        }
        if ((showFlags & SHOW_SYNTHESIZERS) != 0) {
            if (getVoice() == null) {
                JOptionPane.showMessageDialog(this, "You have not selected a voice");
                return false;
            }
        }
        return true;
    }

    private void onOk(ActionEvent event) {
        // Only clears the cancelled flag; node fields nulled by an earlier Cancel stay null, while
        // the getters read the tree again.
        cancelled = false;
    }

    private void onCancel(ActionEvent event) {
        // Nulls the selection fields as well; the getters return null through the flag in any
        // case, and the tree's own selection is left untouched.
        cancelled = true;
        voiceNode = null;
        profileNode = null;
        engineNode = null;
        synthEngineNode = null;
    }

    /**
     * Shows the output tab, adds the mouth to its panel on the first call only, and starts a
     * VoiceTestThread that reads voiceNode; the tree listener enables this button only when a
     * voice node is selected.
     */
    private void testVoice(ActionEvent event) {
        tabs.setSelectedComponent(outputTab);
        tabs.requestFocus();
        if (mouth == null) {
            mouth = new SpeakingMouth(this, Color.red.darker());
            mouthPanel.add(mouth);
        }
        new VoiceTestThread(this).start();
    }

    /**
     * Callable from worker and engine threads: the document edit is posted to the Swing event
     * thread, so messages appear in call order but some time after the call.
     */
    void appendLog(final String msg) {
        javax.swing.SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        try {
                            Document doc = logPane.getDocument();
                            // A Swing document's end position lies one past its content, so offset
                            // - 1 is the current length: on an empty log the end offset is 1 and
                            // the text goes in at 0, with a newline added after each message.
                            doc.insertString(doc.getEndPosition().getOffset() - 1, msg + "\n", null);
                            // Requests a 10x10 area at the pane's current height, which scrolls
                            // the view towards the bottom.
                            logPane.scrollRectToVisible(new Rectangle(0, (int) logPane.getSize().getHeight(), 10, 10));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

    }

    final boolean isResultReceived() {
        return resultReceived;
    }

    /**
     * Only runTest calls this, with true, after it has been woken from testLock.
     */
    private void setResultReceived(boolean resultReceived) {
        this.resultReceived = resultReceived;
    }

    /**
     * Monitor that runTest waits on and CountdownThread notifies after its 20 ticks; both sides
     * have to synchronise on this same object.
     */
    Object testLock = new Object();

    /**
     * Attached in runTest and removed again in its teardown, like the other listener fields below.
     */
    EngineAdapter engineListener = new EngineAdapter() {
        public void engineAllocated(EngineEvent e) {
            appendLog("engineAllocated " + e.getSource());
        }

        public void engineDeallocated(EngineEvent e) {
            appendLog("engineDeallocated " + e.getSource());
        }
    };

    ResultAdapter resultListener = new ResultAdapter() {

        // Logs each interim hypothesis while the recognizer refines the result.
        public void resultUpdated(ResultEvent e) {
            appendLog("guessing... " + e.getSource());
        }

        // An accepted result is logged, then its audio is replayed on a new thread so the engine's
        // event callback returns without waiting for playback.
        public void resultAccepted(ResultEvent e) {
            appendLog("ACCEPTING " + e.getSource());
            final FinalResult result = (FinalResult) e.getSource();
            // play back the recorded audio on a separate thread
            Runnable runner = new Runnable() {
                public void run() {
                    try {
                        ResultToken tokens[] = null;
                        // Tokens come only from rule-grammar results, taken from alternative 0,
                        // the best one; other results leave tokens null and end in the null-clip
                        // message.
                        if (result.getGrammar() instanceof RuleGrammar) {
                            tokens = ((FinalRuleResult) result).getAlternativeTokens(0);
                        }
                        try {
                            appendLog("Speaking all tokens of recorded speech");
                            AudioClip audio = null;
                            if (tokens != null && tokens.length > 0) {
                                // The clip spans from the first to the last token of that
                                // alternative, the whole utterance; this relies on runTest having
                                // called setResultAudioProvided(true) before listening.
                                audio = result.getAudio(tokens[0], tokens[tokens.length - 1]);
                            }
                            if (audio != null) {
                                // Pauses the recognizer held in the recognizer field while play()
                                // is called, then resumes it.
                                recognizer.pause();
                                audio.play();
                                recognizer.resume();
                            }
                            else {
                                appendLog("Audio clip is null - can't play");
                            }

                            // Frees the result's stored audio whether the clip was played or was
                            // missing.
                            result.releaseAudio();

                        }
                        catch (EngineStateError e) {
                            // engine state errors here are reported but not fatal
                            System.out.println("Non-fatal error: " + e);
                        }
                    }
                    catch (Exception ex) {
                        appendLog(ex.toString());
                    }
                }
            };
            new Thread(runner).start();

        }
    };

    RecognizerAudioAdapter audioListener = new RecognizerAudioAdapter() {
        public void audioLevel(final RecognizerAudioEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // getAudioLevel gives 0.0 to 1.0, scaled to the bar's 0..100 with truncation,
                    // e.g. 0.37 becomes 37; the update is posted to the event thread.
                    levelBar.setValue((int) (100 * e.getAudioLevel()));
                }
            });
        }

        public void speechStarted(RecognizerAudioEvent e) {
            // Green while speech is detected, red again once it stops.
            noSpeechLabel.setText("speech started");
            noSpeechLabel.setBackground(Color.green);
        }

        public void speechStopped(RecognizerAudioEvent e) {
            noSpeechLabel.setText("speech stopped");
            noSpeechLabel.setBackground(Color.red);
        }
    };


    /**
     * Added through addEngineListener in runTest; each state lights exactly one of the three
     * status labels.
     */
    RecognizerAdapter recognizerListener = new RecognizerAdapter() {
        public void recognizerProcessing(RecognizerEvent e) {
            processingLabel.setBackground(Color.orange);
            listeningLabel.setBackground(Color.gray);
            suspendedLabel.setBackground(Color.gray);
        }

        public void recognizerListening(RecognizerEvent e) {
            processingLabel.setBackground(Color.gray);
            listeningLabel.setBackground(Color.green);
            suspendedLabel.setBackground(Color.gray);
        }

        public void recognizerSuspended(RecognizerEvent e) {
            processingLabel.setBackground(Color.gray);
            listeningLabel.setBackground(Color.gray);
            suspendedLabel.setBackground(Color.red);
        }
    };


    /**
     * Runs one 20-second recognition test for the selected profile on the calling worker thread:
     * it wires the listeners, installs a two-rule grammar in the recognizer's language, starts
     * listening, blocks on testLock until CountdownThread wakes it, then removes the grammar and
     * listeners and deallocates the engine. profileNode has to be set; any exception is printed
     * and ends the test.
     */
    private void runTest() {
        try {
            appendLog("\n======== 20-second Test Started ==========");
            // The recognizer comes from the profile node; engineNode is not used here.
            recognizer = profileNode.getRecognizer();
            appendLog("Recognizer " + recognizer.getEngineModeDesc().getEngineName());
            // recognizerListener also goes in through addEngineListener, since its state events
            // are delivered as engine events.
            recognizer.addEngineListener(engineListener);
            recognizer.addEngineListener(recognizerListener);
            recognizer.getAudioManager().addAudioListener(audioListener);
            // A node without a profile keeps the engine's current speaker, and that speaker's name
            // is what gets logged next.
            if (profileNode.getProfile() != null) {
                recognizer.getSpeakerManager().setCurrentSpeaker(profileNode.getProfile());
            }
            appendLog("Using SpeakerProfile " + recognizer.getSpeakerManager().getCurrentSpeaker().getName());
            RecognizerProperties rprops = recognizer.getRecognizerProperties();
            // Asks for up to 5 alternatives and keeps result audio, so resultListener can replay
            // accepted utterances.
            rprops.setNumResultAlternatives(5);
            rprops.setResultAudioProvided(true);

            RuleGrammar ruleGram = null;
            // Dictation, if the engine offers it, is disabled so that only the two test rules can
            // match.
            Grammar dictGram = recognizer.getDictationGrammar("dictation");
            if (dictGram != null) {
                dictGram.setEnabled(false);
            }
            // pick the test phrases in the recognizer's language
            Locale locale = recognizer.getEngineModeDesc().getLocale();
            String phrase1 = "hello world";
            String phrase2 = "how are you";
            // The phrases follow the locale's display language; a null locale or any other
            // language keeps the English pair.
            if (locale != null) {
                String language = locale.getDisplayLanguage();
                if (language.equals("Spanish")) {
                    phrase1 = "hola mundo";
                    phrase2 = "como es usted";
                }
                else if (language.equals("French")) {
                    phrase1 = "bonjour monde";
                    phrase2 = "comment allez vous";
                }
                else if (language.equals("German")) {
                    phrase1 = "hallo Welt";
                    phrase2 = "wie Sie sind";
                }
                else if (language.equals("Italian")) {
                    phrase1 = "ciao mondo";
                    phrase2 = "come siete";
                }
                else if (language.equals("Portuguese")) {
                    phrase1 = "hello mundo";
                    phrase2 = "como sao voce";
                }
            }

            // Grammar testGram has two public rules, each a single token holding a whole phrase,
            // so an utterance matches one of the two phrases as a whole.
            ruleGram = recognizer.newRuleGrammar("testGram");
            RuleToken rtoken = new RuleToken(phrase1);
            RuleToken rtoken2 = new RuleToken(phrase2);
            ruleGram.setRule("hi", rtoken, true);
            ruleGram.setRule("time", rtoken2, true);
            ruleGram.setEnabled(true);
            appendLog("Testing Rule Grammar...\n... say '" + phrase1 + "', or '" + phrase2 + "'");

            // Registered before the grammar is committed and the engine resumed, so results from
            // these rules reach it.
            recognizer.addResultListener(resultListener);

            //     Commit the grammar
            try {
                appendLog("Committing Rule Grammar...");
                // commitChanges applies the new grammar and the disabled dictation; the test then
                // waits for the LISTENING state before going on.
                recognizer.commitChanges();
                recognizer.waitEngineState(Recognizer.LISTENING);
                appendLog("... Rule Grammar committed.\nRecognizer listening");

            }
            catch (GrammarException ge) {
                // A rejected grammar pauses, releases and deallocates the engine, logs the failure
                // and ends the test before any countdown starts, so testLock is never waited on.
                recognizer.pause();
                recognizer.releaseFocus();
                recognizer.deallocate();
                recognizer.waitEngineState(Engine.DEALLOCATED);
                appendLog(ge.toString() + "\n========TEST FAILED===========\n");
                return;

            }
            testStep = 0;
            // Focus and resume let the committed grammar start receiving audio.
            recognizer.requestFocus();
            recognizer.resume();
            testStep++;
            // The countdown starts before this thread takes testLock; its notify comes after 20
            // one-second sleeps, about 20 seconds later.
            new CountdownThread(this).start();
            synchronized (testLock) {
                testLock.wait();
            }
            // Marks the test done once woken, whether or not an utterance was accepted.
            setResultReceived(true);
            appendLog("======== Test Finished ==========");
            // turn off grammars
            if (ruleGram != null) {
                // Teardown mirrors setup: grammar deleted and committed, listeners removed, then
                // pause, focus release and deallocation; engineListener is already gone when
                // deallocate runs, so the deallocation is not logged.
                recognizer.deleteRuleGrammar(ruleGram);
            }
            if (dictGram != null) {
                dictGram.setEnabled(false);
            }
            recognizer.commitChanges();
            recognizer.waitEngineState(Recognizer.LISTENING);
            recognizer.removeEngineListener(engineListener);
            recognizer.removeEngineListener(recognizerListener);
            recognizer.getAudioManager().removeAudioListener(audioListener);
            recognizer.removeResultListener(resultListener);
            //         Deallocate the recognizer to release all resources.
            //         Recognizer should end up in non-allocated state.
            recognizer.pause();
            recognizer.releaseFocus();
            recognizer.deallocate();
            recognizer.waitEngineState(Engine.DEALLOCATED);
            appendLog("");

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int testStep = 0;

    /**
     * Runs runTest on a new thread so the Swing event thread is not blocked during the 20-second
     * wait; when it returns, the engine list tab is shown again.
     */
    private void testProfile(ActionEvent event) {
        outputTab.setSize(400, 300);
        tabs.setSelectedComponent(outputTab);
        tabs.requestFocus();
        Runnable runner = new Runnable() {
            public void run() {
                runTest();
                tabs.setSelectedComponent(engineListTab);
                tabs.requestFocus();
            }
        };
        new Thread(runner).start();
    }

    private JPanel mouthPanel;
    private JButton newProfileButton;
    private JLabel listeningLabel;
    private JPanel voiceLabelPanel;
    private JPanel outputPanel;
    private JPanel synthSection;
    private JTextPane logPane;
    private JPanel outputTab;
    private JButton synthPropsButton;
    /**
     * Package-private because CountdownThread writes the seconds left into it.
     */
    JTextField countdownField;
    private JButton recogPropsButton;
    /**
     * Package-private together with tabs so VoiceTestThread can switch back to this tab after a
     * voice test, as testProfile does after a profile test.
     */
    JPanel engineListTab;
    private JLabel voiceLabel;
    private JPanel countdownPanel;
    private JPanel clearLogPanel;
    private JPanel logControls;
    private JPanel statusPanel;
    private JPanel recogSection;
    private JPanel voiceHeader;
    private JPanel synthButtons;
    private JPanel profileLabelPanel;
    private JLabel suspendedLabel;
    private JLabel recognizerLabel;
    private JPanel synthLabelPanel;
    private JButton deleteProfileButton;
    private JButton cancelButton;
    private JLabel profileLabel;
    private JLabel noRecognizerLabel;
    private JButton testProfileButton;
    private JButton clearLogButton;
    private JLabel countdownLabel;
    private JLabel noSynthLabel;
    private JPanel recogTab;
    private JPanel recognizerLabelPanel;
    private JPanel recogHeader;
    private JPanel levelPanel;
    private JPanel recogButtons;
    private JPanel okCancelPanel;
    private JPanel logContentPanel;
    private JPanel noSynthPanel;
    private JPanel engineSettingsPanel;
    private JPanel engineListPanel;
    private JScrollPane logScroll;
    private JScrollPane engineScroll;
    private JLabel noSpeechLabel;
    private JButton okButton;
    private JLabel processingLabel;
    private JPanel noRecogPanel;
    private JLabel synthLabel;
    JTabbedPane tabs;
    private JButton testVoiceButton;
    private JPanel synthTab;
    private JProgressBar levelBar;
}
