/*
 * Draws a block of text on an info page, split at newlines and, when wrapped is set, broken to the
 * width paint() gets. The font is looked up by name on each paint, so setFontName takes effect on
 * the next paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text of an InfoPage, wrapped at the page's width when 'wrapped'.
 */
public class TextItem extends DisplayItem {
	public String text;
	protected String fontName = "mediumFont";
	protected final Object context;

	public TextItem(Object context, String text) {
		this(context, text, 0);
	}

	/** maxLines -1: any number of lines. */
	public TextItem(Object context, String text, int maxLines) {
		this.context = context;
		this.text = text;
		// Only a negative maxLines turns wrapping on; the number of lines is not limited here.
		this.wrapped = maxLines < 0;
	}

	public void setFontName(String name) {
		fontName = name;
	}

	/** The lines of text that fit into w with font f. */
	static Vector lines(String text, Font f, int w, boolean wrap) {
		Vector out = new Vector();
		String[] paras = Track.split(text != null ? text : "", '\n');
		for (int p = 0; p < paras.length; p++) {
			String rest = paras[p];
			while (wrap && f.stringWidth(rest) > w && rest.length() > 1) {
				int cut = rest.length();
				while (cut > 1 && f.substringWidth(rest, 0, cut) > w)
					cut--;
				// Breaks at the last space at or before the cut so words stay whole; with no such
				// space the line is cut inside a word.
				int space = rest.lastIndexOf(' ', cut);
				if (space > 0)
					cut = space;
				out.addElement(rest.substring(0, cut));
				rest = rest.substring(cut).trim();
			}
			out.addElement(rest);
		}
		return out;
	}

	public int paint(Graphics g, int x, int y, int w) {
		Font f = ScreenManager.getFont(fontName);
		g.setFont(f);
		Vector lines = lines(text, f, w, wrapped);
		for (int i = 0; i < lines.size(); i++)
			g.drawString((String) lines.elementAt(i), x, y + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
		// Height used: one font height per line plus two pixels of spacing.
		return lines.size() * f.getHeight() + 2;
	}
}
