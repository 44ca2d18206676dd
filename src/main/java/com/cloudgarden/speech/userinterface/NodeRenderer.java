package com.cloudgarden.speech.userinterface;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws each SpeechNode as its CGTreeNodePanel (made on the node's first showing): check box,
 * the icon named by getIconName, the label; the tree's selected row is highlighted.
 */
class NodeRenderer extends DefaultTreeCellRenderer {
	private static HashMap icons = new HashMap();

	/**
	 * Loads an icon that lies beside this class, for the nodes whose getIconName gives fileName.
	 */
	static void addImageIcon(String fileName) {
		// A file that is not found makes the ImageIcon constructor throw, during the node class's
		// static initializer.
		icons.put(fileName, new ImageIcon(NodeRenderer.class.getResource(fileName)));
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		SpeechNode node = (SpeechNode) value;
		// The panel is made once per node and reused at every paint, so the node's own check box
		// stays in it.
		if (node.getPanel() == null)
			node.setPanel(new CGTreeNodePanel(node));
		CGTreeNodePanel panel = node.getPanel();
		panel.label.setFont(tree.getFont());
		panel.setSelected(node.nodeSelected);
		// A null or unregistered icon name finds nothing, and the label shows no icon.
		panel.label.setIcon((Icon) icons.get(node.getIconName()));
		panel.label.setText(node.toString());
		// The background is only painted for the selected row.
		panel.label.setOpaque(sel);
		panel.label.setBackground(getBackgroundSelectionColor());
		panel.label.setForeground(sel ? getTextSelectionColor() : getTextNonSelectionColor());
		return panel;
	}
}
