/*
 * Paints a heading row. An optional image is scaled to fit within 40 by 40 and drawn at the left.
 * The title is drawn beside it in the medium font, or bold when it came with a "<B>" prefix, and a
 * TextItem draws the text under the title in the width that is left. paint returns the height it
 * used.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A heading of an InfoPage: an image beside a title ("<B>" marks it bold) and a line of text.
 */
public class HtmlItem extends DisplayItem {
	private final Object context;
	private String text = "";
	private String title = "";
	private boolean bold;
	private ImageScaler image;

	public HtmlItem(Object context, boolean wrapped) {
		this.context = context;
		this.wrapped = wrapped;
	}

	public void setContent(String text, String title, String a, String b, String c, String d, boolean e) {
		this.text = text != null ? text : "";
		// The prefix is stripped from the stored title: "<B>Artist" gives bold true and title
		// "Artist", and a null title gives "".
		bold = title != null && title.startsWith("<B>");
		this.title = title == null ? "" : bold ? title.substring(3) : title;
	}

	public void setImageScaler(ImageScaler image) {
		this.image = image;
	}

	public int paint(Graphics g, int x, int y, int w) {
		int left = x;
		int h = 0;
		if (image != null && image.image != null) {
			// Keeps the ratio and only shrinks: an 80x40 image becomes 40x20, while a 30x30 image
			// is drawn as it is.
			Image img = ImageScaler.scale(image.image, 40, 40, 1, true, true);
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			left += img.getWidth() + 4;
			h = img.getHeight();
		}
		Font f = ScreenManager.getFont(bold ? "mediumBoldFont" : "mediumFont");
		g.setFont(f);
		g.drawString(title, left, y, Graphics.TOP | Graphics.LEFT);
		TextItem body = new TextItem(context, text, wrapped ? -1 : 0);
		int th = f.getHeight() + body.paint(g, left, y + f.getHeight(), w - (left - x));
		// The row is as tall as the larger of the image and the title plus body, with 2 pixels of
		// spacing.
		return Math.max(h, th) + 2;
	}
}
