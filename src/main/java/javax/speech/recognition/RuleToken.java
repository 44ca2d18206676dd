package javax.speech.recognition;

/**
 * A word, or words spoken as one token, in a rule.
 */
public class RuleToken extends Rule {
    protected String text;

    public RuleToken(String text) {
        this.text = text;
    }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public Rule copy() {
        return new RuleToken(text);
    }

    /**
     * The text as it is, or in quotes (with \ before " and \) when it holds
     * a space or a JSGF operator.
     */
    public String toString() {
        // An empty token is quoted, since otherwise it would print nothing.
        boolean quote = text.length() == 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Whitespace or any of these JSGF characters forces quotes.
            if (Character.isWhitespace(c) || ";=|*+<>()[]{}/\"\\".indexOf(c) >= 0) {
                quote = true;
            }
            // " and \ are also in the set above, so escaped text is always quoted.
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        // a b gives "a b", say "hi" gives "say \"hi\"", and hello prints as is.
        return quote ? "\"" + sb + "\"" : text;
    }
}
