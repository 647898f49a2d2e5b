/**
 * Splits a string at a separator character. Empty tokens (from repeated separators) are returned
 * as empty strings.
 */
public final class WordTokenizer {
    private final String text;
    private final char separator;
    private int position;

    public WordTokenizer(String text, char separator) {
        this.text = text;
        this.separator = separator;
    }

    public boolean hasMoreTokens() {
        return position < text.length();
    }

    public String nextToken() {
        int end = text.indexOf(separator, position);
        if (end == -1) end = text.length();
        String token = text.substring(position, end);
        position = end + 1;
        return token;
    }
}
