package unnamed;

/**
 * An RGB color, each channel 0 to 255.
 */
public final class Color {
    public int red;
    public int green;
    public int blue;

    public Color(int r, int g, int b) {
        this.red = r;
        this.green = g;
        this.blue = b;
    }
}
