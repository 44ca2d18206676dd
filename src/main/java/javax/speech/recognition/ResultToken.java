package javax.speech.recognition;

/**
 * One token of a Result.
 */
public interface ResultToken {
    /**
     * The result this token belongs to.
     */
    public Result getResult();

    public String getSpokenText();

    public String getWrittenText();

    public long getStartTime();

    public long getEndTime();
}
