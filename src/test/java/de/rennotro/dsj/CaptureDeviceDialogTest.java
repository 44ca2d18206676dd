/*
 * Opens the capture device dialog on hand-built filter descriptions and works it from a helper
 * thread. That thread waits for the dialog, then operates its controls on the event thread.
 * showDialog blocks while the dialog is open, so the helper is started first; an error in the
 * helper is stored in a static field and rethrown by show once the dialog has closed. The test
 * checks that cancel gives null, and that open returns the chosen indices and writes the chosen
 * format and frame rate back into the pin.
 */
package de.rennotro.dsj;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The capture device dialog under Xvfb, driven through its own combo boxes, spinner and buttons. */
public class CaptureDeviceDialogTest {

	static DSFilterInfo.DSMediaFormat video(String fcc, int w, int h, float min, float max) {
		// Every video format is 16 bit, and the maximum rate is also the rate passed to
		// configureVideoType.
		DSFilterInfo.DSMediaFormat f = new DSFilterInfo.DSMediaFormat(0, DSJUtils.subTypeFromFCC(fcc), 1, min, max);
		f.configureVideoType(w, h, 16, max);
		return f;
	}

	static DSFilterInfo[][] devices() {
		DSFilterInfo.DSMediaFormat pcm = new DSFilterInfo.DSMediaFormat(1, DSJUtils.subTypeFromFCC("PCM"), 2, 0, 0);
		pcm.configureAudioType(44100, 16, 2, 4);
		// The video devices come first, two cameras with "cam B" offering two formats, followed by
		// one audio device.
		return new DSFilterInfo[][] {
			{new DSFilterInfo("cam A", "/dev/a", new DSFilterInfo.DSPinInfo[] {
				new DSFilterInfo.DSPinInfo("Capture", new DSMediaType[] {video("YUY2", 640, 480, 30, 30)})}),
			 new DSFilterInfo("cam B", "/dev/b", new DSFilterInfo.DSPinInfo[] {
				new DSFilterInfo.DSPinInfo("Capture", new DSMediaType[] {video("YUY2", 320, 240, 30, 30), video("MJPG", 1280, 720, 5, 15)})})},
			{new DSFilterInfo("mic", "/dev/m", new DSFilterInfo.DSPinInfo[] {new DSFilterInfo.DSPinInfo("Capture", new DSMediaType[] {pcm})})}};
	}

	/**
	 * Collects the controls in component order, which the test indexes by. Combo boxes and
	 * spinners are not entered, so their inner buttons and editors do not shift the indices.
	 */
	static void collect(Container c, Vector<Component> out) {
		for(Component k : c.getComponents()) {
			if(k instanceof JComboBox || k instanceof JSpinner || k instanceof AbstractButton) out.add(k);
			if(k instanceof Container && !(k instanceof JSpinner) && !(k instanceof JComboBox)) collect((Container)k, out);
		}
	}

	/** waits for the dialog, then runs the action on its controls in the event thread */
	static void onDialog(final Action action) {
		// The test thread is blocked inside showDialog, so a separate thread polls every 100 ms
		// for a showing JDialog.
		new Thread() {
			public void run() {
				try {
					JDialog d = null;
					while(d == null) {
						Thread.sleep(100);
						for(Window w : Window.getWindows()) if(w instanceof JDialog && w.isShowing()) d = (JDialog)w;
					}
					final Vector<Component> c = new Vector<Component>();
					collect(d.getContentPane(), c);
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							try {
								action.run(c);
							} catch(Throwable t) {
								// Cancel is pressed after storing the error, so showDialog returns
								// and show can rethrow the error instead of the test hanging.
								failure = t;
								button(c, "cancel").doClick();
							}
						}
					});
				} catch(Exception e) { failure = e; }
			}
		}.start();
	}

	interface Action { void run(Vector<Component> c); }

	/**
	 * Written by the helper thread, then read by show after showDialog returns.
	 */
	static Throwable failure;

	static int[] show(Frame parent, DSFilterInfo[][] dev) throws Throwable {
		int[] r = CaptureDeviceDialog.showDialog(parent, dev);
		if(failure != null) throw failure;
		return r;
	}

	static AbstractButton button(Vector<Component> c, String text) {
		for(Component k : c) if(k instanceof AbstractButton && text.equals(((AbstractButton)k).getText())) return (AbstractButton)k;
		return null;
	}

	@Test
	public void cancelGivesNullThenOpenGivesTheChoiceAndWritesItBack() throws Throwable {
		Frame parent = new Frame();
		DSFilterInfo[][] dev = devices();
		onDialog(new Action() { public void run(Vector<Component> c) { button(c, "cancel").doClick(); } });
		// Cancel must make showDialog return null.
		assertNull(show(parent, dev));

		onDialog(new Action() {
			public void run(Vector<Component> c) {
				// in order: video device, pin, fps, format, render audio, audio device, pin, format, open, cancel
				((JComboBox)c.get(0)).setSelectedIndex(1);
				assertEquals("MJPG 1280x720 16 bit 15.0 fps", ((JComboBox)c.get(3)).getItemAt(1));
				assertEquals("PCM 44100 Hz 16 bit 2 ch", ((JComboBox)c.get(7)).getItemAt(0));
				((JComboBox)c.get(3)).setSelectedIndex(1);
				JSpinner rate = (JSpinner)c.get(2);
				// Choosing the 5 to 15 fps MJPG format puts its maximum, 15, into the rate
				// spinner.
				assertEquals(15, rate.getValue());
				rate.setValue(10);
				button(c, "open").doClick();
			}
		});
		// Besides the returned indices, open must store format index 1 and the spinner's 10 fps in
		// the first pin of cam B.
		assertArrayEquals(new int[] {1, 0, 0}, show(parent, dev));
		DSFilterInfo.DSPinInfo pin = dev[0][1].getDownstreamPins()[0];
		assertEquals(1, pin.getPreferredFormat());
		assertEquals(10, pin.getPreferredFrameRate());
		parent.dispose();
	}
}
