package com.cloudgarden.speech;

import javax.speech.VocabManager;
import javax.speech.Word;

/**
 * The engine's lexicon: words are added, removed and looked up through the engine's native
 * lexicon calls.
 */
class CGVocabManager implements VocabManager {

	private CGEngine engine;

	CGVocabManager(CGEngine engine) {
		this.engine = engine;
	}

	public void addWord(Word word) {
		engine.addWord(word);
	}

	public void addWords(Word[] words) {
		// A null array throws. Words are added one at a time, so if one call throws, the earlier
		// words stay added.
		for (int i = 0; i < words.length; i++)
			addWord(words[i]);
	}

	public void removeWord(Word word) {
		engine.removeWord(word);
	}

	/**
	 * A null array throws, and if one call throws, the earlier words stay removed.
	 */
	public void removeWords(Word[] words) {
		for (int i = 0; i < words.length; i++)
			removeWord(words[i]);
	}

	/**
	 * A null written form lists every word the engine returns for an empty query.
	 */
	public Word[] getWords(String writtenForm) {
		return engine.getWords(writtenForm);
	}

	/**
	 * The engines report no problem words.
	 */
	public Word[] listProblemWords() {
		return new Word[0];
	}
}
