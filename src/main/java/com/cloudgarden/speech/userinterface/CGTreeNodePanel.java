package com.cloudgarden.speech.userinterface;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One row of the engine tree: the node's check box at the left edge (where SpeechEngineTree looks
 * for a press), then the icon and the label. A ticked node's label is bold.
 */
class CGTreeNodePanel extends JPanel {
	final JLabel label = new JLabel();

	CGTreeNodePanel(SpeechNode node) {
		super(new BorderLayout(2, 0));
		setOpaque(false);
		node.getCheckBox().setOpaque(false);
		// A hidden check box takes no space in a BorderLayout, so the label moves to the left
		// edge.
		node.getCheckBox().setVisible(node.isSelectable());
		add(node.getCheckBox(), BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
	}

	void setSelected(boolean selected) {
		// NodeRenderer sets the tree font just before this, so the style never builds up.
		label.setFont(label.getFont().deriveFont(selected ? Font.BOLD : Font.PLAIN));
	}
}
