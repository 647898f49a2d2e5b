/*
 * Shows the emoticon sheet as a paged grid with a selection box. The first paint runs layout to
 * fit columns and rows to the screen. Key presses move row and col with wrap-around, recompute
 * currentPage from row and repaint. Painting draws only the current page, plus the selected icon's
 * alias and code in the header. drawSelection draws with the Graphics saved by paintContent, so it
 * belongs inside a paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconGrid extends FramedScreen {
	public int columns, totalRows, rowsPerPage, pageCount, currentPage, lastRow, lastCol, row, col, lineHeight;
	private int gap, margin, iconSize, itemCount;
	public Image icons;
	public Font font;
	public Graphics graphics;
	public boolean needsLayout;

	public IconGrid(String title) {
		columns = 6;
		icons = TextUtils.emoticonSheet;
		iconSize = TextUtils.emoticonSize;
		itemCount = TextUtils.emoticonCount;
		gap = 5;
		font = TextUtils.getBodyFont();
		lineHeight = font.getHeight();
		margin = 2;
		needsLayout = true;
		setTitle(title);
		setFullScreen(true);
	}

	public final void layout(int width, int height) {
		// Spreads the leftover width over columns + 1 gaps: width 176, charWidth 6 (7 after |1,
		// plus 2) and six 16-pixel icons give (176 - 9 - 96) / 7 = 10.
		gap = (width - ((TextUtils.getDefaultFont().charWidth('A') | 1) + 2) - columns * iconSize) / (columns + 1);
		totalRows = itemCount / columns + (itemCount % columns <= 0 ? 0 : 1);
		rowsPerPage = 1;
		int offset = iconSize + gap;
		// Counts rows of iconSize + gap that fit below the header, capped at totalRows; offset 26
		// with limit 160 - 16 - 4 = 140 stops at 5 rows.
		for(int accumulated = offset; accumulated + offset < height - lineHeight - 2 * margin && rowsPerPage < totalRows;) {
			accumulated += offset;
			rowsPerPage++;
		}
		pageCount = totalRows / rowsPerPage + (totalRows % rowsPerPage <= 0 ? 0 : 1);
		lastRow = totalRows - 1;
		// Column of the final item: 40 items in 6 columns give lastRow 6 and lastCol 3.
		lastCol = itemCount - lastRow * columns - 1;
	}

	public final int selectedIndex() {
		return row * columns + col;
	}

	public final void paintContent(Graphics g, int w, int h) {
		graphics = g;
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setFont(font);
		if(needsLayout) {
			layout(w, h);
			needsLayout = false;
		}
		g.setColor(0xc7c7c7);
		g.drawLine(gap, lineHeight + 2*margin, w - 2*gap, lineHeight + 2*margin);
		g.setColor(TextUtils.textColor);
		int x = gap;
		int y = gap + lineHeight + 2*margin;
		// Only the current page's items are drawn; the last page runs to itemCount because it may
		// be short.
		int startIdx = currentPage * rowsPerPage * columns;
		int endIdx = itemCount;
		if(currentPage < pageCount - 1) {
			endIdx = startIdx + rowsPerPage * columns;
		}
		for(int i = startIdx; i < endIdx; i++) {
			if(i != startIdx && i % columns == 0) {
				x = gap;
				y += iconSize + gap;
			}
			// Icon i is cut from the sheet at x = i * iconSize.
			g.drawRegion(icons, i * iconSize, 0, iconSize, iconSize, 0, x, y, Graphics.TOP|Graphics.LEFT);
			x += iconSize + gap;
		}
		setScrollFlags(currentPage > 0, currentPage < pageCount - 1);
		g.drawString(TextUtils.emoticonAliases[row * columns + col], gap, margin, Graphics.TOP|Graphics.LEFT);
		// emoticonIndices is one-based, hence the - 1.
		g.drawString(TextUtils.emoticonCodes[TextUtils.emoticonIndices[row * columns + col] - 1], w - 3 * gap, margin, Graphics.RIGHT|Graphics.TOP);
		drawSelection();
	}

	/**
	 * Only direction keys act on repeat.
	 */
	public final void onKeyRepeated(int keyCode) {
		int gameAction;
		if((gameAction = getGameAction(keyCode)) == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT) {
			onKeyPressed(keyCode);
		}
	}

	public final void onKeyPressed(int keyCode) {
		switch(TextUtils.translateKey(this, keyCode)) {
			case Canvas.LEFT:
				if(col == 0) {
					if(row == 0) {
						row = lastRow;
						col = lastCol;
					} else {
						row--;
						col = columns - 1;
					}
				} else {
					col--;
				}
				break;

			case Canvas.RIGHT:
				if(col == lastCol && row == lastRow) {
					row = 0;
					col = 0;
				} else if(col == columns - 1) {
					col = 0;
					row++;
				} else {
					col++;
				}
				break;

			case Canvas.UP:
				row--;
				if(row < 0) {
					row = lastRow;
					// Wrapping up from row 0 lands on the last row, or on the row above it when
					// the last row is too short for this column: col 5 with lastCol 3 goes to
					// lastRow - 1.
					if(lastCol < col) {
						row--;
					}
				}
				break;

			case Canvas.DOWN:
				row++;
				// Moving down onto an empty cell of the last row also wraps to row 0.
				if(row > lastRow || row == lastRow && col > lastCol) {
					row = 0;
				}
				break;
		}
		// The page follows the selection, so moving past a page edge flips the page.
		currentPage = row / rowsPerPage;
		repaint();
		super.onKeyPressed(keyCode);
	}

	public final void drawSelection() {
		int x = col * (iconSize + gap) + gap - 2;
		// row % rowsPerPage gives the row within the current page.
		int y = row % rowsPerPage * (iconSize + gap) + gap + lineHeight + 2*margin - 2;
		graphics.drawRect(x, y, 3 + iconSize, 3 + iconSize);
	}
}
