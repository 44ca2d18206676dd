package javax.speech.recognition;

import java.io.Serializable;
import java.util.Vector;

/**
 * Parent of the rule objects that make up a RuleGrammar or a RuleParse.
 * The toString() of each rule object is its text in the Java Speech Grammar
 * Format (JSGF).
 */
public abstract class Rule implements Serializable {

    /**
     * A deep copy of this rule.
     */
    public abstract Rule copy();

    /**
     * Adds the tags of this rule and of the rules within it to v, in text
     * order; RuleParse.getTags collects them this way.
     */
    protected void getTagVector(Vector v) {
    }

    /**
     * The JSGF text of r where it is followed by a unary operator ("+", "*"
     * or a tag), in parentheses where JSGF needs them.
     */
    static String operand(Rule r) {
        // A one-rule sequence prints as its only rule, so unwrap it before choosing parentheses.
        if (r instanceof RuleSequence && ((RuleSequence) r).getRules().length == 1) {
            return operand(((RuleSequence) r).getRules()[0]);
        }
        // A one-rule alternatives is unwrapped the same way.
        if (r instanceof RuleAlternatives && ((RuleAlternatives) r).getRules().length == 1) {
            return operand(((RuleAlternatives) r).getRules()[0]);
        }
        // Without parentheses a following +, * or tag would bind to the last part only: sequence a
        // b with + gives (a b)+, not a b+. OPTIONAL prints in brackets and needs none.
        if ( (r instanceof RuleSequence && ((RuleSequence) r).getRules().length > 1)
            || (r instanceof RuleAlternatives && ((RuleAlternatives) r).getRules().length > 1)
            || (r instanceof RuleCount && ((RuleCount) r).getCount() != RuleCount.OPTIONAL)
            || (r instanceof RuleTag)) {
            return "(" + r + ")";
        }
        // String.valueOf prints null for a null rule instead of throwing.
        return String.valueOf(r);
    }

    /**
     * rules with r added at the end, in a new array.
     */
    static Rule[] append(Rule[] rules, Rule r) {
        // Always a new array, so a caller holding the old one sees no change.
        Rule[] a = new Rule[rules.length + 1];
        System.arraycopy(rules, 0, a, 0, rules.length);
        a[rules.length] = r;
        return a;
    }

    /**
     * Deep copy of each element; a null element throws NullPointerException.
     */
    static Rule[] copy(Rule[] rules) {
        Rule[] a = new Rule[rules.length];
        for (int i = 0; i < rules.length; i++) {
            a[i] = rules[i].copy();
        }
        return a;
    }

    /**
     * The JSGF text of rules joined by separator, alternatives of more than
     * one rule in parentheses; empty for no rules.
     */
    static String join(Rule[] rules, String separator, RuleName empty) {
        // empty is the rule printed for no rules: VOID for alternatives, NULL for a sequence.
        if (rules.length == 0) {
            return empty.toString();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rules.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Alternatives of more than one rule are wrapped: tokens a and (b | c) in a sequence
            // give a (b | c). One-rule alternatives print bare.
            if (rules[i] instanceof RuleAlternatives && ((RuleAlternatives) rules[i]).getRules().length > 1) {
                sb.append('(').append(rules[i]).append(')');
            } else {
                sb.append(rules[i]);
            }
        }
        return sb.toString();
    }
}
