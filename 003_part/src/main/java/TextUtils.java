import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers for label images, word wrapping, emoticon tokenizing, measuring and drawing, list
 * trimming, key translation and theme colors.
 */
public final class TextUtils {

	/**************************************************************************
	 * Static Constants
	 *************************************************************************/
	public static final int[] sizeTable = new int[]{ 34, 34, 34, 34, 43, 0, 0, 0 };

	public static final int[] flagTable = new int[]{ 
		65537, 65542, 8, 10, 196614, 196614, 196615, 65537
	 };

	public static final int[] delayTable = new int[]{
		500, 250, 250, 250, 196608250, 131072500, 131072500, 500 };

	public static final int[] zeroTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

	/* The default font is requested once when the class loads */
	static {
		getDefaultFont();
	}

	/* Word wrapping */
	public static final char[] wordSeparators = new char[] { ' ', '\n' };

	/**
	 * -1 means no estimate has been made yet.
	 */
	private static int charWidthEstimate = -1;

	/* Miscellaneous */
	public static final int spaceWidth = getLabelFont().stringWidth(" ");


	/**
	 * Wider images yield their rightmost height-by-height square, e.g. 120x80 keeps x 40 to 120;
	 * square and taller images are returned unchanged.
	 */
	public static final Image toSquare(Image tmp){
		if (tmp == null) return null;
		final int width = tmp.getWidth();
		final int height = tmp.getHeight();
		
		if (width == height) return tmp;
		final int diff = width - height;
		if (diff < 0) return tmp;
		return Image.createImage(tmp, diff, 0, height, height, Sprite.TRANS_NONE);
	}

	public static final Image createTextImage(final String label) {
		return createTextImage(label, MessengerMIDlet.boxWidth);
	}

	public static final Font getDefaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); 
	}
	
	public static final Font getSmallFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
	}
	
	public static final Font getTitleFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); 
	}
	public static final Font getBodyFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); 
	}

	public static final Font getHeaderFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); 
	}

	public static final Font getLabelFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); 
	}

	public static final Image createTextImage(final String label, final int width) {
		return renderTextImage(label, width, true);
	}

	public static final Image renderTextImage(final String label,
			final int width,  boolean borderFlag) {
		final Font font = getDefaultFont();

		/* Get the current icon */
		final Image iconImage = borderFlag ? Config.getIcon((short) 8960) : null;
		final int iconHeight = iconImage != null ? iconImage.getHeight() : 0;
		// Without an icon the image takes the requested width; with one it takes the icon width.
		final int iconWidth = iconImage != null ? iconImage.getWidth() : width;

		/* Now generate the blank canvas */
		final int textHeight = label != null ? font.getHeight() + 4 : 0;
		final Image result = Image.createImage(iconWidth, textHeight + iconHeight);

		/* Draw the icon image if it exists */
		final Graphics g = result.getGraphics();
		if (iconImage != null) g.drawImage(iconImage, 0, 0, Graphics.TOP | Graphics.LEFT); 
		
		/* Draw the text label */
		if (label != null) {
			/* Filled area */
			g.setColor(0xc7c7c7);
			g.fillRect(0, iconHeight, iconWidth, textHeight);
			
			// Mode 3 forces black text; otherwise the color set by applyTheme is used.
			if (Config.isMode3()) g.setColor( 0 );
			else g.setColor(textColor);			

			/* Label */
			final int labelWidth = font.stringWidth(label);
			g.setFont(font);
			// Centered, e.g. label 60 px in 100 px gives x 20; a wider label starts left of the
			// image and is clipped on both sides.
			g.drawString(label, (iconWidth - labelWidth) / 2, iconHeight
					+ 2, Graphics.TOP | Graphics.LEFT);
		}

		/* Return an immutable copy */
		return Image.createImage(result);
	}
	
	/** The suite's version from the JAD, else the SWVersion setting. */
	public static final String getVersion() {
		return Config.getProperty("MIDlet-Version", Config.getString((short) 26));
	}

	public static final int getTitleX() {
		// The config value must be within 0 to 7, the length of the tables.
		return TextUtils.sizeTable[ Config.getInt((short) 106) ];
	}
	public static final int getTitleColor() {
		// zeroTable holds only zeros, so this returns 0 for every valid index.
		return TextUtils.zeroTable[ Config.getInt((short) 106) ];
	}

	private static void estimateCharWidth(final String text, final Font font) {
		/* Estimate average character width only when possible */
		if (text.length() > 64) {
			// Long texts refresh the estimate on every call; short ones only seed it once, e.g. a
			// 9-char sample of 54 px gives 6.
			charWidthEstimate = font.stringWidth(text) / text.length();
		} else if (charWidthEstimate == -1) {
			final String sample = " im,alwi5";
			charWidthEstimate = font.stringWidth(sample) / sample.length();
		}
	}

	/**
	 * Splits text into lines no wider than width, breaking at spaces and newlines and inside words
	 * only when one word is wider than a line.
	 */
	public static final String[] wrapText(final String text, final Font font,
			final int width) {
		/* Wrap text into lines fitting width as best as possible */
		estimateCharWidth(text, font);

		final Vector lines = new Vector();
		int lineStart = 0;// position where the current word begins
		final int strLen = text.length();
		StringBuffer row = new StringBuffer();
		int rowWidth = 0;
		int cursorPos = 0;// position at the end of the current word
		String word = null;
		int word_width = 0;

		while ( lineStart < strLen && lineStart != -1 ) {
			/* Find next word and the position of cursor after word */
			if (lineStart == cursorPos) {
				cursorPos = findNextSeparator( text, lineStart );
				if ( cursorPos != -1 ) {
					word = text.substring( lineStart, cursorPos );
				} else {
					word = text.substring( lineStart );
				}
				word_width = font.stringWidth( word );
			}
			int[] newRow = new int[2];
			measureText( word, font, newRow );

			/* If our word itself is longer, split it into components */
			if ( rowWidth == 0 && word_width > width - newRow[0] ) {
				word = splitLongLine(lines, word, width, font);
				if (cursorPos == -1) {
					/* If at last line, only adds it */
					addLine( lines, word );
				} else {
					/* The rest of the word starts the next row */
					row.setLength(0);
					row.append( word );
					rowWidth = word_width = font.stringWidth(word);
				}
			} else {
				// A "\n" word ends the row and is never appended to it; on an empty row this adds
				// an empty line, so repeated newlines give blank lines.
				boolean newline = word.equals( "\n" );
				if ( rowWidth + word_width <= width - newRow[0] && !newline ) {
					/* Add it to the existing line */
					row.append( word );
					rowWidth += word_width;

					// The last word was added; break before lineStart becomes -1.
					if ( cursorPos == -1 ) {
						addLine( lines, row.toString() );
						break;
					}
				} else {
					/* Next word doesn't fit, 
					 * so add the row to the lines */
					addLine( lines, row.toString() );
					row.setLength( 0 );
					rowWidth = 0;

					/* A leading space is dropped at the start of a new line */
					if ( word.length() > 0 && isSpace( word.charAt(0) ) ) {
						word = word.substring( 1 );
						word_width = font.stringWidth( word );
					}
					measureText( word, font, newRow );

					/* A word wider than a line is split on the next pass */
					if ( word_width > width - newRow[0] ) {
						// lineStart is not advanced, so the trimmed word is reused and, with
						// rowWidth 0, reaches the split branch next pass.
						continue;
					}
					if ( !newline ) {
						rowWidth = word_width;
						row.append( word );
						if ( cursorPos == -1 ) {
							addLine( lines, row.toString() );
						}
					}
				}
			}
			lineStart = cursorPos;
		}

		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static boolean isSpace(char ch) {
		if (ch == ' ' ){ return true; }
		return false;
	}

	/**
	 * Appends width-sized pieces of an over-long word to lines and returns the piece that still
	 * fits, which the caller continues with.
	 */
	private static String splitLongLine(final Vector lines, final String row, 
		  final int width, final Font font) {
		/* Cut off lines that fit the width, return what is left */
			String leftStr = row;
			int[] newRow = new int[2];
			
			measureText( leftStr, font, newRow );
			
			int leftLen = leftStr.length();
			int leftWidth = font.stringWidth(leftStr) + newRow[0];
			
			// Cut off one line per pass until the remainder, emoticon width included, fits the
			// width.
			while (leftWidth > width) {
				/* Try to find a good breaking point */
				int leftCharCnt = Math.min(width
						/ Math.max(charWidthEstimate - 1, 1), leftLen - 1);
				String subLeftStr = leftStr.substring(0, leftCharCnt);
				measureText( subLeftStr, font, newRow );
				int validWidth = font.stringWidth(subLeftStr)
						+ newRow[0];
				// Correct the first guess in proportion to the unused width, e.g. 20 chars
				// measuring 80 px against width 100 give 20 + 20*20/80 = 25 chars; the cap keeps
				// at least one character for the remainder.
				leftCharCnt = Math.min(leftCharCnt
						+ (width - validWidth) * leftCharCnt
						/ Math.max(validWidth, 1), leftLen - 1);
				subLeftStr = leftStr.substring(0, leftCharCnt);
				measureText( subLeftStr, font, newRow );
				validWidth = font.stringWidth(subLeftStr) 
								+ newRow[0];

				/* Fixup the position of the breaking point */
				char[] charRef = new char[1];
				// Walk the guess one character at a time until it just crosses the width in either
				// direction.
				if (validWidth < width) {
					while (leftCharCnt < leftLen) {
						charRef[0] = leftStr.charAt(leftCharCnt);
						validWidth += font.charsWidth(charRef, 0, 1);
						if (validWidth > width) {
							String test = leftStr.substring(0,
									leftCharCnt);
							measureText( test, font, newRow );
							// Only when this piece holds an emoticon is the break pulled back to
							// an emoticon start.
							if ( newRow[0] != 0) {
								// Do not break inside an emoticon
								leftCharCnt = adjustBreak(leftCharCnt,
										findEmoticonPositions( leftStr, font ));
							}
							break;
						}
						leftCharCnt++;
					}
				} else if (validWidth > width) {
					while (leftCharCnt > 1) {
						charRef[0] = leftStr.charAt(--leftCharCnt);
						validWidth -= font.charsWidth(charRef, 0, 1);
						if (validWidth < width) {
							String test = leftStr.substring(0,
									leftCharCnt);
							measureText( test, font, newRow );
							if ( newRow[0] != 0) {
								leftCharCnt = adjustBreak(leftCharCnt,
										findEmoticonPositions( leftStr, font ));
							}
							break;
						}
					}
				}
				addLine( lines, leftStr.substring(0, leftCharCnt) );
				leftStr = leftStr.substring(leftCharCnt);
				measureText( leftStr, font, newRow );
				leftLen -= leftCharCnt;
				leftWidth = font.stringWidth(leftStr) +
									newRow[0];
			}		
		return leftStr;
	}


	/**
	 * Moves a break position back to an emoticon that starts at most three
	 * characters before it.
	 */
	private static int adjustBreak(int cursorPos, final Vector emots) {
		// Emoticon positions are ascending, so after one move no later position can move the break
		// again.
		int result = cursorPos;
		for (int i = 0; i < emots.size(); i++) {
			// Check if emoticon is in path
			int emot = ((Integer) emots.elementAt(i)).intValue();
			if ((emot < result)
					&& ((result - emot) <= 3)) {
				result = emot;
			}
		}
		return result;
	}


	/**
	 * Returns the nearest separator after start, start + 1 when the separator sits at start, or -1
	 * when there is none or the separator is the last character.
	 */
	private static int findNextSeparator(final String row, final int start) {
		int index = -1;
		for (int i = 0; i < wordSeparators.length; i++) {

			/* Search for a delimiter starting from now */
			int delimIndex = row.indexOf(wordSeparators[i], start);

			/*
			 * If word boundary exists, select next delimiter if it is nearer
			 */
			if (((delimIndex) != -1)
					&& ((index == -1) || (delimIndex) < index)) {
				index = delimIndex;
			}

			/*
			 * A separator at the start position is a word of its own
			 */
			if (index == start) {
				if ((start + 1) < row.length())
					return start + 1;
				return -1;
			}
		}
		return index;
	}

	/**
	 * Adds a line, prefixing a space when it is not the first line and
	 * begins with '>' or '<'.
	 */
	public static final void addLine(final Vector lines, String line){
		char firstch;
		// Only the first line is stored without the extra space.
		if ( lines.size() > 0 && line.length() > 0 && (
				( (firstch = line.charAt(0)) == '>') || 
				( firstch == '<' ) ) )  {
			line = " " + line;
		}
		lines.addElement( line );

	}

	/**
	 * Load new emoticon array into memory
	 */
	public static final void loadEmoticons( ) {
		// Codes and indices are space separated; emoticonCount comes from the index list and must
		// be set before the cell size is derived.
		emoticonCodes = Config.splitOn( LangStrings.getString(1042), (char) 0x20);
		// Get the alternate strings
		emoticonAliases = Config.split( LangStrings.getString( 1044 ) );
		final String arr[] = Config.splitOn(LangStrings.getString(1043), (char) 0x20 );
		emoticonCount = arr.length;

		/* Compose first character array for finding emoticons */
		int emoticons = 0;
		final char[] buf = new char[emoticonCodes.length];
		for (int i = 0; i < emoticonCodes.length; i++) {
			/*
			 * Check whether the first char of this code is already collected
			 */
			boolean contains = false;
			for (int symbol = 0; symbol < emoticons; symbol++) {
				// Collect each distinct first character once so scans can skip non-candidate
				// characters quickly.
				if (emoticonCodes[i].charAt(0) == buf[symbol]) {
					contains = true;
					break;
				}
			}
			if (!contains) {
				buf[emoticons] = emoticonCodes[i].charAt( 0 );
				emoticons++;
			}
		}
		/* Store emoticon array */
		emoticonFirstChars = new char[emoticons];
		System.arraycopy( buf, 0, emoticonFirstChars,0,  emoticons);

		/* load the emoticon sheet */
		emoticonSheet = Config.getIcon((short) 1536);
		/* Calculate each emoticon icon */
		emoticonSize = emoticonSheet.getWidth() / emoticonCount;
		if (arr == null) {
			emoticonIndices = new int[1];
			emoticonIndices[0] = ( 0 );
		} else {
			emoticonIndices = new int[arr.length];

			// A parse failure stops filling; entries after the failing one stay 0.
			try {
				for (int i = 0; i < emoticonIndices.length; i++)
					emoticonIndices[i] = Integer.parseInt(arr[i]);
			} catch (Exception ex) {
				StringBuffer erlog = new StringBuffer();
				erlog.append( "Loading in emoticon indices: ERROR" ).append( ex.toString() );
			}

		}
	}

	/**
	 * This method tokenizes the text as desired prior to drawing it onto the
	 * screen. This method only identifies where emoticons are in the text.
	 * 
	 * @param text
	 * @return. Vector of tokenized components of a string. Each token is either
	 *          a string, or an Integer which is an index into the emoticon
	 *          sheet
	 */
	public static final Vector tokenizeEmoticons(final String text) {
		/* There will be more tokens in the vector than there are emoticons in the string */
		final Vector rowTokens = new Vector(1, 2);

		int lastTokenEnds = 0;// position of the last ending token

		for (int i = 0; i < text.length(); i++) {/* Determine position of first character identification */
			boolean emotFlag = false;
			/* LOOK FOR EMOTICON FIRST CHARACTER IN FIRST CHAR ARRAY */
			for (int j = 0; j < emoticonFirstChars.length; j++) {
				/* First loop, determines if we should process the string */
				if (text.charAt(i) == emoticonFirstChars[j]) {
					emotFlag = true;
					break;
				}
			}
			if (emotFlag) {
				/* LOOK FOR EMOTICON IN EMOTICON ARRAY */
				for (int j = 0; j < emoticonCodes.length; j++) {
					int index = 0; // Used to determine which PNG to crop
					// The first matching code in emoticonCodes wins, so a code that is a prefix of
					// a longer one must come after it.
					if (text.substring(i).startsWith(emoticonCodes[j])) {
						/*
						 * Word before the emoticon begins at the existing
						 * lastTokenEnds and ends at i
						 */
						/* Add the tokenized word */
						rowTokens.addElement(text.substring(lastTokenEnds, i));
						// Indices are ascending upper limits: with indices {2,5}, codes 0-1 map to
						// cell 0, codes 2-4 to cell 1, and code 5 onward to 2, clamped below
						// emoticonCount.
						for (index = 0; index < emoticonIndices.length; index++) {
							/* If limit will reach into next emoticon */
							if (j < emoticonIndices[index])
								break;
						}
						while (index >= emoticonCount)
							index--;

						/* Add the index to the vector */
						rowTokens.addElement(new Integer(index));

						/* Update the last token end */
						lastTokenEnds = i + emoticonCodes[j].length();

						/* i has to jump over the emoticon */
						i += emoticonCodes[j].length() - 1;
						break;
					}
				}
			}
		} // END: for text.length -times loop

		if (lastTokenEnds <= text.length() - 1)/* For text at rows end */
			rowTokens.addElement(text.substring(lastTokenEnds));
		
		return rowTokens;
	}

	public static final void drawTextWithEmoticons( final String text,
				Graphics g, int x, int y, Font f) {

		Vector row = TextUtils.tokenizeEmoticons(text);
		for (Enumeration en = row.elements(); en.hasMoreElements();) {
		final Object obj = en.nextElement();
		if (obj ==  null) continue;

		if (obj instanceof String) {
			final String strObj = (String) obj;
			g.drawString( strObj, x, y, Graphics.LEFT | Graphics.TOP );
			x += f.stringWidth( strObj );
		} else if (obj instanceof Integer) {
			g.drawRegion(emoticonSheet, ((Integer) obj).intValue()
					* emoticonSize, 0, emoticonSize, emoticonSize,
					Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
			// Each emoticon cell is followed by a 1 pixel gap.
			x += emoticonSize + 1;
		}
	  }
	}




	/**
	 * 
	 * @param text
	 * @param font
	 * @param result
	 * 
	 * result[0] final width, result[1] emoticoncount
	 */
	 
	public static final void measureText( final String text, Font font, int[] result) {
		// Without loaded emoticons result is left untouched, so callers pass zero-filled arrays;
		// result needs at least two elements.
		if (emoticonCodes == null) return;
		int strCount = 0;
		int strWidth = 0;
		for (int i = 0; i < text.length(); i++) {/* Determine position of first character identification */
			boolean emotFlag = false;
			/* LOOK FOR EMOTICON FIRST CHARACTER IN FIRST CHAR ARRAY */
			for (int j = 0; j < emoticonFirstChars.length; j++) {
				/* First loop, determines if we should process the string */
				if (text.charAt(i) == emoticonFirstChars[j]) {
					emotFlag = true;
					break;
				}
			}
			if (emotFlag) {
				/* LOOK FOR EMOTICON IN EMOTICON ARRAY */
				for (int j = 0; j < emoticonCodes.length; j++) {
					if (text.substring(i).startsWith(emoticonCodes[j])) {
						strWidth += font.stringWidth(emoticonCodes[j]);
						strCount += 1;
						break;
					}
				}
			}
		} 
		if (strCount == 0) strWidth = 0;
		else strWidth = strCount * (emoticonSize + 4) - strWidth;
		result[0]= strWidth;
		result[1] = strCount;
	}

	/**
	 * Returns a vector of the positions at which emoticons start
	 */
	public static final Vector findEmoticonPositions( final String text, Font font) {
		final Vector positions = new Vector();
		if (emoticonCodes == null) return positions;
		for (int i = 0; i < text.length(); i++) {/* Determine position of first character identification */
			boolean emotFlag = false;
			/* LOOK FOR EMOTICON FIRST CHARACTER IN FIRST CHAR ARRAY */
			for (int j = 0; j < emoticonFirstChars.length; j++) {
				/* First loop, determines if we should process the string */
				if (text.charAt(i) == emoticonFirstChars[j]) {
					emotFlag = true;
					break;
				}
			}
			if (emotFlag) {
				/* LOOK FOR EMOTICON IN EMOTICON ARRAY */
				for (int j = 0; j < emoticonCodes.length; j++) {
					if (text.substring(i).startsWith(emoticonCodes[j])) {
						positions.addElement(new Integer(i));
						break;
					}
				}
			}
		} 
		return positions;
	}


	public static final void trimLines( final String lines[], int length ) {
		if (lines == null) return;
		if (length < 0) return;


		boolean overflow = false;
		int i;
		int counter = 0;
		// Sum lengths from the last line backwards; i stops at the first line that pushes the
		// total past length.
		for (i = lines.length - 1; i >= 0; --i) {

			counter += lines[i].length();
			if ( counter > length) { 
				overflow = true; break; 
			}
		}
		
		if (overflow) {
			i++;
			// Keep lines from the next one starting with "> " or "< "; with no such line every
			// line is cleared.
			for (;i < lines.length;i++) {
				if ( lines[i].startsWith ("> ") || lines[i].startsWith ("< ") ) break;
			}

			for (--i; i >= 0;i--) {
					lines[i] = null;
			}

		}
	}

	public static final void dumpVector( Vector vec, String value ) {
		if (vec == null) return;
		for ( int i = 0; i < vec.size(); i++ ) {
			Object obj = vec.elementAt(i);
			if (obj instanceof Integer) {
				Integer.toString(((Integer) obj).intValue());
			} else if (obj instanceof Object[]) {
				new StringBuffer().append("Object[], length=").append(((Object[]) obj).length).toString();
			} else {
				vec.elementAt(i);
			}
		}
	}



	/**
	 * Vector of strings
	 * @param v
	 * @param length
	 */
	public static final int trimVectorToWidth( Vector v, int length ) {
		if (v == null) return -1;
		if (length < 0) {
			new Vector();
			return -1;
		}
		
		boolean overflow = false;
		int overflowIndex = -1;
		int i;
		int counter = 0;
		for (i = v.size() - 1; i >= 0; i--) {
			String cur = (String) v.elementAt(i);
			counter += cur.length();
			if (counter > length) { 
				overflow = true; break; 
			}
		}
		
		if (overflow) {
			for (i++;i < v.size();i++) {
				String cur = (String) v.elementAt(i);
				if ( cur.startsWith ("> ") || cur.startsWith ("< ") ) break;
			}
			
			// Index of the last removed element in the original vector, -1 when nothing was
			// removed; elements must be Strings.
			overflowIndex = i - 1;
			for (i--; i >= 0;i--) {
				v.removeElementAt(i);
			}

		}
		return overflowIndex;
	}

	/**
	 * Test the total length of a Vector of strings
	 */
	public static final int totalLength( Vector v ) {
		if (v == null) return 0;
		int val = 0;
		for (int i = 0; i < v.size(); i++) {
			final String cur = (String) v.elementAt(i);
			val += cur.length();
		}
		return val;
	}
	
	public static final String toUniqueFileName(String filename){
		String rawfile;
		
		// Keep only what follows the first '/'.
		int slash = (filename = Config.getUserPart(filename)).indexOf('/');
		if ( slash != -1 ) {
			filename = filename.substring(slash + 1);
		}
		
		/* Limit the length of the name */
		if ( filename.length() > 27) {
			filename = filename.substring(0, 27);
		}
		rawfile = filename;
		
		// Try suffixes _1 to _49; names are at most 27 + 3 characters, and when all are taken the
		// unsuffixed name is returned.
		for ( int i = 1; i < 50; i++ ) {
			/* Append a sequence number until the name is unused */ 
			filename = rawfile + "_" + Integer.toString(i);
			if ( !RecordList.recordStore.contains( filename )) 
				return filename;
		}
		return rawfile;
	}



	/**
	 * Translates a key code using the current canvas.
	 */
	public static final int translateKey( final BaseScreen canvas, int keyAction ) {
		// The canvas argument is not used; translation always goes through ScreenManager's canvas.
		return translateKeyCode( ScreenManager.getCanvas(), keyAction );

	}
	public static final int translateKeyCode( final Canvas canvas, int keyAction ) {
		
		/* Translate keys based on j2me codes */
		int gameAction = canvas.getGameAction(keyAction);
		// This key code overrides whatever game action the canvas reports.
		if ( keyAction == -53 ) {
			gameAction = 994;
		}/* Map some keys that have no game action */
        else if ( gameAction == 0 ) {
        	switch (keyAction) {
        		case 8: {
                    gameAction = 997;
        		}
        		break;
        		case -21: {
                    gameAction = 998;
        		}
        		break;
        		// No break follows, but default does nothing, so the value stays 999.
        		case -20: {
                    gameAction = 999;
        		}
        		default: ;
        	}
        }
        // Second chance for key codes still without a game action.
        if ( gameAction == 0 ) {
        	switch (keyAction) {
        		case -6: {
                    gameAction = 999;
        		}
        		break;
        		case -7: {
                    gameAction = 998;
        		}
        		default: ;
        	}          	    	
        }
		return gameAction;
	}

    public final static String wrapToString( final String content, final Font font, 
    		final int limit) {
        final String[] lines = wrapText( content, font, limit );
        final StringBuffer buffer = new StringBuffer();
        // Lines are joined with newlines, so the wrapping is kept in the result.
        for (int theLine = 0; theLine < lines.length; theLine++) {
            if (theLine > 0) {
                buffer.append( '\n' );
            }
            buffer.append( lines[theLine] );
        }
        return buffer.toString();
    }
    
    
	public static final Image cropImage(Image src, int x, int y, int width,
			int height) {
		return Image.createImage(src, x, y, width, height, Sprite.TRANS_NONE);
	}

    public static final void applyTheme(int theme) {
        // Only themes 3 and 4 set colors; any other value leaves all colors as they were.
        switch (theme) {
            case 3:
                shadowColor = 0x000000;
                outlineColor = 0x000000;
                highlightColor = 0xffffff;
                borderColor = 0x606060;
                buttonColor = 0xcc0033;
                hoverColor = 0xd2d2d2;
                selectionColor = 0xd1eaf2;
                disabledColor = 0x000000;
                secondaryTextColor = 0x666666;
                iconColor = 0x666666;
                linkColor = 0x666666;
                whiteColor = 0xffffff;
                warningColor = 0x5d5d5d;
                infoColor = 0xc5c5c5;
                transparentColor = 0;
                brightColor = 0xffffff;
                labelBackground = 0xc7c7c7;
                accentColor = 0xa9d3e1;
                lightColor = 0xffffff;
                panelColor = 0xc7c7c7;
                textColor = 0x000080;
                dimColor = 0;
                break;
            case 4:
                shadowColor = 0x000000;
                outlineColor = 0x666666;
                highlightColor = 0xe6e6e6;
                borderColor = 0x606060;
                buttonColor = 0xcc0033;
                hoverColor = 0xd2d2d2;
                selectionColor = 0xd1eaf2;
                disabledColor = 0x000000;
                secondaryTextColor = 0x772b8f;
                iconColor = 0x772b8f;
                linkColor = 0x772b8f;
                whiteColor = 0xffffff;
                warningColor = 0x5d5d5d;
                infoColor = 0xc5c5c5;
                transparentColor = 0;
                brightColor = 0xffffff;
                labelBackground = 0xe0e0e0;
                accentColor = 0xffeb87;
                lightColor = 0xff7f00;
                panelColor = 0xd8d8d8;
                textColor = 0x000080;
                dimColor = 0;
                break;
        }
    }

	public static int accentColor;
	public static int lightColor;
	public static int panelColor;
    public static int labelBackground;
	public static int shadowColor;
	public static int outlineColor;
	public static int highlightColor;
	public static int borderColor;
	public static int buttonColor;
	public static int hoverColor;
	public static int selectionColor;
	public static int disabledColor;
	public static int secondaryTextColor;
	public static int iconColor;
	public static int linkColor;
	public static int whiteColor;
	public static int warningColor;
	public static int infoColor;
	public static int transparentColor;
	public static int brightColor;
	public static int textColor;
	public static int dimColor;

    public static int emoticonSize          = 0;
    public static int      emoticonCount         = 10;
    public static Image    emoticonSheet         = null;
    public static char     emoticonFirstChars[]  = null;
    public static String[] emoticonCodes = null;
    /** Emoticon index limits */
    public static int      emoticonIndices[]    = null;
    /** Alternate emoticon strings */
    public static String[] emoticonAliases       = null;
}
