/*
 * Displays a fixed block of text as a scrollable, word-wrapped box. The constructor wraps the text
 * once with wrapText, storing in lineEnds where each line ends. paintContent draws up to
 * visibleLines lines starting at firstLine, UP and DOWN keys move firstLine through scrollUp and
 * scrollDown, and the back command leaves the screen. onShow and onHide swap the screen title
 * while the box is shown.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingTextWidget extends Screen  implements CommandListener {
    public String shownTitle;
    public String savedTitle;
    public String text;
    /**
     * lineEnds[k] is the exclusive end offset of line k; line k starts at lineEnds[k - 1], or 0
     * for the first line. Only the first lineCount entries are used.
     */
    public int[] lineEnds;
    public int lineCount;
    public Font font;
    
    public int firstLine;
    public int visibleLines;
    
	public int textX = 5;
    /**
     * Only the Graphics.HCENTER bit is tested; with it set, lines are centred in textWidth.
     */
    public int alignFlags = 0;    
    public int posX, posY;
    public int textWidth;
    public int boxHeight;
    
    public ScrollingTextWidget(int posX, int posY, int boxHeight, int textWidth,
    			String content, String title) {
    	
    	super("SCROLLINGTEXTWIDGET");
    	this.shownTitle = title;
        this.title = this.shownTitle;
        // set variables
        text = content;
        this.posX = posX;
        this.posY = posY;
        
        textX = 0;
        // One pixel is taken off the height and four off the width as margins for wrapping.
        this.boxHeight = boxHeight - 1;
        this.textWidth = textWidth - 4;
        
        font = AppStrings.labelFont;
       
      // now wrap the text
       wrapText();
       
   }
    
   /**
    * Splits the text into lines that fit the text width, storing
    * the end offset of each line.
    */
   private void wrapText() {
        int startCut = 0, endCut = 0;
        int breakOff = 0;
        boolean foundBreak = false;

        lineEnds = new int[20];
        
       int wordCut;

       try {
    	   int x;
    	   text.length();

    	   // calculate the number of visible lines beforehand
    	   visibleLines = boxHeight / (font.getHeight() + 1) ;
    	   if (text.length() < 1) {
    		   lineEnds[0] = 0;
        	   lineCount = 0;
         	   return;
    	   }

          	endCut = 0;
           // Each pass adds one line, starting at startCut and ending after breakOff.
           while ((endCut < text.length()) && (breakOff + 1 < text.length())) {

				// find next parsing boundary
                for (;;) {
                    // Grows the line break by break while the text up to endCut is narrower than
                    // textWidth; breakOff keeps the last break that fitted, and -1 ends the
                    // search.
                    if ((endCut == -1) 
                        ||  (font.substringWidth(text, startCut, endCut - startCut) >= textWidth)) {
                        break;
                    }
                    
                    breakOff = endCut;
                    foundBreak = false;
                    
                    // Breaks are searched after endCut at hyphen, comma, '!', '?', backslash,
                    // space and newline.
                    for (x = endCut + 1; (x < text.length())
                                            && (!foundBreak); x++) {
                        switch (text.charAt(x)) {
                            case '-':
                            case ',':
                            case '!':
                            case '?':
                            case '\\':
                            case ' ':
                            case '\n': {
                            	endCut = x;
                                foundBreak = true;
                                
                                break;
                            }
                        }
                        
                    }
                    
                    if (foundBreak) {
                    	continue;
                    } 
                    
                    endCut = -1;
                }
                
                // no boundary fits: cut the word at the text width
                if (breakOff == startCut) {
                	wordCut = 0;
                	
                	// Counts characters until the next one no longer fits, then steps back one, so
                	// the line ends where the word still fits.
                	while (((wordCut + startCut) < text.length())
                			&& (font.substringWidth(text, startCut, wordCut) < textWidth)) {
                		wordCut++;
                	}
                	
                	wordCut--;
                	endCut = breakOff += wordCut;
                	foundBreak = true;
                }
                
                if (lineEnds.length <= lineCount) {
                	growLineArray();
                }

            	if (foundBreak) {
                	
                	// A break already recorded is not stored twice.
                	if (lineCount > 0) {
                		if (lineEnds[lineCount - 1] != breakOff + 1) {
                    		lineEnds[lineCount] = breakOff + 1;
                        	++lineCount;
                		}
                	} else {
                		lineEnds[lineCount] = breakOff + 1;
                		++lineCount;
                	}
                	
                } else if (font.substringWidth(text, startCut, text.length() - startCut) < textWidth) {                	                	
                		lineEnds[lineCount] = text.length();
                    	++lineCount;
                    	breakOff = text.length();
                
                } else {
                	lineEnds[lineCount] = breakOff + 1;
                	++lineCount;
                }
                
               startCut = breakOff;
           }
           
           // Makes sure the last stored end reaches the end of the text, so paintContent covers
           // every character.
           if ((lineCount == 0) || (lineEnds[lineCount - 1] < text.length())) {
            	if (lineEnds.length <= lineCount) {
                	growLineArray();
                }

            	text.length();
        		lineEnds[lineCount] = text.length();
            	++lineCount;
        	}
       } catch (StringIndexOutOfBoundsException ioobe) {
           lineCount = 0;
           lineEnds[0] = 0;
       }
    }
   
   /**
    * Grows the array by 10 entries, keeping the existing ends.
    */
   private void growLineArray() {
   	
   	      int[] auxBuf = new int[lineEnds.length + 10];
         
         for (int i = 0; i < lineEnds.length; ++i) {
         	auxBuf[i] = lineEnds[i];
         }
         
         lineEnds = auxBuf;
         
   }
   
   public final void paintContent(Graphics g) {
       char[] c;
       int k, i, y = posY;
       
       c = text.toCharArray();
       
       g.setFont(font);
       text.length();
       
       g.setColor(0);
       
       for (k = firstLine;
               (k < (firstLine + visibleLines)) && (k < lineCount); k++) {
           
    	   // Lines of zero length are skipped without moving y.
    	   int start = (k > 0) ? lineEnds[k - 1] : 0;
    	   i = lineEnds[k] - start;
    	   
           if (i > 0) {
        	   g.drawChars(
                	  c, start, i,
                      (((alignFlags | Graphics.HCENTER) == alignFlags)
                          ? (textWidth / 2 + posX) : (textX + posX)),
                      y, ((alignFlags | Graphics.HCENTER) == alignFlags)
                              ? (Graphics.HCENTER | Graphics.TOP) : 0);
               // Advances by the same font height plus 1 that wrapText used to count visibleLines.
               y += font.getHeight() + 1;
           } 
       }
   }
   
   private int scrollUp() {
       if (firstLine > 0) {
           firstLine--;
       }
       
       return firstLine;
   }
   
   private int scrollDown() {

       // Stops once the last line is visible, e.g. 12 lines with 9 visible lets firstLine reach 3.
       if ((firstLine < (lineEnds.length - 1))
               && ((firstLine + visibleLines) < lineCount)) {
           firstLine++;
       }
       
       return firstLine;
   }
   
   public final void commandAction(Command comm, Displayable dis ) {
	   if (GameCanvas.isBackCommand(comm)) {
		   GameCanvas.goBack(false);
	   }
   }
   
   public final void onKey(int keyCode) {
	      int action = GameCanvas.mapKeyCode(keyCode);
	      
	      if (action == Canvas.UP) {
	    	  scrollUp();
	      } else if (action == Canvas.DOWN) {
	    	  scrollDown();
	      }
	      
	    GameCanvas.repaintCanvas();
	  
	  }
   
   public final void onShow() {
  	   GameCanvas.repaintCanvas();

	   // The current title is saved and restored in onHide, and shownTitle is shown meanwhile.
	   savedTitle = this.title;
	   this.title = shownTitle;
   }
   
   public final void onHide() {
  	   GameCanvas.repaintCanvas();

  	   this.title = savedTitle;
   }
   
}
