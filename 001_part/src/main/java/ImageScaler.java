import javax.microedition.lcdui.Image;

/**
 * Album art of a track (cover.png beside it), loaded on demand, and image scaling.
 */
public class ImageScaler {
	public final String path;
	public Image image;

	public ImageScaler(String path) {
		this.path = path;
	}

	/** Loads the image of art (may be null); a missing or broken file leaves it without image. */
	public static void prepare(ImageScaler art) {
		if (art == null || art.image != null)
			return;
		try {
			art.image = Image.createImage(AppContext.getInstance().getFile(art.path).openInputStream());
		} catch (Exception e) {
			AppContext.log(840, e, art.path);
		}
	}

	/** The art of the track at trackPath, loaded, or null if its folder has none. */
	public static ImageScaler prepare(String trackPath) {
		String cover = trackPath.substring(0, trackPath.lastIndexOf('/') + 1) + "cover.png";
		if (!AppContext.getInstance().getFile(cover).exists())
			return null;
		ImageScaler art = new ImageScaler(cover);
		prepare(art);
		return art;
	}

	/**
	 * Scales src to w x h (nearest pixel); keepRatio fits it inside, upOnly/downOnly limits by 'mode'
	 * (0 any, 1 only shrink).
	 */
	public static Image scale(Image src, int w, int h, int mode, boolean keepRatio, boolean processAlpha) {
		int sw = src.getWidth(), sh = src.getHeight();
		if (keepRatio) {
			if (sw * h > sh * w)
				h = Math.max(1, sh * w / sw);
			else
				w = Math.max(1, sw * h / sh);
		}
		if (w <= 0 || h <= 0 || (w == sw && h == sh) || (mode == 1 && w >= sw && h >= sh))
			return src;
		int[] in = new int[sw * sh];
		src.getRGB(in, 0, sw, 0, 0, sw, sh);
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				out[y * w + x] = in[(y * sh / h) * sw + x * sw / w];
		return Image.createRGBImage(out, w, h, processAlpha);
	}
}
