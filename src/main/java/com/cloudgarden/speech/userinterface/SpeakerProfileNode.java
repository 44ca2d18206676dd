/*
 * Tree node for one speaker profile of a recognizer mode. When selected, handleSelection passes
 * its profile and mode to the owning SpeechEngineTree, whose getters expose them. A static field
 * remembers the last selected node, so selecting a node deselects the previous one.
 */
package com.cloudgarden.speech.userinterface;

import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.SpeakerProfile;

class SpeakerProfileNode
	extends SpeechNode
{
	private SpeakerProfile profile;
	private RecognizerModeDesc modeDesc;
	private RecognizerNode recognizerNode;
	private static SpeakerProfileNode selectedNode = null;
	static {
		NodeRenderer.addImageIcon("profile.gif");
	}

	public String getIconName() {
		return "profile.gif";
	}

	public SpeakerProfileNode(String label) {
		super(label);
	}

	public SpeakerProfileNode(SpeakerProfile p, RecognizerModeDesc desc, RecognizerNode r) {
		profile = p;
		modeDesc = desc;
		recognizerNode = r;
		// A null profile gives a placeholder node labelled "No Profiles".
		if (p != null)
			label = "Profile: " + p.getName();
		else
			label = "No Profiles";
	}

	public RecognizerModeDesc getDesc() {
		return modeDesc;
	}

	public Recognizer getRecognizer() {
		return recognizerNode.getRecognizer();
	}

	public SpeakerProfile getProfile() {
		return profile;
	}

	public boolean isSelectable() {
		return true;
	}
	
	public void setSelected (boolean selected) {
		// The previous node is cleared only when this one becomes selected; the static field is
		// then pointed at this node.
		if (selectedNode != null && selected) {
			selectedNode.setSelected(false);
		}
		selectedNode = this;
		super.setSelected(selected);
	}	

	public void handleSelection() {
		if (getTree() != null) {
			getTree().setProfile(profile);
			getTree().setRecognizerModeDesc(modeDesc);
		}
	}

}
