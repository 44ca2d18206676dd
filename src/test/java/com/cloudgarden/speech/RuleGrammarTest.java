/*
 * Builds CGRuleGrammar objects in memory from JSGF rule bodies and checks three things: the rule
 * tree, which word sequences parse to which rule and with which tags, and the syntax details for
 * bad text. No engine is involved. commands() is the shared fixture; the other tests build small
 * grammars of their own.
 */
package com.cloudgarden.speech;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.GrammarSyntaxDetail;
import javax.speech.recognition.Result;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleCount;
import javax.speech.recognition.RuleParse;
import javax.speech.recognition.RuleSequence;
import javax.speech.recognition.RuleTag;

import org.junit.Test;

/** JSGF rule text into a rule grammar, and text parsed against it. */
public class RuleGrammarTest {

    static CGRuleGrammar commands() throws GrammarException {
        CGRuleGrammar g = new CGRuleGrammar("cmd", 0, null);
        // thing is not public, so it can match only as part of command and is never the rule a
        // parse reports.
        g.setRule("thing", g.ruleForJSGF("window {win} | door {door} | the light {light}"), false);
        g.setRule("command", g.ruleForJSGF("[please] (open | close) {act} <thing> (and <thing>)* now+"), true);
        // The expected text of count has neither <NULL> nor <VOID>; parsing "one two" must still
        // reach the quoted two-word token.
        g.setRule("count", g.ruleForJSGF("\"one two\" | three <NULL> | six | <VOID>"), true);
        return g;
    }

    @Test
    public void jsgfGivesTheRuleTree() throws GrammarException {
        CGRuleGrammar g = commands();
        Rule[] parts = ((RuleSequence) g.getRule("command")).getRules();
        // The five parts are [please] as an optional count, the verb alternatives wrapped in the
        // tag {act}, <thing>, (and <thing>)* as zero or more, and now+ as once or more.
        assertEquals(5, parts.length);
        assertEquals(RuleCount.OPTIONAL, ((RuleCount) parts[0]).getCount());
        assertEquals("act", ((RuleTag) parts[1]).getTag());
        assertEquals("<thing>", parts[2].toString());
        assertEquals(RuleCount.ZERO_OR_MORE, ((RuleCount) parts[3]).getCount());
        assertEquals(RuleCount.ONCE_OR_MORE, ((RuleCount) parts[4]).getCount());
        assertEquals("\"one two\" | three | six", g.getRule("count").toString());
        assertFalse(g.isRulePublic("thing"));
    }

    @Test
    public void parseHitsAndMisses() throws GrammarException {
        CGRuleGrammar g = commands();
        // Matching ignores case, and now+ takes both nows. The tags come in word order: act from
        // the verb, then light, then win.
        RuleParse p = g.parse("Please open the light and window now now", null);
        assertEquals("<command>", p.getRuleName().getRuleName());
        assertEquals(Arrays.asList("act", "light", "win"), Arrays.asList(p.getTags()));
        assertEquals("<count>", g.parse("one two", null).getRuleName().getRuleName());
        assertNotNull(g.parse(new String[] {"close", "door", "now"}, "command"));
        assertNull(g.parse("open window", "command")); // "now" missing
        // "the window" is no thing, and no other public rule matches, so parsing against all rules
        // gives null.
        assertNull(g.parse("open the window now", null));
        assertEquals("<count>", g.parse(new String[] {"one", "two"}, null).getRuleName().getRuleName());
        // A CGResult that holds the tokens "one two" and is marked accepted parses the same as the
        // plain text.
        CGResult r = new CGResult(g);
        r.setBestTokens(RuleParser.tokenize("one two", r));
        r.setResultState(Result.ACCEPTED);
        assertEquals("<count>", g.parse(r, 0, null).getRuleName().getRuleName());

        g.setRule("other", g.ruleForJSGF("three | five"), true);
        g.setUniqueGuessesAccepted(true);
        // With unique guesses accepted, "three" matches both count and other, so the parse gives
        // null; disabling other removes the ambiguity.
        assertNull(g.parse("three", null)); // two rules match
        g.setEnabled("other", false);
        assertEquals("<count>", g.parse("three", null).getRuleName().getRuleName());

        CGRuleGrammar one = new CGRuleGrammar("one", 0, null);
        one.setRule("a", one.ruleForJSGF("a"), true);
        // Disabling the only enabled rule makes the grammar itself report not enabled.
        one.setEnabled("a", false); // its last enabled rule
        assertFalse(one.isEnabled());
    }

    @Test(timeout = 10000)
    public void countsTakeWhatTheyCan() throws GrammarException {
        CGRuleGrammar g = new CGRuleGrammar("counts", 0, null);
        g.setRule("very", g.ruleForJSGF("[very] very good"), true);
        g.setRule("please", g.ruleForJSGF("[please]* open"), true);
        assertNotNull(g.parse("very very good", "very"));
        assertNotNull(g.parse("please please open", "please"));
    }

    @Test
    public void operatorsWrittenAgainstAWordBindToIt() throws GrammarException {
        CGRuleGrammar g = new CGRuleGrammar("ops", 0, null);
        String[] text = {"hello world+", "a b c*", "open door|close window", "a b{t}"};
        String[] rules = {"hello world+", "a b c*", "open door | close window", "a b {t}"};
        // An operator written against a word applies only to that word, so "hello world+" repeats
        // only world. toString puts spaces around "|" and before a tag.
        for (int i = 0; i < text.length; i++)
            assertEquals(rules[i], g.ruleForJSGF(text[i]).toString());
        g.setRule("say", g.ruleForJSGF("say hello world+"), true);
        assertNotNull(g.parse("say hello world world", "say"));
    }

    @Test
    public void syntaxErrorsGiveDetails() {
        String[] bad = {"open (the window", "[the window", "open | | close", "a {tag", "open | "};
        String[] messages = {"closing \")\" expected", "closing \"]\" expected", "unexpected \"|\" found",
            "closing \"}\" expected", "RuleAlternative not ended"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new CGRuleGrammar("bad", 0, null).ruleForJSGF(bad[i]);
                fail(bad[i]);
            } catch (GrammarException e) {
                GrammarSyntaxDetail d = e.getDetails()[0];
                // Each message begins with the expected text and a newline. The detail also
                // carries the name of the grammar the rule was being parsed for.
                assertTrue(d.message, d.message.startsWith(messages[i] + "\n"));
                assertEquals("bad", d.grammarName);
            }
        }
    }
}
