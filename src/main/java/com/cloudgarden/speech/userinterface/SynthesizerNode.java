/*
 * Tree node for one synthesizer mode, with one VoiceNode child per voice in its mode description,
 * or a single "No Voices" child when the description has no voice array. When the node is
 * selected, handleSelection passes the description to the tree, and selectVoice marks matching
 * voice children selected and all others unselected.
 */
package com.cloudgarden.speech.userinterface;

import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;

public class SynthesizerNode
	extends SpeechNode
{
	static
	{
		NodeRenderer.addImageIcon( "synthesizer.gif" );
	}

	public String getIconName()
	{
		return "synthesizer.gif";
	}

	public SynthesizerNode( String name )
	{
		super( name );
	}

	public void handleSelection()
	{
		// Runs from SpeechNode.setSelected; a node built from a bare name has no modeDesc, so this
		// does nothing.
		if ( modeDesc != null && getTree() != null )
			getTree().setSynthesizerModeDesc( modeDesc );
	}

	public SynthesizerNode( SynthesizerModeDesc modeDesc )
	{
		// modeDesc is set before any voices are added because addVoice hands it to each VoiceNode.
		// A mode named X with locale en_US gives the label "X, English (United States)".
		this.modeDesc = modeDesc;
		this.label = modeDesc.getModeName() + ", " + modeDesc.getLocale().getDisplayName();
		Voice vs[] = modeDesc.getVoices();
		if ( vs != null )
		{
			for ( int i = 0; i < vs.length; i++ )
			{
				addVoice( vs[i] );
			}
		}
		else
		{
			addVoice( null );
		}
	}

	public SynthesizerModeDesc getDesc()
	{
		return modeDesc;
	}

	public void selectVoice( Voice voice )
	{
		// Children that are not VoiceNodes are skipped, and each VoiceNode's voice is compared
		// with equals.
		for ( int i = 0; i < getChildCount(); i++ )
		{
			if ( getChildAt( i ) instanceof VoiceNode )
			{
				VoiceNode vn = (VoiceNode) getChildAt( i );
				Voice v = vn.getVoice();
				if ( v.equals( voice ) )
				{
					vn.setSelected( true );
				}
				else
				{
					vn.setSelected( false );
				}
			}
		}
	}

	public void addVoice( Voice voice )
	{
		if ( voice == null )
		{
			this.add( new VoiceNode( "No Voices" ) );
		}
		else
		{
			this.add( new VoiceNode( voice, modeDesc ) );
		}
	}

	private SynthesizerModeDesc modeDesc;
}
