/*
 * Wraps one rule with a repeat mode taken from Fields and prints it as JSGF. It relies on
 * Rule.operand to put the inner rule in parentheses when JSGF needs them.
 */
package javax.speech.recognition;

import java.util.Vector;

import javax.speech.Fields;

/**
 * A rule that is optional, or may be repeated.
 */
public class RuleCount extends Rule {
    public static final int OPTIONAL = Fields.rc_OPTIONAL;
    public static final int ONCE_OR_MORE = Fields.rc_ONCE_OR_MORE;
    /**
     * Another name of ONCE_OR_MORE.
     */
    public static final int ONE_OR_MORE = Fields.rc_ONCE_OR_MORE;
    public static final int ZERO_OR_MORE = Fields.rc_ZERO_OR_MORE;

    protected Rule rule;
    protected int count;

    /**
     * The count is stored without checks. toString treats any value other than OPTIONAL and
     * ZERO_OR_MORE as one or more.
     */
    public RuleCount(Rule rule, int count) {
        this.rule = rule;
        this.count = count;
    }

    public Rule getRule() { return rule; }

    public int getCount() { return count; }

    public Rule copy() {
        return new RuleCount(rule.copy(), count);
    }

    protected void getTagVector(Vector v) {
        rule.getTagVector(v);
    }

    /**
     * "[rule]", "rule+" or "rule*".
     */
    public String toString() {
        // An optional rule needs no operand parentheses, because the square brackets already group
        // it.
        if (count == OPTIONAL) {
            return "[" + rule + "]";
        }
        // For example, a two-token sequence a b with ZERO_OR_MORE gives (a b)*, because operand
        // puts a sequence of more than one rule in parentheses, while a lone token a gives a*.
        return operand(rule) + ((count == ZERO_OR_MORE) ? "*" : "+");
    }
}
