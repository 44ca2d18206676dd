package javax.speech.recognition;

import java.util.Vector;

/**
 * Rules of which one is spoken.
 */
public class RuleAlternatives extends Rule {
    /**
     * Shared with callers: the array constructor, setRules and getRules pass the same array in and
     * out.
     */
    protected Rule[] rules;

    public RuleAlternatives() {
        rules = new Rule[0];
    }

    public RuleAlternatives(Rule rule) {
        rules = new Rule[] {rule};
    }

    public RuleAlternatives(Rule[] rules) {
        // Stores the array as given; later writes to it show here.
        this.rules = rules;
    }

    /**
     * The array itself, not a copy: writing into it changes the alternatives.
     */
    public Rule[] getRules() { return rules; }

    public void setRules(Rule[] rules) { this.rules = rules; }

    /**
     * Replaces rules with a new array one element longer; an array passed in earlier or got from
     * getRules no longer tracks this object.
     */
    public void append(Rule rule) {
        rules = append(rules, rule);
    }

    /**
     * Deep copy: the new object shares neither the array nor the rules in it.
     */
    public Rule copy() {
        return new RuleAlternatives(copy(rules));
    }

    protected void getTagVector(Vector v) {
        for (int i = 0; i < rules.length; i++) {
            rules[i].getTagVector(v);
        }
    }

    /**
     * The rules separated by " | ", nested alternatives in parentheses; no
     * rules at all is &lt;VOID&gt;.
     */
    public String toString() {
        return join(rules, " | ", RuleName.VOID);
    }
}
