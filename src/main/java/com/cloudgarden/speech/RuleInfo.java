/*
 * Wraps a javax.speech Rule with an ID, an enabled flag and a flag recording whether enabled
 * changed, and converts the wrapped rule to a SAPI4-style text form. The conversion recurses over
 * the rule tree; alternatives and counted rules become named internal rules <IRn>, whose
 * definitions are appended to internalRules while the returned string only refers to them. The
 * static counter is shared by every instance, so names keep rising across rules; clearSapi4
 * empties internalRules but leaves the counter alone.
 */
package com.cloudgarden.speech;

import java.util.Vector;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleAlternatives;
import javax.speech.recognition.RuleCount;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleSequence;
import javax.speech.recognition.RuleTag;
import javax.speech.recognition.RuleToken;

/*
 * Internal class for holding enabled and ID information
 */
class RuleInfo extends Rule {
    private long id;
    private boolean enabled;
    private boolean changed;
    private Rule rule;
    private String internalRules="";
    static int counter = 0;


    public RuleInfo(Rule rule, boolean enabled) {
      this.rule = rule;
      this.enabled = enabled;
      changed = false;
    }

    public RuleInfo(Rule rule, long id, boolean enabled) {
      this.rule = rule;
      this.id = id;
      this.enabled = enabled;
    }

    public long getID() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Rule getRule() {
        return rule;
    }

    public void setID(long id) {
        this.id = id;
    }

    public void setEnabled(boolean enabled) {
        // The changed flag is set only when the value really differs and is never cleared here;
        // callers reset it with setEnabledChanged(false).
        if (enabled!=this.enabled) setEnabledChanged(true);
        this.enabled = enabled;
    }

    public boolean enabledChanged() {
      return changed;
    }

    public void setEnabledChanged(boolean changed) {
      this.changed = changed;
    }


    public void setRule(Rule rule) {
        this.rule = rule;
    }

    public Rule copy() {
        // The new instance gets a copy of the wrapped rule, but starts with an empty internalRules
        // and a false changed flag.
        return new RuleInfo(rule.copy(), id, enabled);
    }

    public String toString() {
        return "RuleInfo on "+ rule.toString();
    }

    public String getSAPI4String(CGRuleGrammar grammar) throws GrammarException {
      return getSAPI4String(rule, grammar);
    }

    public String getInternalRules() {
      return internalRules+"\n";
    }

    public void clearSapi4() {internalRules = "";}

    public String getSAPI4String(Rule rule, CGRuleGrammar grammar)
      throws GrammarException {
      String result ="";
      if (rule instanceof RuleToken)
       return " " +((RuleToken)rule).getText();
      if (rule instanceof RuleAlternatives) {
        // Nested internal rules - need to create an internal rule for
        // the alternatives, and add it to "internalrule"
        String ruleName = " <IR"+counter++ +">";
        // Reading counter before incrementing means the first name is <IR0>; alternatives "yes"
        // and "no" then return " <IR0>" and append "\n <IR0>= yes\n <IR0>= no".
        result=result +ruleName;
        Rule [] rules = ((RuleAlternatives)rule).getRules();
        for (int i=0; i<rules.length; i++) {
          // Each alternative becomes its own definition line under the same name, and nested
          // alternatives inside it take later counter values.
          String alternative = ruleName+"="+getSAPI4String(rules[i], grammar);
          internalRules = internalRules+"\n"+alternative;
        }
        return result;
      }

      if (rule instanceof RuleSequence) {
        Rule [] rules = ((RuleSequence)rule).getRules();
        for (int i=0; i<rules.length; i++)
          result = result + getSAPI4String(rules[i], grammar);
        return result;
      }
      // Tags add nothing to the output; only the tagged rule is converted.
      if (rule instanceof RuleTag)
        return getSAPI4String(((RuleTag)rule).getRule(), grammar);
      if (rule instanceof RuleName) {
              String name = grammar.resolve((RuleName)rule).getRuleName();
              if (name.equals("<DICTATION>")) name = "...2 ";
              if (name.equals("<WILDCARD>")) name = "... ";
              return " "+name;
            }
      if (rule instanceof RuleCount) {
        RuleCount rc = (RuleCount)rule;
        // Any count other than ONCE_OR_MORE or ZERO_OR_MORE is written as " [opt] ".
        String count = " [opt] ";
        // For example ONCE_OR_MORE over token "hi" with counter at 3 returns " [1+]  <IR3>" and
        // appends "\n <IR3>= hi".
        if (rc.getCount()==RuleCount.ONCE_OR_MORE) count=" [1+] ";
        if (rc.getCount()==RuleCount.ZERO_OR_MORE) count=" [0+] ";
        // make an internal rule for the Rule of rc...
        String ruleName = " <IR"+counter++ +">";
        // The name is taken before recursing, so any internal rules inside the counted rule get
        // higher numbers than this one.
        String inner = getSAPI4String(rc.getRule(), grammar);
        inner = ruleName+"="+inner;
        internalRules = internalRules+"\n"+inner;
        return result + count +ruleName;
      }

      // Reached only for rule types not handled above.
      return rule.toString();
    }

    protected void getTagVector(Vector v) {
    }

}
