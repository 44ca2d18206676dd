package javax.speech.recognition;

import java.util.Vector;

/**
 * A rule with a tag, which a RuleParse reports when the rule is spoken.
 */
public class RuleTag extends Rule {
    /**
     * Stored as passed, not copied.
     */
    protected Rule rule;
    protected String tag;

    public RuleTag(Rule rule, String tag) {
        this.rule = rule;
        this.tag = tag;
    }

    public Rule getRule() { return rule; }

    public String getTag() { return tag; }

    public Rule copy() {
        return new RuleTag(rule.copy(), tag);
    }

    protected void getTagVector(Vector v) {
        // The inner rule's tags come first, then this tag, keeping text order.
        rule.getTagVector(v);
        v.addElement(tag);
    }

    /**
     * "rule {tag}".
     */
    public String toString() {
        // operand wraps sequences and tags: sequence a b tagged t gives (a b) {t}.
        return operand(rule) + " {" + tag + "}";
    }
}
