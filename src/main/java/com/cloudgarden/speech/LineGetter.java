package com.cloudgarden.speech;

class LineGetter {
  private final boolean enabled = true;
  String text;
  int pos=-1;
  int lineNumber = 1;
  int column =1;
  int length;
  int matchEnd;
  String matchedDelimiter;
  boolean inComment=false;

  private final static String [] delimiters = new String[] {"|", "\"", "+"
  , "*", "=", "<", ">", "{", "}", "[", "]", "(", ")"}

  ;
  private int delimiterCount = delimiters.length;

  public LineGetter(String text) {
    // make sure that each line is marked by "\n"
    text  = Utils.replace(text, "\r\n", "\n");
    text  = Utils.replace(text, "\n\r", "\n");
    text  = Utils.replace(text, "\r", "\n");
    this.text = text;
    length = text.length();
  }

  public String nextToken() {
    // find the position of the next delimiter
    // return the text up to that delimiter

    if (pos==-1) pos=0;
    int nextDelimiterAt = length +1;
    int nextDelimiterAtTest;

    // Keeps the earliest match of any delimiter; length+1 stands for "none found".
    for (int i=0; i<delimiterCount; i++) {
      nextDelimiterAtTest = text.indexOf(delimiters[i], pos);
      if (nextDelimiterAtTest == -1) continue;
      if (nextDelimiterAtTest<nextDelimiterAt) nextDelimiterAt = nextDelimiterAtTest;
    }

    // also look for a space...
    //
    nextDelimiterAtTest = text.indexOf(" ", pos);
    if (nextDelimiterAtTest != -1) {
      if (nextDelimiterAtTest<nextDelimiterAt) nextDelimiterAt = nextDelimiterAtTest;
    }

    // return from current position, to next delimiter
    if (nextDelimiterAt==length+1) {
      // no more delimiters...
      String lastToken = text.substring(pos);
      // advance position to end of line
      pos = length;
      return lastToken;
    }

    // a delimiter at pos is a token of its own
    if (nextDelimiterAt==pos) nextDelimiterAt++;
    String nextToken = text.substring(pos, nextDelimiterAt);
    // set postion to start of delimiter
    pos = nextDelimiterAt;
    System.out.println("nextToken = ..."+nextToken+"...");
    return nextToken;

  }

  /**
   * Returns the earliest delimiter at or after pos and stores its start index in matchEnd. On a
   * tie the delimiter listed first wins, and a space wins only if it is strictly earlier. If
   * nothing is found it returns "" and leaves matchEnd and matchedDelimiter unchanged.
   */
  private String findNextDelimiter(boolean includeSpace) {
    int nextDelimiterAt = length +1;
    int nextDelimiterAtTest;

    for (int i=0; i<delimiterCount; i++) {
      nextDelimiterAtTest = text.indexOf(delimiters[i], pos);
      if (nextDelimiterAtTest == -1) continue;
      if (nextDelimiterAtTest<nextDelimiterAt) {
        nextDelimiterAt = nextDelimiterAtTest;
        matchedDelimiter = delimiters[i];
      }
    }

    // also look for a space...
    //
    if (includeSpace) {
      nextDelimiterAtTest = text.indexOf(" ", pos);
      if (nextDelimiterAtTest != -1) {
      if (nextDelimiterAtTest<nextDelimiterAt) {
        nextDelimiterAt = nextDelimiterAtTest;
        matchedDelimiter = " ";
      }
      }
    }

    if (nextDelimiterAt==length+1) return "";
    matchEnd = nextDelimiterAt;
    return matchedDelimiter;

  }

  /**
   * Skips leading whitespace, then returns the text up to the next newline, or to the end of the
   * text, without consuming it, so pos stays at the line start. Returns null once pos reaches the
   * last character.
   */
  public String getLine() {
    if (pos>=length-1) return null;
    while ((pos<length-1) && isWhitespace(pos))
      advance();
    if (pos>=length-1) return null;
    int nl = text.indexOf("\n", pos);
    int comment = text.indexOf("//", pos);
    int comment2 = text.indexOf("/*", pos);
    if ((comment2<nl) && (comment2<comment))
        inComment=true;
    if (nl<0) nl=length;
    return text.substring(pos, nl);
  }

  /**
   * The first call starts at offset 0. Later calls move past the newline that ends the line
   * getLine left pos on.
   */
  public String getNextLine() {
    if (pos==-1) {
      // start here
      pos=0;
      return getLine();
    }

    // get to end of line - then advance to next
    int nl = text.indexOf("\n", pos);
    lineNumber++;
    column=1;
    pos=(nl<0) ? length : nl+1;
    return getLine();
  }

  private String currentChar() {
    return charAt(pos);
  }

  private String charAt(int pos) {
    return text.substring(pos, pos+1);
  }

  /**
   * Never moves beyond the last character, and counts newlines it passes in lineNumber. After
   * stepping onto whitespace, it runs to the last whitespace character of that run. After stepping
   * onto "//", it jumps to the start of the next line.
   */
  private void advance() {
    if (pos==length-1) return;
    if (charAt(pos).equals("\n")) {
      lineNumber++;
      column=0;
    }
    pos++;
    column++;

    if (isWhitespace(pos)) {
      // keep on advancing...
      while ((pos<length-1) && isWhitespace(pos+1)) {
        if (charAt(pos).equals("\n")) {
          lineNumber++;
          column=0;
        }
        column++;
        pos++;
      }
    } else
    if (startsWithComment()) {
      pos=endOfCommentLine();
      lineNumber++;
      column=1;
    }
  }

  private int endOfCommentLine() {
    int end = text.indexOf("\n", pos);
    if (end<0) return length;
    return end+1;
  }

  private boolean startsWithComment() {
    if (text.substring(pos).startsWith("//")) return true;
    else return false;
  }

  private int findTokenEnd() {
    int space = text.indexOf(" ");
    int tab = text.indexOf("\t");
    if ((tab != -1) && (tab<space)) space=tab;
    int nl = text.indexOf("\n");
    if ((nl != -1) && (nl<space)) space=nl;
    if (space==-1) return -1;
    while ((space<length) && isWhitespace(space)) space=space+1;
    return space-1;
  }

  public int getLineNumber() {
    return lineNumber;
  }


  /**
   * Only space, tab and newline count; the constructor has already turned every '\r' into '\n'.
   */
  private boolean isWhitespace(int pos) {
    String s = text.substring(pos, pos+1);
    if (s.equals(" "))return true;
    if (s.equals("\t"))return true;
    if (s.equals("\n"))return true;
    return false;

  }

  public static void main(String [] args) {
    LineGetter lg = new LineGetter("start\n\nhello world;\n\n test //comment\n  how are you ; \n\n\rtest\t\n");
    String line;
    while ((line = lg.getNextLine())!=null) {
      System.out.println("line " +lg.getLineNumber());
      System.out.println(line);
      System.out.println("///");
    }
  }
}
