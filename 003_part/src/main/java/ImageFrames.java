/*
 * Keeps an array of images with a current position, so callers can show one frame at a time, read
 * its size and step through the frames in a loop.
 */
import javax.microedition.lcdui.Image;

public final class ImageFrames {

    private Image[] frames;

    public int index;

    public int frameCount;

    public String[] labels;

    public ImageFrames(Image[] frames) {
        this.frames = frames;
        this.frameCount = frames.length;
    }

    public final Image getCurrentFrame() {
        return this.index >= 0 && this.index < this.frames.length ? this.frames[this.index] : null;
    }

    public final int getFrameWidth() {
        Image element = this.frames[this.index];
        return element.getWidth();
    }

    public final int getFrameHeight() {
        Image element = this.frames[this.index];
        return element.getHeight();
    }

    public final void setIndex(int index) {
        // An out-of-range index is ignored and the current index stays as it was.
        if (index >= 0 && index < this.frames.length) {
            this.index = index;
            return;
        }
    }

    public final void nextFrame() {
        // Wraps to the start: with 3 frames, index 2 becomes 0.
        this.setIndex((this.index + 1) % this.frames.length);
    }
}
