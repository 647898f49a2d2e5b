/*
 * Holds the property values of one computed style and turns CSS declaration text into them. A
 * style starts from the field initialisers or from inherit() on the parent, then set() is called
 * once per declaration, so a later declaration for the same property overwrites an earlier one.
 * set() trims and lower-cases the value and hands lengths to parseLength, colours to parseColor,
 * and box shorthands to setBox or setSide, which write into the margin, padding and border arrays.
 * The getters give fonts, colours, sizes and scroll-bar settings to layout and painting code.
 */
import javax.microedition.lcdui.Font;

/**
 * A computed style: the CSS property values one element is drawn with. PageContext makes them
 * (cascade of the matching rules over the inherited values) and hands out one object per distinct
 * result, so two elements with the same style share it and can be compared by identity.
 * Colours are 0xRRGGBB; -1 is "transparent/none", -2 a scroll bar part that is not drawn.
 */
public final class StyleSheet {
    /**
     * Values of display; set() maps the keywords block, none, list-item and inline to them, and
     * any other keyword keeps the current value.
     */
    static final int INLINE = 0, BLOCK = 1, NONE = 2, LIST_ITEM = 3;

    int id;
    int display = INLINE;
    boolean pre;
    int color = 0x000000;
    /**
     * -1 means no background is filled; inherit() does not copy it, so each child style starts
     * with none.
     */
    int background = -1;
    int borderColor = 0x808080;
    int outlineColor = 0xc0c0c0;
    int shadowColor = 0x404040;
    /** top, right, bottom, left */
    int[] margin = new int[4];
    /**
     * Same top, right, bottom, left order as margin; setBox and setSide index all three arrays
     * alike.
     */
    int[] padding = new int[4];
    int[] border = new int[4];
    /**
     * -1 means not set, and resolveWidth and resolveHeight then return -1; other values are
     * pixels, or percentages when the matching flag is true.
     */
    int width = -1, height = -1;
    boolean widthPercent, heightPercent;
    /**
     * A Font size constant, not pixels: set() sorts pixel font sizes into the three Font sizes.
     */
    int fontSize = Font.SIZE_MEDIUM;
    int fontStyle = Font.STYLE_PLAIN;
    char accessKey;
    boolean underline;
    /**
     * Width of the scroll bar in pixels; getBarWidth returns it whatever width it is given.
     */
    int scrollbarWidth = 4;
    int scrollbarTrack = 0xe0e0e0, scrollbarThumb = 0x606060, scrollbarBorder = -2;

    /**
     * Package-private, so only classes in this package can create a style.
     */
    StyleSheet() {
    }

    /** Copy of the inherited properties of the parent; the others take their initial values. */
    StyleSheet inherit() {
        StyleSheet s = new StyleSheet();
        // Only these properties pass to the child; display, background, borders, margins,
        // paddings, sizes and the access key restart at their initial values, so a block parent
        // does not make its children blocks.
        s.pre = pre;
        s.color = color;
        s.fontSize = fontSize;
        s.fontStyle = fontStyle;
        s.underline = underline;
        s.outlineColor = outlineColor;
        s.shadowColor = shadowColor;
        s.scrollbarWidth = scrollbarWidth;
        s.scrollbarTrack = scrollbarTrack;
        s.scrollbarThumb = scrollbarThumb;
        s.scrollbarBorder = scrollbarBorder;
        return s;
    }

    /** True for white-space: pre, where text keeps its spaces and line breaks. */
    public boolean isInline() {
        return pre;
    }

    /** 1 block, 2 none, 3 list-item, 0 inline */
    public int getDisplay() {
        return display;
    }

    public char getDefaultAccessKey() {
        return accessKey;
    }

    /**
     * The larger of one line height and a third of the view; a 15-pixel font in a 120-pixel view
     * steps 40 pixels, in a 30-pixel view 15.
     */
    public int getScrollStep(int viewHeight) {
        return Math.max(getFont().getHeight(), viewHeight / 3);
    }

    public int getBarWidth(int width) {
        return scrollbarWidth;
    }

    public int getBarMargin(int width) {
        return 1;
    }

    /**
     * This is the scroll-bar border colour; the box border colour comes from getFrameColor.
     */
    public int getBorderColor() {
        return scrollbarBorder;
    }

    public int getFillColor() {
        return scrollbarTrack;
    }

    public int getThumbColor() {
        return scrollbarThumb;
    }

    public Font getFont() {
        // Underline is kept apart from fontStyle and merged in only here, so font-weight and
        // font-style changes cannot clear it.
        return Font.getFont(Font.FACE_PROPORTIONAL, fontStyle | (underline ? Font.STYLE_UNDERLINED : 0), fontSize);
    }

    public int getForeground() {
        return color;
    }

    public int getBackground() {
        return background;
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    /** CSS width against the given containing width, or -1 when not set. */
    public int resolveWidth(int containing) {
        if (width < 0) return -1;
        // Width 50 with widthPercent against a containing width of 240 gives 240 * 50 / 100 = 120;
        // integer division rounds down.
        return widthPercent ? containing * width / 100 : width;
    }

    public int resolveHeight(int containing) {
        if (height < 0) return -1;
        return heightPercent ? containing * height / 100 : height;
    }

    int getFrameColor() {
        return borderColor;
    }

    /** Applies one declaration; unknown properties and values are ignored. */
    void set(String property, String value) {
        // Values are compared trimmed and in lower case; property names are compared exactly as
        // given.
        value = value.trim().toLowerCase();
        if (property.equals("display")) {
            if (value.equals("block")) display = BLOCK;
            else if (value.equals("none")) display = NONE;
            else if (value.equals("list-item")) display = LIST_ITEM;
            else if (value.equals("inline")) display = INLINE;
        } else if (property.equals("white-space")) {
            // Any value other than pre, such as normal or nowrap, turns pre off.
            pre = value.equals("pre");
        } else if (property.equals("color")) {
            // The current value is the fallback, so an unreadable colour leaves the property as it
            // was.
            color = parseColor(value, color);
        } else if (property.equals("background") || property.equals("background-color")) {
            background = parseColor(value, background);
        } else if (property.equals("border-color")) {
            borderColor = parseColor(value, borderColor);
        } else if (property.equals("outline-color")) {
            outlineColor = parseColor(value, outlineColor);
        } else if (property.equals("border")) {
            // e.g. "1px solid #ccc": a length and a colour
            WordTokenizer t = new WordTokenizer(value, ' ');
            // Each word is tried as a length, then as a colour; solid is skipped, and other words
            // that are not colours leave borderColor unchanged. For "1px solid #ccc" the width 1
            // goes to all four sides.
            while (t.hasMoreTokens()) {
                String part = t.nextToken();
                if (part.length() == 0) continue;
                int n = parseLength(part);
                // The length is rewritten with px so setBox sets all four sides to it; a
                // percentage such as 10% becomes 10 pixels.
                if (n >= 0) setBox(border, n + "px");
                else if (!part.equals("solid")) borderColor = parseColor(part, borderColor);
            }
        } else if (property.equals("border-width")) {
            setBox(border, value);
        } else if (property.equals("margin")) {
            setBox(margin, value);
        } else if (property.equals("padding")) {
            setBox(padding, value);
        } else if (property.startsWith("margin-")) {
            // substring(7) leaves the side name after margin-; setSide ignores any side name it
            // does not know.
            setSide(margin, property.substring(7), value);
        } else if (property.startsWith("padding-")) {
            // substring(8) leaves the side name after padding-.
            setSide(padding, property.substring(8), value);
        } else if (property.equals("width")) {
            // An unreadable value sets width to -1, which resolveWidth treats as not set.
            widthPercent = value.endsWith("%");
            width = parseLength(value);
        } else if (property.equals("height")) {
            heightPercent = value.endsWith("%");
            height = parseLength(value);
        } else if (property.equals("font-weight")) {
            // Bold is one bit of fontStyle: bold sets it, any other value clears it, and the
            // italic bit is kept.
            fontStyle = value.equals("bold") ? (fontStyle | Font.STYLE_BOLD) : (fontStyle & ~Font.STYLE_BOLD);
        } else if (property.equals("font-style")) {
            fontStyle = value.equals("italic") ? (fontStyle | Font.STYLE_ITALIC) : (fontStyle & ~Font.STYLE_ITALIC);
        } else if (property.equals("font-size")) {
            // Keywords are matched as substrings, so x-small and smaller give SIZE_SMALL and
            // x-large and larger give SIZE_LARGE.
            if (value.indexOf("small") != -1) fontSize = Font.SIZE_SMALL;
            else if (value.indexOf("large") != -1) fontSize = Font.SIZE_LARGE;
            else if (value.equals("medium")) fontSize = Font.SIZE_MEDIUM;
            else {
                int px = parseLength(value);
                // 11px and below is small, 12 to 16 medium, 17 and up large; zero or an unreadable
                // value such as 10pt keeps the size.
                if (px > 0) fontSize = px < 12 ? Font.SIZE_SMALL : px > 16 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            }
        } else if (property.equals("text-decoration")) {
            // Only underline turns it on; none or any other value turns it off.
            underline = value.equals("underline");
        } else if (property.equals("-wap-accesskey")) {
            // The first character of the lower-cased value becomes the key; an empty value sets
            // the null character.
            accessKey = value.length() > 0 ? value.charAt(0) : '\0';
        } else if (property.equals("scrollbar-width")) {
            int n = parseLength(value);
            // Zero is accepted; an unreadable value keeps the old width.
            if (n >= 0) scrollbarWidth = n;
        } else if (property.equals("scrollbar-track-color")) {
            scrollbarTrack = parseColor(value, scrollbarTrack);
        } else if (property.equals("scrollbar-thumb-color")) {
            scrollbarThumb = parseColor(value, scrollbarThumb);
        }
    }

    /**
     * An unreadable length or an unknown side name leaves the box unchanged.
     */
    private static void setSide(int[] box, String side, String value) {
        int n = parseLength(value);
        if (n < 0) return;
        if (side.equals("top")) box[0] = n;
        else if (side.equals("right")) box[1] = n;
        else if (side.equals("bottom")) box[2] = n;
        else if (side.equals("left")) box[3] = n;
    }

    /** One to four lengths, as in CSS's margin and padding shorthands. */
    private static void setBox(int[] box, String value) {
        int[] v = new int[4];
        int count = 0;
        WordTokenizer t = new WordTokenizer(value, ' ');
        // At most four lengths are read and empty words from repeated spaces are skipped; a word
        // that is not a length abandons the whole value and every side keeps its old value.
        while (t.hasMoreTokens() && count < 4) {
            String part = t.nextToken();
            if (part.length() == 0) continue;
            int n = parseLength(part);
            if (n < 0) return;
            v[count++] = n;
        }
        if (count == 0) return;
        // Missing sides follow the CSS shorthand: "4 8" gives 4 8 4 8, and "1 2 3" gives 1 2 3 2
        // because left copies right.
        box[0] = v[0];
        box[1] = count > 1 ? v[1] : v[0];
        box[2] = count > 2 ? v[2] : v[0];
        box[3] = count > 3 ? v[3] : box[1];
    }

    /** "12px", "12", "50%" give 12, 12, 50; anything else -1. */
    static int parseLength(String value) {
        // Reads the leading digits and accepts only an empty, px or % suffix; a sign, decimal
        // point or other unit gives -1, so "-2px", "1.5px" and "2em" are all -1.
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
        if (end == 0) return -1;
        String unit = value.substring(end);
        if (unit.length() > 0 && !unit.equals("px") && !unit.equals("%")) return -1;
        return Integer.parseInt(value.substring(0, end));
    }

    /**
     * Pairs of a colour name and its six-digit hex value; parseColor steps through it two entries
     * at a time.
     */
    private static final String[] NAMES = {
        "black", "000000", "white", "ffffff", "red", "ff0000", "green", "008000", "blue", "0000ff",
        "navy", "000080", "gray", "808080", "grey", "808080", "silver", "c0c0c0", "maroon", "800000",
        "yellow", "ffff00", "orange", "ffa500", "purple", "800080", "teal", "008080", "olive", "808000",
        "lime", "00ff00", "aqua", "00ffff", "fuchsia", "ff00ff"
    };

    static int parseColor(String value, int fallback) {
        // Returns the -1 transparent marker whatever the fallback is.
        if (value.equals("transparent") || value.equals("none")) return -1;
        if (value.startsWith("#")) {
            String hex = value.substring(1);
            // The short form doubles each digit: #ccc becomes cccccc, parsed as 0xcccccc.
            if (hex.length() == 3) {
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                        + hex.charAt(2) + hex.charAt(2);
            }
            try {
                // Only six hex digits parse; other lengths and non-hex characters fall through to
                // the fallback.
                if (hex.length() == 6) return Integer.parseInt(hex, 16);
            } catch (NumberFormatException e) {
            }
            return fallback;
        }
        // Names must match the lower-cased value exactly; an unknown name returns the fallback.
        for (int i = 0; i < NAMES.length; i += 2) {
            if (NAMES[i].equals(value)) return Integer.parseInt(NAMES[i + 1], 16);
        }
        return fallback;
    }
}
