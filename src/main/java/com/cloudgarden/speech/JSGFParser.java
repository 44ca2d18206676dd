/*
 * Turns one Java Speech Grammar Format rule definition of the form "[public] <name> = expansion"
 * into a tree of JSAPI Rule objects. The text is first flattened to a single line. It is then
 * consumed left to right from the shared field remaining by nextToken, peekToken and consume,
 * which also advance column so that an error message can place a caret under the failing spot.
 * parseDefinition reads the header, and parseRule runs the recursive parseExpression and then
 * simplifyRule, which removes <NULL> and <VOID> references. Syntax errors are stored in
 * errorDetail and the method returns null, so callers must check getGrammarErrorDetail. Since all
 * parse state lives in fields, an instance handles one parse at a time.
 */
package com.cloudgarden.speech;

import java.net.URL;
import java.util.Vector;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.GrammarSyntaxDetail;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleAlternatives;
import javax.speech.recognition.RuleCount;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleSequence;
import javax.speech.recognition.RuleTag;
import javax.speech.recognition.RuleToken;

/**
 *  Parses a rule definition in Java Speech Grammar Format into JSAPI
 *  <code>Rule</code> objects.
 */

class JSGFParser {
    private static final boolean enabledFlag = false;
    /**
     * Every delimiter is a single character, so the earliest match in the text is unambiguous and
     * the order of this array does not matter.
     */
    static private final String operators[] = {"|", "\"", "+", "*", "=",
            "<", ">", "{", "}", "[", "]", "(", ")"};
    private int operatorCount = operators.length;
    
    Rule rootRule;
    //the root rule of the JSGF grammar  
    boolean isPublic = false;
    //true if the rule is marked public 
    String token;
    //a token or simple rule name 
    String remaining;
    //the text of the Rule not converted into a
                                                // JSAPI <code>Rule</code> object yet.
                                                // If this is empty then the rule has
                                                // been fully parsed.
    String normalizedText;
    //copy of the text used for error reporting
    int lineNumber;
    //used for error reporting
    int column;
    //the number of characters that have been consumed so far
                               // for error reporting purposes
    String delimiter;
    //used by peekToken() to store the delimiter of the
                      // next token
    int tokenLength;
    //used by peekToken() to store the length of the token
                       // it found
    RuleGrammar grammar;
    Vector nullRules = null, voidRules = null;
    //these get set to vectors of Strings naming the
                                               // <NULL> and <VOID> rules
    GrammarException grammarError; //an exception indicating an internal
                                                // error
    GrammarSyntaxDetail errorDetail; //if a syntax error was found this
                                                // contains the error report. Otherwise
                                                // it is null.
    CGRecognizer recognizer;//reference to the rec.
    /**
     * Only passed on to GrammarSyntaxDetail so that errors can point to the source.
     */
    URL sourceUrl;
    /**
     * With false, adjacent words such as "hello world" become one RuleToken "hello world". With
     * true, they become a RuleSequence of two tokens.
     */
    private boolean joinTokensAsSeq=true;//true: join tokens as seq
                        //false: merge them into one token

    protected JSGFParser(RuleGrammar grammar, CGRecognizer recognizer, URL sourceURL) {
        // With an empty text, getRule fails with "line does not start with a rule name", so an
        // instance built this way must be driven through parse instead.
        this(grammar, "", recognizer, sourceURL);
    }

    protected JSGFParser(RuleGrammar grammar, String ruleName,
                         CGRecognizer recognizer, URL sourceUrl) {
        this.grammar = grammar;
        // Requires grammar to be a non-null CGRuleGrammar, because the cast and the call happen
        // before anything else.
        this.joinTokensAsSeq=((CGRuleGrammar)grammar).joinTokensAsSeq();
        // Despite its name, ruleName holds the whole definition text that getRule later parses.
        this.remaining = ruleName;
        this.recognizer=recognizer;
        this.sourceUrl = sourceUrl;
        // Two-character line breaks are replaced before lone CR and LF, so each pair counts as one
        // break. Then breaks and tabs become spaces and double spaces are collapsed.
        // parseDefinition repeats these steps on the text it actually parses.
        this.normalizedText = Utils.replace(remaining, "\r\n", "\n");
        normalizedText = Utils.replace(normalizedText, "\n\r", "\n");
        normalizedText = Utils.replace(normalizedText, "\r", "\n");
        normalizedText = Utils.replace(normalizedText, "\n", " ");
        normalizedText = Utils.replace(normalizedText, "\t", " ");
        normalizedText = Utils.replace(normalizedText, "  ", " ");
        column = 0;
    }

    protected String formatRuleName() {
        // token holds the bare name captured by consumeUpTo, so "greet" becomes "<greet>".
        return "<" + token + ">";
    }

    protected boolean isPublic() {
        return isPublic;
    }

    private void reportError() {
        setSyntaxError( "error");
    }

    /** Stores mesage in <var>errorDetail</var>
     */
    private void setSyntaxError(String message) {
        String grammarName = null;
        if (grammar != null) grammarName = grammar.getName();
        // The offending rule name is taken from token, and the column is passed as -1. The
        // position is conveyed instead by the caret text appended to the message.
        errorDetail = new GrammarSyntaxDetail(grammarName,
                sourceUrl,
                token, // rulename
                null, // reason
                lineNumber,
                -1,
                message + "\n" + buildErrorPointer());
    }

    /**
     * Example: normalizedText "<a> = )" with column 6 gives eight spaces and the text, a newline,
     * then eight plus six spaces and "^", which puts the caret under ")".
     */
    private String buildErrorPointer() {
        String s = "        ";
        s = s + normalizedText + "\n" + s;
        for (int i = 0; i < column; i++) s = s + " ";
        return s + "^";
    }

    /** Returns true if the next non-space character is a closing
     bracket, i.e. the end of an enclosing group has been reached.
     */
    private boolean atAlternativeEnd() {
        skipSpaces();
        // remaining must be non-empty after the spaces are skipped, or substring(0, 1) throws
        // StringIndexOutOfBoundsException. Callers reach here only after checking for that.
        String token = remaining.substring(0, 1);
        if (token.equals(")") || token.equals("]")) return true;
        return false;
    }

    /** Called with the rule made from the last token of the text.
     May be overriden by a derived parser class.
     */
    protected Rule finishRule(Rule rule) {
        return rule;
    }

    private boolean isInvalidToken(String token) {
        return false;
    }

    /**
     * Recursive descent, associating to the right. Each call reads one primary (a quoted token, a
     * group, an optional group, a rule reference or a word), then an optional "+" or "*", then
     * tags. Finally it either builds an alternative or takes the rest of the sequence by
     * recursing. Sequences end up binding tighter than "|" because the rest is reshaped after it
     * returns. Returns null once errorDetail is set.
     */
    private Rule parseExpression() throws GrammarException {
        Rule newRule, rhsRule;
        String str = nextToken();
        // Any of these cannot start an expansion. "<", "(", "[" and the quote are absent because
        // they open primaries.
        if (str.equals(")") || str.equals("]") || str.equals("}")
            || str.equals("{") || str.equals("|") || str.equals("+")
            || str.equals("*")) {
            setSyntaxError("unexpected \"" + str + "\" found");
            return null;
        }
        if (isInvalidToken(str)) {
            setSyntaxError("invalid token \"" + str + "\" found");
            return null;
        }
        if (str.equals("\"")) {
            //a token in quotes
            str = peekToken(false);
            if (!str.equals("\"")) { //then close of quoted string is missing
                setSyntaxError( "closing quote not found");
                return null;
            }
            // Example: remaining `hello there" x` gives tokenLength 11 and str "hello there".
            // Consuming 12 characters drops the closing quote and leaves " x".
            str = remaining.substring(0, tokenLength);
            remaining = consume(remaining, tokenLength + 1);
            str = trimSpaces(str);
            newRule = new RuleToken(str);
        } else if (str.equals("(")) { //expression enclosed in ()
            // The inner call stops when atAlternativeEnd sees ")", leaving it in place for the
            // check below. The group is wrapped in a RuleSequence, even for a single element.
            newRule = new RuleSequence(parseExpression());
            skipSpaces();
            str = peekToken(false);
            // tokenLength 0 means ")" is the very next character. A ")" found further on would
            // mean unparsed text remains inside the group.
            if (!str.equals(")") || tokenLength != 0) {
                setSyntaxError( "closing \")\" expected");
                return null;
            }
            remaining = consume(remaining, 1);
        } else if (str.equals("<")) { //a rulename reference
            // Spaces count as delimiters here, so a name containing or starting with a space hits
            // " " first and is reported as unclosed.
            str = peekToken(true);
            if (!str.equals(">")) {
                setSyntaxError( "closing \">\" expected");
                return null;
            }
            String ruleStr = remaining.substring(0, tokenLength);
            remaining = consume(remaining, tokenLength + 1);
            ruleStr = trimSpaces(ruleStr);
            newRule = new RuleName(ruleStr);
            ruleStr = "<" + ruleStr + ">";
            // The lists hold bracketed names such as "<NULL>", hence the rebuilt string. The VOID
            // check comes second, so it wins if a name is in both lists.
            if (nullRules != null && nullRules.contains(ruleStr)) newRule = RuleName.NULL;
            if (voidRules != null && voidRules.contains(ruleStr)) newRule = RuleName.VOID;
        } else if (str.equals("[")) { //an optional rule ie. a count rule with count=2
            Rule aRule = parseExpression();
            skipSpaces();
            str = peekToken(false);
            if (!str.equals("]") || tokenLength != 0) {
                setSyntaxError( "closing \"]\" expected");
                return null;
            }
            remaining = consume(remaining, 1);
            newRule = new RuleCount(aRule, RuleCount.OPTIONAL);
        } else {
            newRule = new RuleToken(trimSpaces(str));
        }
        // The end of the text was reached right after a primary. finishRule is a hook for derived
        // parsers, applied only to this last primary.
        if (remaining == null || remaining.equals("")) {
            newRule = finishRule(newRule);
            return newRule;
        }
        skipSpaces();
        boolean specialOp = false;
        // The postfix applies only when the operator is the very next character after the spaces.
        // For "a b+", the "+" lies at offset 1 and belongs to b.
        if (peekToken(true).equals("+") && tokenLength == 0) {
            newRule = new RuleCount(newRule, RuleCount.ONCE_OR_MORE);
            remaining = consume(remaining, 1);
            skipSpaces();
            specialOp = true;
        } else if (peekToken(true).equals("*") && tokenLength == 0) {
            newRule = new RuleCount(newRule, RuleCount.ZERO_OR_MORE);
            remaining = consume(remaining, 1);
            skipSpaces();
            specialOp = true;
        }
        // Only the tag branch goes round again, so several tags may stack on one rule. Every other
        // branch returns or breaks.
        while (true) {
            if (peekToken(true).equals("{") && tokenLength == 0) {
                if (specialOp) {
                    setSyntaxError( "tags are not allowed to follow '*' or '+' operators");
                    return null;
                }
                newRule = parseTag(newRule);
                if (newRule == null) return null;
            } else if (peekToken(true).equals("|") && tokenLength == 0) { //RuleAlternatives
                remaining = consume(remaining, 1);
                skipSpaces();
                if (remaining.length() == 0) { //ended with an operator
                    setSyntaxError( "RuleAlternative not ended");
                    return null;
                }
                // A "|" directly before ")" or "]" is ignored, and the left side alone is
                // returned.
                if (atAlternativeEnd()) return newRule;
                rhsRule = parseExpression();
                // The right side was parsed first, so it may already be alternatives. Prepending
                // keeps their left-to-right order, flat, instead of nesting them.
                if (rhsRule instanceof RuleAlternatives) {
                    newRule = prependAlternative(newRule,
                            (RuleAlternatives)rhsRule);
                } else {
                    RuleAlternatives rAlt = new RuleAlternatives(newRule);
                    rAlt.append(rhsRule);
                    newRule = rAlt;
                }
                // newRule is a RuleAlternatives in both branches above, which the cast relies on.
                if (hasDuplicateNull( (RuleAlternatives)newRule)) {
                    setSyntaxError(
                            "a RuleAlternative can only contain one tagged <NULL>");
                    return null;
                }
                return newRule;
            } else if (remaining.length() == 0) {
                return newRule;
            } else { //RuleSequence
                if (atAlternativeEnd()) {
                    return newRule;
                }
                // The rest of the line is parsed as one expression. The current primary is then
                // pushed into its front: into the sequence itself, or into the first alternative
                // if the rest is alternatives.
                Rule interimRule = parseExpression();
                if (interimRule instanceof RuleSequence) {
                    newRule = prependToSequence(newRule,
                            (RuleSequence)interimRule);
                } else if (interimRule instanceof RuleAlternatives) {
                    // Example: for "a b | c", the rest parses as alternatives (b, c). Joining a
                    // onto b gives alternatives (a b, c), which makes the sequence bind tighter
                    // than "|".
                    Rule[] rules = ( (RuleAlternatives)interimRule).getRules();
                    if (rules[0] instanceof RuleSequence) {
                        rules[0] = prependToSequence(newRule,
                                (RuleSequence)rules[0]);
                        newRule = interimRule;
                    } else {
                        rules[0] = concatenate(newRule, rules[0]);
                        newRule = interimRule;
                    }
                } else {
                    newRule = concatenate(newRule, interimRule);
                }
                break;
            }
        }
        return newRule;
    }

    private Rule parseTag(Rule newRule) {
        // Called with remaining starting at "{". That brace is dropped first, so the search below
        // finds the closing "}".
        remaining = consume(remaining, 1);
        String str = peekToken(false);
        if (str.equals("}")) {
            // Example: remaining " greet } x" gives tag text " greet ", trimmed to "greet". The
            // "}" is consumed with it.
            String tagStr = remaining.substring(0, tokenLength);
            remaining = consume(remaining, tokenLength + 1);
            // "(a) {t}" yields a one-element RuleSequence from the group. Unwrapping it tags a
            // directly.
            if (newRule instanceof RuleSequence
                    && ( (RuleSequence)newRule).getRules().length == 1) {
                newRule = ( (RuleSequence)newRule).getRules()[0];
            }
            RuleTag ruleTag = new RuleTag(newRule, trimSpaces(tagStr));
            skipSpaces();
            return ruleTag;
        }
        setSyntaxError( "closing \"}\" expected");
        return null;
    }

    private RuleAlternatives prependAlternative(Rule rule,
            RuleAlternatives alt) {
        // Builds an array one longer with rule in front, so rule a and alternatives (b, c) give
        // (a, b, c). The same alt object is returned.
        Rule[] rules = alt.getRules();
        Rule[] newRules = new Rule[rules.length + 1];
        System.arraycopy(rules, 0, newRules, 1, rules.length);
        newRules[0] = rule;
        alt.setRules(newRules);
        return alt;
    }

    private Rule concatenate(Rule rule1, Rule rule2) {
        // Two tokens are merged or paired according to joinTokensAsSeq. Two sequences are
        // flattened into rule1, which is changed in place.
        if (rule1 instanceof RuleToken && rule2 instanceof RuleToken) {
            return mergeTokens((RuleToken)rule1, (RuleToken)rule2);
        } else if (rule1 instanceof RuleSequence && rule2 instanceof RuleSequence) {
            Rule[] rules2 = ( (RuleSequence)rule2).getRules();
            for (int i = 0; i < rules2.length; i++) {
                ( (RuleSequence)rule1).append(rules2[i]);
            }
            return rule1;
        }
        // Any other pair ends up as a sequence with rule2 as its last element. If rule2 is a
        // sequence while rule1 is not, rule2 stays nested as one element.
        if (!(rule1 instanceof RuleSequence))
            rule1 = new RuleSequence(rule1);
        ( (RuleSequence)rule1).append(rule2);
        return rule1;
    }

    private Rule mergeTokens(RuleToken ruleToken, RuleToken newRuleToken) {
        if (!joinTokensAsSeq)
        {
            // Example: "hello" and "world" become one token "hello world". The first token object
            // is changed and returned, and the second is dropped.
            ruleToken.setText(ruleToken.getText() + " " + newRuleToken.getText());
            return ruleToken;
        }
        else
        {
            // Builds a new two-element sequence and leaves both tokens unchanged.
            Rule[] rules=new Rule[2];
            rules[0]=ruleToken;
            rules[1]=newRuleToken;
            return new RuleSequence(rules);
        } 
    }

    private RuleSequence prependToSequence(Rule interimRule,
            RuleSequence rhsRule) {
        Rule[] rules = rhsRule.getRules();
        // Example: token a with sequence (b, c) gives ("a b", c) when tokens are merged, or ((a,
        // b), c) when joinTokensAsSeq is true. Any other first element is shifted right so that a
        // comes in front.
        if (interimRule instanceof RuleToken && rules[0] instanceof RuleToken) {
            rules[0] = mergeTokens((RuleToken)interimRule,
                    (RuleToken)rules[0]);
            return rhsRule;
        }
        Rule[] newRules = new Rule[rules.length + 1];
        System.arraycopy(rules, 0, newRules, 1, rules.length);
        newRules[0] = interimRule;
        rhsRule.setRules(newRules);
        return rhsRule;
    }

    /** For use by derived classes. */
    protected Rule parse(String text, Vector nullRules, Vector voidRules,
                         int lineNumber) throws GrammarException {
        // These lists and the line number stay in fields and feed parseExpression and error
        // reports until the next call replaces them.
        this.nullRules = nullRules;
        this.voidRules = voidRules;
        this.lineNumber = lineNumber;
        return parseLine(text);
    }

    private Rule parseLine(String line) throws GrammarException {
        // The text is set directly, not through consume. parseDefinition resets column to 0 before
        // any reading.
        this.remaining = line;
        return parseDefinition();
    }

    public GrammarSyntaxDetail getGrammarErrorDetail() {
        // Non-null only after a failed parse. Each parseDefinition or parseRule call clears it
        // first.
        return errorDetail;
    }

    protected Rule parseRule() throws GrammarException {
        grammarError = null;
        errorDetail = null;
        Rule rule = parseExpression();
        // A nested failure may have returned a partial tree. The error flag, not the returned
        // value, decides the outcome.
        if (errorDetail != null) return null;
        return simplifyRule(rule);
    }

    /** Removes occurrences of RuleName.NULL and RuleName.VOID from the
     rule tree. A tagged NULL inside a RuleAlternatives that follows
     another rule in a sequence is folded into that preceding rule,
     which then carries the tag.
     */
    private Rule simplifyRule(Rule rule) throws GrammarException {
        // Only alternatives, sequences and tags are rebuilt. RuleCount, RuleToken and RuleName
        // values are returned as they are, and nothing inside a RuleCount is simplified.
        Rule[] rules;
        int validRules = 0;
        boolean hasVoid = false, hasNull = false;
        // NULL alternatives set hasNull, and VOID alternatives are skipped without being counted.
        // The rest are simplified and counted, so a count below the length means something must be
        // dropped.
        if (rule instanceof RuleAlternatives) {
            rules = ( (RuleAlternatives)rule).getRules();
            for (int i = 0; i < rules.length; i++) {
                if (rules[i].equals(RuleName.NULL)) {
                    hasNull = true;
                } else if (rules[i].equals(RuleName.VOID) == false) {
                    rules[i] = simplifyRule(rules[i]);
                    validRules++;
                }
            }
            if (validRules != rules.length) {
                Rule[] newRules = new Rule[validRules];
                validRules = 0;
                for (int i = 0; i < rules.length; i++) {
                    if (isRealRule(rules[i])) {
                        newRules[validRules++] = rules[i];
                    }
                }
                rule = new RuleAlternatives(newRules);
                // Example: (<NULL> | a) becomes an OPTIONAL count around alternatives (a), since
                // the NULL choice means the rule may match nothing.
                if (hasNull) rule = new RuleCount(rule, RuleCount.OPTIONAL);
            }
        } else if (rule instanceof RuleSequence) {
            Rule newRule = null, rl;
            rules = ( (RuleSequence)rule).getRules();
            for (int i = 0; i < rules.length; i++) {
                // A <VOID> element can never be matched, so it turns the whole sequence into VOID.
                if (rules[i].equals(RuleName.VOID)) {
                    hasVoid = true;
                    break;
                } else if (rules[i] instanceof RuleAlternatives) {
                    boolean taggedNull = false;
                    Rule[] altRules = ( (RuleAlternatives)rules[i]).getRules();
                    Rule[] concats;
                    for (int j = 0; j < altRules.length; j++) {
                        if (altRules[j] instanceof RuleTag) {
                            RuleTag rt = (RuleTag)altRules[j];
                            rl = rt.getRule();
                            String tag = rt.getTag();
                            if (rl.equals(RuleName.NULL)) {
                                if (taggedNull) {
                                    setSyntaxError(
                                            "only one tagged NULL is allowed in a RuleAlternative");
                                }
                                // Example: in sequence (a, (<NULL> {t} | b)), the previous element
                                // a becomes alternatives (a {t}, a b). The alternatives element
                                // itself becomes VOID and is dropped when the array is rebuilt.
                                if (i > 0) {
                                    concats = new Rule[] {
                                            new RuleTag(rules[i - 1], tag)};
                                    newRule = new RuleAlternatives(concats);
                                    RuleAlternatives ra = (RuleAlternatives)
                                            newRule;
                                    for (int k = 0; k < altRules.length; k++) {
                                        if (k != j) {
                                            concats = new Rule[] {
                                                    rules[i - 1],
                                                    simplifyRule(altRules[k])
                                            };
                                            ra.append(new RuleSequence(concats));
                                        }
                                    }
                                    rules[i - 1] = newRule;
                                    rules[i] = RuleName.VOID;
                                    taggedNull = true;
                                } else {
                                    // At the start of a sequence there is no previous element to
                                    // carry the tag, so the element becomes NULL and is dropped in
                                    // the rebuild.
                                    rules[i] = RuleName.NULL;
                                }
                                // Offsets the increment below, so a folded element is not counted
                                // as a survivor.
                                validRules--;
                            }
                        }
                    }
                    if (!taggedNull) rules[i] = simplifyRule(rules[i]);
                    validRules++;
                } else if (rules[i].equals(RuleName.NULL) == false) {
                    rules[i] = simplifyRule(rules[i]);
                    validRules++;
                }
            }
            if (hasVoid) rule = RuleName.VOID;
            else if (validRules != rules.length) {
                Rule[] newRules = new Rule[validRules];
                validRules = 0;
                for (int i = 0; i < rules.length; i++) {
                    if (isRealRule(rules[i])) {
                        newRules[validRules++] = rules[i];
                    }
                }
                rule = new RuleSequence(newRules);
            }
        } else if (rule instanceof RuleTag) {
            RuleTag rt = (RuleTag)rule;
            Rule rl = rt.getRule();
            String tag = rt.getTag();
            // A tag on NULL or VOID is dropped along with the tag, leaving the bare special rule
            // for the enclosing level to remove.
            if (rl.equals(RuleName.NULL)) {
                rule = RuleName.NULL;
            } else if (rl.equals(RuleName.VOID)) {
                rule = RuleName.VOID;
            } else {
                rl = simplifyRule(rl);
                rule = new RuleTag(rl, rt.getTag());
            }
        }
        return rule;
    }

    private boolean hasDuplicateNull(RuleAlternatives ruleAlternatives) {
        Rule[] rules = ruleAlternatives.getRules();
        boolean firstNull = false;
        for (int i = 0; i < rules.length; i++) {
            // Only tagged NULLs count. An untagged <NULL> alternative never triggers this check.
            if (rules[i] instanceof RuleTag
                    && ( (RuleTag)rules[i]).getRule().equals(RuleName.NULL)) {
                if (firstNull) return true;
                else firstNull = true;
            }
        }
        return false;
    }

    private boolean isRealRule(Rule rule) {
        if (RuleName.VOID.equals(rule)) {
            return false;
        }
        if (RuleName.NULL.equals(rule)) {
            return false;
        }
        return true;
    }

    /**
     * Example: "public <greet> = hello world" sets isPublic, captures "greet" in token and parses
     * "hello world" as the expansion.
     */
    private Rule parseDefinition() throws GrammarException {
        grammarError = null;
        errorDetail = null;
        String line;
        Rule newRule;
        remaining = Utils.replace(remaining, "\r\n", "\n");
        remaining = Utils.replace(remaining, "\n\r", "\n");
        remaining = Utils.replace(remaining, "\r", "\n");
        remaining = Utils.replace(remaining, "\n", " ");
        remaining = Utils.replace(remaining, "\t", " ");
        remaining = Utils.replace(remaining, "  ", " ");
        // normalizedText and column are reset together, so the caret offsets of this parse refer
        // to this exact string.
        this.normalizedText = remaining;
        this.column = 0;
        line = nextToken();
        if (line.equals("public")) {
            isPublic = true;
            line = nextToken();
        } else {
            isPublic = false;
        }
        if (line.equals("<") == false) {
            setSyntaxError( "line does not start with a rule name");
            return null;
        }
        // Sets token to the raw name text and leaves ">" at the front of remaining.
        if (consumeUpTo(">") == false) {
            setSyntaxError( "rule name not closed with a '>'");
            return null;
        }
        line = nextToken();
        if (line.equals(">") == false) {
            setSyntaxError( "rule name not closed with a '>'");
            return null;
        }
        String ruleName = null;
        RuleName newRuleName = null;
        try {
            // The RuleName constructor rejects malformed names with IllegalArgumentException,
            // which becomes a syntax error here.
            newRuleName = new RuleName(token);
        } catch (IllegalArgumentException iaEx) {
            setSyntaxError( token + " is not a valid rule name");
            return null;
        }
        // Names that carry a grammar or package part are refused on the left side, but are allowed
        // as references inside expansions.
        if ( (newRuleName.getSimpleGrammarName() != null
                && !newRuleName.getSimpleGrammarName().equals(""))
                || (newRuleName.getPackageName() != null
                    && !newRuleName.getPackageName().equals(""))) {
            setSyntaxError(
                    "qualified rulenames may not be used on the left side of the definition of a rule");
            return null;
        }
        line = nextToken();
        if (line.equals("=") == false) {
            setSyntaxError( "expected an '=' sign");
            return null;
        }
        if (remaining.length() == 0) {
            setSyntaxError( "empty rules are illegal");
        }
        // Cached in rootRule, so a later getRule returns it without parsing again.
        this.rootRule = parseRule();
        return rootRule;
    }

    private void skipSpaces() {
        // Only checks for ' ', since normalization has already turned tabs and line breaks into
        // spaces.
        while (remaining.startsWith(" ")) {
            remaining = consume(remaining, 1);
        }
    }

    private String trimSpaces(String str) {
        while (str.startsWith(" ")) str = str.substring(1);
        while (str.endsWith(" ")) str = str.substring(0, str.length() - 1);
        return str;
    }

    private boolean consumeUpTo(String word) throws
            IllegalArgumentException {
        int index = remaining.indexOf(word);
        // Fails both when the word is absent (-1) and when it is first (0). So "<>" with an empty
        // name is rejected too.
        if (index <= 0) return false;
        token = remaining.substring(0, index);
        remaining = consume(remaining, index);
        return true;
    }

    private String consume(String str, int len) {
        // Every removal that goes through here moves column forward by the same length. That keeps
        // column equal to the offset in normalizedText that buildErrorPointer relies on.
        String newStr = str.substring(len);
        column += len;
        return newStr;
    }

    private String nextToken() {
        // Leading spaces are skipped and counted in column, so the token returned never starts
        // with a space unless the text is empty.
        skipSpaces();
        return readToken();
    }

    /* read the next token delimited by an operator or a space and
       consume it. If there is no delimiter the whole remaining text is
       returned and <var>remaining</var> becomes empty.
    */
    private String readToken() {
        // 100000 serves as "no delimiter found". Offsets are assumed to stay below it.
        int minIndex = 100000;
        int index;
        for (int i = 0; i < operatorCount; i++) {
            // Unlike peekToken, this does not skip backslash-escaped operators.
            index = remaining.indexOf(operators[i]);
            if (index != -1
                    && index < minIndex) {
                minIndex = index;
            }
        }
        index = remaining.indexOf(" ");
        if (index != -1
                && index < minIndex) {
            minIndex = index;
        }
        index = minIndex;
        if (index == 100000) {
            String token = remaining;
            // Nothing is left, so an unclosed "(" or "[" is then reported as a syntax error.
            remaining = "";
            return token;
        }
        // A delimiter at offset 0 is returned as a one-character token. So "<greet>" yields "<",
        // while "hello world" yields "hello" and leaves " world".
        if (index == 0) index = 1;
        String token = remaining.substring(0, index);
        remaining = consume(remaining, index);
        return token;
    }

    /* examine the next token delimited by one of the
     operators in the operators array, but don't consume it. Operators
     preceded by a backslash are skipped. If
     <var>includeWhiteSpace</var> is true also look for the first
     space token after the current point and return it if it appears
     before any operator found.
    */
    private String peekToken(boolean includeWhiteSpace) {
        // Example: for remaining `a\"b" x`, the quote at 2 follows a backslash and is skipped. The
        // quote at 4 is returned with tokenLength 4.
        int minIndex = 100000;
        int index;
        for (int i = 0; i < operatorCount; i++) {
            int oldIndex = -2;
            do {
                // The search restarts two past the escaped pair, just beyond the escaped operator.
                // An escape found later than index leaves index as the answer.
                index = remaining.indexOf(operators[i], oldIndex+2);
                if (index>0) oldIndex = remaining.indexOf("\\"+operators[i],
                        index-1);
            } while (oldIndex < index && index >= 0 && oldIndex >= 0);
            if (index != -1 && index < minIndex) {
                minIndex = index;
                delimiter = operators[i];
            }
        }
        if (includeWhiteSpace) {
            // Only consulted when the caller wants a space to end a word or a rule name.
            index = remaining.indexOf(" ");
            if (index != -1 && index < minIndex) {
                minIndex = index;
                delimiter = " ";
            }
        }
        // delimiter and tokenLength keep their previous values in this case. Callers first compare
        // the returned string, so "" never passes their checks.
        if (minIndex == 100000) return "";
        tokenLength = minIndex;
        return delimiter;
    }

    //return the index of the last character of the first run of
    //white space in str, or -1 if there is no whitespace.
    private int findWhitespace(String str) {
        // Example: "ab \tc" finds the space at 2, then runs over ' ' and '\t' to stop at 'c',
        // returning 3.
        int spaceIndex = str.indexOf(" ");
        int tabIndex = str.indexOf("\t");
        if (tabIndex != -1 && tabIndex < spaceIndex) spaceIndex = tabIndex;
        tabIndex = str.indexOf("\r");
        if (tabIndex != -1 && tabIndex < spaceIndex) spaceIndex = tabIndex;
        tabIndex = str.indexOf("\n");
        if (tabIndex != -1 && tabIndex < spaceIndex) spaceIndex = tabIndex;
        if (spaceIndex == -1) return -1;
        int i, len = str.length();
        for (i = spaceIndex;
             i < len && isWhitespace(str.substring(i, i + 1));
             i++) {
        }
        return i - 1;
    }

    private boolean isWhitespace(String str) {
        // Covers the same four characters that findWhitespace searches for.
        if (str.equals(" ")) return true;
        if (str.equals("\t")) return true;
        if (str.equals("\r")) return true;
        if (str.equals("\n")) return true;
        return false;
    }

    protected Rule getRule() throws GrammarException {
        // The text given to the constructor is parsed on the first call. After a failure rootRule
        // stays null, so the next call parses again.
        if (rootRule == null) rootRule = parseDefinition();
        return rootRule;
    }
}
