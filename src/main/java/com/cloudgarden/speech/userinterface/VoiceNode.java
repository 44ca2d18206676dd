/*
 * Wraps a speech Voice and its SynthesizerModeDesc as a selectable tree node. When selected, it
 * hands both to its tree through handleSelection.
 */
package com.cloudgarden.speech.userinterface;

import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;

class VoiceNode extends SpeechNode {
	private Voice voice;
	private SynthesizerModeDesc modeDesc;
	private static VoiceNode selectedNode = null;

	static {
		NodeRenderer.addImageIcon("voice.gif");
	}
	public String getIconName(){
		return "voice.gif";
	}
	public VoiceNode(String s) {
		super(s);
	}

	public VoiceNode(Voice voice, SynthesizerModeDesc desc) {
		this.voice = voice;
		this.modeDesc = desc;
		// label comes from BasicTreeNode; it is set directly because this constructor does not call
		// super(s).
		label = voice.getName();
	}

	public SynthesizerModeDesc getDesc() {
		return modeDesc;
	}

	public Voice getVoice() {
		return voice;
	}

	public boolean isSelectable() {
		return true;
	}
	public void setSelected(boolean selected) {
		// Selecting this node first deselects the node recorded in the shared static field, then
		// records this node there.
		if (selectedNode != null && selected) selectedNode.setSelected(false);
		selectedNode = this;
		super.setSelected(selected);
	}
	public void handleSelection() {
		// Nodes built from a plain label have no modeDesc, so selecting them does nothing.
		if (modeDesc == null ||
				getTree() == null) return;
		getTree().setVoice(voice);
		getTree().setSynthesizerModeDesc(modeDesc);
	}
}
