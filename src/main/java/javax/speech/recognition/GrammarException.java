package javax.speech.recognition;

import java.util.Vector;

import javax.speech.SpeechException;

/**
 * Thrown when a grammar has errors; each error is a GrammarSyntaxDetail.
 */
public class GrammarException extends SpeechException {
    /**
     * Vector keeps the details in the order they were added.
     */
    private Vector details = new Vector();

    public GrammarException() { super(); }

    public void addDetail(GrammarSyntaxDetail detail) {
        details.addElement(detail);
    }

    /**
     * The details in the order they were added.
     */
    public GrammarSyntaxDetail[] getDetails() {
        // A new array on each call, so writing into it leaves the stored details alone; with no
        // details it is empty, not null.
        GrammarSyntaxDetail[] a = new GrammarSyntaxDetail[details.size()];
        details.copyInto(a);
        return a;
    }
}
