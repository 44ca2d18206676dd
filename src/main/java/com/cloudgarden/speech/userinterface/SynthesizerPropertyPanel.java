/*
 * Swing panel that drives one JSAPI Synthesizer. setSynthesizer reads the engine's mode
 * description, fills the voice list, allocates the engine and applies the first voice. It then
 * copies rate, volume, pitch and pitch range from the engine onto the sliders and lists the
 * vocabulary words. After that, each slider listener writes its value to the engine and reads it
 * back for its label, the test row speaks the text field, and the vocab tab adds or removes words
 * and then re-lists them. The updating flag mutes voice-combo events while the combo is refilled,
 * and cleanup deallocates the engine and drops the reference.
 */
package com.cloudgarden.speech.userinterface;

import com.cloudgarden.speech.CGEngineProperties;

import java.awt.Component;
import java.util.Locale;

import javax.speech.Fields;
import javax.speech.VocabManager;
import javax.speech.Word;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.SynthesizerProperties;
import javax.speech.synthesis.Voice;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class SynthesizerPropertyPanel
	extends JPanel
{

	/** Creates new form SynthesizerPropertyPanel. */
	public SynthesizerPropertyPanel()
	{
		// Binds no engine; setSynthesizer has to run before the sliders, buttons and combos act on
		// one.
		initComponents();
	}

	public Synthesizer getSynthesizer()
	{
		return synthesizer;
	}

	public void cleanup()
	{
		try
		{
			// Deallocates the engine and blocks until it reports DEALLOCATED; failures are
			// printed, the reference is cleared either way, and the controls keep their last
			// contents.
			if ( synthesizer != null )
			{
				synthesizer.deallocate();
				synthesizer.waitEngineState( Synthesizer.DEALLOCATED );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		setSynthesizer( null );

	}

	/** Set the Synthesizer for the panel. */
	public void setSynthesizer( final Synthesizer synth )
	{
		// A null synthesizer only clears the field and leaves every control as it was; otherwise
		// updating stays true until the end, so combo events fired during setup don't reach the
		// engine.
		this.synthesizer = synth;
		if ( synthesizer == null )
		{
			return;
		}
		updating = true;
		// The mode description supplies both the language in the status label and the voice array
		// that feeds the combo.
		modeDesc = (SynthesizerModeDesc) synthesizer.getEngineModeDesc();
		Locale locale = modeDesc.getLocale();
		// Shown when the mode description carries no locale.
		String languageStr = "Unknown";
		if ( locale != null )
			languageStr = locale.getDisplayName();
		loadingLabel.setText( "Synthesizer: " + languageStr );

		voices = modeDesc.getVoices();
		// Refilling fires ItemEvents that onVoiceChanged drops because updating is true. The first
		// name added becomes the selection, so index 0 is selected when the loop ends.
		voiceCombo.removeAllItems();
		for ( int i = 0; i < voices.length; i++ )
			voiceCombo.addItem( voices[i].getName() );
		// Allocation comes before the property and vocabulary calls below, so they run on an
		// allocated engine; allocation failures are only printed.
		allocateEngine();
		synthProperties = synthesizer.getSynthesizerProperties();
		// Applies voices[0], the combo selection left by the refill, to the engine.
		synthProperties.setVoice( voices[voiceCombo.getSelectedIndex()] );
		// With setSlider true, each sync moves its slider to the engine value, and the slider
		// listener writes that value back. This changes nothing unless the slider clamps it: an
		// engine rate of 400 lands on the speed maximum of 350, and 350 is written back.
		syncRate( true );
		syncVolume( true );
		syncPitch( true );
		syncRange( true );
		listWords();
		// Rebuilt on every call, though onAddWord and onRemoveWord don't read this combo.
		partOfSpeechCombo.removeAllItems();
		partOfSpeechCombo.addItem( "NOUN" );
		partOfSpeechCombo.addItem( "VERB" );
		partOfSpeechCombo.addItem( "ADVERB" );
		partOfSpeechCombo.addItem( "ADJECTIVE" );
		updating = false;

	}

	public void listWords()
	{
		// Asks the engine's VocabManager for words with a null text. A null answer returns before
		// the combo is cleared, so the previous list stays.
		VocabManager vocabManager = synthesizer.getVocabManager();
		words = vocabManager.getWords( null );
		if ( words == null )
		{
			return;
		}
		removeCombo.removeAllItems();
		for ( int i = 0; i < words.length; i++ )
		{
			// Entries that are null or have no spoken form are skipped; the combo lists spoken
			// forms only.
			if ( words[i] != null && words[i].getSpokenForm() != null )
				removeCombo.addItem( words[i].getSpokenForm() );
		}
	}

	/* return the rate from the rate slider */
	public int getRate()
	{
		// Despite its name, this writes the slider value to the engine as the speaking rate. It
		// returns what the engine reports afterwards, so the result can differ from the slider if
		// the engine adjusts the value.
		int rate = speedSlider.getValue();
		synthProperties.setSpeakingRate( rate );
		return syncRate( false );
	}

	int syncRate( boolean setSlider )
	{
		// The float rate is truncated, so 172.8 gives 172 and the label "172 wpm". A rate of zero
		// or less shows "-- wpm", leaves the slider alone and is still returned.
		int rate = (int) (synthProperties.getSpeakingRate());
		if ( rate > 0 )
		{
			if ( setSlider )
				speedSlider.setValue( rate );
			speedValueLabel.setText( rate + " wpm" );
		}
		else
		{
			speedValueLabel.setText( "-- wpm" );
		}
		return rate;
	}

	/* return the volume from the volume slider */
	public float getVolume()
	{
		int vol = volumeSlider.getValue();
		// The slider's default range of 0 to 100 is read as a percentage, so a slider value of 40
		// becomes 0.4f.
		synthProperties.setVolume( vol / 100f );
		return syncVolume( false );
	}

	float syncVolume( boolean setSlider )
	{
		// Engine volume in 0..1 becomes a whole percentage by truncation: 0.757 gives 75, the
		// label "75 %" and a return of 0.75. Unlike the other syncs there is no positive check, so
		// 0 shows "0 %" and still moves the slider.
		int volume = (int) (100 * synthProperties.getVolume());
		if ( setSlider )
			volumeSlider.setValue( volume );
		volumeValueLabel.setText( volume + " %" );
		return volume / 100f;
	}

	public int getPitch()
	{
		// Writes the pitch slider value, from 10 to 300, to the engine and returns the engine's
		// reading through syncPitch.
		int pitch = pitchSlider.getValue();
		synthProperties.setPitch( pitch );
		return syncPitch( false );
	}

	int syncPitch( boolean setSlider )
	{
		// Same truncation and non-positive handling as syncRate, labelled in Hz: 120.4 shows "120
		// Hz".
		int pitch = (int) (synthProperties.getPitch());
		if ( pitch > 0 )
		{
			if ( setSlider )
				pitchSlider.setValue( pitch );
			pitchValueLabel.setText( pitch + " Hz" );
		}
		else
		{
			pitchValueLabel.setText( "-- Hz" );
		}
		return pitch;
	}

	public int getRange()
	{
		// Writes the range slider value, from 10 to 300, as the pitch range and returns the
		// engine's reading through syncRange.
		int range = rangeSlider.getValue();
		synthProperties.setPitchRange( range );
		return syncRange( false );
	}

	int syncRange( boolean setSlider )
	{
		// Same rules as syncPitch: 45.9 shows "45 Hz", and zero or less shows "-- Hz" without
		// touching the slider.
		int range = (int) (synthProperties.getPitchRange());
		if ( range > 0 )
		{
			if ( setSlider )
				rangeSlider.setValue( range );
			rangeValueLabel.setText( range + " Hz" );
		}
		else
		{
			rangeValueLabel.setText( "-- Hz" );
		}
		return range;
	}

	/** This method is called from within the constructor to
	 * initialize the form. */
	private void initComponents()
	{
		// Every component is created before any is configured or nested.
		loadingPanel = new javax.swing.JPanel();
		loadingLabel = new javax.swing.JLabel();
		voiceSelectPanel = new javax.swing.JPanel();
		voiceLabel = new javax.swing.JLabel();
		voiceCombo = new JComboBox();
		testPanel = new javax.swing.JPanel();
		testButton = new javax.swing.JButton();
		testText = new javax.swing.JTextField();
		tabs = new javax.swing.JTabbedPane();
		voicePropsPanel = new javax.swing.JPanel();
		voiceSlidersPanel = new javax.swing.JPanel();
		pitchPanel = new javax.swing.JPanel();
		pitchLabel = new javax.swing.JLabel();
		pitchValueLabel = new javax.swing.JLabel();
		pitchSlider = new javax.swing.JSlider();
		rangePanel = new javax.swing.JPanel();
		rangeLabel = new javax.swing.JLabel();
		rangeValueLabel = new javax.swing.JLabel();
		rangeSlider = new javax.swing.JSlider();
		sliderPanel = new javax.swing.JPanel();
		speedPanel = new javax.swing.JPanel();
		speedLabel = new javax.swing.JLabel();
		speedValueLabel = new javax.swing.JLabel();
		speedSlider = new javax.swing.JSlider();
		volumePanel = new javax.swing.JPanel();
		volumeLabel = new javax.swing.JLabel();
		volumeValueLabel = new javax.swing.JLabel();
		volumeSlider = new javax.swing.JSlider();
		vocabPanel = new javax.swing.JPanel();
		addWordPanel = new javax.swing.JPanel();
		pronunciationPanel = new javax.swing.JPanel();
		pronunciationLabel = new javax.swing.JLabel();
		pronunciationField = new javax.swing.JTextField();
		addWordButton = new javax.swing.JButton();
		spellingPanel = new javax.swing.JPanel();
		spellingLabel = new javax.swing.JLabel();
		spellingField = new javax.swing.JTextField();
		partOfSpeechCombo = new JComboBox();
		removePanel = new javax.swing.JPanel();
		removeCombo = new JComboBox();
		removeButton = new javax.swing.JButton();
		nativeDialogsPanel = new javax.swing.JPanel();
		nativePropertiesButton = new javax.swing.JButton();
		nativeWordsButton = new javax.swing.JButton();

		// The panel stacks five rows vertically: the status label, the voice row, the test row,
		// the two-tab pane and the native-dialog buttons.
		setLayout( new javax.swing.BoxLayout( this, javax.swing.BoxLayout.Y_AXIS ) );

		setBackground( new java.awt.Color( 192, 192, 222 ) );
		setBorder( new javax.swing.border.EmptyBorder( new java.awt.Insets( 3, 3, 3, 3 ) ) );
		setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		loadingPanel.setLayout( new java.awt.FlowLayout( java.awt.FlowLayout.LEFT ) );

		loadingPanel.setPreferredSize( new java.awt.Dimension( 310, 25 ) );
		loadingPanel.setOpaque( false );
		loadingLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		// Placeholder text until setSynthesizer replaces it with the engine's language.
		loadingLabel.setText( "Loading synthesizer and voices, please wait..." );
		loadingLabel.setPreferredSize( new java.awt.Dimension( 500, 25 ) );
		loadingPanel.add( loadingLabel );

		add( loadingPanel );

		voiceSelectPanel.setLayout( new java.awt.FlowLayout( java.awt.FlowLayout.LEFT ) );

		voiceSelectPanel.setPreferredSize( new java.awt.Dimension( 355, 25 ) );
		voiceSelectPanel.setOpaque( false );
		voiceLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		voiceLabel.setText( "Voice:" );
		voiceLabel.setPreferredSize( new java.awt.Dimension( 45, 15 ) );
		voiceSelectPanel.add( voiceLabel );

		voiceCombo.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 11 ) );

		voiceCombo.setName( "Voice list" );
		voiceCombo.setPreferredSize( new java.awt.Dimension( 400, 25 ) );
		// Both SELECTED and DESELECTED events reach onVoiceChanged, which keeps only SELECTED
		// ones.
		voiceCombo.addItemListener( new java.awt.event.ItemListener()
		{
			public void itemStateChanged( java.awt.event.ItemEvent evt )
			{
				onVoiceChanged( evt );
			}
		} );

		voiceSelectPanel.add( voiceCombo );

		add( voiceSelectPanel );

		testPanel.setLayout( new java.awt.FlowLayout( java.awt.FlowLayout.LEFT ) );

		testPanel.setPreferredSize( new java.awt.Dimension( 355, 25 ) );
		testPanel.setOpaque( false );
		testButton.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		testButton.setText( "Test Voice" );
		testButton.setMargin( new java.awt.Insets( 2, 2, 2, 2 ) );
		testButton.setMaximumSize( new java.awt.Dimension( 70, 25 ) );
		testButton.setPreferredSize( new java.awt.Dimension( 120, 25 ) );
		testButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				onTestVoice( evt );
			}
		} );

		testPanel.add( testButton );

		testText.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		testText.setText( "enter words to speak here" );
		testText.setPreferredSize( new java.awt.Dimension( 325, 25 ) );
		// Pressing Enter in the field speaks it, the same as the Test Voice button.
		testText.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				onTestFieldAction( evt );
			}
		} );

		testPanel.add( testText );

		add( testPanel );

		tabs.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );

		tabs.setName( "Synthesizer Properties & Vocab" );
		tabs.setPreferredSize( new java.awt.Dimension( 380, 200 ) );
		voicePropsPanel.setLayout( new java.awt.BorderLayout() );

		voicePropsPanel.setBackground( new java.awt.Color( 162, 162, 179 ) );
		voicePropsPanel.setBorder( new javax.swing.border.TitledBorder( new javax.swing.border.LineBorder( new java.awt.Color( 255, 255, 153 ) ), "Voice Properties", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ), new java.awt.Color( 255, 255, 255 ) ) );
		voiceSlidersPanel.setOpaque( false );
		pitchPanel.setLayout( new java.awt.BorderLayout() );

		pitchPanel.setOpaque( false );
		pitchLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 11 ) );
		pitchLabel.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		pitchLabel.setText( "Pitch" );
		pitchLabel.setPreferredSize( new java.awt.Dimension( 50, 15 ) );
		pitchLabel.setHorizontalTextPosition( javax.swing.SwingConstants.RIGHT );
		pitchPanel.add( pitchLabel, java.awt.BorderLayout.NORTH );

		pitchValueLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ) );
		pitchValueLabel.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		pitchValueLabel.setPreferredSize( new java.awt.Dimension( 50, 15 ) );
		pitchValueLabel.setHorizontalTextPosition( javax.swing.SwingConstants.RIGHT );
		pitchPanel.add( pitchValueLabel, java.awt.BorderLayout.SOUTH );

		voiceSlidersPanel.add( pitchPanel );

		pitchSlider.setBackground( new java.awt.Color( 153, 153, 153 ) );
		pitchSlider.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		pitchSlider.setForeground( new java.awt.Color( 0, 0, 0 ) );
		pitchSlider.setMajorTickSpacing( 50 );
		pitchSlider.setMaximum( 300 );
		pitchSlider.setMinimum( 10 );
		pitchSlider.setMinorTickSpacing( 25 );
		pitchSlider.setPaintTicks( true );
		pitchSlider.setPreferredSize( new java.awt.Dimension( 120, 30 ) );
		pitchSlider.setOpaque( false );
		pitchSlider.addChangeListener( new javax.swing.event.ChangeListener()
		{
			public void stateChanged( javax.swing.event.ChangeEvent evt )
			{
				onPitchChanged( evt );
			}
		} );

		voiceSlidersPanel.add( pitchSlider );

		rangePanel.setLayout( new java.awt.BorderLayout() );

		rangePanel.setOpaque( false );
		rangeLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 11 ) );
		rangeLabel.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		rangeLabel.setText( "Range" );
		rangeLabel.setPreferredSize( new java.awt.Dimension( 50, 15 ) );
		rangeLabel.setHorizontalTextPosition( javax.swing.SwingConstants.RIGHT );
		rangePanel.add( rangeLabel, java.awt.BorderLayout.NORTH );

		rangeValueLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ) );
		rangeValueLabel.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		rangeValueLabel.setPreferredSize( new java.awt.Dimension( 50, 15 ) );
		rangeValueLabel.setHorizontalTextPosition( javax.swing.SwingConstants.RIGHT );
		rangePanel.add( rangeValueLabel, java.awt.BorderLayout.SOUTH );

		voiceSlidersPanel.add( rangePanel );

		rangeSlider.setBackground( new java.awt.Color( 153, 153, 153 ) );
		rangeSlider.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ) );
		rangeSlider.setForeground( new java.awt.Color( 0, 0, 0 ) );
		rangeSlider.setMajorTickSpacing( 50 );
		rangeSlider.setMaximum( 300 );
		rangeSlider.setMinimum( 10 );
		rangeSlider.setMinorTickSpacing( 25 );
		rangeSlider.setPaintTicks( true );
		rangeSlider.setPreferredSize( new java.awt.Dimension( 120, 30 ) );
		rangeSlider.setOpaque( false );
		rangeSlider.addChangeListener( new javax.swing.event.ChangeListener()
		{
			public void stateChanged( javax.swing.event.ChangeEvent evt )
			{
				onRangeChanged( evt );
			}
		} );

		voiceSlidersPanel.add( rangeSlider );

		voicePropsPanel.add( voiceSlidersPanel, java.awt.BorderLayout.CENTER );

		sliderPanel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ) );
		sliderPanel.setOpaque( false );
		speedPanel.setLayout( new java.awt.BorderLayout() );

		speedPanel.setOpaque( false );
		speedLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 11 ) );
		speedLabel.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		speedLabel.setText( "Speed" );
		speedLabel.setPreferredSize( new java.awt.Dimension( 50, 15 ) );
		speedLabel.setHorizontalTextPosition( javax.swing.SwingConstants.RIGHT );
		speedPanel.add( speedLabel, java.awt.BorderLayout.NORTH );

		speedValueLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ) );
		speedValueLabel.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		speedValueLabel.setPreferredSize( new java.awt.Dimension( 50, 15 ) );
		speedValueLabel.setHorizontalTextPosition( javax.swing.SwingConstants.RIGHT );
		speedPanel.add( speedValueLabel, java.awt.BorderLayout.SOUTH );

		sliderPanel.add( speedPanel );

		speedSlider.setBackground( new java.awt.Color( 153, 153, 153 ) );
		speedSlider.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		speedSlider.setForeground( new java.awt.Color( 0, 0, 0 ) );
		speedSlider.setMajorTickSpacing( 50 );
		speedSlider.setMaximum( 350 );
		speedSlider.setMinimum( 10 );
		speedSlider.setMinorTickSpacing( 25 );
		speedSlider.setPaintTicks( true );
		// The starting rate of 160 is set before the change listener is attached, so no event
		// fires; onRateChanged would otherwise call getRate while synthProperties is still null.
		speedSlider.setValue( 160 );
		speedSlider.setPreferredSize( new java.awt.Dimension( 120, 30 ) );
		speedSlider.setOpaque( false );
		speedSlider.addChangeListener( new javax.swing.event.ChangeListener()
		{
			public void stateChanged( javax.swing.event.ChangeEvent evt )
			{
				onRateChanged( evt );
			}
		} );

		sliderPanel.add( speedSlider );

		volumePanel.setLayout( new java.awt.BorderLayout() );

		volumePanel.setOpaque( false );
		volumeLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 11 ) );
		volumeLabel.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		volumeLabel.setText( "Volume" );
		volumeLabel.setPreferredSize( new java.awt.Dimension( 50, 15 ) );
		volumeLabel.setHorizontalTextPosition( javax.swing.SwingConstants.RIGHT );
		volumePanel.add( volumeLabel, java.awt.BorderLayout.NORTH );

		volumeValueLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ) );
		volumeValueLabel.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		volumeValueLabel.setPreferredSize( new java.awt.Dimension( 50, 15 ) );
		volumeValueLabel.setHorizontalTextPosition( javax.swing.SwingConstants.RIGHT );
		volumePanel.add( volumeValueLabel, java.awt.BorderLayout.SOUTH );

		sliderPanel.add( volumePanel );

		// No minimum or maximum is set, so the default range of 0 to 100 applies, which getVolume
		// and syncVolume treat as percent.
		volumeSlider.setBackground( new java.awt.Color( 153, 153, 153 ) );
		volumeSlider.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		volumeSlider.setForeground( new java.awt.Color( 0, 0, 0 ) );
		volumeSlider.setMajorTickSpacing( 50 );
		volumeSlider.setMinorTickSpacing( 10 );
		volumeSlider.setPaintTicks( true );
		volumeSlider.setPreferredSize( new java.awt.Dimension( 120, 30 ) );
		volumeSlider.setOpaque( false );
		volumeSlider.addChangeListener( new javax.swing.event.ChangeListener()
		{
			public void stateChanged( javax.swing.event.ChangeEvent evt )
			{
				onVolumeChanged( evt );
			}
		} );

		sliderPanel.add( volumeSlider );

		// The voice tab has two slider rows: speed and volume on top, pitch and range below.
		voicePropsPanel.add( sliderPanel, java.awt.BorderLayout.NORTH );

		tabs.addTab( "Voice Properties", voicePropsPanel );

		vocabPanel.setLayout( new java.awt.BorderLayout() );

		vocabPanel.setBackground( new java.awt.Color( 162, 162, 179 ) );
		addWordPanel.setLayout( new java.awt.BorderLayout() );

		addWordPanel.setBackground( new java.awt.Color( 0, 0, 0 ) );
		addWordPanel.setBorder( new javax.swing.border.TitledBorder( new javax.swing.border.LineBorder( new java.awt.Color( 255, 255, 153 ) ), "Add word to lexicon", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ), new java.awt.Color( 255, 255, 255 ) ) );
		addWordPanel.setOpaque( false );
		pronunciationPanel.setOpaque( false );
		pronunciationLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		pronunciationLabel.setText( "Pronunciation" );
		pronunciationLabel.setPreferredSize( new java.awt.Dimension( 80, 15 ) );
		pronunciationPanel.add( pronunciationLabel );

		pronunciationField.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 11 ) );
		pronunciationField.setPreferredSize( new java.awt.Dimension( 175, 25 ) );
		pronunciationPanel.add( pronunciationField );

		addWordButton.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		addWordButton.setText( "Add word" );
		addWordButton.setMargin( new java.awt.Insets( 2, 2, 2, 2 ) );
		addWordButton.setPreferredSize( new java.awt.Dimension( 80, 25 ) );
		addWordButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				onAddWord( evt );
			}
		} );

		pronunciationPanel.add( addWordButton );

		addWordPanel.add( pronunciationPanel, java.awt.BorderLayout.CENTER );

		spellingPanel.setOpaque( false );
		spellingLabel.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		spellingLabel.setText( "Spelling" );
		spellingLabel.setPreferredSize( new java.awt.Dimension( 80, 15 ) );
		spellingPanel.add( spellingLabel );

		spellingField.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 11 ) );
		spellingField.setPreferredSize( new java.awt.Dimension( 175, 25 ) );
		spellingPanel.add( spellingField );

		partOfSpeechCombo.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ) );
		partOfSpeechCombo.setPreferredSize( new java.awt.Dimension( 80, 25 ) );
		spellingPanel.add( partOfSpeechCombo );

		addWordPanel.add( spellingPanel, java.awt.BorderLayout.NORTH );

		// The add-word area puts the spelling and part-of-speech row above the pronunciation row
		// with its Add word button.
		vocabPanel.add( addWordPanel, java.awt.BorderLayout.CENTER );

		removePanel.setBorder( new javax.swing.border.TitledBorder( new javax.swing.border.LineBorder( new java.awt.Color( 255, 255, 153 ) ), "Remove word from lexicon", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ), new java.awt.Color( 255, 255, 255 ) ) );
		removePanel.setOpaque( false );
		// Editable, so a word missing from the list can be typed and removed; onRemoveWord reads
		// either case through getSelectedItem.
		removeCombo.setEditable( true );
		removeCombo.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		removeCombo.setPreferredSize( new java.awt.Dimension( 200, 25 ) );
		removePanel.add( removeCombo );

		removeButton.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 12 ) );
		removeButton.setText( "Remove word" );
		removeButton.setPreferredSize( new java.awt.Dimension( 140, 25 ) );
		removeButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				onRemoveWord( evt );
			}
		} );

		removePanel.add( removeButton );

		vocabPanel.add( removePanel, java.awt.BorderLayout.SOUTH );

		tabs.addTab( "Vocab Manager", vocabPanel );

		add( tabs );

		nativeDialogsPanel.setLayout( new java.awt.FlowLayout( java.awt.FlowLayout.CENTER, 10, 0 ) );

		nativeDialogsPanel.setBorder( new javax.swing.border.TitledBorder( new javax.swing.border.LineBorder( new java.awt.Color( 0, 0, 0 ) ), "Native Dialogs", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 10 ) ) );
		nativeDialogsPanel.setOpaque( false );
		nativePropertiesButton.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 11 ) );
		nativePropertiesButton.setText( "Native Properties" );
		nativePropertiesButton.setPreferredSize( new java.awt.Dimension( 164, 21 ) );
		// Both native buttons open components supplied by the engine's properties object.
		nativePropertiesButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				showNativeProperties( evt );
			}
		} );

		nativeDialogsPanel.add( nativePropertiesButton );

		nativeWordsButton.setFont( new java.awt.Font( "Tahoma", java.awt.Font.PLAIN, 11 ) );
		nativeWordsButton.setText( "Native Add/Remove Words" );
		nativeWordsButton.setPreferredSize( new java.awt.Dimension( 164, 21 ) );
		nativeWordsButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				showNativeWordDialog( evt );
			}
		} );

		nativeDialogsPanel.add( nativeWordsButton );

		add( nativeDialogsPanel );

	}

	private void showNativeWordDialog( java.awt.event.ActionEvent evt )
	{
		// Assumes the engine's properties object is a CGEngineProperties; any other type fails
		// this cast.
		CGEngineProperties props = (CGEngineProperties) synthesizer.getSynthesizerProperties();
		// A null component means the engine has no such dialog, and nothing is shown.
		Component c = props.getControlComponent( CGEngineProperties.ADD_REMOVE_WORD_UI );
		if ( c != null )
			c.setVisible( true );
	}

	private void showNativeProperties( java.awt.event.ActionEvent evt )
	{
		CGEngineProperties props = (CGEngineProperties) synthesizer.getSynthesizerProperties();
		// Same pattern as the word dialog, for the engine-properties component.
		Component c = props.getControlComponent( CGEngineProperties.ENGINE_PROPS_UI );
		if ( c != null )
			c.setVisible( true );

	}

	private void onVoiceChanged( java.awt.event.ItemEvent evt )
	{
		// Ignored before a synthesizer is set, after cleanup, and while setSynthesizer refills the
		// combo.
		if ( synthesizer == null || updating )
		{
			return;
		}
		// A voice switch fires DESELECTED for the old item and SELECTED for the new one; only the
		// second applies a voice, so the voice is set once per switch.
		if ( evt.getStateChange() != java.awt.event.ItemEvent.SELECTED )
		{
			return;
		}
		synthProperties = synthesizer.getSynthesizerProperties();
		// The combo index matches the voices array because setSynthesizer fills both in the same
		// order.
		synthProperties.setVoice( voices[voiceCombo.getSelectedIndex()] );
		// Re-lists the vocabulary once the new voice is in place.
		listWords();

	}

	public Voice getVoice()
	{
		// Combo position i maps to voices[i], as in onVoiceChanged.
		return voices[voiceCombo.getSelectedIndex()];
	}

	JComboBox getVoiceCombo()
	{
		return voiceCombo;
	}

	/** delete word as specified in the text field. */
	private void onRemoveWord( java.awt.event.ActionEvent evt )
	{
		// Unlike onAddWord, this doesn't try to allocate the engine first.
		synthProperties = synthesizer.getSynthesizerProperties();
		VocabManager vocabManager = synthesizer.getVocabManager();
		String phrase = (String) removeCombo.getSelectedItem();
		if ( phrase == null )
			return;
		// The text passes through Utils.replace with a space and an empty string, and an empty
		// result removes nothing.
		phrase = Utils.replace( phrase, " ", "" );
		if ( phrase.equals( "" ) )
		{
			return;
		}
		// The part of speech is always a noun, whatever partOfSpeechCombo shows.
		vocabManager.removeWord( new Word( phrase, phrase, new String[]
		{
			""
		}, Fields.wd_NOUN ) );
		// Rebuilds removeCombo from the engine's current words.
		listWords();
	}

	/** Add word as specified in the text field. */
	private void onAddWord( java.awt.event.ActionEvent evt )
	{
		// Tries to allocate first, so a word can be added before any test speech has allocated the
		// engine.
		allocateEngine();
		synthProperties = synthesizer.getSynthesizerProperties();
		VocabManager vocabManager = synthesizer.getVocabManager();
		String phrase = spellingField.getText();
		phrase = Utils.replace( phrase, " ", "" );
		if ( phrase.equals( "" ) )
		{
			return;
		}
		String pron = pronunciationField.getText();
		// The processed spelling serves as both written and spoken form, the pronunciation field
		// is the only pronunciation, and the category is noun whatever partOfSpeechCombo shows.
		vocabManager.addWord( new Word( phrase, phrase, new String[]
		{
			pron
		}, Fields.wd_NOUN ) );
		listWords();
	}

	/** speak test text field. */
	private void onTestFieldAction( java.awt.event.ActionEvent evt )
	{
		speakTestText();
	}

	/** range has changed */
	private void onRangeChanged( javax.swing.event.ChangeEvent evt )
	{
		// Called only for its write-back; this also fires when syncRange(true) moves the slider.
		getRange();
	}

	/** pitch has changed */
	private void onPitchChanged( javax.swing.event.ChangeEvent evt )
	{
		// Called only for its write-back; this also fires when syncPitch(true) moves the slider.
		getPitch();
	}

	/** volume has changed */
	private void onVolumeChanged( javax.swing.event.ChangeEvent evt )
	{
		// Called only for its write-back; this also fires when syncVolume(true) moves the slider.
		getVolume();
	}

	/** rate has changed */
	private void onRateChanged( javax.swing.event.ChangeEvent evt )
	{
		// Called only for its write-back; this also fires when syncRate(true) moves the slider.
		getRate();
	}

	/** speak test text field. */
	private void onTestVoice( java.awt.event.ActionEvent evt )
	{
		speakTestText();
	}

	/** speak the test text, and allocate engine if necessary. */
	private void speakTestText()
	{
		// Speaking is attempted only after an allocation attempt; if that fails, the failure is
		// printed and the speak call still runs.
		allocateEngine();
		try
		{
			// Reads all four properties back from the engine and moves the sliders to match before
			// speaking; any slider that moves writes its value back through its listener.
			syncRate( true );
			syncVolume( true );
			syncPitch( true );
			syncRange( true );
			// Queues the field's text with no listener; exceptions from here are printed, not
			// thrown.
			synthesizer.speak( testText.getText(), null );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

	}

	private void allocateEngine()
	{
		// An engine already allocated or still allocating is left alone, so repeated calls don't
		// start a second allocation.
		if ( synthesizer.testEngineState( Synthesizer.ALLOCATED )
			|| synthesizer.testEngineState( Synthesizer.ALLOCATING_RESOURCES ) )
			return;
		else
			try
			{
				synthesizer.allocate();
				// resume puts the engine in the RESUMED state so queued speech can play.
				// waitEngineState then blocks the calling thread until allocation completes; for
				// the button and combo handlers, that is the Swing event thread.
				synthesizer.resume();
				synthesizer.waitEngineState( Synthesizer.ALLOCATED );
			}
			catch ( Exception e )
			{
				// Failures are printed and swallowed, so callers continue with whatever state the
				// engine reached.
				e.printStackTrace();
			}
	}

	private JPanel pitchPanel;
	private JLabel speedValueLabel;
	private JPanel sliderPanel;
	private JLabel pitchValueLabel;
	private JSlider pitchSlider;
	private JSlider speedSlider;
	private JLabel speedLabel;
	private JPanel speedPanel;
	private JLabel pitchLabel;
	private JLabel volumeValueLabel;
	private JPanel pronunciationPanel;
	private JPanel spellingPanel;
	private JPanel addWordPanel;
	private JSlider volumeSlider;
	private JPanel volumePanel;
	private JTabbedPane tabs;
	private JLabel spellingLabel;
	private JButton addWordButton;
	private JButton nativeWordsButton;
	private JPanel vocabPanel;
	private JPanel nativeDialogsPanel;
	private JTextField pronunciationField;
	private JPanel testPanel;
	private JButton testButton;
	private JComboBox partOfSpeechCombo;
	private JTextField testText;
	private JComboBox voiceCombo;
	private JLabel voiceLabel;
	private JLabel pronunciationLabel;
	private JLabel volumeLabel;
	private JPanel rangePanel;
	private JPanel voiceSlidersPanel;
	private JLabel loadingLabel;
	private JTextField spellingField;
	private JLabel rangeValueLabel;
	private JSlider rangeSlider;
	private JPanel voicePropsPanel;
	private JComboBox removeCombo;
	private JButton removeButton;
	private JButton nativePropertiesButton;
	private JPanel voiceSelectPanel;
	private JPanel loadingPanel;
	private JPanel removePanel;
	private JLabel rangeLabel;
	/**
	 * Last result of listWords; it only feeds removeCombo.
	 */
	private Word[] words;
	private Synthesizer synthesizer;
	/**
	 * Refetched from the synthesizer by several handlers; the slider getters and sync methods read
	 * it directly.
	 */
	private SynthesizerProperties synthProperties;
	private SynthesizerModeDesc modeDesc;
	/**
	 * Parallel to voiceCombo: entry i is the voice shown at combo index i.
	 */
	private Voice[] voices;
	/**
	 * Starts true so voice-combo events are ignored until the first setSynthesizer call completes.
	 */
	private boolean updating = true;
}
