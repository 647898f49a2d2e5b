/**
 * Style of a progress bar; flags != 0 asks for a separator after the bar.
 */
public class ProgressStyle {
	public int flags;
	public int barColor;
	public int frameColor;
	public int height;

	public ProgressStyle(int flags, int barColor, int frameColor, int height) {
		this.flags = flags;
		this.barColor = barColor;
		this.frameColor = frameColor;
		this.height = height;
	}
}
