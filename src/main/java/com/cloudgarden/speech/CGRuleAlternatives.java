/*
 * Extends RuleAlternatives with two private integer counts kept beside the inherited alternatives.
 */
package com.cloudgarden.speech;

import javax.speech.recognition.RuleAlternatives;

class CGRuleAlternatives extends RuleAlternatives {
	private int charCount;
	private int caseCount;

}
