/*
 * Shows a centred window with a message label above a progress bar. Callers update it through
 * setProgress and setMessage. The constructor builds and packs the components before centring, so
 * the packed size is known when the position is computed. Closing the window ends the whole
 * process.
 */
package com.cloudgarden.speechapps.voicepad;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ProgressWindow extends JFrame {
	private JPanel panel;
	private JProgressBar progressBar;
	private JLabel messageLabel;

	public ProgressWindow () {
		buildComponents();
		// Center
		Toolkit kit = Toolkit.getDefaultToolkit();
		int screenWidth = kit.getScreenSize().width;
		int screenHeight = kit.getScreenSize().height;
		// Centres the window using the size from pack(). For example, on a 1920-pixel-wide screen
		// a 300-pixel-wide window gets x = (1920 - 300) / 2 = 810.
		setLocation( (screenWidth-getSize().width)/2 , (screenHeight-getSize().height)/2 );
	}

	public void setProgress(int progress) {
		progressBar.setValue(progress);
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	private void buildComponents () {
		panel = new JPanel();
		progressBar = new JProgressBar();
		messageLabel = new JLabel();
		this.addWindowListener (new WindowAdapter () {
			public void windowClosing (WindowEvent evt) {
				exit (evt);
			}
		});
		panel.setLayout (new BorderLayout (20, 20));
		panel.setBackground (new Color (153, 153, 255));
		panel.setBorder (new EmptyBorder (new Insets (50, 50, 50, 50)));
		panel.setPreferredSize (new Dimension (300, 160));
		progressBar.setBackground (new Color (255, 255, 255));
		progressBar.setFont (new Font ("Tahoma", Font.PLAIN, 12));
		progressBar.setForeground (new Color (51, 51, 255));
		progressBar.setStringPainted (true);
		panel.add (progressBar, BorderLayout.SOUTH);
		messageLabel.setFont (new Font ("Tahoma", Font.PLAIN, 12));
		messageLabel.setForeground (new Color (255, 255, 255));
		messageLabel.setHorizontalAlignment (SwingConstants.CENTER);
		// This initial text gives the label a width before pack() sizes the frame. setMessage
		// replaces it later.
		messageLabel.setText ("IIIIIIIIIIIIIIIIIIIIIIIIIIII");
		panel.add (messageLabel, BorderLayout.CENTER);
		this.getContentPane().add (panel, BorderLayout.CENTER);
		this.pack();
	}

	/**
	 * Exits the JVM with status 0, not just this window, so any other open windows close too.
	 */
	final void exit (WindowEvent evt) {
		System.exit (0);
	}

	public static void main (String[] args) {
		new ProgressWindow().show();
	}

}
