package unnamed;

/**
 * An RGB color: a = red, b = green, c = blue, each 0 to 255.
 */
public final class Color {
    public int a;
    public int b;
    public int c;

    public Color(int r, int g, int b) {
        this.a = r;
        this.b = g;
        this.c = b;
    }
}
