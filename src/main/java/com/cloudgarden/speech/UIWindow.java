package com.cloudgarden.speech;

import java.awt.Component;

/**
 * Stands for one of the engine's own dialogs (see the *_UI ids in CGEngineProperties). Making it
 * visible shows the dialog through the engine, on a thread of its own since the dialog is modal.
 */
class UIWindow extends Component {

	private CGEngine engine;
	private int which;

	UIWindow(CGEngine engine, int which) {
		this.engine = engine;
		this.which = which;
	}

	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			// Shown on a new thread, so a modal dialog does not block the caller, which is often
			// the AWT thread.
			new Thread() {
				public void run() {
					engine.displayUI(which);
				}
			}.start();
		}
	}
}
