package javax.speech.synthesis;

import java.util.Locale;

import javax.speech.EngineModeDesc;

/**
 * An EngineModeDesc that also lists the voices of a synthesizer mode.
 */
public class SynthesizerModeDesc extends EngineModeDesc {
    /**
     * Null means the voices are unknown; match then accepts any voices asked for.
     */
    private Voice[] voices;

    /**
     * Create a new instance which will match any synthesizer mode.
     */
    public SynthesizerModeDesc() {
    }

    public SynthesizerModeDesc(String engineName, String modeName, Locale locale, Boolean running, Voice[] voices) {
        super(engineName, modeName, locale, running);
        this.voices = voices;
    }

    /**
     * Returns the stored array itself, or null.
     */
    public Voice[] getVoices() { return voices; }

    public void addVoice(Voice v) {
        // Null voices counts as none, so the first add makes a one-element array.
        int n = (voices == null) ? 0 : voices.length;
        Voice[] a = new Voice[n + 1];
        if (n > 0) {
            // Copies into a new array; an array got earlier from getVoices does not see the new
            // voice.
            System.arraycopy(voices, 0, a, 0, n);
        }
        a[n] = v;
        voices = a;
    }

    /**
     * Matches as EngineModeDesc.match does; a SynthesizerModeDesc also
     * requires each voice it lists to be matched by one of this mode's
     * voices, when this mode's voices are known.
     */
    public boolean match(EngineModeDesc emd) {
        if (!super.match(emd)) {
            return false;
        }
        if (!(emd instanceof SynthesizerModeDesc)) {
            return true;
        }
        Voice[] required = ((SynthesizerModeDesc) emd).getVoices();
        // Unknown voices on either side never rule a mode out.
        if ( (required == null) || (voices == null)) {
            return true;
        }
        // Every required voice needs a match here; an empty required list always matches.
        for (int i = 0; i < required.length; i++) {
            boolean found = false;
            for (int j = 0; j < voices.length; j++) {
                // voices[j] is matched against required[i], not the reverse; Voice.match decides
                // what counts.
                if (voices[j].match(required[i])) {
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
