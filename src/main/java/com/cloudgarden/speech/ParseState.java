/*
 * Snapshots a RuleParser's remaining text and its token and tag vectors so parsing can later back
 * up here; restore passes the snapshot to the parser's restoreState.
 */
package com.cloudgarden.speech;

import java.util.Vector;

// class to hold a parse state - so that it can be restored later
class ParseState {
    Vector tokens;
    Vector tags;
    String textLeft;
    RuleParser parser;
    int count;
    int index;

    public ParseState(String textLeft, Vector tokens, Vector tags, RuleParser parser) {
      this.textLeft=textLeft;
      // Cloning keeps later parser edits out of the snapshot; Vector.clone is shallow, so elements
      // stay shared.
      this.tokens=(Vector)tokens.clone();
      this.tags=(Vector)tags.clone();
      this.parser=parser;
    }

    public String getTextLeft() {
      return textLeft;
    }

    public Vector getTokens() {
      return (Vector)tokens.clone();
    }

    public Vector getTags() {
      return (Vector)tags.clone();
    }

    public void restore() {
      parser.restoreState(this);
    }


}
