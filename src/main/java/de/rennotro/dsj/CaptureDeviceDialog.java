/*
 * Builds and shows a modal Swing dialog for picking a video and an audio capture device, each with
 * an output pin and a format, plus a video frame rate, all drawn from a two-row array of filter
 * infos. The combo boxes are chained by action listeners. Choosing a device fills its pin list,
 * and choosing a pin fills its format list and the frame rate range. Changing a format or the rate
 * writes that choice back into the pin objects of the passed array, so the caller keeps those
 * preferences after the dialog closes. The static flags are shared by the button handlers, the
 * window listener and the return path.
 */
package de.rennotro.dsj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A basic modal configuration dialog for simple setup
 */
final class CaptureDeviceDialog {
	
	/**
	 * How the dialog was left; showDialog resets them for each call.
	 */
	static boolean cancelled = false, opened = false;
	/**
	 * Captured once when the class is initialized and restored after every showDialog call.
	 */
	private static LookAndFeel originalLookAndFeel = UIManager.getLookAndFeel();	
	

	/**
	 * Show the dialog
	 * @param parent parent component
	 * @param availableInputs two-dimensional array of all infos about all capdevs on the system
	 * @return indices of the selected video and audio device and 1 if audio should be rendered (else 0), or null if cancelled
	 */
	static int[] showDialog(Frame parent, final DSFilterInfo[][] availableInputs) {
		// Both flags are read only after the modal dialog returns, so this reset stops a previous
		// call's outcome from deciding this one.
		cancelled = opened = false;
		
		try {
			// If this look and feel cannot be loaded, the exception is ignored and the current
			// look and feel stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) { };
		
		// The true argument makes the dialog modal, so setVisible(true) further down blocks until
		// one of the handlers disposes it.
		final JDialog dialog = new JDialog(parent, " dsj - capture device configuration", true);
		
		dialog.getContentPane().setLayout(new BorderLayout());
		JPanel mTop = new JPanel(new BorderLayout());
		JPanel video = new JPanel(new BorderLayout()), audio;
		video.setBorder(new TitledBorder("Video"));
		// This one layout instance is shared by every column panel below. GridLayout keeps only
		// its row/column counts and gaps, so changing them here changes all of those panels.
		GridLayout gl = new GridLayout(0,1);
		gl.setVgap(5);
		gl.setHgap(5);
		final JComboBox vid_in = new JComboBox();
		JPanel vert = new JPanel(gl);
		vert.setBorder(new EmptyBorder(3,3,3,3));
		vert.add(vid_in);
		video.add("North", vert);
		
		JPanel bottom = new JPanel(new BorderLayout());
		JPanel horizL = new JPanel(gl);
		horizL.setBorder(new EmptyBorder(3,10,3,10));
		horizL.add(new JLabel("output pin", JLabel.CENTER));
		horizL.add(new JLabel("format", JLabel.CENTER));
		horizL.add(new JLabel("custom", JLabel.CENTER));
		
		bottom.add("West", horizL);
		
		JPanel horizR = new JPanel(gl);
		horizR.setBorder(new EmptyBorder(3,3,3,3));

		JPanel mhoriz = new JPanel(new BorderLayout());
		
		final JComboBox vid_out = new JComboBox();
		mhoriz.add("Center", vid_out);
		
		// Starting model of 15 within 5..30, step 1; the video pin listener replaces it with one
		// bounded by the chosen format.
		final JSpinner rate = new JSpinner(new SpinnerNumberModel(15, 5, 30, 1));
	    // The text field is made read-only, so the value changes only through the spinner arrows.
	    JTextField tf = ((JSpinner.DefaultEditor)rate.getEditor()).getTextField();
	    tf.getCaret().setVisible(false);
	    tf.setEditable(false);
	    tf.setDisabledTextColor(Color.black);
		JPanel spinner = new JPanel(new BorderLayout());
		spinner.add("West", new JLabel("  fps  "));
		spinner.add("Center", rate);
		
		mhoriz.add("East", spinner);

		horizR.add(mhoriz);
		final JComboBox vid_format = new JComboBox();
		horizR.add(vid_format);
		final JCheckBox render_audio = new JCheckBox("render DV/MPEG/Crossbar audio");
		render_audio.setFocusPainted(false);
		horizR.add(render_audio);
		
		bottom.add("Center", horizR);
		
		video.add("Center", bottom);
		
		mTop.add("Center", video);
		
		audio = new JPanel(new BorderLayout());
		audio.setBorder(new TitledBorder("Audio"));
		
		final JComboBox audio_in = new JComboBox();
		vert = new JPanel(gl);
		vert.setBorder(new EmptyBorder(3,3,3,3));
		vert.add(audio_in);
		audio.add("North", vert);
		
		bottom = new JPanel(new BorderLayout());
		horizL = new JPanel(gl);
		horizL.setBorder(new EmptyBorder(3,10,3,10));
		horizL.add(new JLabel("output pin", JLabel.CENTER));
		horizL.add(new JLabel("format", JLabel.CENTER));
		horizL.add(Box.createRigidArea(new Dimension(10,10)));
		
		bottom.add("West", horizL);
		
		horizR = new JPanel(gl);
		horizR.setBorder(new EmptyBorder(3,3,3,3));
		
		final JComboBox aud_out = new JComboBox();
		horizR.add(aud_out);
		final JComboBox aud_format = new JComboBox();
		horizR.add(aud_format);
		horizR.add(Box.createRigidArea(new Dimension(10,10)));
		
		bottom.add("Center", horizR);
		
		audio.add("Center", bottom);
		mTop.add("South", audio);
		dialog.getContentPane().add("North", Box.createRigidArea(new Dimension(150,10)));
		dialog.getContentPane().add("Center", mTop);
		
		JPanel buttons = new JPanel();
		
		JButton ok = new JButton("open");
		ok.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				// Marks the open choice before disposing; showDialog reads it after setVisible
				// returns, and the window listener uses it to skip cancelling.
				opened = true;
				dialog.setVisible(false);
				dialog.dispose();
			}
		});
		
		JButton cancel = new JButton("cancel");
		cancel.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				// Both device combos jump to their last entry. With an empty list,
				// getItemCount()-1 is -1, which clears the selection instead of throwing.
				vid_in.setSelectedIndex(vid_in.getItemCount()-1);
				audio_in.setSelectedIndex(audio_in.getItemCount()-1);
				dialog.setVisible(false);
				cancelled = true;
				dialog.dispose();
			}
		});
		
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add("South", buttons);

		
		// Row 0 holds video devices and row 1 audio devices, and combo indices match array
		// indices. The returned indices rely on that. The lists are filled before any listener is
		// attached, so selecting the first item here triggers nothing.
		for (int i = 0; i < availableInputs[0].length; i++) vid_in.addItem(availableInputs[0][i].getName());
		for (int i = 0; i < availableInputs[1].length; i++) audio_in.addItem(availableInputs[1][i].getName());

		vid_in.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				vid_out.removeAllItems();
				boolean AVpin = false;
				try {
					// For each output pin of the selected video device, the pin name is added and
					// its formats are scanned. A format with major type 2 or 3 sets AVpin, and the
					// break ends only that pin's format loop. Adding the first name selects it,
					// which fires the vid_out listener for that pin. If nothing is selected, the
					// -1 index throws, and the exception is swallowed.
					for (int out = 0; out < availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins().length; out++) {
						vid_out.addItem(availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[out].getName());
						for (int fCount = 0; fCount < availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[out].getFormats().length; fCount++) {
							DSMediaType mf = availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[out].getFormats()[fCount];
							if (mf.getMajorType() == 2 ||
								mf.getMajorType() == 3) {
								AVpin = true;
								break;
							}
						}
					}
					// Enabled when some pin had such a format, or when the device has a crossbar
					// with more than one output. For example, a crossbar with 2 outputs enables it
					// even when AVpin is false.
					render_audio.setEnabled(AVpin || (availableInputs[0][vid_in.getSelectedIndex()].getCrossBarInfo() != null &&
							availableInputs[0][vid_in.getSelectedIndex()].getCrossBarInfo().getCrossBarOutputs().length > 1));
				} catch (Exception e) { };
			}
		});

		
		audio_in.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				aud_out.removeAllItems();
				try {
					// Only pin names are listed. The first addItem selects the first pin and fires
					// the aud_out listener.
					for (int out = 0; out < availableInputs[1][audio_in.getSelectedIndex()].getDownstreamPins().length; out++) {
						aud_out.addItem(availableInputs[1][audio_in.getSelectedIndex()].getDownstreamPins()[out].getName());
					}
				} catch (Exception e) { };
			}
		});
		
		
		vid_out.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				// Disabled while repopulating. The vid_format and rate listeners return early when
				// it is disabled, so intermediate selections are not written back to the pin.
				vid_format.setEnabled(false);
				vid_format.removeAllItems();

				// This is -1 after removeAllItems. Indexing with it throws, and the outer catch
				// leaves the format list empty and disabled.
				int sel = vid_out.getSelectedIndex();
				try {
					for (int fCount = 0; fCount < availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[sel].getFormats().length; fCount++) {
						DSMediaType mf = availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[sel].getFormats()[fCount];
						vid_format.addItem(mf.getDisplayString());
					}
					// Restores the pin's stored format index. The vid_format listener this fires
					// does nothing because the combo is still disabled.
					vid_format.setSelectedIndex(availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[sel].getPreferredFormat());

					try {
						DSFilterInfo.DSMediaFormat df = (DSFilterInfo.DSMediaFormat)availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[vid_out.getSelectedIndex()].getFormats()[vid_format.getSelectedIndex()];
						// Integer bounds come from truncating the format's frame rate range, so
						// 7.5..30 becomes 7..30. Calling setValue fires the rate listener, which
						// returns because vid_format is still disabled.
						SpinnerNumberModel snm = new SpinnerNumberModel();
						snm.setMinimum(new Integer((int)df.getFrameRateRange()[0]));
						snm.setMaximum(new Integer((int)df.getFrameRateRange()[1]));
						rate.setModel(snm);
						// A positive stored rate wins. Otherwise the format's own rate is used,
						// and the vid_format listener stores -1 to request exactly that.
						if (availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[vid_out.getSelectedIndex()].getPreferredFrameRate() > 0) {
							rate.setValue(new Integer(availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[vid_out.getSelectedIndex()].getPreferredFrameRate()));
						}
						else rate.setValue(new Integer((int)df.getFrameRate()));
						rate.setToolTipText("min.: "+df.getFrameRateRange()[0]+", max.: "+df.getFrameRateRange()[1]);
						// Disabled when the range is a single value, such as 25..25.
						rate.setEnabled(df.getFrameRateRange()[0] < df.getFrameRateRange()[1]);
					
					} catch (Exception e) { e.printStackTrace(); };
					
					// Reached only when the pin and format lookups succeeded, so a failure leaves
					// the format combo disabled.
					vid_format.setEnabled(true);
				} catch (Exception e) { };
			}
		});

		aud_out.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				aud_format.setEnabled(false);
				aud_format.removeAllItems();

				int sel = aud_out.getSelectedIndex();
				// Clamped so that a cleared selection still reads the first pin; an empty pin
				// array then throws into the catch.
				if (sel < 0) sel = 0;
				try {
					for (int fCount = 0; fCount < availableInputs[1][audio_in.getSelectedIndex()].getDownstreamPins()[sel].getFormats().length; fCount++) {
						DSMediaType mf = availableInputs[1][audio_in.getSelectedIndex()].getDownstreamPins()[sel].getFormats()[fCount];
						aud_format.addItem(mf.getDisplayString());
					}
					aud_format.setSelectedIndex(availableInputs[1][audio_in.getSelectedIndex()].getDownstreamPins()[sel].getPreferredFormat());
					aud_format.setEnabled(true);
				} catch (Exception e) { };
			}
		});

		
		vid_format.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				// Ignores events caused by the programmatic refill in the vid_out listener.
				if (!vid_format.isEnabled()) return;

				try {
					availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[vid_out.getSelectedIndex()].setPreferredFormat(vid_format.getSelectedIndex());
					// Resetting to -1 makes the block below take the format's default rate. That
					// setValue fires the rate listener, now enabled, which stores the default as
					// the new preferred rate.
					availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[vid_out.getSelectedIndex()].setPreferredFrameRate(-1);
				} catch (Exception ex) { ex.printStackTrace(); };
				try {
					DSFilterInfo.DSMediaFormat df = (DSFilterInfo.DSMediaFormat)availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[vid_out.getSelectedIndex()].getFormats()[vid_format.getSelectedIndex()];
					SpinnerNumberModel snm = new SpinnerNumberModel();
					snm.setMinimum(new Integer((int)df.getFrameRateRange()[0]));
					snm.setMaximum(new Integer((int)df.getFrameRateRange()[1]));
					rate.setModel(snm);
					if (availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[vid_out.getSelectedIndex()].getPreferredFrameRate() > 0) {
						rate.setValue(new Integer(availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[vid_out.getSelectedIndex()].getPreferredFrameRate()));
					}
					else rate.setValue(new Integer((int)df.getFrameRate()));
					rate.setToolTipText("min.: "+df.getFrameRateRange()[0]+", max.: "+df.getFrameRateRange()[1]);
					rate.setEnabled(df.getFrameRateRange()[0] < df.getFrameRateRange()[1]);
				} catch (Exception ex) { ex.printStackTrace(); };
			}
		});
		
		aud_format.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				if (!aud_format.isEnabled()) return;
				try {
					// The audio format choice is written back to the selected audio pin.
					availableInputs[1][audio_in.getSelectedIndex()].getDownstreamPins()[aud_out.getSelectedIndex()].setPreferredFormat(aud_format.getSelectedIndex());
				} catch (Exception ex) { };
			}
		});
		
		//default selections
		vid_in.setSelectedIndex(0);
		// Together with the video default just above, this starts the listener chain, filling
		// pins, formats and the rate. Each row needs at least one entry, or setSelectedIndex(0)
		// throws.
		audio_in.setSelectedIndex(0);
		
		render_audio.addActionListener(new ActionListener() {
			// Toggling the checkbox either way moves the audio device selection to the last entry.
			public final void actionPerformed(ActionEvent ae) { audio_in.setSelectedIndex(audio_in.getItemCount()-1); }
		});
		
		rate.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				if (!vid_format.isEnabled()) return;
				try {
					// Stores the spinner value as the pin's preferred frame rate, parsed through
					// its string form into a float.
					availableInputs[0][vid_in.getSelectedIndex()].getDownstreamPins()[vid_out.getSelectedIndex()].setPreferredFrameRate(Float.parseFloat(rate.getValue().toString()));
				} catch (Exception ex) { ex.printStackTrace(); };
			}
		});
		
		
		// The dialog must be packed before centering, because the position math uses its final
		// width and height.
		dialog.pack();
		
		if (!parent.isVisible()) {
			// When the parent is hidden, the dialog is centered on the screen.
			dialog.setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2 - dialog.getWidth()/2),
					(int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2 - dialog.getHeight()/2));
		}
		else {
			// Centered on the parent. For example, a parent at x=100 with width 800 and a dialog
			// of width 400 gives x=100+(400-200)=300. The parent must not be null.
			dialog.setLocation(parent.getX()+(parent.getWidth()/2 - dialog.getWidth()/2),
					parent.getY()+(parent.getHeight()/2 - dialog.getHeight()/2));
		}
		
		dialog.setResizable(false);
		
		dialog.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent we) {
				// Closing the window counts as cancel unless open was already pressed.
				if (opened) return;
				else cancelled = true;
			}
		});

		// Blocks here until a button handler disposes the dialog or the window is closed.
		dialog.setVisible(true);
		
		try {
			UIManager.setLookAndFeel(originalLookAndFeel);
		} catch (Exception e) { };
		
		// Null for both the cancel button and closing the window.
		if (cancelled) return null;
		
		
		// Video index, audio index, then 1 or 0 for the render checkbox; both indices are -1 if
		// nothing is selected.
		int[] ret = new int[] {vid_in.getSelectedIndex(), audio_in.getSelectedIndex(), render_audio.isSelected() ? 1 : 0};
		
		return ret;
	}

}
