package javax.speech.recognition;

import java.util.Vector;

/**
 * The result of parsing text against a rule: the rule's name and the parts
 * of the rule that the text matched.
 */
public class RuleParse extends Rule {
    /**
     * Stored as passed, not copied.
     */
    protected RuleName ruleName;
    protected Rule parse;

    public RuleParse(RuleName ruleName, Rule parse) {
        this.ruleName = ruleName;
        this.parse = parse;
    }

    public RuleName getRuleName() { return ruleName; }

    /**
     * The tags met in the parse, nested parses included, in text order.
     */
    public String[] getTags() {
        // Tags gather in text order; a parse with no tags gives an empty array.
        Vector v = new Vector();
        getTagVector(v);
        String[] tags = new String[v.size()];
        v.copyInto(tags);
        return tags;
    }

    public Rule copy() {
        // Deep copy of both parts; the cast holds because RuleName.copy returns a RuleName.
        return new RuleParse((RuleName) ruleName.copy(), parse.copy());
    }

    protected void getTagVector(Vector v) {
        // Delegates, so tags of parses nested inside parse are included.
        parse.getTagVector(v);
    }

    /**
     * "(&lt;rule&gt; = parse)".
     */
    public String toString() {
        // For rule cmd matched by open file: (<cmd> = open file).
        return "(" + ruleName + " = " + parse + ")";
    }
}
