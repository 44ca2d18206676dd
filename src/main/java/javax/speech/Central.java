package javax.speech;

import java.util.Vector;

import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerModeDesc;

/**
 * Static methods for creating speech recognisers and speech synthesizers.
 */
public class Central {

    /**
     * Class names of registered engine centrals, in registration order; duplicates are never
     * added.
     */
    private static Vector engineClassNames = new Vector();

    /**
     * Engine central instances, created lazily by loadEngineCentral and looked up by the same
     * index as engineClassNames.
     */
    private static Vector engineCache = new Vector();


    static {
        //Register the default engine central.
        try {
            // A failure is only printed, so loading Central still succeeds but the registry may
            // then be empty.
            registerEngineCentral("com.cloudgarden.speech.CGEngineCentral");
        } catch (EngineException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached instance for index i, or creates one through the no-argument constructor
     * and caches it; returns null if creation fails.
     */
    private static EngineCentral loadEngineCentral(int i) {
        if (engineCache.size() > i) {
            return (EngineCentral) engineCache.get(i);
        }
        EngineCentral ec = null;
        try {
            ec = (EngineCentral) Class.forName((String) engineClassNames.elementAt(i)).newInstance();
            engineCache.add(ec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //null if the engine central could not be instantiated
        return ec;
    }

    /**
     * Lists the recognizer modes matching the required mode, collected from
     * all registered engine centrals.
     *
     * @param required
     * The EngineModeDesc required, or null. If it is not a
     * RecognizerModeDesc, its fields are copied into one.
     * @return the matching modes, or null if no engine central is registered
     */
    public static EngineList availableRecognizers(EngineModeDesc required) throws SecurityException {
        EngineList all = null;
        for (int i = 0; i < engineClassNames.size(); i++) {
            EngineCentral ec = loadEngineCentral(i);
            RecognizerModeDesc rmd = new RecognizerModeDesc();
            // With no requirement, only the first engine central's full list is returned; later
            // engine centrals are not asked.
            if (required == null) {
                return ec.createEngineList(rmd);
            }
            if (!(required instanceof RecognizerModeDesc)) {
                // Copies engine name, mode name, locale and running; the two recognizer-specific
                // fields stay null, so they place no condition.
                rmd = new RecognizerModeDesc(required.getEngineName(), required.getModeName(), required.getLocale(), required.getRunning(),
                                             null, null);
            } else {
                rmd = (RecognizerModeDesc) required;
            }
            // The first list becomes the result and later lists are appended to it, so modes
            // follow registration order.
            if (all != null) {
                Vector v = ec.createEngineList(rmd);
                for (int j = 0; j < v.size(); j++) {
                    all.addElement(v.elementAt(j));
                }
            } else {
                all = ec.createEngineList(rmd);
            }
        }
        // Null when no engine central is registered.
        return all;
    }//availableRecognizers()

    /**
     * Lists the synthesizer modes matching the required mode, collected from
     * all registered engine centrals.
     *
     * @param required
     * The EngineModeDesc required, or null. If it is not a
     * SynthesizerModeDesc, its fields are copied into one.
     * @return the matching modes, or null if no engine central is registered
     */
    public static EngineList availableSynthesizers(EngineModeDesc required) throws SecurityException {
        // Same as availableRecognizers, but for synthesizer modes.
        EngineList all = null;
        for (int i = 0; i < engineClassNames.size(); i++) {
            EngineCentral ec = loadEngineCentral(i);
            SynthesizerModeDesc smd = new SynthesizerModeDesc();
            if (required == null) {
                return ec.createEngineList(smd);
            }
            if (!(required instanceof SynthesizerModeDesc)) {
                smd = new SynthesizerModeDesc(required.getEngineName(), required.getModeName(), required.getLocale(), required.getRunning(), null);
            } else {
                smd = (SynthesizerModeDesc) required;
            }
            if (all != null) {
                Vector v = ec.createEngineList(smd);
                for (int j = 0; j < v.size(); j++) {
                    all.addElement(v.elementAt(j));
                }
            } else {
                all = ec.createEngineList(smd);
            }
        }
        return all;
    }//availableSynthesizers

    /**
     * @param required
     * The EngineModeDesc required, or null.
     * @return Either null, or a recognizer for the first matching mode
     */
    public static Recognizer createRecognizer(EngineModeDesc required) throws IllegalArgumentException, EngineException, SecurityException {
        EngineList all = availableRecognizers(required);
        if (all != null && all.size() > 0) {
            RecognizerModeDesc r = (RecognizerModeDesc) all.elementAt(0);
            // The requested running state is copied onto the chosen mode before the engine is
            // created.
            if (required != null) {
                r.setRunning(required.getRunning());
            }
            // Each listed mode must implement EngineCreate, or the cast throws ClassCastException.
            return (Recognizer) ((EngineCreate) r).createEngine();
        } else {
            //no recogniser matches..
            return null;
        }
    }//createRecognizer

    /**
     * Get a synthesizer. If the mode is null, then return a default
     * synthesizer. <p>
     * The first matching synthesizer mode is used.
     *
     * @param required
     * The required mode of the synthesizer.
     * @return Either null, or a synthesizer for the first matching mode
     */
    public static Synthesizer createSynthesizer(EngineModeDesc required) throws IllegalArgumentException, EngineException {
        EngineList all = availableSynthesizers(required);
        if (all != null && all.size() > 0) {
            SynthesizerModeDesc r = (SynthesizerModeDesc) all.elementAt(0);
            return (Synthesizer) ((EngineCreate) r).createEngine();
        } else {
            //no synthesizer matches..
            return null;
        }
    }

    /**
     * Registers an engine central with the central engine registry.
     */
    public static void registerEngineCentral(String engineCentralClassName) throws EngineException {
        // Registering the same name again is ignored.
        if (engineClassNames.contains(engineCentralClassName)) {
            return;//already registered
        }
        Class centralClass;
        try {
            // Any loading failure is reported as EngineException.
            centralClass = Class.forName(engineCentralClassName);
        } catch (Exception ex) {
            throw new EngineException("Unable to find class " + engineCentralClassName);
        }
        // Only the name is recorded; the class is instantiated on first use in loadEngineCentral.
        if (!(EngineCentral.class.isAssignableFrom(centralClass))) {
            throw new EngineException("The class " + engineCentralClassName + " does not implement EngineCentral");
        } else {
            engineClassNames.addElement(engineCentralClassName);
        }
    }

}
