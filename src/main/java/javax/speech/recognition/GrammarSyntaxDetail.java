/*
 * Plain holder for one grammar error: which grammar and where it came from, which rule or import,
 * the position and a message. GrammarException collects these through addDetail.
 */
package javax.speech.recognition;

import java.net.URL;

/**
 * Where and what one grammar error is.
 */
public class GrammarSyntaxDetail {
    public String grammarName;
    public URL grammarLocation;
    public String ruleName;
    public String importName;
    public int lineNumber;
    public int charNumber;
    public String message;

    /**
     * Stores each argument as given, with no checks, so any of the references may be null.
     */
    public GrammarSyntaxDetail(String grammarName, URL grammarLocation, String ruleName,
                               String importName, int lineNumber, int charNumber, String message) {
        this.grammarName = grammarName;
        this.grammarLocation = grammarLocation;
        this.ruleName = ruleName;
        this.importName = importName;
        this.lineNumber = lineNumber;
        this.charNumber = charNumber;
        this.message = message;
    }
}
