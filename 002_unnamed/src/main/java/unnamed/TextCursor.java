package unnamed;

/**
 * The markup still to be parsed; the parser cuts each tag and value it reads off the front of text.
 */
public final class TextCursor {
    public String text;

    public TextCursor(String text) {
        this.text = text;
    }
}
