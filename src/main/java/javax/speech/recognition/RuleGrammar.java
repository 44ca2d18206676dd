package javax.speech.recognition;

/**
 * A grammar of named rules, public or private, that may import rules of
 * other grammars.
 */
public interface RuleGrammar extends Grammar {
    public void addImport(RuleName importName);

    public Rule getRule(String ruleName);

    public boolean isRulePublic(String ruleName) throws IllegalArgumentException;

    public String[] listRuleNames();

    /**
     * Parses tokens against the rule named ruleName.
     */
    public RuleParse parse(String[] tokens, String ruleName) throws GrammarException;

    /**
     * NullPointerException and IllegalArgumentException are declared for a refused name or rule.
     */
    public void setRule(String ruleName, Rule rule, boolean isPublic) throws NullPointerException, IllegalArgumentException;
}
