package javax.speech;

/**
 * A word for a VocabManager: written form, spoken form, pronunciations and
 * a bit set of grammatical categories (see Fields, wd_*).
 */
public class Word {
    private String writtenForm;
    private String spokenForm;
    private String[] pronunciations;
    private long categories;

    public Word(String writtenForm, String spokenForm, String[] pronunciations, long categories) {
        this.writtenForm = writtenForm;
        this.spokenForm = spokenForm;
        this.pronunciations = pronunciations;
        this.categories = categories;
    }

    public String getWrittenForm() { return writtenForm; }

    public String getSpokenForm() { return spokenForm; }

    /**
     * Returns the stored array itself, so changes to it alter the word.
     */
    public String[] getPronunciations() { return pronunciations; }

    /**
     * A bit set; several categories combine with OR.
     */
    public long getCategories() { return categories; }
}
