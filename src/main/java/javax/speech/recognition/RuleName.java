package javax.speech.recognition;

/**
 * A reference to a rule, by simple name ("rule"), by grammar
 * ("grammar.rule") or fully qualified ("package.grammar.rule"). An import
 * may name every rule of a grammar ("package.grammar.*"). The name may be
 * given with or without its angle brackets; getRuleName returns it in them.
 */
public class RuleName extends Rule {
    /**
     * The special rule that matches without speech.
     */
    public static final RuleName NULL = new RuleName("NULL");
    /**
     * The special rule that can never be spoken.
     */
    public static final RuleName VOID = new RuleName("VOID");

    /**
     * Held without angle brackets; getRuleName and toString add them back.
     */
    private String name;

    public RuleName(String ruleName) {
        setRuleName(ruleName);
    }

    /**
     * The name in angle brackets, e.g. "&lt;grammar.rule&gt;".
     */
    public String getRuleName() { return "<" + name + ">"; }

    public void setRuleName(String ruleName) {
        // Strips one pair only when both ends are present: <a.b> gives a.b, while <a stays <a. A
        // null name throws NullPointerException.
        if (ruleName.startsWith("<") && ruleName.endsWith(">")) {
            ruleName = ruleName.substring(1, ruleName.length() - 1);
        }
        name = ruleName;
    }

    /**
     * The part after the last dot, with no brackets.
     */
    public String getSimpleRuleName() {
        // With no dot, lastIndexOf gives -1 and the whole name returns: pkg.gram.rule gives rule,
        // rule gives rule, pkg.gram.* gives *.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * "package.grammar" or "grammar"; null when the name is not qualified.
     */
    public String getFullGrammarName() {
        int dot = name.lastIndexOf('.');
        // pkg.gram.rule gives pkg.gram; rule gives null.
        return (dot < 0) ? null : name.substring(0, dot);
    }

    /**
     * The last part of the grammar name; null when the name is not qualified.
     */
    public String getSimpleGrammarName() {
        String grammar = getFullGrammarName();
        // pkg.gram.rule gives gram; gram.rule gives gram.
        return (grammar == null) ? null : grammar.substring(grammar.lastIndexOf('.') + 1);
    }

    /**
     * The grammar name's part before its last dot; null when there is none.
     */
    public String getPackageName() {
        String grammar = getFullGrammarName();
        // pkg.gram.rule gives pkg; gram.rule gives null, since its grammar name has no dot.
        if ( (grammar == null) || (grammar.lastIndexOf('.') < 0)) {
            return null;
        }
        // For a.b.gram.rule this gives a.b.
        return grammar.substring(0, grammar.lastIndexOf('.'));
    }

    public Rule copy() {
        return new RuleName(name);
    }

    /**
     * Rule names are equal when their names are, so a parsed &lt;NULL&gt;
     * equals NULL.
     */
    public boolean equals(Object o) {
        // Compares stripped names, so <a> and a are equal.
        return (o instanceof RuleName) && name.equals(((RuleName) o).name);
    }

    public int hashCode() {
        // Hashes the same field equals compares, so equal names hash alike.
        return name.hashCode();
    }

    public String toString() {
        return getRuleName();
    }
}
