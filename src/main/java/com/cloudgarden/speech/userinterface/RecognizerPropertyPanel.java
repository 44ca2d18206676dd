/*
 * A Swing panel for viewing and changing the settings of one JSAPI Recognizer, which is handed in
 * through setRecognizer. Four sliders write confidence, speed versus accuracy, and the complete
 * and incomplete timeouts through the shared RecognizerProperties, each scaled by 1/100. Other
 * controls manage the vocabulary, the current speaker profile, test runs through RecognizerTester,
 * and the engine's own dialogs obtained from CGEngineProperties. The initializing flag makes the
 * slider and speaker listeners do nothing while setRecognizer loads values into the widgets. Most
 * actions first call ensureEngineReady, so the button handlers rely on a recognizer having been
 * set.
 */
package com.cloudgarden.speech.userinterface;

import com.cloudgarden.speech.CGEngineProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.speech.Fields;
import javax.speech.VocabManager;
import javax.speech.Word;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.RecognizerProperties;
import javax.speech.recognition.SpeakerProfile;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Recognizer Property Panel
 * Allows users to modify all properties pertaining to the  active <code>Recognizer</code>
 */
public class RecognizerPropertyPanel  extends JPanel {

	/**
	 * Only builds the widgets. No recognizer is attached yet, and initializing is still true, so
	 * any slider event returns before it can reach the engine.
	 */
	public RecognizerPropertyPanel() {
		initComponents();
	}

	/**
	 * Every widget field is created in initComponents. The sliders, combos and value labels are
	 * also read or rewritten by setRecognizer and the event handlers.
	 */
	private JComboBox partOfSpeechBox;
	private JPanel pronunciationPanel;
	private JButton addWordButton;
	private JTextField pronunciationField;
	private JLabel pronunciationLabel;
	private JPanel spellingPanel;
	private JComboBox removeWordBox;
	private JButton removeWordButton;
	private JPanel removeWordPanel;
	private JPanel vocabPanel;
	private JSlider incompleteTimeoutSlider;
	private JLabel incompleteTimeoutValueLabel;
	private JLabel incompleteTimeoutLabel;
	private JSlider completeTimeoutSlider;
	private JLabel completeTimeoutValueLabel;
	private JLabel completeTimeoutLabel;
	private JPanel completeTimeoutPanel;
	private JPanel incompleteTimeoutPanel;
	private JTextArea outputArea;
	private JButton stopTestButton;
	private JButton testCommandsButton;
	private JButton testDictButton;
	private JPanel testButtonsPanel;
	private JScrollPane outputScroll;
	private JPanel testPanel;
	private JPanel timeoutsPanel;
	private JPanel recognizerPropertiesPanel;
	private JPanel addWordPanel;
	private JLabel spellingLabel;
	private JTextField spellingField;
	private JPanel slidersPanel;
	private JButton nativeAddRemoveButton;
	private JButton nativePropertiesButton;
	private JButton trainMicrophoneButton;
	private JButton trainProfileButton;
	private JPanel nativeDialogsPanel;
	private JPanel loadingPanel;
	private JLabel statusLabel;
	private JPanel speakerPanel;
	private JComboBox speakerBox;
	private JPanel confidencePanel;
	private JPanel speedPanel;
	private JLabel confidenceLabel;
	private JLabel confidenceValueLabel;
	private JSlider confidenceSlider;
	private JLabel speedLabel;
	private JLabel speedValueLabel;
	private JSlider speedSlider;
	private JTabbedPane tabs;
	/**
	 * Get the active recognizer
	 * @return The <code>Recognizer</code>
	 */
	public Recognizer getRecognizer() {
		// Returns null before setRecognizer has been called with an engine, and again after
		// cleanup.
		return recognizer;
	}
	/**
	 * The engine that every handler acts on. It is null before setRecognizer and after cleanup.
	 */
	private Recognizer recognizer;
	/**
	 * Taken from the recognizer in setRecognizer and fetched again in onSpeakerChanged, onAddWord
	 * and onRemoveWord. All four sliders write through this object and read their labels back from
	 * it.
	 */
	private RecognizerProperties recognizerProperties;
	/**
	 * Cast from getEngineModeDesc. It supplies the status line's mode name and locale and the
	 * array of speaker profiles.
	 */
	private RecognizerModeDesc modeDesc;

	/**
	 * The last result of VocabManager.getWords(null). It is only replaced when that result is
	 * non-null.
	 */
	private Word[] words;
	/**
	 * Holds the profiles in the same order as speakerBox's items, so a combo index also indexes
	 * this array. It may be null if the mode description lists no profiles.
	 */
	private SpeakerProfile[] speakerProfiles;
	/**
	 * True from construction until the end of setRecognizer. While it is true, the slider handlers
	 * return 0 and onSpeakerChanged returns without touching the engine. This covers the events
	 * fired by setValue, removeAllItems and addItem during loading.
	 */
	private boolean initializing = true;
	/**
	 * Formats with at most two decimals and no trailing zeros. For example, 0.75f gives "0.75",
	 * 1.5f gives "1.5" and 2.0f gives "2".
	 */
	private java.text.DecimalFormat decimalFormat = new java.text.DecimalFormat("#.##");
	/**
	 * The tester created by the most recent runTest, used by onStopTest. It is null until the
	 * first test.
	 */
	RecognizerTester tester;
	/**
	 * Cleanup and free resources
	 */
	public void cleanup() {
		// Deallocation blocks until the engine reports DEALLOCATED. An exception from either call
		// is printed, and the reference is still dropped below.
		try {
			if (recognizer != null) {
				recognizer.deallocate();
				recognizer.waitEngineState(Recognizer.DEALLOCATED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With null, setRecognizer only clears the field and returns. The widgets keep showing the
		// last engine's values.
		setRecognizer(null);
	}

	/**
	 * Set the recognizer.
	 * If recognizer is not null, loads the speaker profiles and vocabulary available
	 * @param recognizer
	 */
	public void setRecognizer(Recognizer recognizer) {
		// The field is assigned before the null check, so passing null detaches the panel from its
		// engine.
		this.recognizer = recognizer;

		//possible to set recognizer to null to free resources
		if (recognizer == null) return;

		// Set before any widget is changed, so listeners fired by the loading steps below do not
		// write back to the engine.
		initializing = true;
		recognizerProperties = recognizer.getRecognizerProperties();
		modeDesc = (RecognizerModeDesc) (recognizer.getEngineModeDesc());
		java.util.Locale locale = modeDesc.getLocale();
		// Shown when the mode description has no locale; otherwise the locale's display name is
		// used, such as "English (United States)".
		String localeName = "Unknown";
		if (locale != null)
			localeName = locale.getDisplayName();
		statusLabel.setText(new StringBuffer("Rec: ").append(modeDesc.getModeName()).
			append(", ").append(localeName).toString());
		// Allocates and resumes the engine if needed before profiles, property values and the
		// vocabulary are read below.
		ensureEngineReady();
		// The combo is cleared and then filled in array order, keeping combo index i equal to
		// speakerProfiles[i]. A null array leaves the combo empty with selected index -1. Adding
		// the first item to an empty combo selects it and fires an item event, which
		// onSpeakerChanged ignores while initializing.
		speakerProfiles = modeDesc.getSpeakerProfiles();
		speakerBox.removeAllItems();
		if (speakerProfiles != null) {
			for (int i = 0; i < speakerProfiles.length; i++) {
				speakerBox.addItem(speakerProfiles[i].getName());
			}
		}

		//load sliders
		updateConfidence(true);
		updateSpeedVsAccuracy(true);
		updateCompleteTimeout(true);
		updateIncompleteTimeout(true);

		// Fills the remove-word combo from the vocabulary of the engine just set.
		listWords();



		// The combo is cleared first, so calling setRecognizer again does not duplicate these four
		// entries.
		partOfSpeechBox.removeAllItems();
		partOfSpeechBox.addItem("NOUN");
		partOfSpeechBox.addItem("VERB");
		partOfSpeechBox.addItem("ADVERB");
		partOfSpeechBox.addItem("ADJECTIVE");

		
		// From here on, slider moves and speaker choices are sent to the engine.
		initializing = false;
	}

	/**
	 * List all the words in the recognizer's <code>VocabManager</code>.
	 * Populates the remove-word drop-down list
	 */
	public void listWords() {
		// Passing null to getWords asks for every word. If the result is null, the method returns
		// early and the combo keeps its old entries.
		VocabManager vm = recognizer.getVocabManager();
		words = vm.getWords(null);
		if (words == null)
			return;
		removeWordBox.removeAllItems();
		// Words that are null or have no spoken form are skipped. The combo shows spoken forms,
		// not spellings.
		for (int i = 0; i < words.length; i++) {
			if (words[i] != null && words[i].getSpokenForm() != null)
				removeWordBox.addItem(words[i].getSpokenForm());
		}
	}
	/**
	 * Reads the engine's current value. Callers pass true to move the slider too, or false when
	 * the slider itself triggered the call, so that it is not set again. For example, 0.5 sets the
	 * slider to 50 and the label to "0.5 ". The cast truncates, so 0.555 gives 55.
	 */
	void updateConfidence(boolean updateSlider) {
		float f = (recognizerProperties.getConfidenceLevel());
		if (updateSlider)
			confidenceSlider.setValue((int) (f * 100));
		confidenceValueLabel.setText(decimalFormat.format(f) + " ");
	}
	/**
	 * Works like updateConfidence: 0.73 sets the slider to 73 and the label to "0.73 ". The speed
	 * slider keeps JSlider's default range of 0 to 100.
	 */
	void updateSpeedVsAccuracy(boolean updateSlider) {
		float f = (recognizerProperties.getSpeedVsAccuracy());
		if (updateSlider)
			speedSlider.setValue((int) (f * 100));
		speedValueLabel.setText(decimalFormat.format(f) + " ");
	}
	/**
	 * The value is in seconds, shown with an " s" suffix. 1.5 sets the slider to 150 and the label
	 * to "1.5 s". JSlider clamps values to its 30 to 490 range, so an engine value of 5.0 moves
	 * the slider to 490 while the label still reads "5 s".
	 */
	void updateIncompleteTimeout(boolean updateSlider) {
		float f = recognizerProperties.getIncompleteTimeout();
		if (updateSlider)
			incompleteTimeoutSlider.setValue((int) (f * 100));
		incompleteTimeoutValueLabel.setText(decimalFormat.format(f) + " s");
	}
	/**
	 * The slider range 11 to 195 covers 0.11 to 1.95 seconds. A value outside that range is
	 * clamped on the slider but shown exactly on the label.
	 */
	void updateCompleteTimeout(boolean updateSlider) {
		float f = recognizerProperties.getCompleteTimeout();
		if (updateSlider)
			completeTimeoutSlider.setValue((int) (f * 100));
		completeTimeoutValueLabel.setText(decimalFormat.format(f) + " s");
	}

	/**
	 * Called from the slider listener. While initializing it returns 0 without touching the
	 * engine. Otherwise it writes the slider's value divided by 100, so 73 becomes 0.73.
	 */
	public float getSpdVsAcc() {
		//called when slider is moved
		if (initializing)
			return 0;
		ensureEngineReady();
		float f = .01f * speedSlider.getValue();

		// A rejected value, such as a veto from the engine, is only printed. The label below then
		// shows whatever the engine kept, while the slider stays where the user left it.
		try {
			recognizerProperties.setSpeedVsAccuracy(f);
		} catch (Exception e) {
			System.out.println(" " + e);
		};
		// Passing false leaves the slider alone and refreshes the label by reading the engine
		// back.
		updateSpeedVsAccuracy(false);
		return f;
	}
	/**
	 * Same steps as getSpdVsAcc: slider 40 writes a confidence level of 0.4 and the label reads
	 * back "0.4 ".
	 */
	public float getConfidence() {
		if (initializing) return 0;
		ensureEngineReady();
		// called when slider is moved
		float f = .01f * confidenceSlider.getValue();

		try {
		recognizerProperties.setConfidenceLevel(f);
		} catch (Exception e) {System.out.println(" " + e);};

		updateConfidence(false);
		return f;
	}
	/**
	 * Slider 150 writes an incomplete timeout of 1.5 seconds. A rejected value is printed and the
	 * label shows the engine's value.
	 */
	public float getIncompTO() {
		if (initializing) return 0;
		ensureEngineReady();
		float f = .01f * incompleteTimeoutSlider.getValue();
		try {
		recognizerProperties.setIncompleteTimeout(f);
		} catch (Exception e) {System.out.println(" " + e);};
		updateIncompleteTimeout(false);
		return f;
	}
	/**
	 * Slider 80 writes a complete timeout of 0.8 seconds, with the same rejection handling and
	 * read-back as the other sliders.
	 */
	public float getCompTO() {
		if (initializing) return 0;
		ensureEngineReady();
		float f = .01f * completeTimeoutSlider.getValue();
		try {
		recognizerProperties.setCompleteTimeout(f);
		} catch (Exception e) {System.out.println(" " + e);};
		updateCompleteTimeout(false);
		return f;
	}

	/**
	 * Builds the widget tree top to bottom: a status line, the speaker combo, the test output with
	 * its buttons, a two-tab area for properties and vocabulary, and the native-dialog buttons.
	 * Each listener simply forwards to an on* handler below.
	 */
	private void initComponents() {
		loadingPanel = new JPanel();
		statusLabel = new JLabel();
		speakerPanel = new JPanel();
		speakerBox = new JComboBox();
		testPanel = new JPanel();
		outputScroll = new JScrollPane();
		outputArea = new JTextArea();
		testButtonsPanel = new JPanel();
		testDictButton = new JButton();
		testCommandsButton = new JButton();
		stopTestButton = new JButton();
		tabs = new JTabbedPane();
		recognizerPropertiesPanel = new JPanel();
		timeoutsPanel = new JPanel();
		completeTimeoutPanel = new JPanel();
		completeTimeoutLabel = new JLabel();
		completeTimeoutValueLabel = new JLabel();
		completeTimeoutSlider = new JSlider();
		incompleteTimeoutPanel = new JPanel();
		incompleteTimeoutLabel = new JLabel();
		incompleteTimeoutValueLabel = new JLabel();
		incompleteTimeoutSlider = new JSlider();
		slidersPanel = new JPanel();
		speedPanel = new JPanel();
		speedLabel = new JLabel();
		speedValueLabel = new JLabel();
		speedSlider = new JSlider();
		confidencePanel = new JPanel();
		confidenceLabel = new JLabel();
		confidenceValueLabel = new JLabel();
		confidenceSlider = new JSlider();
		vocabPanel = new JPanel();
		addWordPanel = new JPanel();
		pronunciationPanel = new JPanel();
		pronunciationLabel = new JLabel();
		pronunciationField = new JTextField();
		addWordButton = new JButton();
		spellingPanel = new JPanel();
		spellingLabel = new JLabel();
		spellingField = new JTextField();
		partOfSpeechBox = new JComboBox();
		removeWordPanel = new JPanel();
		removeWordBox = new JComboBox();
		removeWordButton = new JButton();
		nativeDialogsPanel = new JPanel();
		trainProfileButton = new JButton();
		trainMicrophoneButton = new JButton();
		nativePropertiesButton = new JButton();
		nativeAddRemoveButton = new JButton();

		// A vertical BoxLayout stacks the rows in the order they are added with add below.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(new Color(192, 192, 222));
		setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));
		setFont(new Font("Tahoma", Font.PLAIN, 12));
		setPreferredSize(new Dimension(500, 400));

		loadingPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		loadingPanel.setPreferredSize(new Dimension(310, 25));
		loadingPanel.setOpaque(false);

		statusLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		// The placeholder text stays until setRecognizer replaces it with the mode name and
		// locale.
		statusLabel.setText("Loading recognizers and profiles, please wait...");
		statusLabel.setPreferredSize(new Dimension(500, 25));
		loadingPanel.add(statusLabel);


		add(loadingPanel);

		speakerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
		speakerPanel.setPreferredSize(new Dimension(355, 35));
		speakerPanel.setOpaque(false);

		speakerBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speakerBox.setPreferredSize(new Dimension(345, 25));
		// Item events go to onSpeakerChanged, which acts only on SELECTED events outside
		// initialization.
		speakerBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				onSpeakerChanged(evt);
			}
		});


		speakerPanel.add(speakerBox);

		add(speakerPanel);

		testPanel.setLayout(new BorderLayout());
		testPanel.setPreferredSize(new Dimension(300, 25));
		testPanel.setOpaque(false);

		// The output area receives the test results from RecognizerTester through runTest.
		outputScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		outputScroll.setPreferredSize(new Dimension(250, 100));
		outputArea.setFont(new Font("Tahoma", Font.PLAIN, 11));
		outputScroll.setViewportView(outputArea);


		testPanel.add(outputScroll, BorderLayout.CENTER);

		testButtonsPanel.setLayout(new BoxLayout(testButtonsPanel, BoxLayout.Y_AXIS));
		testButtonsPanel.setBorder(new EmptyBorder(new Insets(0, 2, 1, 0)));
		testButtonsPanel.setOpaque(false);

		testDictButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		testDictButton.setText("Test Dict");
		testDictButton.setToolTipText("");
		testDictButton.setMargin(new Insets(2, 2, 2, 2));
		testDictButton.setMaximumSize(new Dimension(70, 25));
		testDictButton.setPreferredSize(new Dimension(80, 23));
		testDictButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onTestDict(evt);
			}
		});


		testButtonsPanel.add(testDictButton);

		testCommandsButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		testCommandsButton.setText("Test Cmds");
		testCommandsButton.setToolTipText("");
		testCommandsButton.setMargin(new Insets(2, 2, 2, 2));
		testCommandsButton.setMaximumSize(new Dimension(70, 25));
		testCommandsButton.setPreferredSize(new Dimension(80, 23));
		testCommandsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onTestCommands(evt);
			}
		});


		testButtonsPanel.add(testCommandsButton);

		stopTestButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		stopTestButton.setText("Stop Test");
		stopTestButton.setToolTipText("");
		stopTestButton.setMargin(new Insets(2, 2, 2, 2));
		stopTestButton.setMaximumSize(new Dimension(70, 25));
		stopTestButton.setPreferredSize(new Dimension(80, 23));
		stopTestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onStopTest(evt);
			}
		});


		testButtonsPanel.add(stopTestButton);

		testPanel.add(testButtonsPanel, BorderLayout.WEST);

		add(testPanel);

		tabs.setBackground(getBackground());
		tabs.setFont(new Font("Tahoma", Font.PLAIN, 12));
		tabs.setPreferredSize(new Dimension(380, 200));

		recognizerPropertiesPanel.setLayout(new BorderLayout());
		recognizerPropertiesPanel.setBackground(new Color(162, 162, 179));
		recognizerPropertiesPanel.setBorder(new TitledBorder(new LineBorder(new Color(255, 255, 153)), "Recognizer Properties", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 10), new Color(255, 255, 255)));

		timeoutsPanel.setOpaque(false);

		completeTimeoutPanel.setLayout(new BorderLayout());
		completeTimeoutPanel.setOpaque(false);

		completeTimeoutLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		completeTimeoutLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		completeTimeoutLabel.setText("Complete Timeout");
		completeTimeoutLabel.setPreferredSize(new Dimension(90, 15));
		completeTimeoutLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		completeTimeoutPanel.add(completeTimeoutLabel, BorderLayout.NORTH);

		completeTimeoutValueLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		completeTimeoutValueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		completeTimeoutValueLabel.setPreferredSize(new Dimension(50, 15));
		completeTimeoutValueLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		completeTimeoutPanel.add(completeTimeoutValueLabel, BorderLayout.SOUTH);

		timeoutsPanel.add(completeTimeoutPanel);

		completeTimeoutSlider.setBackground(new Color(153, 153, 153));
		completeTimeoutSlider.setFont(new Font("Tahoma", Font.PLAIN, 12));
		completeTimeoutSlider.setForeground(new Color(0, 0, 0));
		completeTimeoutSlider.setMajorTickSpacing(50);
		// Slider units are hundredths of a second, so 11 to 195 maps to 0.11 to 1.95 seconds in
		// getCompTO.
		completeTimeoutSlider.setMaximum(195);
		completeTimeoutSlider.setMinimum(11);
		completeTimeoutSlider.setMinorTickSpacing(10);
		completeTimeoutSlider.setPaintTicks(true);
		completeTimeoutSlider.setPreferredSize(new Dimension(120, 30));
		completeTimeoutSlider.setOpaque(false);
		completeTimeoutSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				onCompleteTimeoutChanged(evt);
			}
		});

		timeoutsPanel.add(completeTimeoutSlider);

		incompleteTimeoutPanel.setLayout(new BorderLayout());
		incompleteTimeoutPanel.setOpaque(false);

		incompleteTimeoutLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		incompleteTimeoutLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		incompleteTimeoutLabel.setText("Incomplete Timeout");
		incompleteTimeoutLabel.setPreferredSize(new Dimension(95, 15));
		incompleteTimeoutLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		incompleteTimeoutPanel.add(incompleteTimeoutLabel, BorderLayout.NORTH);

		incompleteTimeoutValueLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		incompleteTimeoutValueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		incompleteTimeoutValueLabel.setPreferredSize(new Dimension(50, 15));
		incompleteTimeoutValueLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		incompleteTimeoutPanel.add(incompleteTimeoutValueLabel, BorderLayout.SOUTH);

		timeoutsPanel.add(incompleteTimeoutPanel);

		incompleteTimeoutSlider.setBackground(new Color(153, 153, 153));
		incompleteTimeoutSlider.setFont(new Font("Tahoma", Font.PLAIN, 10));
		incompleteTimeoutSlider.setForeground(new Color(0, 0, 0));
		incompleteTimeoutSlider.setMajorTickSpacing(50);
		// Covers 0.30 to 4.90 seconds. The default of 150 is set before the listener is attached,
		// so it fires no handler, and setRecognizer later replaces it with the engine's value.
		incompleteTimeoutSlider.setMaximum(490);
		incompleteTimeoutSlider.setMinimum(30);
		incompleteTimeoutSlider.setMinorTickSpacing(50);
		incompleteTimeoutSlider.setPaintTicks(true);
		incompleteTimeoutSlider.setValue(150);
		incompleteTimeoutSlider.setPreferredSize(new Dimension(120, 30));
		incompleteTimeoutSlider.setOpaque(false);
		incompleteTimeoutSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				onIncompleteTimeoutChanged(evt);
			}
		});

		timeoutsPanel.add(incompleteTimeoutSlider);

		recognizerPropertiesPanel.add(timeoutsPanel, BorderLayout.CENTER);

		slidersPanel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		slidersPanel.setOpaque(false);

		speedPanel.setLayout(new BorderLayout());
		speedPanel.setOpaque(false);

		speedLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		speedLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		speedLabel.setText("Speed vs Accuracy");
		speedLabel.setPreferredSize(new Dimension(90, 15));
		speedLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		speedPanel.add(speedLabel, BorderLayout.NORTH);

		speedValueLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		speedValueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		speedValueLabel.setPreferredSize(new Dimension(50, 15));
		speedValueLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		speedPanel.add(speedValueLabel, BorderLayout.SOUTH);

		slidersPanel.add(speedPanel);

		speedSlider.setBackground(new Color(153, 153, 153));
		speedSlider.setFont(new Font("Tahoma", Font.PLAIN, 12));
		speedSlider.setForeground(new Color(0, 0, 0));
		// No range is set on this slider or the confidence slider, so both keep JSlider's default
		// of 0 to 100. That maps to 0.0 to 1.0.
		speedSlider.setMajorTickSpacing(50);
		speedSlider.setMinorTickSpacing(10);
		speedSlider.setPaintTicks(true);
		speedSlider.setPreferredSize(new Dimension(120, 30));
		speedSlider.setOpaque(false);
		speedSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				onSpeedChanged(evt);
			}
		});

		slidersPanel.add(speedSlider);

		confidencePanel.setLayout(new BorderLayout());
		confidencePanel.setOpaque(false);

		confidenceLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		confidenceLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		confidenceLabel.setText("Confidence");
		confidenceLabel.setPreferredSize(new Dimension(95, 15));
		confidenceLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		confidencePanel.add(confidenceLabel, BorderLayout.NORTH);

		confidenceValueLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		confidenceValueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		confidenceValueLabel.setPreferredSize(new Dimension(50, 15));
		confidenceValueLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		confidencePanel.add(confidenceValueLabel, BorderLayout.SOUTH);

		slidersPanel.add(confidencePanel);

		confidenceSlider.setBackground(new Color(153, 153, 153));
		confidenceSlider.setFont(new Font("Tahoma", Font.PLAIN, 12));
		confidenceSlider.setForeground(new Color(0, 0, 0));
		confidenceSlider.setMajorTickSpacing(50);
		confidenceSlider.setMinorTickSpacing(10);
		confidenceSlider.setPaintTicks(true);
		confidenceSlider.setPreferredSize(new Dimension(120, 30));
		confidenceSlider.setOpaque(false);
		confidenceSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				onConfidenceChanged(evt);
			}
		});

		slidersPanel.add(confidenceSlider);

		recognizerPropertiesPanel.add(slidersPanel, BorderLayout.NORTH);

		tabs.addTab("Recognizer Properties", recognizerPropertiesPanel);

		vocabPanel.setLayout(new BorderLayout());
		vocabPanel.setBackground(new Color(162, 162, 179));

		addWordPanel.setLayout(new BorderLayout());
		addWordPanel.setBackground(new Color(0, 0, 0));
		addWordPanel.setBorder(new TitledBorder(new LineBorder(new Color(255, 255, 153)), "Add word to lexicon", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 10), new Color(255, 255, 255)));
		addWordPanel.setOpaque(false);

		pronunciationPanel.setOpaque(false);

		pronunciationLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		pronunciationLabel.setText("Pronunciation");
		pronunciationLabel.setPreferredSize(new Dimension(80, 15));
		pronunciationPanel.add(pronunciationLabel);

		pronunciationField.setFont(new Font("Tahoma", Font.PLAIN, 11));
		pronunciationField.setPreferredSize(new Dimension(175, 25));
		pronunciationPanel.add(pronunciationField);

		addWordButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
		addWordButton.setText("Add word");
		addWordButton.setMargin(new Insets(2, 2, 2, 2));
		addWordButton.setPreferredSize(new Dimension(80, 25));
		addWordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onAddWord(evt);
			}
		});

		pronunciationPanel.add(addWordButton);

		addWordPanel.add(pronunciationPanel, BorderLayout.CENTER);

		spellingPanel.setOpaque(false);

		spellingLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		spellingLabel.setText("Spelling");
		spellingLabel.setPreferredSize(new Dimension(80, 15));
		spellingPanel.add(spellingLabel);

		spellingField.setFont(new Font("Tahoma", Font.PLAIN, 11));
		spellingField.setPreferredSize(new Dimension(175, 25));
		spellingPanel.add(spellingField);

		// Filled with four part-of-speech names by setRecognizer; it stays empty until then.
		partOfSpeechBox.setFont(new Font("Tahoma", Font.PLAIN, 10));
		partOfSpeechBox.setPreferredSize(new Dimension(80, 25));
		spellingPanel.add(partOfSpeechBox);

		addWordPanel.add(spellingPanel, BorderLayout.NORTH);

		vocabPanel.add(addWordPanel, BorderLayout.CENTER);

		removeWordPanel.setBorder(new TitledBorder(new LineBorder(new Color(255, 255, 153)), "Remove word from lexicon", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 10), new Color(255, 255, 255)));
		removeWordPanel.setOpaque(false);

		// Editable, so the user may type a word that is not in the list. onRemoveWord reads
		// getSelectedItem, which returns the committed typed text.
		removeWordBox.setEditable(true);
		removeWordBox.setFont(new Font("Tahoma", Font.PLAIN, 12));
		removeWordBox.setPreferredSize(new Dimension(200, 25));
		removeWordPanel.add(removeWordBox);

		removeWordButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
		removeWordButton.setText("Remove word");
		removeWordButton.setPreferredSize(new Dimension(140, 25));
		removeWordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onRemoveWord(evt);
			}
		});

		removeWordPanel.add(removeWordButton);

		vocabPanel.add(removeWordPanel, BorderLayout.SOUTH);

		tabs.addTab("Vocab Manager", vocabPanel);

		add(tabs);

		// A 2 by 2 grid holding the four native-dialog buttons in the order they are added.
		nativeDialogsPanel.setLayout(new GridLayout(2, 2, 1, 1));
		nativeDialogsPanel.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), "Native Dialogs", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 10)));
		nativeDialogsPanel.setOpaque(false);

		trainProfileButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		trainProfileButton.setText("Train Profile");
		trainProfileButton.setMargin(new Insets(1, 1, 1, 1));
		trainProfileButton.setPreferredSize(new Dimension(150, 17));
		trainProfileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onTrainProfile(evt);
			}
		});

		nativeDialogsPanel.add(trainProfileButton);

		trainMicrophoneButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		trainMicrophoneButton.setText("Train Microphone");
		trainMicrophoneButton.setMargin(new Insets(1, 1, 1, 1));
		trainMicrophoneButton.setPreferredSize(new Dimension(150, 17));
		trainMicrophoneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onTrainMicrophone(evt);
			}
		});

		nativeDialogsPanel.add(trainMicrophoneButton);

		nativePropertiesButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		nativePropertiesButton.setText("Native Properties");
		nativePropertiesButton.setMargin(new Insets(1, 1, 1, 1));
		nativePropertiesButton.setPreferredSize(new Dimension(150, 17));
		nativePropertiesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onNativeProperties(evt);
			}
		});

		nativeDialogsPanel.add(nativePropertiesButton);

		nativeAddRemoveButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		nativeAddRemoveButton.setText("Native Add/Remove Words");
		nativeAddRemoveButton.setMargin(new Insets(1, 1, 1, 1));
		nativeAddRemoveButton.setPreferredSize(new Dimension(150, 17));
		nativeAddRemoveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onNativeAddRemove(evt);
			}
		});

		nativeDialogsPanel.add(nativeAddRemoveButton);

		add(nativeDialogsPanel);
	}

	/**
	 * Runs the test with the dictation flag false.
	 */
	private void onTestCommands(ActionEvent evt) {// GEN-FIRST:event_onTestCommands
		runTest(false);
	}// GEN-LAST:event_onTestCommands

	/**
	 * Runs the test with the dictation flag true.
	 */
	private void onTestDict(ActionEvent evt) {// GEN-FIRST:event_onTestDict
		runTest(true);

	}// GEN-LAST:event_onTestDict

	/**
	 * Makes the combo's speaker current on the engine, then shows the engine's microphone-training
	 * component. Nothing is shown if the engine returns null. The cast requires the engine's
	 * properties object to be a CGEngineProperties.
	 */
	private void onTrainMicrophone(ActionEvent evt) {// GEN-FIRST:event_onTrainMicrophone

		ensureEngineReady();
		applySpeaker();
		CGEngineProperties cgprop = (CGEngineProperties)recognizer.getRecognizerProperties();
		Component comp = cgprop.getControlComponent(CGEngineProperties.MIC_TRAINING_UI);
		if (comp != null) {
			comp.setVisible(true);
		}

	}// GEN-LAST:event_onTrainMicrophone

	/**
	 * Same steps as onTrainMicrophone, but requests the user-training component.
	 */
	private void onTrainProfile(ActionEvent evt) {// GEN-FIRST:event_onTrainProfile

		ensureEngineReady();
		applySpeaker();
		CGEngineProperties cgprop = (CGEngineProperties)recognizer.getRecognizerProperties();
		Component comp = cgprop.getControlComponent(CGEngineProperties.USER_TRAINING_UI);
		if (comp != null) {
			comp.setVisible(true);
		}
	}// GEN-LAST:event_onTrainProfile

	/**
	 * Same steps as onTrainMicrophone, but requests the add/remove-word component.
	 */
	private void onNativeAddRemove(ActionEvent evt) {// GEN-FIRST:event_onNativeAddRemove

		ensureEngineReady();
		applySpeaker();
		CGEngineProperties cgprop = (CGEngineProperties)recognizer.getRecognizerProperties();
		Component comp = cgprop.getControlComponent(CGEngineProperties.ADD_REMOVE_WORD_UI);
		if (comp != null) {
			comp.setVisible(true);
		}
	}// GEN-LAST:event_onNativeAddRemove

	/**
	 * Unlike the other three dialog handlers, this one does not change the current speaker before
	 * showing the component.
	 */
	private void onNativeProperties(ActionEvent evt) {// GEN-FIRST:event_onNativeProperties
		ensureEngineReady();
		CGEngineProperties cgprop = (CGEngineProperties)recognizer.getRecognizerProperties();
		Component comp = cgprop.getControlComponent(CGEngineProperties.RECO_PROFILE_UI);
		if (comp != null) {
			comp.setVisible(true);
		}
	}// GEN-LAST:event_onNativeProperties

	/**
	 * Swing fires DESELECTED for the old item and SELECTED for the new one. Only the SELECTED
	 * event is acted on, and only once a recognizer is set and loading has finished.
	 */
	private void onSpeakerChanged(ItemEvent evt) {// GEN-FIRST:event_onSpeakerChanged
		if (recognizer == null || initializing)
			return;
		if (evt.getStateChange() != ItemEvent.SELECTED)
			return;
		ensureEngineReady();
		recognizerProperties = recognizer.getRecognizerProperties();
		// The combo index maps straight to speakerProfiles because both share the same order. The
		// word list is then rebuilt for the engine's new current speaker.
		recognizer.getSpeakerManager().setCurrentSpeaker(speakerProfiles[speakerBox.getSelectedIndex()]);
		listWords();
	}// GEN-LAST:event_onSpeakerChanged
	/**
	 * Get the selected <code>SpeakerProfile</code>
	 * @return The profile selected by the user
	 */
	public SpeakerProfile getSpeakerProfile() {
		// Uses the combo position as an index into speakerProfiles, which are kept in the same
		// order.
		return speakerProfiles[speakerBox.getSelectedIndex()];
	}
	/**
	 * Gives package-level code direct access to the speaker combo.
	 */
	JComboBox getSpeakerBox() {
		return speakerBox;
	}

	/**
	 * Allocates the engine if needed, fetches its properties again and makes the combo's speaker
	 * current before touching the vocabulary.
	 */
	private void onRemoveWord(ActionEvent evt) {// GEN-FIRST:event_onRemoveWord
		ensureEngineReady();
		recognizerProperties = recognizer.getRecognizerProperties();
		applySpeaker();
		VocabManager vm = recognizer.getVocabManager();
		String text = (String) removeWordBox.getSelectedItem();
		if (text == null)
			return;
		// Spaces are stripped, so "new york" becomes "newyork". Null or blank input returns
		// without a call to the vocabulary manager.
		text = Utils.replace(text, " ", ""); //no spaces
		if (text.equals(""))
			return;
		// The word is built with the text as both spelling and spoken form, a single empty
		// pronunciation and the noun category. The combo is then refreshed from the engine.
		vm.removeWord(new Word(text, text, new String[]{""},
			Fields.wd_NOUN));
		listWords();
	}// GEN-LAST:event_onRemoveWord

	/**
	 * Follows the same preparation as onRemoveWord, then reads the spelling field with its spaces
	 * stripped. An empty result adds nothing.
	 */
	private void onAddWord(ActionEvent evt) {// GEN-FIRST:event_onAddWord
		ensureEngineReady();
		recognizerProperties = recognizer.getRecognizerProperties();
		applySpeaker();
		VocabManager vm = recognizer.getVocabManager();
		String text = spellingField.getText();
		text = Utils.replace(text, " ", ""); //no spaces
		if (text.equals(""))
			return;
		String prn = pronunciationField.getText();
		// The pronunciation field's text, which may be empty, becomes the word's only
		// pronunciation, and the category is noun. listWords then adds the new word to the remove
		// combo.
		vm.addWord(new Word(text, text, new String[]{prn},
			Fields.wd_NOUN));
		listWords();

	}// GEN-LAST:event_onAddWord

	/**
	 * The returned value is discarded; only the write to the engine and the label refresh matter
	 * here.
	 */
	private void onIncompleteTimeoutChanged(ChangeEvent evt) {// GEN-FIRST:event_onIncompleteTimeoutChanged
		getIncompTO();
	}// GEN-LAST:event_onIncompleteTimeoutChanged

	/**
	 * Delegates to getCompTO, which does nothing while initializing.
	 */
	private void onCompleteTimeoutChanged(ChangeEvent evt) {// GEN-FIRST:event_onCompleteTimeoutChanged
		getCompTO();
	}// GEN-LAST:event_onCompleteTimeoutChanged

	/**
	 * Delegates to getConfidence, which does nothing while initializing.
	 */
	private void onConfidenceChanged(ChangeEvent evt) {// GEN-FIRST:event_onConfidenceChanged
		getConfidence();
	}// GEN-LAST:event_onConfidenceChanged

	/**
	 * Delegates to getSpdVsAcc, which does nothing while initializing.
	 */
	private void onSpeedChanged(ChangeEvent evt) {// GEN-FIRST:event_onSpeedChanged
		getSpdVsAcc();
	}// GEN-LAST:event_onSpeedChanged

	/**
	 * Does nothing before the first test, when tester is still null.
	 */
	private void onStopTest(ActionEvent evt) {// GEN-FIRST:event_onStopTest
		if (tester != null)
			tester.stopTest();

	}// GEN-LAST:event_onStopTest

	/**
	 * Each run creates a new tester and replaces the stored reference, so Stop Test reaches only
	 * the latest one. The test uses the profile selected in the combo. Any exception from starting
	 * it, including one raised while indexing the profiles, is printed and the panel carries on.
	 */
	private void runTest(boolean testDict) {
		ensureEngineReady();

		try {
			tester = new RecognizerTester();
			tester.testProfile(recognizer, speakerProfiles[speakerBox.getSelectedIndex()], testDict, outputArea);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Does nothing if the engine is ALLOCATED or ALLOCATING_RESOURCES. In the second case it
	 * returns at once without waiting. Otherwise it allocates, blocks until ALLOCATED and resumes.
	 * Any exception is printed and the caller continues.
	 */
	private void ensureEngineReady() {
		if (!recognizer.testEngineState(Recognizer.ALLOCATED) &&
			!recognizer.testEngineState(Recognizer.ALLOCATING_RESOURCES)) {
			try {
				recognizer.allocate();
				recognizer.waitEngineState(Recognizer.ALLOCATED);
				recognizer.resume();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the combo position as an index into speakerProfiles. This works because the combo is
	 * filled in array order. With no selection (no profiles) the current speaker stays.
	 */
	private void applySpeaker() {
		if (speakerBox.getSelectedIndex() >= 0)
			recognizer.getSpeakerManager().setCurrentSpeaker(speakerProfiles[speakerBox.getSelectedIndex()]);
	}
}
