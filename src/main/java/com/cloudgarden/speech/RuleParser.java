/*
 * Matches spoken text against a rule grammar by recursive descent with backtracking, recording the
 * words and tags that matched. The matching methods share mutable state: remainingText is consumed
 * from the front, tokens and tagsFound grow, and a ParseState snapshot taken before each attempt
 * is handed to restoreState when that branch fails. parseText accepts only a parse that consumes
 * the whole text. parseByIdOpt finds the rule name by id and passes the text and this parser to
 * the grammar's parse.
 */
package com.cloudgarden.speech;

import java.util.Vector;

import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleAlternatives;
import javax.speech.recognition.RuleCount;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleParse;
import javax.speech.recognition.RuleSequence;
import javax.speech.recognition.RuleTag;
import javax.speech.recognition.RuleToken;

/*package*/ class RuleParser {

    private static boolean debug = false;
    private void debugPrint(String s) {
        System.out.println(s);
    }

    private String remainingText = null;
    private Grammar grammar;
    private CGRuleGrammar ruleGrammar;
    private RuleParse ruleParse;
    /**
     * Tokens for matched words, in order, shared by every recursion level; copied into
     * resultTokens whenever a rule matches.
     */
    private Vector tokens = null;
    private Vector tagsFound = null;
    private ResultToken resultTokens[] = null;
    private String tagNames[];
    private Result result;
    private String ruleName;
    /**
     * When true, a sequence that fails only because the text has run out returns what it matched
     * so far.
     */
    private boolean matchPartial = false;


    /**
     * ruleGrammar stays null unless g is a CGRuleGrammar; parseRule uses it on every call, so only
     * dictation parsing works without it.
     */
    protected RuleParser(Grammar g, Result r) {
	grammar = g;
	if (g instanceof CGRuleGrammar) {
	    ruleGrammar = (CGRuleGrammar) g;
	}
	result = r;
	tokens = new Vector();
	tagsFound = new Vector();
	resultTokens = new ResultToken[0];

    }

    private String nextWord() {
	int ix = remainingText.indexOf(" ");
	if (ix == -1) {
	    return remainingText;
	} else {
	    return remainingText.substring(0, ix);
	}
    }

    protected String getRemainingText() {
	return remainingText;
    }

    protected RuleParse parse(String text, String ruleName) throws GrammarException {
	return parseText(text, ruleName, false);
    }

    /**
     * Line breaks are deleted rather than turned into spaces, so words on two lines are joined. A
     * rule for "call" applied to "call home" matches but leaves "home", so null is returned.
     */
    protected RuleParse parseText(String text, String ruleName, boolean matchPart) throws GrammarException {
	matchPartial = matchPart;
	// strip line breaks
	String r = Utils.replace(text, "\r", "");
	r = Utils.replace(r, "\n", "");
	if (debug) {
	    System.out.println("parse " + r);
	}
	tagsFound = new Vector();
	tokens = new Vector();
	RuleParse rp = parseRule(r, ruleName);
	if (remainingText != null && remainingText.length() != 0) {
	    rp = null;
	}
	return rp;
    }

    private RuleParse parseRule(String text, String ruleName) throws GrammarException {

	// Snapshot of the caller's position, taken before remainingText is replaced, for use if this
	// rule fails.
	ParseState preState = new ParseState(remainingText, tokens, tagsFound, this);
	remainingText = Utils.trim(text);
	Rule ruleFound = null;
	if (ruleName.equals("<WILDCARD>") || ruleName.equals("<DICTATION>")) {
	    ruleFound = new RuleToken(nextWord());
	} else {
	    ruleFound = ruleGrammar.resolveRule(ruleName);
	}
	Rule r = matchRule(ruleFound);
	String nm = ruleGrammar.normalizeRuleName(ruleName);
	if (r != null) {
	    RuleParse rp = new RuleParse(new RuleName(nm), r);
	    // Inner rule references also write resultTokens and ruleParse; the outermost call finishes
	    // last, so its values, covering every word matched at all levels, are the ones that
	    // remain.
	    resultTokens = new ResultToken[tokens.size()];
	    tokens.copyInto(resultTokens);
	    ruleParse = rp;
	    return rp;
	} else {
	    restoreState(preState);
	    return null;
	}
    }

    /**
     * Returns a new Rule built from what actually matched, or null. Failing name, count, tag,
     * sequence and alternatives branches call restoreState with their entry snapshot, and a
     * failing token consumes nothing. A Rule of any other type gives null.
     */
    private Rule matchRule(Rule r) throws GrammarException {
	Rule resultRule = null;
	if (r instanceof RuleName) {
	    RuleName rn = (RuleName) r;
	    resultRule = parseRule(remainingText, rn.getRuleName());

	} else if (r instanceof RuleCount) {
	    RuleCount rc = (RuleCount) r;
	    // A count other than OPTIONAL or ONCE_OR_MORE accepts zero or more repeats and never fails.
	    int cnt = rc.getCount();
	    int found = 0;
	    RuleSequence sqa = null;

	    ParseState preState = new ParseState(remainingText, tokens, tagsFound, this);

	    // Example, ONCE_OR_MORE over token "yes" on "yes yes no": two passes match, the third
	    // fails with found at 2, and a two-token sequence is returned with "no" left.
	    while (true) {
		String before = remainingText;
		Rule rct = matchRule(rc.getRule());
		if (rct == null) {
		    // at least one match required
		    if (cnt == RuleCount.ONCE_OR_MORE && found == 0) {
			restoreState(preState);
			resultRule = null;
			break;
		    }
		    // No match and no minimum gives an empty sequence rather than null, so an enclosing
		    // sequence carries on to its next element.
		    if (sqa == null) {
			sqa = new RuleSequence();
		    }
		    resultRule = sqa;
		    break;
		}
		found++;
		if (sqa == null) {
		    sqa = new RuleSequence();
		}
		sqa.append(rct);
		// optional: at most one match is taken; a match that consumed nothing would repeat forever
		if (cnt == RuleCount.OPTIONAL || remainingText.length() == before.length()) {
		    resultRule = sqa;
		    break;
		}
	    }

	} else if (r instanceof RuleToken) {
	    RuleToken rt = (RuleToken) r;
	    String txt = rt.getText();

	    int len = txt.length();
	    // Compares characters case-insensitively, not whole words: token "no" on "nothing" matches
	    // and leaves "thing".
	    if (remainingText.length() < len || !remainingText.substring(0, len).equalsIgnoreCase(txt)) {
		resultRule = null;
	    } else {
		remainingText = Utils.trim(remainingText.substring(len));
		tokens.addElement(new CGResultToken(txt, result));
		resultRule = new RuleToken(txt);

	    }

	} else if (r instanceof RuleTag) {
	    RuleTag rt = (RuleTag) r;
	    ParseState preState = new ParseState(remainingText, tokens, tagsFound, this);
	    Rule mr = matchRule(rt.getRule());
	    if (mr != null) {
		RuleTag rnt = new RuleTag(mr,rt.getTag());
		if (debug) {
		    System.out.println("adding tag " + rnt);
		}
		tagsFound.addElement(rnt);
		resultRule = rnt;
	    } else {
		restoreState(preState);
		resultRule = null;
	    }

	} else if (r instanceof RuleSequence) {
	    RuleSequence rs = null;
	    RuleSequence seq = (RuleSequence) r;
	    Rule rules[] = seq.getRules();
	    ParseState preState = new ParseState(remainingText, tokens, tagsFound, this);
	    for (int i = 0; i < rules.length; i++) {

		Rule mr = matchRule(rules[i]);
		if (mr == null) {
		    // Once the text is used up, the elements matched so far stand as the result; if the
		    // first element failed, rs is still null and so is the result.
		    if (matchPartial && (remainingText == null || remainingText.length() == 0)) {
			resultRule = rs;
			break;
		    } else {
			restoreState(preState);
			return null;
		    }
		}
		if (rs == null) {
		    rs = new RuleSequence(mr);
		} else {
		    rs.append(mr);
		}
	    }
	    if (rs != null) {
		resultRule = rs;
	    }
	} else {
	    if (r instanceof RuleAlternatives) {
		RuleAlternatives alt = (RuleAlternatives) r;
		RuleAlternatives ral = null;
		Rule rules[] = alt.getRules();
		ParseState preState = null;
		ParseState preStateStart = new ParseState(remainingText, tokens, tagsFound, this);
		// Every alternative starts from the same snapshot and the one leaving the least text wins,
		// ties going to the earlier. For "call" or "call home" on "call home now", they leave 8
		// and 3 characters, so the second wins. A match that consumes nothing never counts.
		int bestRemain = remainingText.length();
		for (int i = 0; i < rules.length; i++) {
		    restoreState(preStateStart);
		    Rule mr = matchRule(rules[i]);
		    if (mr != null && remainingText.length() < bestRemain) {
			bestRemain = remainingText.length();
			preState = new ParseState(remainingText, tokens, tagsFound, this);
			ral = new RuleAlternatives(mr);
		    }
		}
		if (ral != null) {
		    resultRule = ral;
		    // Reset to the snapshot taken just after the winning alternative matched.
		    restoreState(preState);
		} else {
		    restoreState(preStateStart);
		}
	    }
	}
	return resultRule;
    }

    /**
     * Runs of spaces give no empty words; null gives an empty array and an empty string gives one
     * empty token.
     */
    protected static ResultToken[] tokenize(String s, Result result) {
	if (s == null) {
	    return new CGResultToken[0];
	}
	String words[] = Utils.split(" ", Utils.trim(s));
	CGResultToken returnTokens[] = new CGResultToken[words.length];
	for (int i = 0; i < words.length; i++) {
	    returnTokens[i] = new CGResultToken(words[i], result);
	}
	return returnTokens;
    }

    protected RuleParse parseById(String text, long ruleId) throws GrammarException {
	return parseByIdOpt(text, ruleId, false);
    }

    /**
     * A dictation grammar is only split into tokens, with null returned and no rule lookup.
     */
    protected RuleParse parseByIdOpt(String text, long ruleId, boolean matchPart) throws GrammarException {
	matchPartial = matchPart;
	if (grammar instanceof DictationGrammar) {
	    resultTokens = tokenize(text, result);
	    return null;
	}
	ruleName = ruleGrammar.getRuleNameById(new Long(ruleId));
	if (debug) {
	    System.out.println("rule name = " + ruleName + " id=" + ruleId);
	}
	if (debug) {
	    System.out.println("process \"" + text + "\"");
	}
	ruleParse = ruleGrammar.parse(text, ruleName, this);
	if (ruleName == null && ruleParse != null) {
	    // rule name still not known, try extracting from rule parse
	    ruleName = ruleParse.getRuleName().getRuleName();
	    if (ruleName.startsWith("<")) {
		// RuleName has <> around it
		ruleName = ruleName.substring(1, ruleName.length() - 1);
	    }
	}
	if (debug) {
	    System.out.println("ruleParse = " + ruleParse);
	}

	if (ruleParse != null) {
	    tagNames = ruleParse.getTags();
	} else {
	    tagNames = null;
	}
	return ruleParse;
    }

    protected ResultToken[] getResultTokens() {
	return resultTokens;
    }
    protected String[] getTagNames() {
	return tagNames;
    }
    protected String getRuleName() {
	return ruleName;
    }
    protected void setResultTokens(ResultToken[] r) {
	resultTokens = r;
    }
    protected void setRuleName(String s) {
	ruleName = s;
    }
    /**
     * Resets only the text and the token list; tagsFound is not touched, so tags added since the
     * snapshot stay.
     */
    protected void restoreState(ParseState saveState) {
	remainingText = saveState.getTextLeft();
	tokens = saveState.getTokens();
    }

    public String toString() {
	String s = "RuleParse: " + ruleParse + "\nTokens: ";
	for (int i = 0; i < resultTokens.length; i++) {
	    s += resultTokens[i].getSpokenText() + " ";
	}
	s += "\n";
	return s;
    }

}
