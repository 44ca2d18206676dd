package com.cloudgarden.speech.userinterface;

import javax.speech.Central;
import javax.speech.Engine;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.SpeakerProfile;
import javax.swing.tree.DefaultTreeModel;

/**
 * Shows a recognizer in the tree, with its speaker profiles as children; they are listed from the
 * engine when the node is first expanded, or updated.
 */
public class RecognizerNode extends SpeechNode {
	private RecognizerModeDesc modeDesc;
	private Recognizer recognizer;
	private boolean profilesListed;

	static {
		NodeRenderer.addImageIcon("recognizer.gif");
	}

	public String getIconName() {
		return "recognizer.gif";
	}

	public RecognizerNode(String name) {
		super(name);
	}

	public RecognizerNode(RecognizerModeDesc modeDesc) {
		this.modeDesc = modeDesc;
		// The locale name is given in the default locale.
		label = modeDesc.getModeName() + ", " + modeDesc.getLocale().getDisplayName();
		// stands in for the profiles until they are listed, so the node can be expanded
		add(new SpeakerProfileNode("Profiles..."));
	}

	public RecognizerModeDesc getDesc() {
		return modeDesc;
	}

	/**
	 * The allocated recognizer of this mode, made on first use; a test deallocates it at its end,
	 * so it is allocated again here. Null if it cannot be made.
	 */
	public Recognizer getRecognizer() {
		try {
			if (recognizer == null)
				recognizer = Central.createRecognizer(modeDesc);
			// A recognizer already made is reused; only a deallocated one is allocated again.
			if (recognizer.testEngineState(Engine.DEALLOCATED))
				recognizer.allocate();
			// allocate may return before the engine is allocated, so this waits.
			recognizer.waitEngineState(Engine.ALLOCATED);
		} catch (Exception e) {
			// Failures are only printed; the result may then be null or not yet allocated.
			e.printStackTrace();
		}
		return recognizer;
	}

	/**
	 * Lists the engine's speaker profiles as this node's children ("No Profiles" if none).
	 */
	public void updateProfiles() {
		// Asks the engine's own mode description, which lists the engine's profiles once it is
		// allocated.
		SpeakerProfile[] profiles = ((RecognizerModeDesc) getRecognizer().getEngineModeDesc()).getSpeakerProfiles();
		profilesListed = true;
		removeAllChildren();
		for (int i = 0; profiles != null && i < profiles.length; i++)
			add(new SpeakerProfileNode(profiles[i], modeDesc, this));
		// A profile node holding null stands for "No Profiles".
		if (getChildCount() == 0)
			add(new SpeakerProfileNode(null, modeDesc, this));
		// The tree is only refreshed once the node is attached to one.
		if (getTree() != null)
			((DefaultTreeModel) getTree().getModel()).nodeStructureChanged(this);
	}

	public void handleExpansion() {
		// A node made from a name alone has no mode, so it never lists profiles.
		if (modeDesc != null && !profilesListed)
			updateProfiles();
	}

	public void cleanup() {
		try {
			// Skipped when the recognizer was never made or is already deallocated.
			if (recognizer != null && !recognizer.testEngineState(Engine.DEALLOCATED))
				recognizer.deallocate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
