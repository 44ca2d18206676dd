/*
 * Swing tree that lists speech engines under one root node. showFlags bits decide whether a
 * recognizer header, a synthesizer header or both are filled from Central's available engines,
 * filtered by the optional mode descriptors. Clicks on a node's check box area, or the space key,
 * select a node, and expanding a node calls its handleExpansion. Nodes record the chosen profile,
 * recognizer mode, synthesizer mode and voice through the protected setters; the owner reads them
 * through the public getters. cleanup forwards to each engine node.
 */
package com.cloudgarden.speech.userinterface;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.speech.Central;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.SpeakerProfile;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree control to display recognizers; 
 * Can also display synthesizer nodes.
 *
 */
public class SpeechEngineTree
	extends JTree {

	private RecognizerNode recognizersNode;
	private RecognizerModeDesc recognizerMode;
	private SynthesizerNode synthesizersNode;
	private SynthesizerModeDesc synthesizerMode;
	private SpeechNode rootNode;

	private SpeechNode selectedNode;
	private RecognizerModeDesc recognizerModeDesc;
	private SpeakerProfile profile;
	private SynthesizerModeDesc synthesizerModeDesc;
	private Voice voice;
	/**
	 * Bit flags to combine with OR; for example, 3 shows both synthesizers and recognizers.
	 */
	public static final int SHOW_SYNTHESIZERS = 1;
	public static final int SHOW_RECOGNIZERS = 2; 
	private int showFlags;

	/**
	 * With null descriptors, Central lists every available engine of each kind.
	 */
	public SpeechEngineTree(int flags) {
		this(flags, null, null);
	}
	
	public SpeechEngineTree(int flags, RecognizerModeDesc rm, SynthesizerModeDesc sm) {
		super();
		
		recognizerMode = rm;
		synthesizerMode = sm;
		showFlags = flags;
		
		setFont(new Font("Tahoma", Font.PLAIN, 10));
		setDoubleBuffered(true);
		setAutoscrolls(true);
		setScrollsOnExpand(true);
		// The custom selection model is limited to one selected path at a time.
		setSelectionModel(new CGTreeSelectionModel(this));
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		initTree();
	}

	/**
	 * The casts hold because initTree adds only RecognizerNode and SynthesizerNode children under
	 * these headers.
	 */
	public void cleanup() {
		if (recognizersNode != null)
			for(int i=0; i < recognizersNode.getChildCount(); i++)  {
				((RecognizerNode)recognizersNode.getChildAt(i)).cleanup();	
			}
		if (synthesizersNode != null)
			for (int i = 0; i < synthesizersNode.getChildCount(); i++) {
				((SynthesizerNode) synthesizersNode.getChildAt(i)).cleanup();
			}
	}

	/**
	 * Prefers the last component of the current selection path when it is a SpeechNode and caches
	 * it. Otherwise it returns the cached node, which setSelectedNode may also have set.
	 */
	public SpeechNode getSelectedNode() {
		TreePath path = getSelectionPath();
		
		if (path == null) {
			return selectedNode;
		}
		Object node = path.getLastPathComponent();
		if (!(node instanceof SpeechNode)) {
			return selectedNode;
		}
		selectedNode = (SpeechNode) node;
		return selectedNode;
	}
	
	/**
	 * Marks the node selected and caches it, so getSelectedNode returns it while the tree has no
	 * usable selection path.
	 */
	public void setSelectedNode(SpeechNode newNode) {
		newNode.setSelected(true);
		selectedNode = newNode;
	}

	private void initTree() {
		rootNode = new SpeechNode("Speech Engines");
		rootNode.setTree(this);
		setModel(new DefaultTreeModel(rootNode));
		setCellRenderer(new NodeRenderer());

		putClientProperty("JTree.lineStyle", "Angled");

		Runnable initTreeMainRunnable = new Runnable() {
			public void run() {
				RecognizerNode lastRecoNode = null;
				SynthesizerNode lastSynthNode = null;
				// Bit test; for example, flags of 1 skip this block and create no recognizer
				// header.
				if ((showFlags & SHOW_RECOGNIZERS) != 0) {
					recognizersNode = new RecognizerNode("Recognizers");
					recognizersNode.isHeader(true);
					rootNode.add(recognizersNode);
					Vector engines = Central.availableRecognizers(recognizerMode);
					for (int i = 0; i < engines.size(); i++) {
						RecognizerModeDesc origDesc = (RecognizerModeDesc) engines.elementAt(i);
	
						// copy of the mode marked as not running and without profiles
						RecognizerModeDesc desc = new RecognizerModeDesc(
							origDesc.getEngineName(),
							origDesc.getModeName(),
							origDesc.getLocale(),
							Boolean.FALSE,
							origDesc.isDictationGrammarSupported(),
							null);
		
						// Each node is built from the copied descriptor, not from the one Central
						// returned.
						RecognizerNode reco = new RecognizerNode(desc);
						addRecognizerNode(reco);
						lastRecoNode = reco;
					}
				}
				if ((showFlags & SHOW_SYNTHESIZERS) != 0) {
					synthesizersNode = new SynthesizerNode("Synthesizers");
					synthesizersNode.isHeader(true);
					rootNode.add(synthesizersNode);

					Vector engines = Central.availableSynthesizers(synthesizerMode);
					for (int i = 0; i < engines.size(); i++) {
						SynthesizerModeDesc desc = (SynthesizerModeDesc) engines.elementAt(i);
						SynthesizerNode synth = new SynthesizerNode(desc);
						addSynthesizerNode(synth);
						lastSynthNode = synth;
					}
				}
		
				// Scrolling to the synthesizers runs last, so when both kinds are shown that is
				// where the view ends up.
				if (lastRecoNode != null)
					scrollPathToVisible(new TreePath(lastRecoNode.getPath()));
				if (lastSynthNode != null)
					scrollPathToVisible(new TreePath(lastSynthNode.getPath()));
			}
		};
		// Runs on the calling thread, so all engine nodes exist when the constructor returns.
		initTreeMainRunnable.run();

		MouseAdapter ml = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				TreePath path = getPathForLocation(x, y);
				if (path == null)
					return;

				Object node = path.getLastPathComponent();
				if (node == null || !(node instanceof SpeechNode))
					return;
				SpeechNode speechNode = (SpeechNode) node;

				int row = getRowForPath(path);
				Rectangle r = getRowBounds(row);
				int nodeStart = r.x;
				// A hit means the click's offset from the row start is less than the check box
				// width; for a row at x=20 with a 16-pixel box, x=30 gives 10 and selects the
				// node, while x=40 does not.
				boolean checkHit = (e.getX() - nodeStart < speechNode.getCheckBox().getWidth());
				if (checkHit)
					setSelectedNode(speechNode);
			}
		};
		addMouseListener(ml);

		KeyListener kl = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				SpeechNode node = getSelectedNode();
				if (node == null)
					return;
				int keyCode = e.getKeyCode();
				switch(keyCode) {
				// Space re-selects the current node through setSelectedNode; other keys do
				// nothing.
				case KeyEvent.VK_SPACE :
					setSelectedNode(node);
				default:
				}
			}
		};
		addKeyListener(kl);

		TreeSelectionListener tsl = new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
			}
		};
		addTreeSelectionListener(tsl);

		// Expansion is handed to the node itself before the tree shows its children.
		TreeWillExpandListener twl = new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				TreePath path = e.getPath();
				TreeNode node = (TreeNode) path.getLastPathComponent();
				if (node instanceof SpeechNode) {
					((SpeechNode) node).handleExpansion();
				}
			}
			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		};
		addTreeWillExpandListener(twl);
	}


	static long markTime = 0;
	static int markCount = 0;
	/**
	 * Prints the milliseconds since the previous mark with a running count; mark(true) resets both
	 * and prints "MARK (0) 0".
	 */
	protected static void mark(boolean start) {
		if (start) {
			markTime = System.currentTimeMillis();
			markCount = 0;
		}
		long newTime = System.currentTimeMillis();
		System.out.println("MARK (" + (markCount++) + ") " + (newTime - markTime));
		markTime = newTime;
	}

	/**
	 * Requires recognizersNode, which exists only when SHOW_RECOGNIZERS was set.
	 */
	protected void addRecognizerNode(RecognizerNode newRecognizer) {
		recognizersNode.add(newRecognizer);		
	}


	protected void addSynthesizerNode(SynthesizerNode newSynthesizer) {
		synthesizersNode.add(newSynthesizer);		
	};	

	public SpeakerProfile getProfile() {
		return profile;
	}

	/**
	 * Called by nodes, for example SpeakerProfileNode.handleSelection, to record the user's
	 * choice.
	 */
	protected void setProfile(SpeakerProfile profile) {
		this.profile = profile;
	}

	public RecognizerModeDesc getRecognizerModeDesc() {
		return recognizerModeDesc;
	}

	protected void setRecognizerModeDesc(RecognizerModeDesc modeDesc) {
		this.recognizerModeDesc = modeDesc;
	}

	public SynthesizerModeDesc getSynthesizerModeDesc() {
		return synthesizerModeDesc;
	}

	protected void setSynthesizerModeDesc(SynthesizerModeDesc modeDesc) {
		this.synthesizerModeDesc = modeDesc;
	}

	public Voice getVoice() {
		return voice;
	}

	protected void setVoice(Voice voice) {
		this.voice = voice;
	}
}
