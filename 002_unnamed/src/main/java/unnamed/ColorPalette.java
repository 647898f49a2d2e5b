/*
 * Maps a numeric color ID to an RGB Color, building a new instance on each call. Several IDs share
 * a value: 1, 21 and 22 give the same triple, as do 12 and 31. Any unlisted ID falls back to black
 * (0, 0, 0).
 */
package unnamed;

public final class ColorPalette {
    public static Color colorFor(int colorID) {
        switch (colorID) {
            case 1:
                return new Color(73, 22, 109);
            case 2:
                return new Color(164, 138, 182);
            case 11:
                return new Color(212, 212, 212);
            case 12:
                return new Color(250, 250, 250);
            case 13:
                return new Color(97, 97, 97);
            case 14:
                return new Color(197, 197, 197);
            case 21:
                return new Color(73, 22, 109);
            case 22:
                return new Color(73, 22, 109);
            case 31:
                return new Color(250, 250, 250);
            case 32:
                return new Color(146, 146, 146);
            default:
                return new Color(0, 0, 0);
        }
    }
}
