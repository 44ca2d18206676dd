/*
 * Bridges the javax.speech Recognizer interface to a native speech engine reached through JNI, and
 * each instance holds one native handle from nallocate that every instance native call takes. Java
 * methods push grammars, input, lexicon and profile requests down to the engine. The engine calls
 * back into protected methods such as hypoResult, recoResult, altCallback and addRecognizer, which
 * update shared state like currentResult and engineState and hand result events to listeners on
 * other threads. JSGF text is parsed into CGRuleGrammar objects registered by name and by handle,
 * and commitChanges compiles and loads them while recognition is suspended. For sapiVersion 5 a
 * static native event loop is started before the engine is created, and many public methods first
 * check that the engine is not deallocated.
 */
package com.cloudgarden.speech;

import com.cloudgarden.audio.AudioFormatConverter;
import com.cloudgarden.audio.AudioLineSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.speech.AudioException;
import javax.speech.EngineException;
import javax.speech.EngineList;
import javax.speech.EngineListener;
import javax.speech.EngineModeDesc;
import javax.speech.EngineProperties;
import javax.speech.EngineStateError;
import javax.speech.Fields;
import javax.speech.VendorDataException;
import javax.speech.Word;
import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.GrammarSyntaxDetail;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerEvent;
import javax.speech.recognition.RecognizerListener;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.RecognizerProperties;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultListener;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleToken;
import javax.speech.recognition.SpeakerManager;
import javax.speech.recognition.SpeakerProfile;

class CGRecognizer extends CGEngine implements
		javax.speech.recognition.Recognizer {

	private static final boolean legacyFlag = false;

	// codes used when dispatching result events to result listeners
	private static final int DISPATCH_CREATED = 1;

	private static final int DISPATCH_ACCEPTED = 2;

	private static final int DISPATCH_REJECTED = 3;

	private static final int DISPATCH_UPDATED = 4;

	public native int test();

	/**
	 * Returns the native handle for the engine at posInEnum of the given sapiVersion; both
	 * constructors treat -1 as failure.
	 */
	private native int nallocate(int posInEnum, int sapiVersion);

	/**
	 * Returns 0 on success; on any other value allocate resets the state to DEALLOCATED and throws
	 * EngineException.
	 */
	private native int init(int handle, int posInEnum);

	private native int quit(int handle);

	/**
	 * Blocks for the life of the native listen loop, so startListenThread runs it on a thread of
	 * its own.
	 */
	final native int listen(int handle);

	private native int enable(int handle);

	private native int disable(int handle);

	private native int resume(int handle);

	private native int pause(int handle);

	/**
	 * The suspend flag is 1 from deallocate and from forceFinalize(true), and 0 otherwise.
	 */
	private native int forceFinalize(int handle, int suspend);

	private native int audioDeviceValid(int handle);

	private static native int isDragonAliveNat();

	private static native int killDragonProcessNat();

	private native int commitGrammar(int handle, int grammarHandle);

	private native int clearGrammar(int handle, int grammarHandle);

	private native int enableDict(int handle);

	private native int disableDict(int handle);

	private native int enableSpelling(int handle);

	private native int disableSpelling(int handle);

	private native int addGrammar(int handle);

	private native int deleteRuleGrammar(int handle, int grammarHandle);

	private native int enableGrammar(int handle, int grammarHandle);

	private native int clearGrammarRule(int handle, int grammarHandle,
			long ruleId);

	private native int disableGrammar(int handle, int grammarHandle);

	private native int enableGrammarRule(int handle, int grammarHandle,
			long ruleId);

	private native int disableGrammarRule(int handle, int grammarHandle,
			long ruleId);

	/**
	 * A return of -1 is turned into a RuntimeException by the public setNextRule and addChildRule
	 * wrappers.
	 */
	private native long setNextRule(int handle, int grammarHandle,
			long ruleFrom, boolean isPublic);

	private native long addChildRule(int handle, int grammarHandle,
			long ruleFrom, boolean isPublic);

	private native long addWordToRule(int handle, int grammarHandle,
			String word, long ruleId);

	private native long addNullRule(int handle, int grammarHandle, long ruleId);

	private native long addRuleToRule(int handle, int grammarHandle,
			long toRule, long fromRule);

	private native long addImportedRuleToRule(int handle, int grammarHandle,
			int gramHandle, long toRuleId, long fromRuleId);

	private native long addWildcardRule(int handle, int grammarHandle,
			long ruleId);

	private native long addDictationRule(int handle, int grammarHandle,
			long ruleId);

	/**
	 * Returns 0 when the engine accepts the compiled text; commitChanges records any other value
	 * as a GrammarException detail.
	 */
	private native int loadGrammarFromString(int handle, int grammarHandle,
			String compiledText, long compiledTextLength);

	private native int loadCFGGrammarFromFile(int handle, int grammarHandle,
			String xml);

	/**
	 * The alternatives come back through altCallback, one call per alternative, into the CGResult
	 * stored in altResult.
	 */
	private native int getAltText(int handle, long resultId, long startIndex,
			long endIndex, long count);

	private native int commitAltText(int handle, long resultId,
			long wordIndex, long wordCount, long altIndex);

	private native int correctText(int handle, long resultId,
			String[] altText);

	private native int getLangID(int handle);

	private native int displayUI(int handle, int uiType);

	private native int uiAvailable(int handle, int uiType);

	private native String getSpeakerDirectory();

	private native String getProfile(int handle);

	private native int setProfile(int handle, String name);

	private native int newProfile(int handle, String name);

	private native int deleteProfile(int handle, String name);

	private native int revertProfile(int handle, String name);

	private native int saveProfile(int handle, String name);

	private native int allowGuessingOfSpeaker(int handle, int flag);

	private native int setContext(int handle, String leftContext,
			String rightContext);

	private native int addWordToLexicon(int handle, String word,
			String pron, int flags);

	private native int removeWordFromLexicon(int handle, String word, int flags);

	/**
	 * Matches come back through addWordPron, which appends to the words vector that getWords has
	 * just reset.
	 */
	private native int getWordFromLexicon(int handle, String word, int flags);

	private native int releaseRecoEvent(int handle, long eventId, int flag);

	private native int speakAudio(int handle, long eventId, int firstToken,
			int tokenCount);

	private native int saveAudio(int handle, long eventId, int firstToken,
			int tokenCount, String file);

	private native int retainAudio(int handle, int flag);

	private native long setInputFile(int handle, String name, int flags0,
			int flags1);

	private native long setInputStream(int handle, int fromStream);

	private native long closeInputStream(int handle);

	private native long writeToStream(int handle, byte[] read, int length);

	/**
	 * The format comes back through the recoAudioFormat callback, which sets the audioFormat
	 * field.
	 */
	private native long getAudioFormat(int handle);

	private native long setAudioFormat(int handle, int samplesPerSec,
			int bitsPerSample, int channels);

	public synchronized native int setProperty(int handle, long pname,
			long value);

	public synchronized native long getProperty(int handle, long pname);

	public native int setMaxAlts(int handle, long programReset);

	/**
	 * Reports each installed engine through an addRecognizer callback.
	 */
	private native int getRecognizers(int handle);

	private static native int mainEventLoopEntered();

	/**
	 * Runs the native message loop on the calling thread until quitMainEventLoop ends it; only the
	 * thread made in startMainEventLoop calls it.
	 */
	private static native int enterMainEventLoop();

	private static native int quitMainEventLoop();

	/**
	 * Reports each speaker profile through an addRecoProfile callback.
	 */
	private native int getRecoSpeakers(int handle);

	/**
	 * Hands the bytes of an imported profile to the engine under the given name.
	 */
	private native int readSpeakerProfile(int handle, String name,
			byte buffer[]);

	/**
	 * writeVendorSpeakerProfile stores the target stream in profileStreams under the same name
	 * before calling this.
	 */
	private native int writeSpeakerProfile(int handle, String name);

	// --- Callbacks from JNI

	protected void recoAudioFormat(int nChannels, int samplesPerSec,
			int bitsPerSample) {
		try {
			// Builds a signed, little-endian PCM format from the engine's values, so 1 channel,
			// 16000 samples per second and 16 bits give 16 kHz 16-bit mono. getAudioFormat relies
			// on this callback to fill the field after its native call.
			audioFormat = new AudioFormat(samplesPerSec, bitsPerSample,
					nChannels, true, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void printFromNative(String msg, long a1, long a2, long a3) {
		System.out.println("NATIVE: " + msg + " a1=" + a1 + " a2=" + a2
				+ " a3=" + a3);
	}

	// --- End of Callbacks

	private static Hashtable recognizers = new Hashtable();

	/**
	 * Set by addRecognizer to the descriptor of the engine most recently enumerated.
	 */
	private static RecognizerModeDesc lastModeDesc;

	/**
	 * Raised by allocated and lowered by deallocated, counted across all instances.
	 */
	private static int allocatedCount = 0;

	/**
	 * Position of this engine in the native enumeration, or -1 when no CGRecognizerModeDesc was
	 * given; with sapiVersion it forms the recognizers key sapiVersion * 1000 + posInEnum.
	 */
	private int posInEnum = -1;

	/**
	 * Built once by getEngineList; callers only ever receive clones of it.
	 */
	private static javax.speech.EngineList engineList = null;

	/**
	 * Result id that marks a dictation or spelling result rather than a rule grammar handle;
	 * fillResult and grammarFor branch on it.
	 */
	private static final int DICTATION_GRAMMAR_ID = 100001;

	/**
	 * Runs the blocking listen call for sapiVersion 4; cleared when listen returns and in
	 * finalize.
	 */
	Thread listenThread = null;

	/**
	 * Recognizer-wide listeners, created by the first addResultListener and notified before result
	 * and grammar listeners.
	 */
	private Vector resultListeners;

	private CGDictationGrammar dictationGrammar = null;

	private CGDictationGrammar spellingGrammar = null;

	/**
	 * Rule grammars keyed by native grammar handle, kept in step with grammarsByName by
	 * registerGrammar and removeGrammar.
	 */
	private Hashtable grammarsById = new Hashtable();

	private Hashtable grammarsByName = new Hashtable();

	/**
	 * Native handle from nallocate, passed as the first argument of every instance native call.
	 */
	int handle;

	/**
	 * One past the highest handle that allocate has initialised.
	 */
	private static int handleCount = 0;

	/**
	 * Every successfully constructed instance; requestFocus scans it for another recognizer
	 * holding focus.
	 */
	private static Vector instances = new Vector();

	/**
	 * Result of the current utterance; it stays the same object while UNFINALIZED and fillResult
	 * replaces it once it is finalized.
	 */
	CGResult currentResult;

	/**
	 * Target of the following altCallback calls, set by getAltText.
	 */
	private CGResult altResult;

	/**
	 * Text and id of the last reported hypothesis, compared by hypoResult to skip repeats.
	 */
	private String lastText = null;

	private long lastResultId = -1L;

	private SpeakerManager speakerManager;

	private RecognizerProperties recognizerProperties;

	/**
	 * Absolute path of the current input file, or NONE after setInput(null).
	 */
	private java.lang.String inputName;

	private SpeakerProfile[] speakerProfiles;

	/**
	 * Collects profiles during one getRecoSpeakers enumeration and is reset to null before each.
	 */
	private Vector pendingProfiles;

	/**
	 * Instance that enumerates engines in getEngineList; stopping the shared main loop from
	 * finalize is tied to it.
	 */
	private static CGRecognizer defaultRecognizer = null;

	/**
	 * Wall-clock start of the current pause or suspension in milliseconds, -1 before the first
	 * one.
	 */
	private long pauseStartTime = -1;

	private long pausedDuration = 0;

	/**
	 * Wall-clock time in milliseconds at which input began; elapsedTime adds engine stream offsets
	 * to it.
	 */
	private long inputStartTime = -1;

	/**
	 * Cached format, set by setAudioFormat or by the recoAudioFormat callback.
	 */
	private AudioFormat audioFormat = null;

	/**
	 * True from startMainEventLoop until the loop thread returns from the native loop.
	 */
	private static boolean mainLoopRunning = false;

	private static boolean mainLoopEntered = false;

	private static Thread mainLoopThread = null;

	private boolean ready = false;

	/**
	 * True for the duration of finalize; the native callbacks that check it return at once.
	 */
	private boolean finalizing = false;

	/**
	 * Filled by addWordPron while getWords runs its native lookup.
	 */
	private Vector words;

	private String wordQuery;

	private Thread failedResultThread;

	/**
	 * True while a failedRecoResult thread waits to reject the current result.
	 */
	private boolean waitingForResult;

	/**
	 * Cleared by recoResult before it notifies resultLock; the rejection thread rejects only while
	 * this is still true.
	 */
	boolean resultFailed;

	/**
	 * Monitor on which the rejection thread waits and which the result callbacks notify.
	 */
	Object resultLock;

	/**
	 * Set by fillResult when the result is dictation or its text parsed against the rule grammar;
	 * recoResult hands the result to failedRecoResult when it is false.
	 */
	private boolean dictationResult;

	private static Object mainLoopLock = new Object();

	/**
	 * True while stopMainEventLoop waits for the loop thread, so startMainEventLoop waits before
	 * starting a new one.
	 */
	private static boolean mainLoopQuitting = false;

	/**
	 * Output streams for profile exports, keyed by profile name and read by writeProfileBytes.
	 */
	private HashMap profileStreams;

	@Override
	public void finalize() {
		// While finalizing is true the native callbacks that check it return at once instead of
		// touching state being torn down.
		finalizing = true;
		try {

			quit(handle);
			if (listenThread != null) {
				listenThread.interrupt();
			}
			listenThread = null;
			// Same key scheme as createEngine and addRecognizer, so sapiVersion 5 at position 0 is
			// removed under 5000.
			Long key = new Long(sapiVersion * 1000 + posInEnum);
			recognizers.remove(key);
			unregisterInstance(this);
			engineState = DEALLOCATED;
			// Only the default recognizer stops the shared main loop here.
			if (equals(defaultRecognizer)) {
				stopMainEventLoop();
			}
		} catch (UnsatisfiedLinkError noReport) {
			System.out.println("DLL already unloaded "
					+ "when deallocate method called");
		} catch (Exception e) {
			e.printStackTrace();
		}
		finalizing = false;
	}

	/**
	 * Terminate all recognizer instances.
	 */
	public static void shutdown() {
		// Each registered recognizer is deallocated and waited for in turn; a failure on one is
		// printed and the rest still run, and the shared main loop is stopped last.
		Enumeration e = recognizers.keys();
		while (e.hasMoreElements()) {
			CGRecognizer r = (CGRecognizer) recognizers.get(e.nextElement());
			try {
				r.deallocate();
				r.waitEngineState(DEALLOCATED);
			} catch (Throwable e2) {
				e2.printStackTrace();
			}
		}
		stopMainEventLoop();
	}

	public void setAudioFormat(AudioFormat format) {
		// The sample rate is truncated to int, so 22050.0 becomes 22050, and the format is cached
		// after the native call.
		setAudioFormat(handle, (int) format.getSampleRate(), format
				.getSampleSizeInBits(), format.getChannels());
		audioFormat = format;
	}

	public AudioFormat getAudioFormat() {
		if (audioFormat != null) {
			return audioFormat;
		}
		// An empty cache triggers the native query, whose recoAudioFormat callback fills
		// audioFormat; if that callback does not fire the method returns null.
		getAudioFormat(handle);
		return audioFormat;
	}

	@Override
	public boolean isAudioDeviceValid() {
		// The native call returns 1 for a usable device; any other value counts as not valid.
		if (audioDeviceValid(handle) == 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setContext(String left, String right) {
		int maxContextLength = 1000; // longest context passed to the native call in one piece
		// Null sides are sent as empty strings.
		if (left == null) {
			left = "";
		}
		if (right == null) {
			right = "";
		}
		int ret = 0;
		// Both sides under 1000 characters go in one call; a side of 1000 or more characters sends
		// both through the chunked path.
		if ((left.length() < maxContextLength) && (right.length() < maxContextLength)) {
			ret = setContext(handle, left, right);
		} else {
			String sub_left = "";
			String sub_right = "";
			do {
				// Each chunk ends at the first space at or after index 990, and that space is
				// dropped. For a 1500-character left side whose first such space is at 995, the
				// first call sends characters 0 to 994 and keeps the 504 after the space. A side
				// with no such space is sent whole and emptied, so a short right side goes out in
				// the first call and empty strings after.
				int splitPos = left.indexOf(" ", maxContextLength - 10);
				if (splitPos < 0) {
					sub_left = left;
					left = "";
				} else {
					sub_left = left.substring(0, splitPos);
					left = left.substring(splitPos + 1);
				}
				splitPos = right.indexOf(" ", maxContextLength - 10);
				if (splitPos < 0) {
					sub_right = right;
					right = "";
				} else {
					sub_right = right.substring(0, splitPos);
					right = right.substring(splitPos + 1);
				}
				// Chunking stops when both sides are used up or as soon as the engine returns
				// nonzero, and that nonzero code makes the method return false.
				ret = setContext(handle, sub_left, sub_right);
			} while (((left.length() > 0) || (right.length() > 0))
					&& (ret == 0));
		}
		if (ret == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean canSetAudioFormat() {
		return false;
	}

	/**
	 * altResult is stored before the native request because altCallback writes the alternatives
	 * into it; synchronized serialises requests that share this field.
	 */
	public synchronized int getAltText(long resultId, long startIndex,
			long endIndex, long count, CGResult result) {
		altResult = result;
		return getAltText(handle, resultId, startIndex, endIndex, count);
	}

	public synchronized int commitAltText(long resultId, long wordIndex,
			long wordCount, long altIndex) {
		return commitAltText(handle, resultId, wordIndex, wordCount, altIndex);
	}

	/**
	 * Inform the recognizer that the text becomes corrected
	 * 
	 * @param resultId
	 *            Unique identifier of an existing recognition result
	 * @param corrections
	 *            New recognized phrase
	 */
	public synchronized int correctText(long resultId, String[] corrections) {
		return correctText(handle, resultId, corrections);
	}

	/**
	 * Gets Language Id of recognizer.
	 */

	public int getLangID() {
		return getLangID(handle);
	}

	/**
	 * Enable saving of audio data for results
	 */
	public void retainAudio(boolean flag) {
		// The native flag is 1 to keep audio for results and 0 to stop keeping it.
		if (flag) {
			retainAudio(handle, 1);
		} else {
			retainAudio(handle, 0);
		}
	}

	/**
	 * Play a recorded clip of audio from a result
	 */
	public synchronized void speakAudio(long eventId, int firstToken, int tokenCount) {
		try {
			// Requests during or after deallocation are dropped, and any Throwable from the native
			// side, link errors included, is reduced to a warning.
			if (testEngineState(DEALLOCATED)
					|| testEngineState(DEALLOCATING_RESOURCES)) {
				return;
			}
			speakAudio(handle, eventId, firstToken, tokenCount);
		} catch (Throwable t) {
			System.err
					.println("Warning - problem playing audio clip " + t);
		}
	}

	/**
	 * Saves audio data from a result to a file. <File name> is the name of the
	 * file to save the audio in.
	 */
	public synchronized void saveAudio(long eventId, int firstToken, int tokenCount,
			String name) {
		try {
			// Same guard as speakAudio: no call once deallocation has begun, and failures only
			// print a warning.
			if (testEngineState(DEALLOCATED)
					|| testEngineState(DEALLOCATING_RESOURCES)) {
				return;
			}
			saveAudio(handle, eventId, firstToken, tokenCount, name);
		} catch (Throwable t) {
			System.err.println("Warning - problem saving audio clip " + t);
		}
	}

	public void setInput(java.io.File file) throws AudioException,
			EngineStateError, IOException {

		// Throws before any native call when the engine is deallocated.
		checkNotDeallocated();

		long ret;

		// A null file moves the engine off file input under the name NONE; a nonzero native return
		// becomes an IOException.
		if (file == null) {
			inputName = "NONE";
			ret = setInputFile(handle, inputName, -1, -1);
			if (ret == 0) {
				return;
			} else {
				throw new IOException(
						"Unable to set recognizer input to file " + inputName);
			}
		}

		String name = file.getAbsolutePath();
		// The extension test is case-insensitive, so clip.WAV passes while clip.mp3 throws
		// AudioException.
		if (!name.toLowerCase().endsWith(".wav")
				&& !name.toLowerCase().endsWith(".wave")) {
			throw new AudioException(
					"The file name must end in .wav or .wave");
		}
		inputName = name;

		// Any nonzero return is reported with its value as ErrID.
		ret = setInputFile(handle, name, -1, 8);
		if (ret == 0) {
			return;
		} else {
			throw new IOException("Unable to set recognizer input to file "
					+ name + " ErrID=" + ret);
		}
	}

	public void setInputFromStream(boolean fromStream)
			throws AudioException, EngineStateError, IOException {

		checkNotDeallocated();
		long ret;

		// Only stream input resets the input start time used for token timing.
		if (!fromStream) {
			// -1 selects the default input, while 1 further down selects stream input.
			ret = setInputStream(handle, -1);
			if (ret == 0) {
				return;
			} else {
				throw new IOException(
						"Unable to set recognizer input to default stream");
			}
		}
		ret = setInputStream(handle, 1);
		if (ret == 0) {
			inputStartTime = System.currentTimeMillis();
			return;
		} else {
			throw new IOException("Unable to set recognizer input to stream"
					+ " ErrID=" + ret);
		}
	}

	/**
	 * Pass-throughs to the engine's stream input; the returned values are the native codes
	 * unchanged.
	 */
	public long writeToStream(byte[] buffer, int len) {
		return writeToStream(handle, buffer, len);
	}

	public long closeInputStream() {
		return closeInputStream(handle);
	}

	public synchronized void releaseRecoEvent(long eventId, int flag) {
		releaseRecoEvent(handle, eventId, flag);
	}

	/**
	 * An empty query replaces null. The words vector is reset, filled by addWordPron during the
	 * native lookup and copied into the returned array, so no matches give an empty array.
	 */
	public synchronized Word[] getWords(String query) {
		if (query == null) {
			query = "";
		}
		words = new Vector();
		wordQuery = query;
		getWordFromLexicon(handle, query, 0);

		Word[] wa = new Word[words.size()];
		words.copyInto(wa);
		return wa;
	}

	protected void addWordPron(String word, String pron, long categories,
			long enginePwlid) {
		// The word serves as both written and spoken form with a single pronunciation; enginePwlid
		// is not kept.
		words.addElement(new Word(word, word, new String[] { pron },
				categories));
	}

	/**
	 * Add a new word and pronunciation to the speech recognizer's lexicon.
	 * 
	 * @param word
	 *            name of the word to be added
	 * @param pron
	 *            textual description of how word is pronounced
	 * @param flags
	 *            flags passed to the engine
	 */
	public int addWordToLexicon(String word, String pron, int flags) {
		return addWordToLexicon(handle, word, pron, flags);
	}

	/**
	 * Remove a word from the speech recognizer's lexicon.
	 * 
	 * @param word
	 *            name of the word to be removed
	 * @param flags
	 *            flags passed to the engine
	 */
	public int removeWordFromLexicon(String word, int flags) {
		return removeWordFromLexicon(handle, word, flags);
	}

	/**
	 * Returns an array of speaker profiles represented by SpeakerProfile
	 * objects defined on this machine.
	 */
	public SpeakerProfile[] getRecoSpeakers() {
		// Clearing the array first means the method returns null, not an empty array, when the
		// engine reports no profiles.
		speakerProfiles = null;
		// Throws unless the engine is allocated.
		if (!testEngineState(ALLOCATED)) {
			throw new RuntimeException(
					"SpeakerProfiles can only be accessed after the engine is allocated");
		}
		// Each addRecoProfile callback during the native enumeration appends to pendingProfiles
		// and rebuilds speakerProfiles, so after three callbacks the array holds all three.
		pendingProfiles = null;
		getRecoSpeakers(handle);
		return speakerProfiles;
	}

	public synchronized SpeakerProfile getSpeakerProfile() {
		String name = getProfile(handle);
		// The single name from the engine fills the profile's id, name and variant.
		return new SpeakerProfile(name, name, name);
	}

	public synchronized int setSpeakerProfile(SpeakerProfile speaker) {
		// The profile methods identify a profile only by its name and return the native code
		// unchanged.
		return setProfile(handle, speaker.getName());
	}

	public synchronized int saveSpeakerProfile(SpeakerProfile speaker) {
		return saveProfile(handle, speaker.getName());
	}

	public synchronized int newSpeakerProfile(SpeakerProfile speaker) {
		return newProfile(handle, speaker.getName());
	}

	public synchronized int revertSpeakerProfile(SpeakerProfile speaker) {
		return revertProfile(handle, speaker.getName());
	}

	public synchronized int deleteSpeakerProfile(SpeakerProfile speaker) {
		return deleteProfile(handle, speaker.getName());
	}

	@Override
	protected void setPriority(int priority) {
	}

	/* Identify the speaker based on what is said */
	public void allowGuessingOfSpeaker(boolean active) {
		// 1 lets the engine identify the speaker from what is said, 0 stops it.
		int flags = 1;
		if (!active) {
			flags = 0;
		}
		allowGuessingOfSpeaker(handle, flags);
	}

	/**
	 * Instructs the recognition engine to display a particular dialog box.
	 * 
	 * @param ui
	 *            index of the dialog to be displayed
	 */
	public int displayUI(int ui) {
		return displayUI(handle, ui);
	}

	/**
	 * Determines if a particular dialog box is available for display using the
	 * function DisplayUI().
	 * 
	 * @param ui
	 *            index of the dialog box
	 * @return the dialog box is available for display
	 */
	public boolean uiAvailable(int ui) {
		// Only a native 1 means the dialog can be shown.
		if (uiAvailable(handle, ui) == 1) {
			return true;
		} else {
			return false;
		}
	}


	public String getToken(String tokenText) {
		// The result is the XMLTag prefix derived from the token text followed by that text as
		// RuleToken renders it.
		XMLTag tag = new XMLTag();
		tag.setName(tokenText);
		return tag.getPrefix() + new RuleToken(tokenText).getText();
	}

	public CGRecognizer(EngineModeDesc modeDesc) {
		// Shared engine state is set up first, then the result bookkeeping that the native
		// callbacks read.
		initEngine();
		failedResultThread = null;
		waitingForResult = false;
		resultFailed = false;
		resultLock = new Object();
		dictationResult = false;
		profileStreams = new HashMap();

		// A null descriptor becomes a default RecognizerModeDesc with no enumeration position; a
		// CGRecognizerModeDesc supplies position and sapiVersion and is linked back to this
		// instance.
		if (modeDesc == null) {
			modeDesc = new RecognizerModeDesc();
			posInEnum = -1;
		} else if (modeDesc instanceof CGRecognizerModeDesc) {
			posInEnum = (int) ((CGRecognizerModeDesc) modeDesc).getPosInEnum();
			sapiVersion = ((CGRecognizerModeDesc) modeDesc).getSapiVersion();
			((CGRecognizerModeDesc) modeDesc).attachRecognizer(this);
		} else {
			posInEnum = -1;
		}

		// For sapiVersion 5 the shared main loop is started before the native engine is created.
		if (isSapi5()) {
			startMainEventLoop();
		}
		this.engineModeDesc = modeDesc;
		handle = -1;
		// A -1 handle means the engine could not be created, and the instance is then not
		// registered.
		handle = nallocate(posInEnum, sapiVersion);
		if (handle == -1) {
			throw new RuntimeException("Initialisation failed");
		} else {
			registerInstance(this);
		}

	}

	/**
	 * Used by addRecognizer and getEngineList, which know the version and node number but have no
	 * descriptor; engineModeDesc is not set here.
	 */
	public CGRecognizer(int sapiVersion, int nodeNum) {
		initEngine();
		failedResultThread = null;
		waitingForResult = false;
		resultFailed = false;
		resultLock = new Object();
		dictationResult = false;
		profileStreams = new HashMap();

		this.sapiVersion = sapiVersion;
		posInEnum = nodeNum;
		if (isSapi5()) {
			startMainEventLoop();
		}
		handle = nallocate(posInEnum, sapiVersion);
		if (handle == -1) {
			throw new RuntimeException("Initialisation failed");
		} else {
			registerInstance(this);
		}
	}

	/**
	 * Returns the EngineList for recognizers accessible from the Java virtual
	 * machine.
	 */

	public static EngineList getEngineList() {
		// The list is built once. The default recognizer is made on position 0 of sapiVersion 5,
		// or of sapiVersion 4 when SUPPORT_SAPI4 is set, and its getRecognizers call triggers one
		// addRecognizer per engine, each appending to engineList.
		if (engineList == null) {
			engineList = new EngineList();
			// the default recognizer enumerates the installed recognizers
			if (!SUPPORT_SAPI4) {
				if (defaultRecognizer == null) {
					defaultRecognizer = new CGRecognizer(5, 0);
				}
			} else {
				startMainEventLoop();
				if (defaultRecognizer == null) {
					defaultRecognizer = new CGRecognizer(4, 0);
				}
			}
			defaultRecognizer.getRecognizers(defaultRecognizer.getID());
		}
		// Callers get a clone, so changing what they receive leaves the cached list intact.
		return (javax.speech.EngineList) engineList.clone();
	}

	protected void clearGrammarRule(int grammarId, long ruleId) {
		clearGrammarRule(handle, grammarId, ruleId);
	}

	public void loadCFGGrammarFromFile(int grammarId, String xml) {
		// A nonzero return is only printed; the caller gets no error.
		int ret = loadCFGGrammarFromFile(handle, grammarId, xml);
		if (ret != 0) {
			System.out.println("Failed to load CFG grammar from XML file");
		}
	}

	public int loadGrammarFromString(int grammarId, String xml) {
		// The string length is passed as the native length argument.
		return loadGrammarFromString(handle, grammarId, xml, xml.length());
	}

	public long setNextRule(int grammarId, long ruleId, boolean sequentialFlag) {
		// A -1 from the engine becomes a RuntimeException; any other value is returned to the
		// caller, and addChildRule below follows the same rule.
		long ret = setNextRule(handle, grammarId, ruleId, sequentialFlag);
		if (ret == -1) {
			throw new RuntimeException("Error adding next rule");
		}
		return ret;
	}

	public long addChildRule(int grammarId, long ruleId, boolean sequentialFlag) {
		long ret = addChildRule(handle, grammarId, ruleId, sequentialFlag);
		if (ret == -1) {
			throw new RuntimeException("Error adding child rule");
		}
		return ret;
	}

	public void addRuleToRule(int grammarId, long ruleTo, long ruleFrom) {
		long ret = addRuleToRule(handle, grammarId, ruleTo, ruleFrom);
		if (ret != 0) {
			throw new RuntimeException("Error in addRuleToRule");
		}
	}

	public void addNullRule(int grammarId, long ruleId) {
		long ret = addNullRule(handle, grammarId, ruleId);
		if (ret != 0) {
			throw new RuntimeException("Error in addNullRule");
		}
	}

	public void addWordToRule(int grammarId, String text, long ruleId) {
		long ret = 0;

		// Two reserved token texts map to special rules: <WILDCARD> and <DICTATION> go to
		// addWildcardRule and addDictationRule, which throw on their own errors, and any other
		// text is added as a word.
		if (text.equals("<WILDCARD>")) {
			addWildcardRule(grammarId, ruleId);
		} else if (text.equals("<DICTATION>")) {
			addDictationRule(grammarId, ruleId);
		} else {
			ret = addWordToRule(handle, grammarId, text, ruleId);
		}
		if (ret != 0) {
			throw new RuntimeException(
					"Error adding rule token \"" + text + "\"");
		}
	}

	public void addWildcardRule(int grammarId, long ruleId) {
		long ret = addWildcardRule(handle, grammarId, ruleId);
		if (ret != 0) {
			throw new RuntimeException("Error in addWildcardRule");
		}
	}

	public void addDictationRule(int grammarId, long ruleId) {
		long ret = addDictationRule(handle, grammarId, ruleId);
		if (ret != 0) {
			throw new RuntimeException("Error in addDictationRule");
		}
	}

	public int getID() {
		return handle;
	}

	public Recognizer createEngine(CGRecognizerModeDesc modeDesc) {
		// This instance's posInEnum is overwritten with the descriptor's position, and the key
		// uses this instance's sapiVersion, so position 2 under version 5 looks up 5002.
		posInEnum = (int) modeDesc.getPosInEnum();
		Long key = new Long(sapiVersion * 1000 + posInEnum);
		Boolean running = modeDesc.getRunning();
		if (running == null) {
			running = Boolean.TRUE;
		}
		CGRecognizer r;
		if ((running == Boolean.TRUE) && recognizers.containsKey(key)) {
			r = (CGRecognizer) recognizers.get(key);
		} else {
			r = new CGRecognizer(modeDesc);
			recognizers.put(key, r);
		}
		modeDesc.setRunning(Boolean.TRUE);
		modeDesc.attachRecognizer(r);
		return r;
	}

	protected void setCGRecognizerModeDesc(CGRecognizerModeDesc modeDesc) {
		this.engineModeDesc = modeDesc;
	}

	/**
	 * Native callback made once per installed engine during enumeration. Missing vendor or engine
	 * id become "Unknown". A non-null model name marks dictation support, and the running flag is
	 * left unknown (null).
	 */
	protected void addRecognizer(long nodeNum, java.lang.String engineId,
			java.lang.String langs, java.lang.String vendor,
			java.lang.String modelName, long sapiVersion) {
		try {
			Locale lo = LangToLocale.getLocaleFromId(langs);
			Boolean running = null;
			Boolean dictationSupported = Boolean.FALSE;
			if (modelName != null) {
				dictationSupported = Boolean.TRUE;
			}
			if (vendor == null) {
				vendor = "Unknown";
			}
			if (engineId == null) {
				engineId = "Unknown";
			}
			// Each enumerated engine gets its own unallocated CGRecognizer stored under
			// sapiVersion * 1000 + nodeNum, so engine 3 of version 5 sits at 5003, where
			// createEngine finds it.
			CGRecognizer r = new CGRecognizer((int) sapiVersion, (int) nodeNum);
			// The display name joins engine id, version and vendor, so engine id E1 with no vendor
			// on version 5 reads E1, SAPI5, Unknown.
			lastModeDesc = new CGRecognizerModeDesc(nodeNum, r, engineId
					+ ", SAPI" + sapiVersion + ", " + vendor, engineId, lo,
					running, dictationSupported, null, (int) sapiVersion);
			recognizers.put(new Long(sapiVersion * 1000 + nodeNum), r);
			engineList.addElement(lastModeDesc);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

	}

	protected void addRecoProfile(String name) {
		try {
			SpeakerProfile s = new SpeakerProfile(name, name, name);
			addSpeakerProfile(s);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	protected void addSpeakerProfile(SpeakerProfile s) {
		if (pendingProfiles == null) {
			pendingProfiles = new Vector();
		}

		pendingProfiles.addElement(s);
		// The array is rebuilt from the vector after every addition, so speakerProfiles is
		// complete whenever the enumeration ends.
		speakerProfiles = new SpeakerProfile[pendingProfiles.size()];
		pendingProfiles.copyInto(speakerProfiles);
	}

	/**
	 * Native callback for an interim hypothesis. A repeat with the same text and result id within
	 * an utterance is ignored, so listeners see only changes.
	 */
	protected void hypoResult(String text, long resultId, long tokenCount,
			long duration, long grammarId, long ruleId, long streamStart,
			long streamEnd) {
		// Callbacks arriving during finalize or after deallocation has begun are dropped.
		if (finalizing) {
			return;
		}
		if (testEngineState(DEALLOCATED)
				|| testEngineState(DEALLOCATING_RESOURCES)) {
			return;
		}
		try {
			if (waitingForResult) {
				// --- cancel failed result notification
				synchronized (resultLock) {
					resultLock.notifyAll();
				}
				waitingForResult = false;
			}

			// The first hypothesis moves the engine from LISTENING to PROCESSING and fires the
			// processing event; later ones find PROCESSING set and skip this.
			if (testEngineState(LISTENING)) {
				engineState &= ~LISTENING;
				engineState |= PROCESSING;
				fireEngineEvent(Fields.reev_RECOGNIZER_PROCESSING);
			}

			// A hypothesis also passes when the current result is no longer UNFINALIZED, so the
			// first one of a new utterance always builds a fresh result even if its text and id
			// repeat the last ones.
			if (!text.equals(lastText) || (resultId != lastResultId)
					|| (currentResult.getResultState() != Result.UNFINALIZED)) {
				lastText = text;
				lastResultId = resultId;
				fillResult(text, resultId, tokenCount, true, streamStart,
						streamEnd);
				// The third offset is 0 here, whereas altCallback passes the alternative's index
				// in that position.
				currentResult.setOffsets((int) grammarId, (int) ruleId, 0);
				currentResult.setResultState(Result.UNFINALIZED);
				dispatchResultState(DISPATCH_UPDATED, currentResult);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

	}

	protected void recoResult(String text, long resultId, long tokenCount,
			long duration, long grammarId, long ruleId, long streamStart,
			long streamEnd) {
		if (finalizing) {
			return;
		}

		if (testEngineState(DEALLOCATED)
				|| testEngineState(DEALLOCATING_RESOURCES)) {
			return;
		}
		try {
			// Clearing resultFailed under the lock makes a waiting rejection thread return without
			// rejecting.
			if (waitingForResult) {
				// --- cancel failed result notification
				synchronized (resultLock) {
					resultFailed = false;
					resultLock.notifyAll();
				}
				waitingForResult = false;
			}
			lastResultId = resultId;
			lastText = text;
			fillResult(text, resultId, tokenCount, true, streamStart,
					streamEnd);
			// fillResult sets the flag for dictation or a successful parse, so an unparsed rule
			// grammar result goes to the delayed rejection, with resultId passed as the grammar
			// handle.
			if (!dictationResult) { // result did not match a grammar
				failedRecoResult(resultId);
				return;
			} else {
				currentResult.setOffsets((int) grammarId, (int) ruleId, 0);
				currentResult.setDuration(duration);
			}

			// State goes back to LISTENING before the accepted result is dispatched, and the
			// listening event follows.
			engineState &= ~PROCESSING;
			engineState |= LISTENING;
			currentResult.setResultState(Result.ACCEPTED);
			dispatchResultState(DISPATCH_ACCEPTED, currentResult);
			fireEngineEvent(Fields.reev_RECOGNIZER_LISTENING);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

	}

	private boolean fillResult(String text, long resultId, long tokenCount,
			boolean fireEvent, long streamStart, long streamEnd) {
		Grammar grammar;
		try {
			// Reset first, so every early return leaves the result counted as unmatched.
			dictationResult = false;

			boolean created = false;
			// An UNFINALIZED result is reused, so the hypotheses and final result of one utterance
			// update the same object; any other state starts a new CGResult, which is announced as
			// created at the end.
			if (currentResult == null
					|| currentResult.getResultState() != Result.UNFINALIZED) {
				currentResult = new CGResult(this);
				created = true;
			}

			// Called for its side effect of creating recognizerProperties, which is read just
			// below.
			getRecognizerProperties();
			currentResult.setAudioAvailable(recognizerProperties
					.isResultAudioProvided());
			currentResult.setTrainingInfoAvailable(recognizerProperties
					.isTrainingProvided());
			currentResult
					.setMaxAlts(recognizerProperties.getNumResultAlternatives());

			// The result id doubles as the grammar handle, and DICTATION_GRAMMAR_ID resolves to
			// the spelling or dictation grammar.
			grammar = grammarFor(resultId);
			currentResult.setGrammar(grammar);
			if (resultId == DICTATION_GRAMMAR_ID) {
				dictationResult = true;
			}

			// An unknown grammar stops here with no tokens set, and a newly made result is not
			// announced.
			if ((grammar == null) && fireEvent) {
				return false;
			}

			if (resultId != DICTATION_GRAMMAR_ID && fireEvent) {
				RuleParser parser;
				parser = new RuleParser(grammar, currentResult);
				try {
					// The parser receives the last token index, so a count of 3 is passed as 2. A
					// null parse leaves the result unmatched, and a GrammarException returns false
					// with the flag still false.
					dictationResult = parser.parseByIdOpt(text, tokenCount - 1, ((CGRuleGrammar) grammar)
							.areUniqueGuessesAccepted()) != null;
				} catch (GrammarException e) {
					return false;
				}
				ResultToken[] src = parser.getResultTokens();
				ResultToken[] tokens = new ResultToken[src.length];
				for (int i = 0; i < src.length; i++) {
					tokens[i] = src[i];
				}
				// Stream offsets become wall-clock times through elapsedTime, and every token gets
				// the whole phrase span as both start and end.
				streamStart = elapsedTime(streamStart);
				streamEnd = elapsedTime(streamEnd);
				for (int i = 0; i < tokens.length; i++) {
					((CGResultToken) tokens[i]).setTimes(streamStart,
							streamEnd);
				}
				currentResult.setBestTokens(tokens);
				currentResult.setTags(parser.getTagNames());
				currentResult.setRuleName(parser.getRuleName());
			} else {
				// Dictation results, and any call with fireEvent false, split lastText into
				// tokens, which both callers set to the new text beforehand, and carry no tags or
				// rule name.
				ResultToken[] tokens = RuleParser.tokenize(lastText,
						currentResult);
				streamStart = elapsedTime(streamStart);
				streamEnd = elapsedTime(streamEnd);
				for (int i = 0; i < tokens.length; i++) {
					((CGResultToken) tokens[i]).setTimes(streamStart,
							streamEnd);
				}
				currentResult.setBestTokens(tokens);
				currentResult.setTags((String[]) null);
				currentResult.setRuleName((String) null);
			}
			// CREATED is dispatched only after the tokens are in place, and before the caller
			// dispatches its UPDATED or ACCEPTED event.
			if (created) {
				dispatchResultState(DISPATCH_CREATED, currentResult);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return false;
		}

	}

	protected void altCallback(String text, long resultId,
			long streamElapsedTime, long phraseCount, long grammarId,
			long ruleId) {
		if (finalizing) {
			return;
		}
		if (testEngineState(DEALLOCATED)
				|| testEngineState(DEALLOCATING_RESOURCES)) {
			return;
		}
		try {
			// Alternatives arrive one per call with resultId as the slot index: id 0 starts a
			// fresh array of phraseCount entries and later ids fill their slots, so with
			// phraseCount 3 the calls for ids 0, 1 and 2 leave all three texts set. An index past
			// the array throws and is printed.
			String[] phrases = altResult.getAltTexts();
			if (resultId == 0L) {
				phrases = new String[(int) phraseCount];
			}
			phrases[(int) resultId] = text;
			altResult.setOffsets((int) grammarId, (int) ruleId, (int) resultId);
			altResult.setAltTexts(phrases);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

	}


	private void removeGrammar(CGRuleGrammar grammar) {
		// The native grammar is deleted first, then both maps are updated; an entry missing from
		// either map is only printed.
		deleteRuleGrammar(handle, grammar.getHandle());
		if (grammarsByName.remove(grammar.getName()) == null) {
			System.out.println("failed to remove grammar " + grammar.getName());
		}
		if (grammarsById.remove(new Integer(grammar.getHandle())) == null) {
			System.out.println("failed to remove grammar " + grammar.getHandle());
		}

	}

	private void registerGrammar(int handle, CGRuleGrammar grammar) {
		// Both maps are updated together because commitChanges and getRuleGrammar use
		// grammarsByName while listRuleGrammars and grammarFor use grammarsById.
		grammarsById.put(new Integer(handle), grammar);
		grammarsByName.put(grammar.getName(), grammar);
	}

	private CGRuleGrammar grammarById(int handle) {
		return (CGRuleGrammar) grammarsById.get(new Integer(handle));
	}

	public javax.speech.recognition.RuleGrammar getRuleGrammar(String name)
			throws javax.speech.EngineStateError {
		checkNotDeallocated();
		if (name == null) {
			return null;
		}
		return (javax.speech.recognition.RuleGrammar) grammarsByName.get(name);
	}

	private static void registerInstance(CGRecognizer recognizer) {
		instances.addElement(recognizer);
	}

	private static CGRecognizer instanceAt(int i) {
		return (CGRecognizer) instances.elementAt(i);
	}

	private static void unregisterInstance(CGRecognizer recognizer) {
		instances.removeElement(recognizer);
	}

	final Grammar grammarFor(long handle) {
		CGGrammar grammar;
		// A dictation id belongs to the spelling grammar while it exists and is enabled, otherwise
		// to the dictation grammar; any other id is a rule grammar handle, giving null when
		// nothing is registered under it.
		if (handle == DICTATION_GRAMMAR_ID) {
			if ((spellingGrammar != null) && spellingGrammar.isEnabled()) {
				grammar = spellingGrammar;
			} else {
				grammar = dictationGrammar;
			}
		} else {
			grammar = grammarById((int) handle);
		}
		return grammar;
	}

	// --- notification

	protected void streamStarted() {
	}

	protected void streamEnded() {
	}

	protected void soundStarted() {
		if (finalizing) {
			return;
		}
		try {
			// Speech start and stop reach the audio manager as audio events with level 0.
			audioManager.fireAudioEvent(Fields.raev_SPEECH_STARTED, 0.0F);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	protected void soundEnded() {
		if (finalizing) {
			return;
		}
		try {
			audioManager.fireAudioEvent(Fields.raev_SPEECH_STOPPED, 0.0F);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	protected void vuMeter(long level) {
		if (finalizing) {
			return;
		}
		try {
			// The engine's level is divided by 100, so 45 becomes 0.45.
			audioManager.fireAudioEvent(Fields.raev_AUDIO_LEVEL, (float) (level / 100.0));
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	protected void failedRecoResult(long gramID) {
		if (finalizing) {
			return;
		}
		try {
			// Only an UNFINALIZED result can be rejected, and at most one rejection thread is
			// started while waitingForResult stays set.
			if ((currentResult == null)
					|| (currentResult.getResultState() != Result.UNFINALIZED)) {
				return;
			}
			if (waitingForResult) {
				return; // already waiting
			}
			waitingForResult = true;
			resultFailed = true;
			// Rejection is delayed: the thread waits up to 400 ms on resultLock, and a final
			// result in that window clears resultFailed and wakes it, so it returns without
			// rejecting.
			failedResultThread = new Thread() {
				public void run() {
					synchronized (resultLock) {
						try {
							resultLock.wait(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
					if (!resultFailed) {
						return;
					}
					// Otherwise the result is marked REJECTED with the grammar looked up from
					// gramID, listeners get the rejection, and the listening event follows.
					engineState &= ~PROCESSING;
					engineState |= LISTENING;
					currentResult.setResultState(Result.REJECTED);
					currentResult.setGrammar(grammarFor(gramID));
					dispatchResultState(DISPATCH_REJECTED, currentResult);
					fireEngineEvent(Fields.reev_RECOGNIZER_LISTENING);
				}
			};
			failedResultThread.start();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	protected void notifyEngineListener(EngineListener el, int eventId) {
		if (el == null) {
			return;
		}
		// The superclass handles the generic engine events first; the six recognizer event ids
		// below reach only RecognizerListener instances, and any other id stops at the superclass.
		super.notifyEngineListener(el, eventId);
		if (!(el instanceof RecognizerListener)) {
			return;
		}
		RecognizerListener rl = (RecognizerListener) el;
		switch (eventId) {
			case Fields.reev_RECOGNIZER_LISTENING:
				rl.recognizerListening(new RecognizerEvent(this, eventId, 0L, 0L, null));
				break;
			case Fields.reev_RECOGNIZER_PROCESSING:
				rl.recognizerProcessing(new RecognizerEvent(this, eventId, 0L, 0L, null));
				break;
			case Fields.reev_CHANGES_COMMITTED:
				rl.changesCommitted(new RecognizerEvent(this, eventId, 0L, 0L, null));
				break;
			case Fields.reev_FOCUS_GAINED:
				rl.focusGained(new RecognizerEvent(this, eventId, 0L, 0L, null));
				break;
			case Fields.reev_FOCUS_LOST:
				rl.focusLost(new RecognizerEvent(this, eventId, 0L, 0L, null));
				break;
			case Fields.reev_RECOGNIZER_SUSPENDED:
				rl.recognizerSuspended(new RecognizerEvent(this, eventId, 0L, 0L, null));
				break;
		}
	}

	/**
	 * Listeners are always called off the native callback thread, either on a new event thread or
	 * through postRunnable, depending on eventsInNewThread.
	 */
	private void dispatchResultState(final int state,
			final CGResult fResult) {
		if (eventsInNewThread) {
			new SpeechEventThread() {
				public void run() {
					notifyResultListeners(state, fResult);
				}
			}.start();
		} else {
			postRunnable(new Runnable() {
				public void run() {
					notifyResultListeners(state, fResult);
				}
			});
		}
	}

	/**
	 * Dispatch a ResultEvent to the ResultListeners of this recognizer, of the
	 * Result and of the Grammar of the Result.
	 * 
	 * @param state
	 *            one of the DISPATCH_ codes
	 */
	final void notifyResultListeners(int state, CGResult result) {
		try {
			Vector ruleList = null;
			Vector grammarList = null;
			if (result != null) {
				ruleList = result.getListeners();
				CGGrammar grammar = (CGGrammar) result.getGrammar();
				if (grammar != null) {
					grammarList = grammar.getResultListeners();
				}

			}
			// Recognizer listeners are called first, then the result's own listeners, then those
			// of its grammar; an exception from any listener is printed and skips every listener
			// after it.
			if ((this.resultListeners == null) && (ruleList == null)
					&& (grammarList == null)) {
				return;
			}
			if (this.resultListeners != null) {
				for (int i = 0; i < this.resultListeners.size(); i++) {
					notifyResultListener(
							(ResultListener) this.resultListeners.elementAt(i),
							state, result);
				}
			}
			if (ruleList != null) {
				for (int i = 0; i < ruleList.size(); i++) {
					notifyResultListener((ResultListener) ruleList.elementAt(i),
							state, result);
				}
			}
			if (grammarList != null) {
				for (int i = 0; i < grammarList.size(); i++) {
					notifyResultListener((ResultListener) grammarList
							.elementAt(i), state, result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public void notifyResultListener(ResultListener rl, int state,
			CGResult result) {
		if (rl == null) {
			return;
		}
		switch (state) {
			case DISPATCH_CREATED:
				rl.resultCreated(new ResultEvent(result, Fields.rsev_RESULT_CREATED));
				break;
			// A final result gets an UPDATED event before ACCEPTED or REJECTED, so listeners that
			// only track updates still see the last state.
			case DISPATCH_ACCEPTED:
				rl.resultUpdated(new ResultEvent(result, Fields.rsev_RESULT_UPDATED));
				rl.resultAccepted(new ResultEvent(result, Fields.rsev_RESULT_ACCEPTED));
				break;
			case DISPATCH_REJECTED:
				rl.resultUpdated(new ResultEvent(result, Fields.rsev_RESULT_UPDATED));
				rl.resultRejected(new ResultEvent(result, Fields.rsev_RESULT_REJECTED));
				break;
			case DISPATCH_UPDATED:
				rl.resultUpdated(new ResultEvent(result, Fields.rsev_RESULT_UPDATED));
				break;

		}
	}

	protected void allocated() {
		allocatedCount++;
		super.allocated();
	}

	protected void deallocated() {
		allocatedCount--;
		super.deallocated();
	}

	private void startListenThread() {
		// sapiVersion 5 uses no listen thread; allocate signals allocation directly for it.
		if (isSapi5()) {
			return;
		}

		listenThread = new Thread() {
			public void run() {
				// listen blocks until the native loop ends, after which the thread signals the
				// outcome and clears listenThread.
				int res = listen(handle);
				if (res == 0) {
					System.out.println("Error from listen loop");
					allocated();
				} else {
					deallocated();
				}
				listenThread = null;
			}
		};
		listenThread.start();

	}

	private synchronized static void stopMainEventLoop() {
		// Asks the native loop to quit and polls every 200 ms until the loop thread clears
		// mainLoopRunning; mainLoopQuitting is raised meanwhile so a start waits for the old loop.
		// Nothing happens without a default recognizer.
		if ((defaultRecognizer != null) && mainLoopRunning) {
			mainLoopQuitting = true;
			quitMainEventLoop();
			while (mainLoopRunning) {
				try {
					Thread.currentThread().sleep(200);
				} catch (Exception e) {
				}
			}
			mainLoopQuitting = false;
		}
	}

	private synchronized static void startMainEventLoop() {
		// Returns at once while a loop is running; the flag is set before the thread starts, so a
		// second call does not start another loop.
		if (mainLoopRunning) {
			return;
		}
		mainLoopRunning = true;
		while (mainLoopQuitting) {
			try {
				Thread.currentThread().sleep(200);
			} catch (Exception e) {
			}
		}
		final Object syncObj = new Object();
		mainLoopEntered = false;
		// The loop thread marks itself entered and notifies syncObj before blocking inside
		// enterMainEventLoop; when that returns, by quit or by a throw, mainLoopRunning goes
		// false.
		Runnable mainLoopRunner = new Runnable() {
			public void run() {
				mainLoopEntered = true;
				try {
					synchronized (syncObj) {
						syncObj.notifyAll();
					}
					enterMainEventLoop();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				mainLoopRunning = false;
			}
		};
		mainLoopThread = new Thread(mainLoopRunner);
		mainLoopThread.start();
		// The caller waits up to 4000 ms for the loop thread to enter. Rechecking mainLoopEntered
		// inside the lock catches a notify that came before the wait, which would otherwise cost
		// the full timeout.
		if (!mainLoopEntered) {
			synchronized (syncObj) {
				try {

					if (!mainLoopEntered) {
						syncObj.wait(4000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void allocate() throws javax.speech.EngineException,
			javax.speech.EngineStateError {
		// An engine already allocated or allocating is left as it is.
		if (testEngineState(ALLOCATED)
				|| testEngineState(ALLOCATING_RESOURCES)) {
			return;
		}
		super.allocate();
		int ret = 0;
		// For sapiVersion 4 a nonzero init resets the state to DEALLOCATED and throws; on success
		// allocation is completed by the listen thread rather than here.
		if (isSapi4()) {
			ret = init(handle, posInEnum);
			if (ret != 0) {
				engineState &= ~ALLOCATING_RESOURCES;
				engineState = DEALLOCATED;
				throw new EngineException("Failed to initialize Recognizer");
			}
			if (handle + 1 > handleCount) {
				handleCount = handle + 1;
			}
			startListenThread();
		}
		// For sapiVersion 5 the main loop is started if needed before init, allocation is
		// signalled at once, and input timing starts now.
		if (isSapi5()) {
			startMainEventLoop();
			ret = init(handle, posInEnum);
			if (ret != 0) {
				engineState &= ~ALLOCATING_RESOURCES;
				engineState = DEALLOCATED;
				throw new EngineException("Failed to initialize Recognizer");
			}
			if (handle + 1 > handleCount) {
				handleCount = handle + 1;
			}
			allocated();
			inputStartTime = System.currentTimeMillis();
			// With no active profile, the first profile the engine reports is selected.
			if ("".equals(getProfile(handle))) {
				getRecoSpeakers();
				if ((speakerProfiles != null) && (speakerProfiles.length > 0)) {
					setSpeakerProfile(speakerProfiles[0]);
					getProfile(handle);

				}
			}

			// Without a usable engine device, a Java Sound line in the audio manager's format is
			// tried; if that fails, a 16 kHz, 16-bit, mono, signed little-endian line is opened
			// and fed to the manager through AudioFormatConverter. If both fail, only a warning is
			// printed and allocation still succeeds.
			if (!isAudioDeviceValid()) {
				System.out.println("Audio device is not valid");
				CGAudioManager am = (CGAudioManager) getAudioManager();
				AudioFormat format = am.getAudioFormat();
				try {
					am.setSource(new AudioLineSource(format));
				} catch (Exception e) {
					System.out.println("unable to create DataLine with format "
							+ format + " " + e);
					format = new AudioFormat(16000f, 16, 1, true, false);
					System.out.println("trying to create DataLine with format "
							+ format);
					try {
						AudioLineSource line = new AudioLineSource(format);
						new AudioFormatConverter(line, am);
					} catch (Exception ee) {
						System.out
								.println("Warning: Unable to use default audio channel: "
										+ e + " - use setSource or getDataSink");
					}

				}
			}
		}
	}


	protected void recoListening() {
	}

	protected void recoInitialized() {
		try {
			// Native signal that initialisation finished; it marks the engine allocated.
			allocated();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void recoRegistered(long registered) {
		// -1 means the engine could not register its notification listener, and this is only
		// printed.
		if (registered == -1) {
			System.out.println("Unable to register recognizer notify listener");
		}
	}

	/**
	 * Forces the engine to leave the PAUSED and RESUMED state and enter the
	 * DEALLOCATED state. All resources allocated to the engine are released.
	 * 
	 * @exception EngineException
	 *                if an error occured while attempting to free resources
	 */

	public void deallocate() throws javax.speech.EngineException,
			javax.speech.EngineStateError {
		if (testEngineState(DEALLOCATED)
				|| testEngineState(DEALLOCATING_RESOURCES)) {
			return;
		}
		try {
			try {
				// A pending utterance is finalised with flush first; if the engine is still
				// PROCESSING afterwards an EngineStateError is thrown, yet the finally block still
				// quits the native engine.
				forceFinalize(handle, 1);
				if (testEngineState(PROCESSING)) {
					throw new javax.speech.EngineStateError(
							"Recognizer is still processing - call forceFinalize");
				}

				releaseFocus();

				engineState |= DEALLOCATING_RESOURCES;
				super.deallocate();
			} catch (javax.speech.EngineException e) {
				throw e;
			} catch (javax.speech.EngineStateError se) {
				throw se;
			} finally {
				// quit runs on every path; only non-4 versions signal deallocated here, while the
				// sapiVersion 4 listen thread signals it once its listen call returns nonzero.
				if (isSapi4()) {
					quit(handle);
				} else {
					quit(handle);
					deallocated();
				}
			}
		} catch (UnsatisfiedLinkError noReport) {
			// A native library that is no longer loaded at this point is reported and swallowed.
			System.out.println("DLL already unloaded "
					+ "when deallocate method called");
		}
	}


	/**
	 * Converts an engine stream offset in milliseconds to wall-clock time, so inputStartTime
	 * 1,000,000 with an offset of 2,500 gives 1,002,500.
	 */
	private long elapsedTime(long eventTimeMs) {
		if (isSapi5()) {
			// the paused duration is not applied for SAPI 5
			return inputStartTime + 0 * pausedDuration
					+ eventTimeMs;
		} else {
			return inputStartTime + eventTimeMs;
		}
	}

	private void markPauseStart() {
		pauseStartTime = System.currentTimeMillis();
	}

	private void accumulatePause() {
		// Adds the time since the last mark, so a pause marked at 5,000 and resumed at 7,000 adds
		// 2,000; the mark then moves to now, and a mark of -1 adds nothing.
		if (pauseStartTime > 0) {
			pausedDuration += System.currentTimeMillis() - pauseStartTime;
		}
		pauseStartTime = System.currentTimeMillis();
	}

	@Override
	public void pause() throws javax.speech.EngineStateError {
		// Recognition is disabled natively and LISTENING, PROCESSING and SUSPENDED are cleared
		// before the superclass records the pause; the start time is marked for accumulatePause.
		if (testEngineState(PAUSED)) {
			return;
		}

		disable(handle);

		engineState &= ~LISTENING;
		engineState &= ~PROCESSING;
		engineState &= ~SUSPENDED;
		markPauseStart();
		super.pause();
	}

	private void printEngineState() {
		if (testEngineState(PAUSED)) {
			System.out.println("*** PAUSED***");
		}
		if (testEngineState(LISTENING)) {
			System.out.println("*** LISTENING***");
		}
		if (testEngineState(SUSPENDED)) {
			System.out.println("*** SUSPENDED***");
		}
		if (testEngineState(ALLOCATED)) {
			System.out.println("*** ALLOCATED***");
		}
		if (testEngineState(DEALLOCATED)) {
			System.out.println("*** DEALLOCATED***");
		}
		if (testEngineState(ALLOCATING_RESOURCES)) {
			System.out.println("*** ALLOCATING_RESOURCES***");
		}
		if (testEngineState(DEALLOCATING_RESOURCES)) {
			System.out.println("*** DEALLOCATING_RESOURCES***");
		}
	}

	public void resume() throws javax.speech.AudioException,
			javax.speech.EngineStateError {
		if (testEngineState(RESUMED)) {
			return;
		}
		if (testEngineState(DEALLOCATED)) {
			throw new javax.speech.EngineStateError(
					"Attempt to resume when deallocated");
		}

		// Recognition is enabled and resumed natively before any state changes, and a deallocation
		// that begins during those calls ends the method.
		enable(handle);
		resume(handle);
		if (testEngineState(DEALLOCATED)
				|| testEngineState(DEALLOCATING_RESOURCES)) {
			return;
		}
		super.resume();

		// sapiVersion 4 restarts its input clock on each resume.
		if (isSapi4()) {
			inputStartTime = System.currentTimeMillis();
		}
		accumulatePause();
		// The listening event fires only when the engine was not already LISTENING.
		if (testEngineState(LISTENING)) {
			return;
		}

		engineState &= ~PROCESSING;
		engineState &= ~SUSPENDED;
		engineState |= LISTENING;
		fireEngineEvent(Fields.reev_RECOGNIZER_LISTENING);

	}



	@Override
	public boolean legalState(long newState) {
		if (!super.legalState(newState)) {
			return false;
		}
		if ((newState & LISTENING & PROCESSING) != 0
				|| (newState & LISTENING & SUSPENDED) != 0
				|| (newState & PROCESSING & SUSPENDED) != 0
				|| (newState & FOCUS_ON & FOCUS_OFF) != 0) {
			return false;
		} else {
			return true;
		}
	}

	public void addResultListener(ResultListener rl) {
		// Duplicates are not checked, so a listener added twice is called twice per event.
		if (resultListeners == null) {
			resultListeners = new Vector();
		}
		resultListeners.addElement(rl);
	}

	// --- activation control
	// activation modes: 900 = recognizer focus, 901 = recognizer modal, 902 = global

	private synchronized void updateGrammarActivation(boolean force) {

		// First pass: requestGrammar becomes true if any enabled grammar, rule, dictation or
		// spelling, is recognizer-modal.
		boolean requestGrammar = false;
		Enumeration e = grammarsByName.keys();
		while (e.hasMoreElements()) {
			CGRuleGrammar g = (CGRuleGrammar) grammarsByName.get(e
					.nextElement());
			if ((g == null) || (g.getActivationMode() != Fields.gr_RECOGNIZER_MODAL)
					|| !g.isEnabled()) {
				continue;
			}
			requestGrammar = true;
		}
		if ((dictationGrammar != null)
				&& (dictationGrammar.getActivationMode() == Fields.gr_RECOGNIZER_MODAL)
				&& dictationGrammar.isEnabled()) {
			requestGrammar = true;
		}
		if ((spellingGrammar != null)
				&& (spellingGrammar.getActivationMode() == Fields.gr_RECOGNIZER_MODAL)
				&& spellingGrammar.isEnabled()) {
			requestGrammar = true;
		}
		// Second pass: an enabled grammar is activated if global, if modal and force is set, or if
		// focus-bound, force is set and no modal grammar is enabled. With force true and one
		// enabled modal grammar, focus grammars stay inactive. Disabled rule grammars are
		// deactivated, while an enabled one that meets none of these tests is left as it was.
		e = grammarsByName.keys();
		while (e.hasMoreElements()) {
			CGRuleGrammar g = (CGRuleGrammar) grammarsByName.get(e
					.nextElement());
			if (g == null) {
				continue;
			}

			if (g.isEnabled()) {
				if ((g.getActivationMode() == Fields.gr_GLOBAL)
						|| ((g.getActivationMode() == Fields.gr_RECOGNIZER_MODAL) && force)
						|| ((g.getActivationMode() == Fields.gr_RECOGNIZER_FOCUS)
								&& force && !requestGrammar)) {
					g.setActive(true);
					enableGrammar(handle, g.getHandle());
				}
			} else {
				g.setActive(false);
				disableGrammar(handle, g.getHandle());
			}
		}

		// Dictation and spelling use the same test, but are switched off natively whenever they
		// fail it.
		if (dictationGrammar != null) {
			if (dictationGrammar.isEnabled()
					&& ((dictationGrammar.getActivationMode() == Fields.gr_GLOBAL)
							|| ((dictationGrammar.getActivationMode() == Fields.gr_RECOGNIZER_MODAL) && force)
							|| ((dictationGrammar.getActivationMode() == Fields.gr_RECOGNIZER_FOCUS)
									&& force && !requestGrammar))) {
				dictationGrammar.setActive(true);
				enableDict(handle);
			} else {
				dictationGrammar.setActive(false);
				disableDict(handle);
			}
		}

		if (spellingGrammar != null) {
			if (spellingGrammar.isEnabled()
					&& ((spellingGrammar.getActivationMode() == Fields.gr_GLOBAL)
							|| ((spellingGrammar.getActivationMode() == Fields.gr_RECOGNIZER_MODAL) && force)
							|| ((spellingGrammar.getActivationMode() == Fields.gr_RECOGNIZER_FOCUS)
									&& force && !requestGrammar))) {
				spellingGrammar.setActive(true);
				enableSpelling(handle);
			} else {
				spellingGrammar.setActive(false);
				disableSpelling(handle);
			}
		}

	}

	private synchronized int commitRuleGrammar(CGRuleGrammar g) {
		// sapiVersion 5 loads the grammar's compiled text into its native grammar, other versions
		// commit what was built rule by rule; both return the native code.
		if (isSapi5()) {
			int ret = loadGrammarFromString(g.getHandle(), g.getCompiledText());
			return ret;
		} else {
			return commitGrammar(handle, g.getHandle());
		}
	}


	/**
	 * Pass one disables every grammar and clears those that need compiling. Grammars flagged for
	 * deletion are removed, and enabled ones are recompiled. Pass two commits under suspension,
	 * then activation is reapplied, 1203 is posted, and recognition resumes. A grammar the engine
	 * fails to load stays uncommitted while the others are committed, and a GrammarException naming
	 * it is thrown after the resume.
	 */
	public void commitChanges() throws javax.speech.recognition.GrammarException,
			javax.speech.EngineStateError {
		checkNotDeallocated();
		Enumeration e = grammarsByName.keys();
		while (e.hasMoreElements()) {
			CGRuleGrammar grammar = (CGRuleGrammar) grammarsByName.get(e
					.nextElement());
			// Every grammar is disabled while the set is rebuilt; only those needing compilation
			// are cleared, the Java-side rules before the native grammar.
			disableGrammar(handle, grammar.getHandle());
			if (grammar.isNeedsCompile()) {
				grammar.clearGrammarRules();

				clearGrammar(handle, grammar.getHandle());
				if (grammar.isDeleteRequested()) {
					removeGrammar(grammar);
				} else {
					if (grammar.isEnabled()) {
						// Disabled grammars are cleared but not recompiled, and the commit pass
						// skips them.
						grammar.compileGrammar();
					}
				}
			}
		}
		// If deallocation began meanwhile, the method returns after pass one without suspending.
		if (testEngineState(DEALLOCATED)
				|| testEngineState(DEALLOCATING_RESOURCES)) {
			return;
		}
		if (!testEngineState(SUSPENDED)) {
			suspend();
		}

		GrammarException failed = null;
		try {
			try {

				if (testEngineState(DEALLOCATED)
						|| testEngineState(DEALLOCATING_RESOURCES)) {
					return;
				}
				e = grammarsByName.keys();
				while (e.hasMoreElements()) {
					CGRuleGrammar grammar = (CGRuleGrammar) grammarsByName
							.get(e.nextElement());
					if (grammar.isNeedsCompile()
							&& !grammar.isDeleteRequested()
							&& grammar.isEnabled()) {
						int ret = commitRuleGrammar(grammar);
						if (ret != 0) {
							// A failing grammar is recorded and skipped without reportState, and
							// the remaining grammars are still committed.
							if (failed == null)
								failed = new GrammarException();
							failed.addDetail(new GrammarSyntaxDetail(grammar.getName(), null, null, null, -1, -1,
									"Failed to commit grammar " + grammar.getName()+", error code = "+ret));
							continue;
						}
						grammar.reportState();
					}
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				// The finally block runs even after the early return above or an exception; it
				// reapplies activation, forcing it only while this recognizer holds focus,
				// announces the commit and resumes.
				if (testEngineState(DEALLOCATED)
						|| testEngineState(DEALLOCATING_RESOURCES)) {
					return;
				} else {
					updateGrammarActivation(testEngineState(FOCUS_ON));
					fireEngineEvent(Fields.reev_CHANGES_COMMITTED);
					if (testEngineState(DEALLOCATED)
							|| testEngineState(DEALLOCATING_RESOURCES)) {
						return;
					} else {
						try {
							resume();
						} catch (Exception exx) {
							exx.printStackTrace();
						}

					}
				}
			}
			// Blocks until the engine reports LISTENING; exceptions here are printed.
			waitEngineState(LISTENING);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		// The collected GrammarException, one detail per failed grammar, is thrown only after
		// recognition has resumed.
		if (failed != null)
			throw failed;
	}

	public void deleteRuleGrammar(javax.speech.recognition.RuleGrammar grammar)
			throws IllegalArgumentException, javax.speech.EngineStateError {
		checkNotDeallocated();
		// the grammar is removed by the next commitChanges
		((CGRuleGrammar) grammar).setDeleteRequested(true);
	}


	public void forceFinalize(boolean flush) throws javax.speech.EngineStateError {
		checkNotDeallocated();
		// Only an UNFINALIZED result is finalised, and flush maps to native flag 1.
		if ((currentResult != null)
				&& (currentResult.getResultState() == Result.UNFINALIZED)) {
			int suspendFlag = 0;
			if (flush) {
				suspendFlag = 1;
			}
			// Recognition is disabled around the native finalise; if no final result has arrived
			// when it returns, the result is accepted locally, recognition is enabled again and
			// the engine goes back to LISTENING.
			disable(handle);
			forceFinalize(handle, suspendFlag);
			if ((currentResult != null)
					&& (currentResult.getResultState() == Result.UNFINALIZED)) {
				currentResult.setResultState(Result.ACCEPTED);
				dispatchResultState(DISPATCH_ACCEPTED, currentResult);
				enable(handle);
				engineState &= ~PROCESSING;
				engineState &= ~PAUSED;
				engineState &= ~SUSPENDED;
				engineState |= LISTENING;
				fireEngineEvent(Fields.reev_RECOGNIZER_LISTENING);
			}
		}

	}

	public DictationGrammar getDictationGrammar(
			String name) throws javax.speech.EngineStateError {
		checkNotDeallocated();
		// Returns null when the descriptor says dictation is unsupported.
		if (!((RecognizerModeDesc) engineModeDesc).isDictationGrammarSupported()) {
			return null;
		}
		// A null name or dictation gives the dictation grammar and spelling gives the spelling
		// grammar, each created once and then reused; any other name gives null.
		if ((name == null) || name.equals("dictation")) {
			if (dictationGrammar == null) {
				dictationGrammar = new CGDictationGrammar("dictation", this);
			}
			return dictationGrammar;
		} else if (name.equals("spelling")) {
			if (spellingGrammar == null) {
				spellingGrammar = new CGDictationGrammar("spelling", this);
			}
			return spellingGrammar;
		} else {
			return null;
		}
	}

	public RecognizerProperties getRecognizerProperties() {
		// Created on first use and reused, including by fillResult for every result.
		if (recognizerProperties == null) {
			recognizerProperties = new CGRecognizerProperties(this);
		}
		return recognizerProperties;
	}

	public SpeakerManager getSpeakerManager() {
		if (speakerManager == null) {
			speakerManager = new CGSpeakerManager(this);
		}
		return speakerManager;
	}

	public javax.speech.recognition.RuleGrammar[] listRuleGrammars()
			throws javax.speech.EngineStateError {
		checkNotDeallocated();
		// The array is sized from grammarsById and filled in that map's enumeration order, which
		// is not sorted.
		RuleGrammar[] rga = new RuleGrammar[grammarsById.size()];
		Enumeration e = grammarsById.keys();
		int num = 0;
		while (e.hasMoreElements()) {
			rga[num++] = (CGRuleGrammar) grammarsById.get(e.nextElement());
		}
		return rga;

	}

	private String normalizeJsgf(String jsgf) {
		// A trailing newline is added so a // comment on the last line has a line end to match.
		if (!jsgf.endsWith("\n")) {
			jsgf = jsgf + "\n";
		}
		/*
		 * Normalise line ends and remove comments
		 */
		jsgf = Utils.replace(jsgf, "\r\n", "\n");
		jsgf = Utils.replace(jsgf, "\n\r", "\n");
		jsgf = Utils.replace(jsgf, "\r", "");
		// Line comments are cut up to their newline, which is put back so lines still count.
		jsgf = Utils.replaceStringBetween(jsgf, "//", "\n", "\n");
		jsgf = Utils.replaceStringBetween(jsgf, "/*", "*/", "", "\n");

		/*
		 * Remove tabs and multiple spaces
		 */
		jsgf = Utils.replace(jsgf, "\t", " ");
		// Spaces collapse repeatedly, so a\t\tb becomes a  b and then a b; a text reduced to one
		// space becomes empty.
		while (jsgf.indexOf("  ") >= 0) {
			jsgf = Utils.replace(jsgf, "  ", " ");
		}
		if (jsgf.equals(" ")) {
			jsgf = "";
		}
		return jsgf;
	}

	private String truncateForError(String str) {

		// Keeps at most the first 40 characters, so a 100-character sentence is cut to 40 and a
		// 10-character one kept whole.
		int l = str.length(); // limit length of error information
		int maxl = 40;
		str = str.substring(0, Math.min(l, maxl));
		return str;
	}

	private GrammarException addGrammarError(String e, String s,
			GrammarException eList, String importedGrammar, URL url, int line) {
		// The exception is created on the first error and extended afterwards, so one exception
		// carries every detail found; the column is always -1.
		if (eList == null) {
			eList = new GrammarException();
		}
		GrammarSyntaxDetail gsd = new GrammarSyntaxDetail(importedGrammar, url,
				null, null, line, -1, e + " near: " + truncateForError(s)
						+ "\n");
		eList.addDetail(gsd);
		return eList;
	}

	/**
	 * Returns the contents of a reader as JSGF defined RuleGrammar. Imports are
	 * not loaded.
	 * 
	 * @param reader
	 *            A reader containing JSGF.
	 * @return The loaded RuleGrammar.
	 * @throws javax.speech.recognition.GrammarException
	 *             If the contents of the JSGF file cannot be parsed correctly.
	 * @exception IOException
	 *                if an I/O error occurred.
	 * @exception EngineStateError -
	 *                when not in the allocated state
	 */
	public javax.speech.recognition.RuleGrammar loadJSGF(Reader reader)
			throws javax.speech.recognition.GrammarException, IOException,
			javax.speech.EngineStateError {
		// url param = null => importedGrammar load not possible
		return parseJsgf(reader, null, null, false, false, null);
	}

	/**
	 * Loads a JSGF defined RuleGrammar for use by this Recognizer, loading the
	 * grammars it imports.
	 * 
	 * @see #loadJSGF(URL, String, boolean, boolean, java.util.Vector)
	 * @param url
	 *            The URL for this or for relative imported grammars.
	 * @param grammarName
	 *            The grammar name.
	 * @return The loaded RuleGrammar.
	 * @throws javax.speech.recognition.GrammarException
	 *             If the contents of the JSGF file cannot be parsed correctly.
	 * @exception IOException
	 *                if an I/O error occurred.
	 * @exception EngineStateError -
	 *                when not in the allocated state
	 */
	public RuleGrammar loadJSGF(URL url, String grammarName)
			throws javax.speech.recognition.GrammarException,
			MalformedURLException, IOException, javax.speech.EngineStateError {
		return loadJSGF(url, grammarName, true, false, null);
	}


	public javax.speech.recognition.RuleGrammar loadJSGF(URL currentUrl,
			String name, boolean resolveImports, boolean reloadImported,
			Vector loadedImports) throws javax.speech.EngineStateError,
			javax.speech.recognition.GrammarException,
			java.net.MalformedURLException, IOException {
		checkNotDeallocated();
		// The grammar name becomes a relative path, so demo.menu resolves to demo/menu.gram
		// against currentUrl.
		String s = Utils.replace(name, ".", "/");
		s = s + ".gram";
		URL url = null;
		try {
			url = new URL(currentUrl, s);
		} catch (MalformedURLException e) {
			e.printStackTrace(System.err);
			// A malformed URL falls back to the class path, and the original exception is rethrown
			// if nothing is found there.
			url = ClassLoader.getSystemResource(s);
			if (url == null)
				throw e;
		}
		Reader reader = null;
		try {
			reader = new InputStreamReader(url.openStream());
		} catch (IOException e) {
			// try to open grammar as a resource
			url = ClassLoader.getSystemResource(s);
			if (url == null) {
				throw new IOException
						("Can't locate the grammar '"
								+ name
								+ "' via the url "
								+ currentUrl
								+ " or as a system resource.\n"
								+ "      The grammar must be in a file with suffix \".gram\" in a directory structure mapping it's full name.");
			}
			// When the URL cannot be opened, the same path is opened as a system resource instead.
			reader = new InputStreamReader(url.openStream());
		}
		return parseJsgf(reader, currentUrl, url, resolveImports, reloadImported,
				loadedImports);

	}

	private javax.speech.recognition.RuleGrammar parseJsgf(Reader reader,
			java.net.URL currentUrl, URL url, boolean importWhileParsing,
			boolean reloadImported, java.util.Vector loadedImports)
			throws javax.speech.recognition.GrammarException, IOException,
			javax.speech.EngineStateError {
		checkNotDeallocated();

		// Read jsgf-file into buffer
		StringBuffer grammarBuffer;
		String buffer;
		char[] inBuffer;
		// The whole reader is read in 1000-character chunks before parsing, and it is not closed
		// here.
		int inBufSize = 1000;
		int len;

		inBuffer = new char[inBufSize];
		grammarBuffer = new StringBuffer();
		while ((len = reader.read(inBuffer, 0, inBufSize)) > 0) {
			grammarBuffer.append(inBuffer, 0, len);
		}
		// Normalise file
		String normalisedJsgf = normalizeJsgf(grammarBuffer.toString());
		// Break jsgf-file into sentences
		String[] jsgfInSentences = Utils.split(";", normalisedJsgf);
		// linecount advances by the newlines in each sentence before they are removed, so an error
		// reports the line on which its sentence ends.
		int linecount = 1;
		String versionSentence = jsgfInSentences[0];

		versionSentence = Utils.trim(versionSentence);
		linecount += Utils.count("\n", versionSentence);
		versionSentence = Utils.replace(versionSentence, "\n", "");

		// 1st line must declare version;
		GrammarException ex = null;
		int sentenceIndex = 1;
		// A missing header is recorded and sentenceIndex drops to 0, so the first sentence is
		// reread as the grammar declaration instead of being skipped.
		if (!versionSentence.startsWith("#JSGF")) {
			ex = addGrammarError("File must start with line #JSGF...",
					versionSentence, ex, null, url, linecount);
			sentenceIndex = 0;
		}
		String grammarSentence = jsgfInSentences[sentenceIndex];
		grammarSentence = Utils.trim(grammarSentence);
		linecount += Utils.count("\n", grammarSentence);
		grammarSentence = Utils.replace(grammarSentence, "\n", "");

		// 2nd line must declare name;
		final int grammarDef = 7;
		// Without a grammar declaration the rules go into a grammar named UNDEFINED.
		String grammarName = "UNDEFINED";
		RuleGrammar newGrammar = null;

		if (!grammarSentence.startsWith("grammar")) {
			ex = addGrammarError("Grammar name not defined", grammarSentence,
					ex, null, url, linecount);
		} else {
			// 7 is the length of the word grammar, so grammar demo.menu yields demo.menu after
			// trimming.
			grammarName = grammarSentence.substring(grammarDef);
			grammarName = Utils.trim(grammarName);
			sentenceIndex++; // the grammar line is consumed only when it is defined
		}
		/*
		 * Check if the grammar exists already
		 */

		newGrammar = getRuleGrammar(grammarName);

		// A grammar already registered under that name is reset and refilled, so reloading
		// replaces its rules instead of failing in newRuleGrammar.
		if (newGrammar != null) {
			((CGRuleGrammar) newGrammar).reset();
		} else {
			newGrammar = newRuleGrammar(grammarName);
		}
		// iterate over remaing sentences in file
		Vector nullNamesList = new Vector();
		// Rule names last defined as NULL or VOID, passed to the parser; defining a name as one
		// removes it from the other list.
		Vector voidNamesList = new Vector();
		JSGFParser jsgfParser = new JSGFParser(newGrammar, this, url);
		for (int i = sentenceIndex; i < jsgfInSentences.length; i++) {
			String ruleSentence = jsgfInSentences[i];
			ruleSentence = Utils.trim(ruleSentence);
			linecount += Utils.count("\n", ruleSentence);
			ruleSentence = Utils.replace(ruleSentence, "\n", "");
			if (ruleSentence == null || ruleSentence.equals("") || ruleSentence.equals(" ")) {
				continue;
				// Interpret sentence
			} else if (ruleSentence.startsWith("import")) {
				RuleName ruleName;
				// 6 strips the word import, so import <demo.nav.*> becomes the RuleName
				// <demo.nav.*>.
				ruleName = new RuleName(Utils.trim(ruleSentence.substring(6)));
				newGrammar.addImport(ruleName);
				if (importWhileParsing) {
					String importedGrammarName = ruleName.getFullGrammarName();
					RuleGrammar importedGrammar = null;
					importedGrammar = getRuleGrammar(importedGrammarName);
					// A missing import, or any import when reloadImported is set, is loaded
					// recursively from the same base URL; its syntax errors join this grammar's
					// exception instead of stopping the parse.
					if ((importedGrammar == null) || reloadImported) {
						importedGrammar = null;
						try {
							importedGrammar = loadJSGF(currentUrl,
									importedGrammarName, importWhileParsing,
									reloadImported, loadedImports);
							if (loadedImports != null) {
								loadedImports.addElement(importedGrammar);
							}
							((CGRuleGrammar) newGrammar).addImportedGrammar(importedGrammar);
						} catch (GrammarException ge) {
							if (ex != null) {
								GrammarSyntaxDetail[] ga = ge.getDetails();
								for (int j = 0; j < ga.length; j++) {
									ex.addDetail(ga[j]);
								}
							} else {
								ex = ge;
							}
						}
					}
				}
				continue;
			}

			jsgfParser.parse(ruleSentence, nullNamesList, voidNamesList,
					linecount);
			// Errors are collected and parsing continues, so every bad sentence is reported
			// together; rules that did parse are already set on the grammar when the exception is
			// thrown.
			if (jsgfParser.getGrammarErrorDetail() != null) {
				// attach grammar error to exception since no where else to attach it
				if (ex == null) {
					ex = new GrammarException();
				}
				ex.addDetail(jsgfParser.getGrammarErrorDetail());
			} else {
				Rule rule = jsgfParser.getRule();
				String ruleName = jsgfParser.formatRuleName();
				if (RuleName.NULL.equals(rule)) {
					if (!nullNamesList.contains(ruleName)) {
						nullNamesList.addElement(ruleName);
					}
					voidNamesList.removeElement(ruleName);
				} else if (RuleName.VOID.equals(rule)) {
					if (!voidNamesList.contains(ruleName)) {
						voidNamesList.addElement(ruleName);
					}
					nullNamesList.removeElement(ruleName);
				}
				newGrammar.setRule(ruleName, rule, jsgfParser.isPublic());
			}
		}
		if (ex != null) {
			throw ex;
		}
		return newGrammar;
	}

	public EngineProperties getEngineProperties() {
		return getRecognizerProperties();
	}

	public RuleGrammar newRuleGrammar(String name) throws IllegalArgumentException,
			javax.speech.EngineStateError {
		checkNotDeallocated();
		RuleGrammar g = getRuleGrammar(name);
		// Names must be unique, so a second grammar named demo throws IllegalArgumentException.
		if (g != null) {
			throw new IllegalArgumentException("A grammar named "
					+ name + " already exists");
		}
		// addGrammar creates a native grammar whose handle keys the new grammar in grammarsById.
		int handle = addGrammar(this.handle);
		g = new CGRuleGrammar(name, handle, this);
		registerGrammar(handle, (CGRuleGrammar) g);
		return g;
	}

	public void removeResultListener(ResultListener rl) {
		if (resultListeners == null) {
			return;
		}
		resultListeners.removeElement(rl);
	}

	public int getPosInEnum() {
		return posInEnum;
	}

	// --- Focus control

	public void releaseFocus() throws javax.speech.EngineStateError {
		// Already out of focus means no event and no native call.
		if ((engineState & FOCUS_OFF) != 0) {
			return;
		}
		checkNotDeallocated();
		engineState &= ~FOCUS_ON;
		engineState |= FOCUS_OFF;
		disable(handle);
		fireEngineEvent(Fields.reev_FOCUS_LOST);
	}

	public void requestFocus() throws javax.speech.EngineStateError {
		checkNotDeallocated();
		// The recognizer is suspended while focus is checked and granted.
		suspend();
		Runnable r = new Runnable() {
			public void run() {
				boolean success = true;
				// Focus is taken only if no other registered instance has FOCUS_ON; otherwise
				// nothing changes, though the recognizer is still resumed below.
				for (int i = 0; i < instances.size(); i++) {
					CGEngine recog = instanceAt(i);
					if (CGRecognizer.this.equals(recog)) {
						continue;
					}
					if (recog.testEngineState(FOCUS_ON)) {
						success = false;
					}
				}
				if (!success) {
					return;
				}
				updateGrammarActivation(true);
				engineState &= ~FOCUS_OFF;
				engineState |= FOCUS_ON;
				enable(handle);
				fireEngineEvent(Fields.reev_FOCUS_GAINED);
			}
		};
		// The Runnable runs on the calling thread.
		r.run();
		try {
			resume();
		} catch (Exception e) {
			// Any exception from resume is rethrown as an EngineStateError carrying its text.
			throw new EngineStateError(e.toString());
		}
	}

	public void suspend() throws javax.speech.EngineStateError {
		checkNotDeallocated();
		if (testEngineState(SUSPENDED)) {
			return;
		}

		// LISTENING, PROCESSING, PAUSED and RESUMED are cleared so SUSPENDED stands alone; the
		// pause is marked and native recognition paused after the event fires.
		engineState &= ~LISTENING;
		engineState &= ~PROCESSING;
		engineState &= ~PAUSED;
		engineState &= ~RESUMED;
		engineState |= SUSPENDED;
		fireEngineEvent(Fields.reev_RECOGNIZER_SUSPENDED);
		markPauseStart();
		pause(handle);
	}

	// --- Import/export

	public Grammar readVendorGrammar(InputStream input) {
		// Vendor grammar and result formats are not supported: the reads return null and the
		// writes do nothing.
		return null;
	}

	public Result readVendorResult(InputStream input) {
		return null;
	}

	public void writeVendorGrammar(OutputStream output, Grammar g) {
		return;
	}

	public void writeVendorResult(OutputStream output, Result r) {
		return;
	}

	private String relativePath(File root, File file) {
		// Climbs the parents until root, so root /p/u and file /p/u/a/b.dat give a/b.dat; the file
		// has to lie below root.
		String path = file.getName();
		while (!file.getParentFile().equals(root)) {
			path = file.getParentFile().getName() + "/" + path;
			file = file.getParentFile();
		}
		return path;
	}

	private void exportDirectory(File dir, JarOutputStream jout)
			throws IOException {
		// Entries are named relative to dir, so the jar holds the directory's contents without the
		// directory itself.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			exportFile(files[i], dir, jout);
		}
	}

	private void exportFile(File file, File root, JarOutputStream jout)
			throws IOException {
		System.out.println("Exporting file " + file.getAbsolutePath());
		if (file.isDirectory()) {
			// A directory gets an entry ending in a slash before its children, all named against
			// the same root.
			jout.putNextEntry(new JarEntry(relativePath(root, file) + "/"));
			jout.closeEntry();
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				exportFile(files[i], root, jout);
			}
		} else {
			jout.putNextEntry(new JarEntry(relativePath(root, file)));
			BufferedInputStream fin = new BufferedInputStream(
					new FileInputStream(file));
			byte[] data = new byte[fin.available()];
			fin.read(data);
			fin.close();
			jout.write(data);
			jout.closeEntry();
		}
	}

	/**
	 * Exports a speaker profile. For Dragon the speaker files are written as a
	 * jar, otherwise the engine writes the profile.
	 * 
	 */
	public void writeVendorSpeakerProfile(OutputStream output,
			SpeakerProfile speakerProfile) throws java.io.IOException {
		// Engines whose name contains the tested string have their speaker directory packed into a
		// jar at compression level 9, which closes the stream; for other engines the stream is
		// stored under the profile name before the native write.
		if (engineModeDesc.getEngineName().indexOf("Dragon") >= 0) {
			File dir = new File(getSpeakerDirectory(), speakerProfile.getName());
			if (!dir.exists()) {
				throw new IOException("Cannot find files for speaker "
						+ speakerProfile.getName());
			} else {
				System.out.println("Got speaker dir for user "
						+ dir.getAbsolutePath());
			}
			JarOutputStream jout = new JarOutputStream(output);
			jout.setLevel(9);
			exportDirectory(dir, jout);
			jout.close();
		} else {
			profileStreams.put(speakerProfile.getName(), output);
			writeSpeakerProfile(handle, speakerProfile.getName());
		}
	}

	private void writeProfileBytes(byte[] buffer, String profileName) {
		// The stream stored by writeVendorSpeakerProfile is written once and then closed, so one
		// call carries the whole profile.
		OutputStream output = (OutputStream) profileStreams.get(profileName);
		try {
			output.write(buffer);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void checkInsideDirectory(File dir, File file) throws IOException {
		// Canonical paths resolve .. and links, so an entry named ../x lands outside dir and is
		// refused while dir and anything below it pass; appending the separator keeps a sibling
		// such as /p/user2 from matching /p/user.
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(dirPath)
				&& !filePath.startsWith(dirPath + File.separator)) {
			throw new IOException("Entry outside of speaker directory: "
					+ file.getPath());
		}
	}

	/**
	 * For Dragon only - import speaker files
	 * 
	 */
	private void importEntry(InputStream input, JarEntry jentry, File destDir)
			throws IOException {
		// Each entry is placed under destDir by its jar name after the containment check; files
		// get any missing parent directories and are copied until the entry's data ends.
		String relativePath = jentry.getName();
		if (!jentry.isDirectory()) {
			File file = new File(destDir, relativePath);
			checkInsideDirectory(destDir, file);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream fout = new FileOutputStream(file);
			byte[] buff = new byte[5000];
			int num;
			while ((num = input.read(buff)) > 0) {
				fout.write(buff, 0, num);
			}
			fout.close();
			System.out.println("Imported file " + file.getAbsolutePath());
		} else {
			File dir = new File(destDir, relativePath);
			checkInsideDirectory(destDir, dir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			System.out.println("Imported directory " + dir.getAbsolutePath());
		}
		return;
	}

	public void readVendorSpeakerProfile(InputStream input,
			SpeakerProfile speakerProfile) throws IOException, VendorDataException {

		// A blank or all-space name is refused before anything is read.
		if ("".equals(speakerProfile.getName().trim())) {
			throw new IOException("Speaker name not defined - unable to import");
		}
		try {
			if (engineModeDesc.getEngineName().indexOf("Dragon") >= 0) {
				File dest = new File(getSpeakerDirectory(), speakerProfile
						.getName());
				// Import does not overwrite: the speaker directory must not exist yet, and the
				// entries create it.
				if (dest.exists()) {
					throw new IOException("Speaker already exists - unable to import");
				}
				JarInputStream jinput = new JarInputStream(input);
				JarEntry jentry;
				while ((jentry = jinput.getNextJarEntry()) != null) {
					importEntry(jinput, jentry, dest);
				}
			} else {
				// Reads the stream to its end, however little available() reports at a time.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int i;
				while ((i = input.read(chunk)) != -1) {
					buffer.write(chunk, 0, i);
				}
				input.close();
				// The whole profile reaches the engine in one buffer under the profile name.
				readSpeakerProfile(handle, speakerProfile.getName(), buffer.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
