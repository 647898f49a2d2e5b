/*
 * Keeps a scrolling chat transcript. addText wraps incoming text to the canvas width and stores
 * each row twice: as a string in lines and as a token vector in lineParts, so both vectors share
 * indices. drawLog paints the newest rows at the bottom, and the up and down keys shift that
 * window toward older rows. When setting 113 is on it colours rows by their prefix, and it draws
 * emoticon tokens from the shared sprite sheet. Adding, clearing and drawing are synchronized on
 * the screen, so painting never sees the two vectors at different lengths.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatLog extends FramedScreen {
	private final Vector lines;
	/**
	 * Per-row tokens from TextUtils.tokenizeEmoticons; drawLog draws String parts as text and
	 * Integer parts as sprite-sheet indices.
	 */
	private final Vector lineParts = new Vector();
	/**
	 * Number of rows hidden below the newest one; 0 keeps the newest row at the bottom.
	 */
	private int scrollOffset = 0;
	private int wrapWidth;
	/**
	 * Stays -1 until the first drawLog, which sets it from the paint height and then keeps that
	 * value.
	 */
	private int visibleLines = -1;
	private int lineHeight;
	private final Font font;
	
	public ChatLog(RecordEditor textView, String title) {
		super(title);
		font = TextUtils.getHeaderFont();
		lines = new Vector();
		// Canvas width less 11 pixels, so a 176-pixel canvas wraps text at 165.
		wrapWidth = getCanvasWidth() - 5 - 6;
		if (TextUtils.emoticonSheet != null) {
			// Rows are one pixel taller than the larger of the font and the sheet, so a sprite
			// fits beside text.
			lineHeight = Math.max(font.getHeight(), TextUtils.emoticonSheet.getHeight()) + 1;
		} else {
			lineHeight = font.getHeight();
		}
	}
	
	public final synchronized void addText(String text) {
		if (text == null)
			return;

		int maxLen = Config.getInt((short)21);
		// Trimming starts only once the total passes maxLen plus a tenth (above 1100 characters
		// for maxLen 1000). It then cuts down to leave room for the new text, so trimming happens
		// in batches rather than on every add.
		if (TextUtils.totalLength(lines) + text.length() > maxLen + maxLen / 10) {
			// The rows trimmed from lines go from lineParts too, so both stay at the same index.
			for (int i = TextUtils.trimVectorToWidth(lines, maxLen - text.length()); i >= 0; i--)
				lineParts.removeElementAt(i);
		}

		// New text snaps the view back to the newest rows.
		scrollOffset = 0;
		String[] wrapped = TextUtils.wrapText(text, font, wrapWidth);
		for (int i = 0; i < wrapped.length; i++) {
			lines.addElement(wrapped[i]);
			lineParts.addElement(TextUtils.tokenizeEmoticons(wrapped[i]));
		}
	}
	
	public final void appendText(String text) {
		if (text == null) return;
		addText(text);
		repaint();
	}
	
	public final synchronized void clear() {
		lines.removeAllElements();
		lineParts.removeAllElements();
	}
	
	public final void onKeyPressed(int keyCode) {
		super.onKeyPressed(keyCode);
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			// UP moves toward older rows; with 20 rows and visibleLines 9 it stops at scrollOffset
			// 9, where drawLog's start is 1.
			if (scrollOffset < lines.size() - visibleLines - 1) {
				scrollOffset++;
				repaint();
			}
			break;
		case Canvas.DOWN:
			if (scrollOffset > 0) {
				scrollOffset--;
				repaint();
			}
			break;
		}
	}
	
	public final void onKeyRepeated(int keyCode) {
		onKeyPressed(keyCode);
	}
	
	public final synchronized void drawLog(Graphics g, int w, int h) {
		g.setGrayScale(255);
		g.setGrayScale(0);
		g.setFont(font);
		if (visibleLines <= 0) {
			// A height of 200 with lineHeight 20 gives 9, and the window start..end then spans 10
			// rows.
			visibleLines = h / lineHeight - 1;
		}
		if (lines.isEmpty())
			return;
		
		int start, end;
		if (visibleLines >= lines.size()) {
			start = 0;
			end = lines.size() - 1;
			// Everything fits, so any earlier scroll is dropped.
			scrollOffset = 0;
		} else {
			start = lines.size() - 1 - visibleLines - scrollOffset;
			end = lines.size() - 1 - scrollOffset;
			setScrollFlags(start > 0, end < lines.size() - 1);
		}
		
		boolean enhanced = Config.getBoolean((short)113);
		for (int i = start; i <= end; i++) {
			String line = (String) lines.elementAt(i);

			// lines starting with "< " or "> " get their own colour; the first visible
			// line without a prefix takes the colour of the nearest prefixed line above it
			if (enhanced) {
				boolean colored = false;
				if (line.startsWith("< ")) {
					g.setColor(0, 0x66, 0xCC);
					colored = true;
				}
				if (line.startsWith("> ")) {
					g.setColor(0x33, 0x99, 0);
					colored = true;
				}
				if (i == start && !colored) {
					for (int j = i - 1; j >= 0; j--) {
						String prev = (String) lines.elementAt(j);
						if (prev.startsWith("< ")) {
							g.setColor(0, 0x66, 0xCC);
							break;
						}
						if (prev.startsWith("> ")) {
							g.setColor(0x33, 0x99, 0);
							break;
						}
					}
				}
			}

			int x = 3;
			Vector parts = (Vector) lineParts.elementAt(i);
			for (Enumeration e = parts.elements(); e.hasMoreElements();) {
				Object part = e.nextElement();
				if (part == null) continue;
				if (part instanceof String) {
					String s = (String) part;
					// Text is anchored at its bottom edge and sprites at their top edge, so both
					// sit in the band from (i - start) to (i - start + 1) times lineHeight.
					g.drawString(new StringBuffer().append(s).append(' ').toString(), x, (i - start + 1) * lineHeight, Graphics.BOTTOM|Graphics.LEFT);
					// Advances by the word plus one space width, matching the space appended when
					// drawing.
					x += font.stringWidth(s) + TextUtils.spaceWidth;
				} else if (part instanceof Integer) {
					int idx = ((Integer) part).intValue();
					g.drawRegion(TextUtils.emoticonSheet,
						idx * TextUtils.emoticonSize, 0,
						TextUtils.emoticonSize, TextUtils.emoticonSize,
						0, x, (i - start) * lineHeight, Graphics.TOP|Graphics.LEFT);
					x += TextUtils.emoticonSize + 1;
				}
			}
		}
	}
	
	public final void paintContent(Graphics g, int w, int h) {
		drawLog(g, w, h);
	}
}
