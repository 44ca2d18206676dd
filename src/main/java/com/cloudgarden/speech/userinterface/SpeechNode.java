/*
 * Tree node for speech objects that carries a check box and a CGTreeNodePanel. It keeps two
 * separate flags: an active flag that setActive changes, and the BasicTreeNode selection that
 * setSelected changes. A static field records the active node across all instances, and both
 * setters refresh the node in the tree model when a tree is attached.
 */
package com.cloudgarden.speech.userinterface;

import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SpeechNode
	extends BasicTreeNode
{
	public SpeechNode()
	{
	}

	public SpeechNode( String speechObjectName )
	{
		super( speechObjectName );
	}

	public void cleanup()
	{
	}

	void setActive( boolean b )
	{
		// Activating first deactivates the previous node, so at most one node is active;
		// deactivating leaves currentSelected unchanged.
		if ( b && currentSelected != null )
		{
			currentSelected.setActive( false );
		}
		if ( b )
		{
			currentSelected = this;
		}

		selected = b;
		if ( getTree() != null )
			( (DefaultTreeModel) getTree().getModel() ).nodeChanged( this );
	}

	private static SpeechNode currentSelected = null;

	boolean isSelected()
	{
		// Reports the flag set by setActive, not the nodeSelected flag written by setSelected.
		return selected;
	}

	JCheckBox getCheckBox()
	{
		return checkBox;
	}

	void setPanel( CGTreeNodePanel panel )
	{
		this.panel = panel;
	}

	CGTreeNodePanel getPanel()
	{
		return panel;
	}

	public void setSelected( boolean selected )
	{
		// Unselectable nodes ignore the call. Otherwise the check box and panel are updated
		// together, and handleSelection runs for true and for false before the tree selection
		// moves to this node.
		if ( !this.isSelectable() )
		{
			return;
		}
		// selection state kept by BasicTreeNode
		this.nodeSelected = selected;
		checkBox.setSelected( selected );
		panel.setSelected( selected );
		handleSelection();
		if ( getTree() != null )
		{
			getTree().setSelectionPath( new TreePath( getPath() ) );
			( (DefaultTreeModel) getTree().getModel() ).nodeChanged( this );
		}
	}

	private Vector items;
	private JCheckBox checkBox = new JCheckBox();
	private CGTreeNodePanel panel = null;
	private boolean selected;
}
