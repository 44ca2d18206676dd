package com.cloudgarden.speech;

import java.util.Vector;

import javax.speech.Fields;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarEvent;
import javax.speech.recognition.GrammarListener;
import javax.speech.recognition.Recognizer;

/**
 * Common base of CGRuleGrammar and CGDictationGrammar: name, owning recognizer, enabled and
 * active state, activation mode (900 recognizer focus, 901 recognizer modal, 902 global), and the
 * grammar's own grammar listeners.
 */
abstract class CGGrammar implements Grammar {

	protected CGRecognizer recognizer;
	protected boolean grammarEnabled = true;
	private String name;
	private boolean active = false;
	/**
	 * Created on the first addGrammarListener.
	 */
	private Vector grammarListeners;

	CGGrammar(String name, CGRecognizer recognizer) {
		this.name = name;
		this.recognizer = recognizer;
	}

	public String getName() {
		return name;
	}

	public Recognizer getRecognizer() {
		return recognizer;
	}

	/**
	 * Takes effect at the next commitChanges.
	 */
	public void setEnabled(boolean enabled) {
		// Only the flag changes here; the native grammar keeps its old state until a commit.
		grammarEnabled = enabled;
	}

	public boolean isEnabled() {
		return grammarEnabled;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * No grammar event is fired here; callers fire 201 or 202 themselves.
	 */
	void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Nothing sets another mode.
	 */
	public int getActivationMode() {
		return Fields.gr_RECOGNIZER_FOCUS;
	}

	/**
	 * Results go to the recognizer's and the result's own listeners; a grammar has none of its
	 * own.
	 */
	Vector getResultListeners() {
		return null;
	}

	public void addGrammarListener(GrammarListener listener) {
		if (grammarListeners == null)
			grammarListeners = new Vector();
		grammarListeners.addElement(listener);
	}

	/**
	 * Tells the grammar listeners of event 200 (changes committed), 201 (activated) or 202
	 * (deactivated), later and in order, like the engine's other events.
	 */
	void fireGrammarEvent(final int id) {
		// Until the first listener is added nothing is posted.
		if (grammarListeners == null)
			return;
		// The copy fixes who hears this event, so adding a listener after this call has no effect
		// on it. It also means the vector is never iterated while it is being changed.
		final Vector listeners = (Vector) grammarListeners.clone();
		// The event is made now but delivered later, on the engine's event thread.
		final GrammarEvent event = new GrammarEvent(this, id);
		CGEngine.postRunnable(new Runnable() {
			public void run() {
				for (int i = 0; i < listeners.size(); i++) {
					GrammarListener gl = (GrammarListener) listeners.elementAt(i);
					// Ids other than 200, 201 and 202 reach no listener method.
					switch (id) {
						case Fields.grev_GRAMMAR_CHANGES_COMMITTED: gl.grammarChangesCommitted(event); break;
						case Fields.grev_GRAMMAR_ACTIVATED: gl.grammarActivated(event); break;
						case Fields.grev_GRAMMAR_DEACTIVATED: gl.grammarDeactivated(event); break;
					}
				}
			}
		});
	}
}
