package com.cloudgarden.speech.userinterface;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeSelectionModel;

/**
 * Selection model of a SpeechEngineTree. Selecting a row only picks the node the panel's buttons
 * act on; ticking its check box is what chooses it (SpeechNode.setSelected).
 */
class CGTreeSelectionModel extends DefaultTreeSelectionModel {

	/**
	 * Behaves as a DefaultTreeSelectionModel; the tree argument is not stored.
	 */
	CGTreeSelectionModel(JTree tree) {
	}
}
