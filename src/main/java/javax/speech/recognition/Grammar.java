package javax.speech.recognition;

/**
 * Parent of RuleGrammar and DictationGrammar. Activation modes are the
 * Fields.gr_* values.
 */
public interface Grammar {
    public String getName();

    public Recognizer getRecognizer();

    public void setEnabled(boolean enabled);

    /**
     * The listener receives this grammar's GrammarEvents.
     */
    public void addGrammarListener(GrammarListener listener);
}
