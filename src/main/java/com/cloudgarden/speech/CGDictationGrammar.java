/*
 * Adapts the CGGrammar base to the dictation grammar interface and adds behaviour only for
 * context, where word arrays are flattened into strings for the recognizer field it inherits.
 */
package com.cloudgarden.speech;

import javax.speech.VocabManager;
import javax.speech.recognition.DictationGrammar;

/**
 * Word-list methods throw and point callers to the VocabManager; context calls are passed to
 * the recognizer.
 */
class CGDictationGrammar extends CGGrammar implements DictationGrammar{

		VocabManager vocabManager;

		public CGDictationGrammar(String name, CGRecognizer rec){
			super(name,rec);
		}


		/**
		 * These four methods throw unchecked exceptions, so callers compiled against the interface
		 * get no warning until run time.
		 */
		public void addWord(String word) {
			throw new RuntimeException("Use the VocabManager.addWord method instead");
		}

		public String[] listAddedWords() {
			throw new RuntimeException("Use the VocabManager.getWords method instead");
		}

		public String[] listRemovedWords() {
			throw new RuntimeException("Use the VocabManager.getWords method instead");
		}

		public void removeWord(String word) {
			throw new RuntimeException("Use the VocabManager.removeWord method instead");
		}

		public void setContext(String preceding, String following) {
			recognizer.setContext(preceding,following);
		}

		public void setContext(String[] preceding, String[] following) {
			// Each word is followed by one space, so {"the","big"} becomes "the big " and a null
			// array becomes an empty string.
			String precedingString = "";
			if (preceding != null){
				for (int i=0;i<preceding.length;i++){
					precedingString+= preceding[i]+" ";
				}
			}
			
			String followingString = "";
			if (following != null){
				for (int i=0;i<following.length;i++){
					followingString+= following[i]+" ";
				}
			}
			setContext(precedingString,followingString);
		}
}
