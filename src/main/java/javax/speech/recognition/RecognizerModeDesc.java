package javax.speech.recognition;

import java.util.Locale;

import javax.speech.EngineModeDesc;

/**
 * An EngineModeDesc that also describes dictation support and the known
 * speaker profiles.
 */
public class RecognizerModeDesc extends EngineModeDesc {
    /**
     * Boolean, not boolean, so that null can stand for unknown.
     */
    private Boolean dictationGrammarSupported;
    /**
     * Stored as given, not copied; null means the profiles are unknown.
     */
    private SpeakerProfile[] profiles;

    /**
     * Create a new instance which will match any recognizer mode.
     */
    public RecognizerModeDesc() {
    }

    public RecognizerModeDesc(String engineName, String modeName, Locale locale, Boolean running,
                              Boolean dictationGrammarSupported, SpeakerProfile[] profiles) {
        super(engineName, modeName, locale, running);
        this.dictationGrammarSupported = dictationGrammarSupported;
        this.profiles = profiles;
    }

    /**
     * Null when it is not known.
     */
    public Boolean isDictationGrammarSupported() { return dictationGrammarSupported; }

    /**
     * Returns the stored array itself, or null.
     */
    public SpeakerProfile[] getSpeakerProfiles() throws SecurityException { return profiles; }

    /**
     * Matches as EngineModeDesc.match does; a RecognizerModeDesc also requires
     * the same dictation support where both sides know it, and every speaker
     * profile it lists among this mode's profiles.
     */
    public boolean match(EngineModeDesc emd) {
        if (!super.match(emd)) {
            return false;
        }
        // A plain EngineModeDesc asks nothing about dictation or profiles.
        if (!(emd instanceof RecognizerModeDesc)) {
            return true;
        }
        RecognizerModeDesc rmd = (RecognizerModeDesc) emd;
        Boolean dictation = rmd.isDictationGrammarSupported();
        // Unknown (null) dictation support on either side never rules out a match.
        if ( (dictation != null)
            && (dictationGrammarSupported != null)
            && !dictation.equals(dictationGrammarSupported)) {
            return false;
        }
        SpeakerProfile[] required = rmd.getSpeakerProfiles();
        // No required profiles: any set of known profiles matches.
        if (required == null) {
            return true;
        }
        SpeakerProfile[] known = getSpeakerProfiles();
        // Each required profile must equal one of the known profiles; order and duplicates do not
        // matter. An empty required array always matches.
        for (int i = 0; i < required.length; i++) {
            boolean found = false;
            // When known is null, any required profile fails: required {p} against null gives
            // false.
            for (int j = 0; (known != null) && (j < known.length); j++) {
                if (required[i].equals(known[j])) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }//match()
}
