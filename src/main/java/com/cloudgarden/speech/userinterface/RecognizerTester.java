/*
 * Runs a timed speech recognition test on a background thread. testProfile stores the recognizer,
 * clears the end flag and starts runTest. runTest allocates the engine, selects the speaker
 * profile, enables either the dictation grammar or a two-rule grammar, commits, then waits on lock
 * until a 20-second timer thread or stopTest sets ended. The listener fields report engine, audio
 * and result events through log, which appends to a Swing text area on the event thread. Each
 * accepted result is examined on its own thread. After the wait, the grammars are removed, the
 * engine is deallocated and the listeners are detached.
 */
package com.cloudgarden.speech.userinterface;

import com.cloudgarden.speech.CGResult;

import java.applet.AudioClip;
import java.awt.Rectangle;
import java.util.Date;
import java.util.Locale;

import javax.speech.Engine;
import javax.speech.EngineAdapter;
import javax.speech.EngineEvent;
import javax.speech.EngineStateError;
import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.FinalDictationResult;
import javax.speech.recognition.FinalResult;
import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerAdapter;
import javax.speech.recognition.RecognizerAudioAdapter;
import javax.speech.recognition.RecognizerAudioEvent;
import javax.speech.recognition.RecognizerEvent;
import javax.speech.recognition.RecognizerProperties;
import javax.speech.recognition.ResultAdapter;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultStateError;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleToken;
import javax.speech.recognition.SpeakerProfile;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/*
 * A class which runs a simple recognition test. If a DictationGrammar is supported
 * and requested then use that, otherwise falls back to RuleGrammar
 * 
 */
class RecognizerTester {
	/**
	 * Set by testProfile; stopTest uses it as a sign that a test was started, and the result
	 * handler pauses and resumes it around audio playback.
	 */
	Recognizer recognizer;
	/**
	 * Monitor shared by runTest's wait, the 20-second timer thread and stopTest; notify wakes the
	 * one thread waiting in runTest.
	 */
	Object lock = new Object();
	/** Set when the 20 seconds are up or the test is stopped; guarded by lock. */
	boolean ended;
	/**
	 * When true, each accepted result's recorded audio, from its first to its last reported token,
	 * is played back while recognition is paused.
	 */
	boolean playAudio = true;

	EngineAdapter engineListener = new EngineAdapter() {
		public void engineAllocated(EngineEvent e) {
			log("engineAllocated " + e.getSource());
		}
		
		public void engineDeallocated(EngineEvent e) {
			log("engineDeallocated " + e.getSource());
		}
	};

	/**
	 * Logs interim guesses, and for each accepted result prints its grammar, token timing,
	 * alternatives and a possible correction.
	 */
	ResultAdapter resultListener = new ResultAdapter() {
		public void resultUpdated(ResultEvent e) {
			log("guessing... " + e.getSource());
		}
		
		// Prints the token start and the current time as minute:second, and the token length in
		// seconds as (end - start) / 1000.0; for example, a 1500 ms span prints 1.5.
		private void printTokenTimes(ResultToken aToken) {
			Date tokenTime = new Date(aToken.getStartTime());
			Date currTime = new Date(System.currentTimeMillis());
			System.out.println("Result start = "+tokenTime.getMinutes()+":"+tokenTime.getSeconds()+
			  ", length = "+((aToken.getEndTime()-aToken.getStartTime())/1000.0)+
			  ", now="+currTime.getMinutes()+":"+currTime.getSeconds());
		}

		public void resultAccepted(ResultEvent e) {
			log("ACCEPTING " + e.getSource());
			final FinalResult r = (FinalResult)e.getSource();
			// The work runs on a new thread started below, so the listener returns at once while
			// audio plays and output is printed.
			Runnable test = new Runnable() {
				public void run() {

					// The outer handlers print any Exception and also ResultStateError, an Error
					// that catch Exception does not cover, to System.out.
					try {
						System.out.print("Result Accepted: " + r);
						ResultToken[] tokens = null;
						// Rule results take their tokens from alternative 0; other results use
						// getBestTokens.
						if (r.getGrammar() instanceof RuleGrammar) {
							System.out.println("\nRuleGrammar name=" + ((FinalRuleResult) r).getRuleGrammar(0).getName());
							System.out.println("Rule name=" + ((FinalRuleResult) r).getRuleName(0));
							tokens = ((FinalRuleResult) r).getAlternativeTokens(0);
						}
						else {
							System.out.println("\nGrammar name=" + r.getGrammar().getName());
							tokens = r.getBestTokens();
						}
						// A null or empty token array skips the timing printout.
						if (tokens != null && tokens.length > 0) {
							printTokenTimes(tokens[0]);
						}
						if (playAudio) {
							// Get audio clip and play it
							try {
								System.out.println("Speaking all tokens of recorded speech");
								AudioClip audio = null;
								if (tokens != null && tokens.length > 0)
								    audio = r.getAudio(tokens[0], tokens[tokens.length - 1]);
								if (audio != null) {
									// Pause and resume go through the shared recognizer field, so
									// playback relies on testProfile having set it.
									recognizer.pause();
									audio.play();
					                                        recognizer.resume();
								}
								else {
									System.out.println("Audio clip is null - can't play");
								}
								// The result's audio is released whether or not a clip was
								// obtained.
								r.releaseAudio();
							}
							catch (EngineStateError ese) {
								System.out.println("Non-fatal error: " + ese);
							}
						}
						try {
							ResultToken[] correctionTokens = null;
							// Index 3 selects the fourth alternative as the correction candidate;
							// if it is absent, correctionTokens stays null and nothing is printed.
							final int testAlternate = 3;
							if (!(r.getGrammar() instanceof DictationGrammar)) {
								// Rule Grammar
								String alternates = "";
								FinalRuleResult rr = (FinalRuleResult) r;
								// Alternatives 0 to 2 are listed and null ones are skipped; engine
								// confidence needs the result to be a CGResult.
								for (int i = 0; i < 3; i++) {
									ResultToken[] alternateTokens = rr.getAlternativeTokens(i);
									if (alternateTokens != null) {
										alternates = alternates + "\nAlternative (engineConf=" + ((CGResult) rr).getEngineConfidence(i) + ") " + i + " =";
										for (int j = 0; j < alternateTokens.length; j++) {
											alternates = alternates + " " + alternateTokens[j].getSpokenText();
										}
									}
								}
								System.out.println(alternates);
								correctionTokens = ((FinalRuleResult) r).getAlternativeTokens(testAlternate);
							}
							else {
								String alternates = "";
								FinalDictationResult dr = (FinalDictationResult) r;
								// The first and last best tokens span the whole utterance, so the
								// alternatives requested below cover all of it.
								ResultToken firstToken = dr.getBestToken(0);
								ResultToken lastToken = dr.getBestToken(dr.numTokens() - 1);
								ResultToken[][] alternateTokens = dr.getAlternativeTokens(
								firstToken, lastToken, 3);
								if (alternateTokens != null) {
									for (int i = 0; i < alternateTokens.length; i++) {
										alternates = alternates + "\nAlternative (engineConf=" + ((CGResult) dr).getEngineConfidence(i) + ") " + i + " =";
										for (int j = 0; j < alternateTokens[i].length; j++) {
											alternates = alternates + " " + alternateTokens[i][j].getSpokenText();
										}
									}
								}
								System.out.println(alternates);
								alternateTokens = dr.getAlternativeTokens(firstToken, lastToken, 3);
								if (alternateTokens != null && alternateTokens.length > testAlternate) {
									correctionTokens = alternateTokens[testAlternate];
								}
							}

							// Only prints the best tokens beside the candidate's spoken text; the
							// result itself is not changed.
							if (correctionTokens != null) {
								String[] alternateTokenStrings = new String[correctionTokens.length];
								for (int i = 0; i < alternateTokenStrings.length; i++) {
									alternateTokenStrings[i] = correctionTokens[i].getSpokenText();
								}

								System.out.print("Could correct ... '");
								for (int i = 0; i < tokens.length; i++) {
									System.out.print(tokens[i].getSpokenText() + " ");
								}
								System.out.print("' ...with... '");
								for (int i = 0; i < alternateTokenStrings.length; i++) {
									System.out.print(alternateTokenStrings[i] + " ");
								}
								System.out.println("' ...(except the tokenCorrection call is commented out)");
							}
						}
						catch (ResultStateError rse) {
							rse.printStackTrace(System.out);
						}
					}
					catch (Exception e) {
						e.printStackTrace(System.out); // catch all errors so they go
						// to System.out
					}
					catch (ResultStateError rse) {
						rse.printStackTrace(System.out);
					}
				}
			};

			new Thread(test).start();
		}
	};

	RecognizerAudioAdapter audioListener = new RecognizerAudioAdapter() {
		public void speechStarted(RecognizerAudioEvent e) {
			log("speech started");
		}
		
		public void speechStopped(RecognizerAudioEvent e) {
			log("speech stopped");
		}
	};

	/**
	 * All three handlers are empty; the adapter is still registered and removed along with the
	 * others.
	 */
	RecognizerAdapter recognizerListener = new RecognizerAdapter() {
		public void recognizerProcessing(RecognizerEvent e) {
		}
		
		public void recognizerListening(RecognizerEvent e) {
		}
		
		public void recognizerSuspended(RecognizerEvent e) {
		}
	};
	private JTextArea outputArea;

	public RecognizerTester() {
	}

	/**
	 * Drops the message when no output area is set. Otherwise the append runs later on the Swing
	 * event thread, then scrolls to a rectangle at the area's current height so the newest line
	 * shows.
	 */
	private void log(final String s) {
		if (outputArea == null)
			return;
		final JTextArea rta = outputArea;
		Runnable runLog = new Runnable() {
			public void run() {
				rta.append(s + "\n");
				rta.scrollRectToVisible(new Rectangle(0, (int) (rta.getSize().getHeight()), 10, 10));
			}
		};
		SwingUtilities.invokeLater(runLog);
	}

	/**
	 * Does nothing before any test was started. Otherwise it sets ended under lock and notifies,
	 * so runTest's wait returns before the 20 seconds are up.
	 */
	public void stopTest() {
		if (recognizer == null)
			return;
		synchronized (lock) {
			ended = true;
			lock.notify();
		}
	}

	/**
	 * Returns at once. ended is cleared before the thread starts, so a stop left over from an
	 * earlier test does not end this one immediately.
	 */
	public void testProfile(final Recognizer newRecognizer, final SpeakerProfile profile, final boolean testDictation, final JTextArea anOutputArea) {
		recognizer = newRecognizer;
		ended = false;
		Runnable doTest = new Runnable() {
			public void run() {
				runTest(newRecognizer, profile, testDictation, anOutputArea);
			}
		};
		new Thread(doTest).start();
	}

	/**
	 * outputArea is set first so every later log reaches it. Listeners are added before allocate
	 * so the allocation event is logged too.
	 */
	private void runTest(Recognizer rec, SpeakerProfile p, boolean testDictation, JTextArea anOutputArea) {
		outputArea = anOutputArea;
		try {
			rec.addEngineListener(engineListener);
			rec.addEngineListener(recognizerListener);
			rec.getAudioManager().addAudioListener(audioListener);
			rec.allocate();
			// Blocks until allocation finishes; the speaker manager and grammars are used only
			// after this.
			rec.waitEngineState(Engine.ALLOCATED);
			log("\n======== 20-second Test Started ==========");
			log("Recognizer " + rec.getEngineModeDesc().getEngineName());
			rec.getSpeakerManager().setCurrentSpeaker(p);

			log("Using SpeakerProfile " + rec.getSpeakerManager().getCurrentSpeaker().getName());

			RuleGrammar ruleGrammar = null;
			// Dictation is used only when it is both supported and requested. When it is supported
			// but not requested, it is disabled so that only the rule grammar is active.
			Grammar dictationGrammar = rec.getDictationGrammar("dictation");
			if (dictationGrammar != null && testDictation) {
				log("Dictation supported");
				dictationGrammar.setEnabled(true);
			}
			else {
				if (dictationGrammar != null)
				{
					dictationGrammar.setEnabled(false);
				}
				else {
					log("Dictation not supported - testing rule grammar instead");
				}
				String phrase1, phrase2;
				phrase1 = "hello world";
				phrase2 = "how are you";
				// Phrases are chosen by the language's display name in the JVM's default locale,
				// compared with English names; any other language keeps the English phrases.
				Locale engineLocale = rec.getEngineModeDesc().getLocale();
				if (engineLocale != null) {
					String langName = engineLocale.getDisplayLanguage();
					if (langName.equals("Spanish")) {
						phrase1 = "hola mundo";
						phrase2 = "como es usted";
					}
					else if (langName.equals("French")) {
						phrase1 = "bonjour monde";
						phrase2 = "comment allez vous";
					}
					else if (langName.equals("German")) {
						phrase1 = "hallo Welt";
						phrase2 = "wie Sie sind";
					}
					else if (langName.equals("Italian")) {
						phrase1 = "ciao mondo";
						phrase2 = "come siete";
					}
					else if (langName.equals("Portuguese")) {
						phrase1 = "hello mundo";
						phrase2 = "como sao voce";
					}
				}

				// Two public rules, hi and time, each match exactly one phrase.
				ruleGrammar = rec.newRuleGrammar("testGram");
				RuleToken w1 = new RuleToken(phrase1);
				RuleToken w2 = new RuleToken(phrase2);
				ruleGrammar.setRule("hi", w1, true);
				ruleGrammar.setRule("time", w2, true);
				ruleGrammar.setEnabled(true);
				log("Testing Rule Grammar...\n... say '" + phrase1 + "', or '" + phrase2 + "'");
			}

			// Five alternatives are requested, and result audio is kept so that getAudio in the
			// result handler can return a clip.
			RecognizerProperties rp = rec.getRecognizerProperties();
			rp.setNumResultAlternatives(5);
			rp.setResultAudioProvided(true);
			rec.addResultListener(resultListener);
			try {
				log("Committing grammar...");
				// Grammar changes take effect only on commit. The wait returns once the engine
				// listens; a GrammarException instead pauses, releases focus, deallocates and ends
				// the test early.
				rec.commitChanges();
				rec.waitEngineState(Recognizer.LISTENING);
				log("... grammar committed.\nRecognizer listening...");
			}
			catch (GrammarException ge) {
				rec.pause();
				rec.releaseFocus();
				rec.deallocate();
				rec.waitEngineState(Engine.DEALLOCATED);
				log(ge.toString() + "\n========TEST FAILED===========\n");
				return;
			}

			rec.requestFocus();
			log("... Recognizer has focus - start speaking...");
			// Sleeps 20 one-second steps, then sets ended under lock. An interrupt throws out of
			// sleep and is swallowed, so an interrupted timer never sets ended.
			Thread testThread = new Thread() {
				public void run() {
					try {
						int i = 0;
						while (i < 20) // let test run for 20 seconds
						{
							sleep(1000);
							i++;
						}
						synchronized (lock) {
							ended = true;
							lock.notify();
						}
					}

					catch (Exception e) { }
				}
			};
			testThread.start();
			// The loop checks ended again after each wakeup, so a notify or wakeup without the
			// flag set keeps the thread waiting.
			synchronized (lock) {
				while (!ended) lock.wait(); // wait until 20 secs is up or the test is stopped
			}
			testThread.interrupt(); // a timer still counting must not end a later test

			// Test grammars are removed and committed, and the engine is let settle back to
			// listening, before it is paused and deallocated.
			if (ruleGrammar != null)
				rec.deleteRuleGrammar(ruleGrammar);
			if (dictationGrammar != null)
				dictationGrammar.setEnabled(false);
			rec.commitChanges();
			rec.waitEngineState(Recognizer.LISTENING);

			log("...ending test...");
			rec.pause();
			rec.releaseFocus();
			rec.deallocate();
			rec.waitEngineState(Engine.DEALLOCATED);
			// Listeners are detached only after deallocation, so the deallocation event is still
			// logged.
			rec.removeEngineListener(engineListener);
			rec.removeEngineListener(recognizerListener);
			rec.getAudioManager().removeAudioListener(audioListener);
			rec.removeResultListener(resultListener);
			log("======== Test Finished ==========\n");
			log("");
		}
		catch (Exception e) {
			// Any exception, including an interrupted wait, is printed, and the remaining cleanup
			// steps are skipped.
			e.printStackTrace();
		}
	}
}
