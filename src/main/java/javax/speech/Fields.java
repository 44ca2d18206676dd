package javax.speech;

/**
 * Defines constants shared by the speech api interfaces: engine states,
 * event ids, result and token types, voice and word categories.
 */
public interface Fields {

    /**
     * The engine is not using any system resources.
     */
    long eng_DEALLOCATED = 0x1;
    /**
     * Going from DEALLOCATED state to ALLOCATED state.
     */
    long eng_ALLOCATING_RESOURCES = 0x2;
    /**
     * Engine has been successfully allocated. It is ready for use.
     */
    long eng_ALLOCATED = 0x4;
    /**
     * Going from ALLOCATED state to DEALLOCATED state.
     */
    long eng_DEALLOCATING_RESOURCES = 0x8;

    /**
     * Pause states use their own bits apart from the allocation bits, so one state value can hold
     * both, e.g. ALLOCATED|RESUMED = 0x204.
     */
    long eng_PAUSED = 0x100;
    long eng_RESUMED = 0x200;

    //Recognition states
    long rec_LISTENING = 0x100000000L;
    /**
     * Recognizer states sit above bit 31, so state values must be long and these literals need the
     * L suffix.
     */
    long rec_PROCESSING = 0x200000000L;
    long rec_SUSPENDED = 0x400000000L;
    /**
     * Focus states use a separate bit range from listening, processing and suspended, so both can
     * be set at once.
     */
    long rec_FOCUS_ON = 0x1000000000000L;
    long rec_FOCUS_OFF = 0x2000000000000L;
    //Synthesizer queue states
    long syn_QUEUE_EMPTY = 0x10000;
    /**
     * Queue states occupy bits 16 and 17, clear of engine and recognizer state bits.
     */
    long syn_QUEUE_NOT_EMPTY = 0x20000;
    /*
     * Engine events
     */
    int enev_ENGINE_ALLOCATED = 501;
    /**
     * Event ids are plain ints, not flags; each listener kind uses its own block of hundreds.
     */
    int enev_ENGINE_DEALLOCATED = 502;
    int enev_ENGINE_ALLOCATING_RESOURCES = 503;
    int enev_ENGINE_DEALLOCATING_RESOURCES = 504;
    int enev_ENGINE_PAUSED = 505;
    int enev_ENGINE_RESUMED = 506;
    //Synthesizer queue events
    int syev_QUEUE_EMPTIED = 700;
    int syev_QUEUE_UPDATED = 701;

    /*
     * Recognizer events
     */
    int reev_RECOGNIZER_PROCESSING = 1200;
    int reev_RECOGNIZER_SUSPENDED = 1202;
    int reev_CHANGES_COMMITTED = 1203;
    int reev_FOCUS_GAINED = 1204;
    int reev_FOCUS_LOST = 1205;

    int reev_RECOGNIZER_LISTENING = 1300;

    /*
     * Grammar activation modes
     */
    int gr_RECOGNIZER_FOCUS = 900;
    int gr_RECOGNIZER_MODAL = 901;
    int gr_GLOBAL = 902;

    /*
     * GrammarListener Events
     */
    int grev_GRAMMAR_CHANGES_COMMITTED = 200;
    int grev_GRAMMAR_ACTIVATED = 201;
    int grev_GRAMMAR_DEACTIVATED = 202;

    //Recognizer audio events
    int raev_SPEECH_STARTED = 1100;
    int raev_SPEECH_STOPPED = 1101;

    int raev_AUDIO_LEVEL = 1102;

    //Result states
    int res_UNFINALIZED = 300;
    int res_ACCEPTED = 301;
    int res_REJECTED = 302;

    /*
     * ResultListener events
     */
    int rsev_RESULT_CREATED = 801;
    int rsev_RESULT_UPDATED = 802;
    int rsev_GRAMMAR_FINALIZED = 803;
    int rsev_RESULT_ACCEPTED = 804;
    int rsev_RESULT_REJECTED = 805;
    int rsev_AUDIO_RELEASED = 806;
    int rsev_TRAINING_INFO_RELEASED = 807;

    /* Token separation types */
    int rstk_SEPARATE = 0;
    int rstk_ATTACH_PREVIOUS = 1;
    int rstk_ATTACH_FOLLOWING = 2;
    int rstk_ATTACH_GROUP = 4;

    /* Token capitalization types */
    int rstk_CAP_AS_IS = 10;
    /**
     * Capitalization types start at 10, so they never collide with separation types 0 to 4.
     */
    int rstk_CAP_FIRST = 11;
    int rstk_UPPERCASE = 12;
    int rstk_LOWERCASE = 13;

    int rc_OPTIONAL = 2;
    int rc_ONCE_OR_MORE = 3;
    int rc_ZERO_OR_MORE = 4;

    /*
     * Speakable events
     */
    int spev_TOP_OF_QUEUE = 601;
    int spev_SPEAKABLE_STARTED = 602;
    int spev_SPEAKABLE_ENDED = 603;
    int spev_SPEAKABLE_PAUSED = 604;
    int spev_SPEAKABLE_RESUMED = 605;
    int spev_SPEAKABLE_CANCELLED = 606;
    int spev_WORD_STARTED = 607;
    int spev_MARKER_REACHED = 608;
    int spev_ELEMENT_OPEN = 620;
    int spev_ELEMENT_CLOSE = 621;
    int spev_ELEMENT_EMPTY = 622;

    /*
    * Gender required
    */
    int vc_GENDER_DONT_CARE = 0xffff;
    /**
     * DONT_CARE sets all low 16 bits, so it includes every listed gender flag.
     */
    int vc_GENDER_FEMALE = 1;
    int vc_GENDER_MALE = 2;
    int vc_GENDER_NEUTRAL = 4;

    /*
     * Voice age required
     */
    int vc_AGE_DONT_CARE = 0xffff;
    /**
     * Age values are single-bit flags, so several ages can be combined; DONT_CARE covers them all.
     */
    int vc_AGE_CHILD = 1;
    int vc_AGE_TEENAGER = 2;
    int vc_AGE_YOUNGER_ADULT = 4;
    int vc_AGE_MIDDLE_ADULT = 8;
    int vc_AGE_OLDER_ADULT = 16;
    int vc_AGE_NEUTRAL = 32;

    /*
     * Word categories
     */
    long wd_UNKNOWN = 0;
    /**
     * Word categories are single-bit flags that can be combined; UNKNOWN is zero and sets no bit.
     */
    long wd_DONT_CARE = 1;
    long wd_OTHER = 2;
    long wd_NOUN = 4;
    long wd_PROPER_NOUN = 8;
    long wd_PRONOUN = 16;
    long wd_VERB = 32;
    long wd_ADVERB = 64;
    long wd_ADJECTIVE = 128;
    long wd_PROPER_ADJECTIVE = 256;
    long wd_AUXILIARY = 512;
    long wd_DETERMINER = 1024;
    long wd_CARDINAL = 2048;
    long wd_CONJUNCTION = 4096;
    long wd_PREPOSITION = 8192;
    long wd_CONTRACTION = 16384;
    long wd_ABBREVIATION = 32768;
}
