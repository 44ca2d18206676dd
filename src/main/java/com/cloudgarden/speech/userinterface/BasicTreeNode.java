package com.cloudgarden.speech.userinterface;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base of the engine tree's nodes: the label shown for the node, the tick state, the header flag
 * and the hooks the tree calls. Only the root is given the tree; the other nodes find it through
 * their parents, so getTree is null until a node is attached.
 */
public class BasicTreeNode extends DefaultMutableTreeNode {
	String label;
	/**
	 * Package-private; NodeRenderer reads it to make the label bold.
	 */
	boolean nodeSelected;
	private boolean header;
	private SpeechEngineTree tree;

	public BasicTreeNode() {
	}

	public BasicTreeNode(String label) {
		this.label = label;
	}

	public SpeechEngineTree getTree() {
		// A parent that is not a BasicTreeNode ends the search, and the result is null.
		if (tree != null || !(getParent() instanceof BasicTreeNode))
			return tree;
		return ((BasicTreeNode) getParent()).getTree();
	}

	void setTree(SpeechEngineTree tree) {
		this.tree = tree;
	}

	/**
	 * Only selectable nodes show a check box and can be ticked.
	 */
	public boolean isSelectable() {
		return false;
	}

	public void handleSelection() {
	}

	/**
	 * Called before the node's children are shown.
	 */
	public void handleExpansion() {
	}

	public boolean isHeader() {
		return header;
	}

	/**
	 * A setter despite its name; it overloads the getter of the same name.
	 */
	public void isHeader(boolean header) {
		this.header = header;
	}

	/**
	 * Name of the node's icon resource, given to NodeRenderer.addImageIcon; none here.
	 */
	public String getIconName() {
		return null;
	}

	public String toString() {
		return label;
	}
}
