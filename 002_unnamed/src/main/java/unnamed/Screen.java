/*
 * Base screen for the game canvas. It holds position, size and animation state, and its hooks are
 * left empty here. Links and button actions are routed to the platform, to GameCanvas navigation
 * or to quitting the MIDlet, and a screen can register itself with the data thread through a
 * queued request. Static helpers draw wrapped text, gradients and formatted times. drawMarquee and
 * the cell row animate from wall-clock times kept in fields, so setupCells must run before
 * drawCells.
 */
package unnamed;

import com.lanbedex.ui.MSpotMIDlet;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen implements CommandListener {

	public String title;
	public int width, height;
	public String screenName;
	public String caption = "";
	public String tag = "";
	public String url;
	
	public long timeout = 36000000L;
	public long startTime = 0;
	
	public int x;
	
	public int y;

	public long lastTick = 0;
	
	public boolean visible = true;

	
	/////////////////// Content Management ///////////////////

    public long deadline = Long.MAX_VALUE;
    public int count;
	
	public boolean loading = false;
	public int loadingWidth;
	public String linkLabel = "a";
	public String loadingText;
	
	
	////////////// Content Animation /////////////
	
    public boolean scrolling = false;
    public int rowY;
    public int visibleCount;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    public int gapR; 
	public int gapG; 
	public int gapB; 
	public boolean dirR = true; 
	public boolean dirG = true; 
	public boolean dirB = true;
	public long lastStepTime;
	public long stepDelay;
	public boolean animated = false;



	
	public Section menu;

    /**
     * tag becomes screenName. Width and height are read from the canvas once, so a later canvas
     * size change is not picked up.
     */
    public Screen(String tag) {
        this.screenName = tag;
        width = GameCanvas.getCanvasWidth();
        height = GameCanvas.getCanvasHeight();
        
        y = 0;
        
        x = 0;
        lastTick = 0;
    }
    
    ////////////// Modality Support /////////////

    public boolean isModal(){
    	return false;
    }
    
    public void paintContent(Graphics g) {
    }

	
	public void handleItem(IntValue item) {
		
	}

    public final void openLink(){
    	try{
    		if(url != null){
        		if(url.startsWith("http")){
            		MSpotMIDlet.appMIDlet.platformRequest(url);
            	}else if(url.startsWith("ms://")){
            		
                    String configId = url.substring("ms://".length());
                    Screen page = GameCanvas.currentHistoryPage();
            		if(page.screenName.equals("MENU")) ;
            		if(GameCanvas.currentHistoryPage() != null){
            			GameCanvas.restoreNavigation(configId, GameCanvas.currentHistoryPage(), true);
            		}
            		
            	}else if(url.startsWith("ams://")){
            		MSpotMIDlet.appMIDlet.platformRequest(url);
            	}else{
            		String appUrl = GameCanvas.getBasePath() + url;
            		MSpotMIDlet.appMIDlet.platformRequest(appUrl);
            		
            	}
            	
            	if(!url.startsWith("ms://")) MSpotMIDlet.appMIDlet.quitApp();
        	}
            
    	} catch (Throwable e) {
    		GameCanvas.showInfoAlert("Connection Failure", AppStrings.unavailableText);
    	}
    }
    
    ///////////////// Intialization /////////////////
    


	
	public final void pingUrl(String urlResource) {
		// Shows a loading row of five cells and a loading label, then tries up to five times to
		// open urlResource and get HTTP 200.
		setupCells(5, GameCanvas.getCanvasHeight()/2 +5, 3000);
		loading = true;
		GameCanvas.repaintCanvas();
		
		loadingText = AppStrings.truncateToWidth(AppStrings.infoFont, "Loading...", width);
		AppStrings.titleFont.getHeight();
		// The label box is the text width plus 4 pixels of padding.
		loadingWidth = AppStrings.titleFont.stringWidth(loadingText)+4;
		
		HttpConnection connection = null;
		int retries = 5;
		while(connection == null && retries > 0){
			int httpResult;
	        try {
	        	connection = HttpConnector.open(urlResource, "text/plain");
	        	if((httpResult= connection.getResponseCode()) != HttpConnection.HTTP_OK)
	        		throw new IOException("HTTP ERROR"+httpResult+urlResource);
	        }
	        catch (IOException e) {
	            // retries reaches 0 on the fifth failure; that shows the network error once and
	            // also ends the loop.
	            if (--retries == 0) {
	            	GameCanvas.showNetworkError(AppStrings.errorMessage);
	            }
	            // A connection that answered with a non-200 code is closed before the next
	            // attempt.
	            try { if (connection != null) connection.close(); } catch (IOException ignored) { }
	            connection = null;
	        }
	    }
	    // The body is not read; the connection is closed once answered.
	    try { if (connection != null) connection.close(); } catch (IOException ignored) { }
	}

    
    ///////////////// Input Management ///////////////
	

	public final void handleAction(ButtonSpec spec) {
		// "Continue" goes back; "Alert" navigates to its action or quits when there is none; any
		// other zone opens the url as a link and quits.
		if (spec.zone.equals("Continue")) {
			// Continue pings its url, if any, before going back with goBack(true).
			if(spec.url != null) pingUrl(spec.url);
			GameCanvas.goBack(true);
		}
		else if (spec.zone.equals("Alert")) {
			// An Alert with an action navigates there and drops the back command; without one it
			// quits.
			if(spec.action != null){
				if(spec.url != null) pingUrl(spec.url);
				GameCanvas.navigateTo(spec.action);
				GameCanvas.removeBackCommand();
			}else MSpotMIDlet.appMIDlet.quitApp();
		}
		else {
			// Other zones quit even without a url. The null check covers openLink having already
			// quit, since quitApp clears appMIDlet.
			if(spec.url != null){
				url = spec.url;
				openLink();
			}
			if(MSpotMIDlet.appMIDlet != null)
				MSpotMIDlet.appMIDlet.quitApp();

		}
	}

    
	
	
    /**
     * The back label matches after trimming. SCREEN commands, Vol included, are consumed without
     * action; OK opens url and then goes back.
     */
    public void commandAction(Command cmd, Displayable d) {
    	
    	if(cmd.getLabel().trim().equals(AppStrings.backLabel)){
    		GameCanvas.goBack(false);
    	} else if(cmd.getCommandType() == Command.SCREEN){
    		if(cmd.getLabel().equals("Vol")){
    			
    			return;
    			
    		}
    		return;
    	} else if(cmd.getCommandType() == Command.OK){
    		openLink();
    		GameCanvas.goBack(false);
    	}
    }
    
    public void onKey(int keyCode) {
    	
    }

    /**
     * Returns true when the key was consumed. Code 91 and mapped LEFT go back. GAME_D presses are
     * counted, and GAME_C raises the diagnostics level only when that count is exactly 8. Code 255
     * in trial mode goes back but still falls through to the checks below.
     */
    public static boolean handleKey(int keyCode) {
    	
    	if(GameCanvas.isTrialMode()){
    		if(keyCode == 255){
    			GameCanvas.goBack(false);
    			
    		}
		}
    	
    	if(keyCode == 91){
    		GameCanvas.goBack(false);
    		return true;
    	}
    	
    	
		// mapped game actions
		switch(GameCanvas.mapKeyCode(keyCode)){
			case Canvas.LEFT:
				GameCanvas.goBack(false);
				return true;
			case Canvas.GAME_C:
				if(GameCanvas.getDiagnosticsKeyCount()==8){
					GameCanvas.incrementDiagnosticsLevel();
				}return true;
			case Canvas.GAME_D:
					GameCanvas.incrementDiagnosticsKeyCount();
				return true;
    	}
    	
    	return false;
    }

	public boolean registered;
	public boolean started = false;
		
	/**
	 * Sends one type-5 request carrying url and this screen's hashCode, then wakes the DataThread;
	 * later calls do nothing.
	 */
	public final void register(){
		if (!registered){
			registered = true;
			DataRequest msg = new DataRequest(5);
			msg.url = url;
			msg.param = this.hashCode();
			GameCanvas.enqueueRequest(msg);
			GameCanvas.wakeDataThread();
		}
	}

	
	/** 
	 * Draws a strings that may span multiple lines in a width-limited area 
	 * with word-wrapping at word boundaries. 
	 *
	 * @return The target y co-ordinate after the string has been drawn.
	 */
	public static int drawWrappedText(Graphics g, String string, final int y, final int width, final int endY) {
		// lineH adds 2 pixels of spacing and 2 of margin to the font height, so a 12-pixel font
		// advances 16 pixels per line.
		final int startX = 0, startY = 0, nlChar = 10;
		final int lineSpacing = 2, vMargin = 2; // fine tuning
		
		// get the height for a generic line
		int lineH = g.getFont().getHeight() + lineSpacing + vMargin;
	
		// walk along the string line-by-line
		int charIdx = 0, y2 = y, nextBreak = 0;
		char c;
		
		// Stops when the text is used up or the next full line would pass endY, so the remaining
		// text is dropped.
		while (charIdx < string.length() && (y2 + lineH) <= endY) {
			// determine how many characters make up a line
			int lineLength = 0, minBreak = 0;
			// Grows the candidate line one character at a time while it fits; minBreak keeps the
			// latest newline, space, comma, period or hyphen position.
			while ((g.getFont().substringWidth(string, startX + charIdx, lineLength)) <= width) {
				// remember newlines and word-breaks
				if ((c = string.charAt(startX + charIdx + lineLength)) == nlChar) {
					minBreak = lineLength;
				}
				else if (c == ' ' ||  c == ',' || c == '.' || c == '-') {
					minBreak = lineLength;
				}
				// end of string reached
				if ((charIdx + ++lineLength) >= string.length()) {
					// Reaching the string's end takes the whole remainder as the line.
					minBreak = lineLength; break; 
				}
			}
			// A word wider than the line is cut after the characters that fit (at least one).
			nextBreak = minBreak > 0 ? minBreak : Math.max(lineLength - 1, 1);
			
			// draw the line horizontally centered
			g.drawSubstring(string, startX + charIdx, nextBreak, width/2, startY + y2 + vMargin, Graphics.TOP | Graphics.HCENTER);
			
			// increment position
			charIdx += nextBreak;
			y2 += lineH;
		}
	
		// The returned y is the top of the next unused line.
		return y2;
	}


	
    public void onShow(){
    }
    public void onHide(){
    }
    public void onUpdate() {
    	
    }
    
    /**
     * Interpolates each channel linearly, one line per pixel row when descending and per column
     * otherwise. For height 4 and red going from 0 to 100, the rows get 0, 25, 50 and 75, so the
     * bottom colour itself is never drawn. A zero height or width draws nothing and never divides.
     */
    public static void fillGradient(Graphics g, Color colorTop, Color colorBottom, int left, int top, int width, int height, boolean descending) {
		int i = 0, endI = 0;
		// vertical gradient
		if (descending) {
			for (i = top, endI = i + height; i < endI; i++)  {
				g.setColor(
						(colorTop.red + ((colorBottom.red - colorTop.red) * (i - top) / height)), 
						(colorTop.green + ((colorBottom.green - colorTop.green) * (i - top) / height)), 
						(colorTop.blue + ((colorBottom.blue - colorTop.blue) * (i - top) / height))
						);
				g.drawLine(left, i, left + width - 1, i);
			}
		}
		// horizontal gradient
		else {
			for (i = left, endI = i + width; i < endI; i++)  {
				g.setColor(
						(colorTop.red + ((colorBottom.red - colorTop.red) * (i - left) / width)), 
						(colorTop.green + ((colorBottom.green - colorTop.green) * (i - left) / width)), 
						(colorTop.blue + ((colorBottom.blue - colorTop.blue) * (i - left) / width))
						);
			g.drawLine(i, top, i, top + height - 1);
			}
		}
	}
    
    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds. Minutes are omitted when
     * zero, and the sign is put back for negative input: 65000 gives "1:05", 5000 gives ":05" and
     * -65000 gives "-1:05".
     */
    public static String formatTime(long time) {
        long tts = (Math.abs(time))/1000;
        long m = tts/60;
        long s = tts%60;
        String timeStr=null;
        timeStr = (m > 0) ? (m+":") : ":";

        if(s < 10){
            timeStr+=0;
        }
        timeStr+=s;
        if(time < 0){
            timeStr="-"+timeStr;
        }
        return timeStr;
    }
	    
    /**
     * Scrolls text left inside a clipped box. It holds still for one second after lastTick, then
     * moves width/4 pixels per second: with width 120 and 3000 ms elapsed, the offset is
     * 2000*120/4000 = 60. Once the offset reaches one padded copy's width the cycle restarts. Two
     * copies are drawn so the second fills the gap, and the caller's clip is restored afterwards.
     */
    public final void drawMarquee(Graphics g, String strText, Font font, int x, int y, int width, int height) {
    	int clipX = g.getClipX();
    	int clipY = g.getClipY();
    	int clipWidth = g.getClipWidth();
    	int clipHeight = g.getClipHeight();
    	g.setClip(x, y, width, height);
    	final String strFull = strText + "    ";
    	final int strW = font.stringWidth(strFull);
    	long currTime = System.currentTimeMillis();
    	
    	if(lastTick == 0) lastTick = currTime;
    	long delta = currTime - lastTick;
    	int offset;
    	if(delta < 1000){
    		offset = 0;
    	}else {
    		delta -= 1000;
    		offset = (int)(delta*width/(2000L*2));
    	}
    	
    	if(offset >= strW){
    		lastTick = 0;
    		offset = 0;
    	}
    	
    	g.drawString(new StringBuffer(strFull).append(strFull).toString(),
					 x - offset, y, Graphics.TOP | Graphics.LEFT);

    	g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    ///////////// Row - Scrolling ///////////

    public final void reset(){
    	// With visibleCount at 0, drawCells draws no cells until its timer adds one.
    	this.visibleCount = 0;
    	this.columns = 0;
    	this.cellWidth = 0;
    }
    /**
     * Cells share the canvas width minus 10-pixel side margins and 2-pixel gaps: a 240-pixel
     * canvas with 5 columns gives (240-8-20)/5 = 42 wide and 8 high. Each gap is a per-channel
     * colour step masked to its channel. stepDelay spreads the given time over columns+2 steps, so
     * 3000 ms becomes 428 ms. columns must be 2 or more because the gaps divide by columns-1.
     */
    public final void setupCells(int nunberOfColumns, int rowY, long timeInMilliSecondsForAllCellsToBeDrawn){
		this.rowY = rowY;
		this.visibleCount = 0;
		this.columns = nunberOfColumns;
		this.cellWidth = (int)( (GameCanvas.getCanvasWidth() - (columns-1)*2 - 10*2)/columns);
		this.cellHeight =cellWidth*1/5; 
		this.dirR = false;
		
		gapR = 221 * 0x010000 / (columns-1) & 0xFF0000;
		this.dirG = false;
		gapG = 221 * 0x0100 / (columns-1) & 0xFF00 ;
		this.dirB = false;
		gapB = 221 * 1 / (columns-1) & 0xFF;
		lastStepTime = System.currentTimeMillis();
		this.stepDelay = timeInMilliSecondsForAllCellsToBeDrawn/(columns+2);
    }
    
    /**
     * Reveals one more cell every stepDelay until all columns show. After that, animated stays
     * true and the count alternates between columns and columns-1 every 500 ms.
     */
    public final void drawCells(Graphics g){
    	int requiredCellColor = 0xDDDDDD;
    	int xTemp = 10;
    	if(visibleCount == columns && animated){
    		if(System.currentTimeMillis() - lastStepTime > 500){
    			lastStepTime = System.currentTimeMillis();
    			visibleCount--;
    		}
    	}
    	else if(visibleCount == columns-1 &&  animated){
    		if(System.currentTimeMillis() - lastStepTime > 500){
    			
    			lastStepTime = System.currentTimeMillis();
    			visibleCount++;
    		}
    	}
    	else if(System.currentTimeMillis() - lastStepTime > stepDelay){
    		lastStepTime = System.currentTimeMillis();
    		visibleCount++;
    	}
    	if(visibleCount == columns){
    		animated = true;
    	}
    	// Cells start at x=10, 2 pixels apart, from 0xDDDDDD. Each following cell is darker
    	// because setupCells clears the direction flags, so the gaps are subtracted.
    	for(int i = 0 ; i < visibleCount ; i++){
    		
			g.setColor(requiredCellColor);
			
			g.fillRect(xTemp, rowY, cellWidth, cellHeight);
			
			requiredCellColor = dirR ? requiredCellColor+gapR : requiredCellColor-gapR;

			requiredCellColor  = dirG ? requiredCellColor+gapG : requiredCellColor-gapG;
			
			requiredCellColor =  dirB ? requiredCellColor+gapB : requiredCellColor-gapB;
				
			
			
            xTemp += 2 + cellWidth;
            
        }
    	
    }
}
