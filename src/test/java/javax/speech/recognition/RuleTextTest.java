/*
 * Checks how rule trees print as JSGF text, how a rule name splits into its package, grammar and
 * simple parts, and which tags a rule parse yields in which order.
 */
package javax.speech.recognition;

import static org.junit.Assert.*;

import org.junit.Test;

/** JSGF text of nested rules, rule name parts, and the tags of a parse. */
public class RuleTextTest {

    @Test
    public void nestedRulesGiveJsgf() {
        Rule r = new RuleSequence(new Rule[] {
            new RuleToken("open"),
            new RuleAlternatives(new Rule[] {
                new RuleToken("the window"),
                new RuleSequence(new Rule[] {new RuleToken("a"), new RuleToken("door")}),
                new RuleName("<g.other>")}),
            new RuleCount(new RuleName("please"), RuleCount.OPTIONAL),
            new RuleCount(new RuleSequence(new Rule[] {new RuleToken("a"), new RuleToken("b")}), RuleCount.ONCE_OR_MORE),
            new RuleTag(new RuleAlternatives(new Rule[] {new RuleToken("x"), new RuleToken("y")}), "t"),
            new RuleCount(new RuleTag(new RuleToken("z"), "u"), RuleCount.ZERO_OR_MORE),
            new RuleTag(new RuleCount(new RuleToken("w"), RuleCount.ONE_OR_MORE), "v"),
            new RuleToken("say \"hi\""),
            new RuleSequence(),
            new RuleAlternatives()});
        // Tokens with spaces or quotes are quoted, with inner quotes escaped, and names gain angle
        // brackets. An optional rule prints in brackets, counts as + or *, and alternatives or
        // sequences nested in a sequence get parentheses, while a sequence among alternatives does
        // not. A tag or count over a compound rule is grouped too. An empty sequence prints as
        // <NULL>, empty alternatives as <VOID>.
        String jsgf = "open (\"the window\" | a door | <g.other>) [<please>] (a b)+ (x | y) {t} (z {u})* (w+) {v}"
            + " \"say \\\"hi\\\"\" <NULL> <VOID>";
        assertEquals(jsgf, r.toString());
        // copy keeps the whole tree, so its text is the same.
        assertEquals(jsgf, r.copy().toString());
    }

    @Test
    public void ruleNameParts() {
        // The angle brackets stay in the full name but not in its parts; the last dot separates
        // the simple rule name, the one before it the grammar name, and what precedes that is the
        // package.
        RuleName q = new RuleName("<com.acme.shop.item>");
        assertEquals("<com.acme.shop.item>", q.getRuleName());
        assertEquals("item", q.getSimpleRuleName());
        assertEquals("shop", q.getSimpleGrammarName());
        assertEquals("com.acme", q.getPackageName());
        assertEquals("com.acme.shop", q.getFullGrammarName());
        // A wildcard name whose grammar has no package, so getPackageName is null.
        RuleName all = new RuleName("shop.*");
        assertEquals("*", all.getSimpleRuleName());
        assertEquals("shop", all.getFullGrammarName());
        assertNull(all.getPackageName());
        RuleName simple = new RuleName("item");
        assertNull(simple.getFullGrammarName());
        assertNull(simple.getSimpleGrammarName());
        // Setting a new name parses its parts again.
        simple.setRuleName("shop.item");
        assertEquals("shop", simple.getFullGrammarName());
        // Names compare by their text, so a new <NULL> equals the NULL constant.
        assertTrue(RuleName.NULL.equals(new RuleName("<NULL>")));
        assertFalse(RuleName.VOID.equals(RuleName.NULL));
    }

    @Test
    public void parseTagsInTextOrder() {
        RuleParse inner = new RuleParse(new RuleName("obj"),
            new RuleTag(new RuleAlternatives(new RuleTag(new RuleToken("door"), "D")), "OBJ"));
        RuleParse p = new RuleParse(new RuleName("cmd"),
            new RuleSequence(new Rule[] {new RuleTag(new RuleToken("open"), "OPEN"), inner}));
        // Tags come in text order, with an inner tag before the tag that encloses it: D sits
        // inside OBJ.
        assertArrayEquals(new String[] {"OPEN", "D", "OBJ"}, p.getTags());
        assertEquals("(<cmd> = open {OPEN} (<obj> = (door {D}) {OBJ}))", p.toString());
    }
}
