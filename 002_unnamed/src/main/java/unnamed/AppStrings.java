/*
 * Holds the app's display strings, fonts, network settings and the state shared between screens,
 * all as static fields. The static block fills in the English defaults and creates the fonts once.
 * Calling setLocale afterwards can replace the user-visible strings with French ones.
 * truncateToWidth shortens a string with a trailing "..." so it fits a pixel width for a given
 * font. Other classes read and write these fields directly, and the markup parser also sets the
 * two stream prefixes.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class AppStrings
{
	/**
	 * Frame interval in milliseconds; ConfirmDialog copies it into its deadline on every paint.
	 */
	public static long animationPeriod = 100;
	
	// informational text
	public static String appName = "Northwind mobile radio";
	/**
	 * Built from appName when the class loads, so later changes to appName by setLocale do not
	 * reach it; the same holds for buyMessage.
	 */
	public static String trialMessage = "This is only a trial version.  Do you want to buy " + appName + "?";
	public static String videoMime = "video/mp4";
	public static int streamBitRate = 30000;
	public static String streamStopMessage = "Audio streaming session was stopped due to loss of service.  Would you like to retry or quit?";
	public static String connectFailMessage = "Failed to establish a network connection.  Please try again later.";
	public static String errorMessage = "Error.  Please restart";
	public static final String buyMessage = "Buy " + appName + "?";
	
	/**
	 * Assigned in the static block below and overwritten by setLocale when the language is "fr".
	 */
	public static String quitLabel;
	public static String buyLabel;
	public static String aboutLabel;
	public static String backLabel;
	public static String skipLabel;
	public static String okLabel;
	public static String cancelLicenseLabel;
	public static String quitConfirmText;
	public static String copyrightText;
	public static String aboutTitle;
	public static String unavailableText;
	public static String menuUrl;
	public static int startupState;
	public static String modelName;
	public static String subLcdImageFile;
	public static String subLcdImageAltFile;
	public static boolean offline;
	public static String pendingUrl;
	
	// set from the P and Q tags of the page markup
	public static String httpStreamPrefix;
	public static String rtspStreamPrefix;
	
	public static int bufferSize;
	public static boolean pathMapsToVector;
	public static boolean skipKeys;
	
	// home page url, from the JAD property "link"
	public static String homeUrl;
	// X_MSPOT_ID assigned by the server (kept in step with TextStore)
	public static String clientId = "";
	public static boolean volumeCommandEnabled = false;
	public static boolean licensed = false;
	
	/**
	 * Final, so each font is created exactly once in the static block; several of them share the
	 * same face, style and size.
	 */
	public static final Font mediumFont;
	public static final Font smallFont;
	public static final Font labelFont;
	public static final Font textFont;
	public static final Font titleFont;
	public static final Font infoFont;
	public static final Font footerFont;
	public static final Font captionFont;
	public static final Font boldFont;
	public static final Font hintFont;
	public static final Font bodyFont;
	
	public static String locale;
	
	static
	{
		new StringBuffer().append("Do you really want to quit ").append(appName).append(" and buy this album?").toString();
		quitLabel = "Quit";
		buyLabel = "Buy";
		aboutLabel = "About";
		backLabel = "Back";
		skipLabel = "Skip";
		okLabel = "OK";
		cancelLicenseLabel = "Cancel License";
		quitConfirmText = "Are you sure you want to quit " + appName + " to ";
		new StringBuffer().append("You are about to cancel your license for ").append(appName).toString();
		copyrightText = appName + " (c) 2007, Fabrikam, Inc. All Rights Reserved.";
		aboutTitle = "About " + appName;
		unavailableText = "This phone is unable to connect to the internet at this time.  Please visit www.amazon.com and search for this album to buy it.";
		menuUrl = "http://radio.example/m5/menu1.php?id=1";
		startupState = 0;
		subLcdImageFile = "/sublcd.png";
		subLcdImageAltFile = "/sublcd.png";
		offline = false;
		httpStreamPrefix = "";
		rtspStreamPrefix = "";
		bufferSize = 400000;
		pathMapsToVector = false;
		skipKeys = false;
		mediumFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		smallFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		labelFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		textFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		titleFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		infoFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		footerFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		bodyFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		captionFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		hintFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		locale = "en";
		new Object();
	}
    
    /**
     * Only "fr" changes anything, and any other language keeps the English defaults. appName is
     * reassigned first, so the strings built from it afterwards carry the French name. This method
     * does not update the locale field sent in HTTP headers, and a null language throws
     * NullPointerException.
     */
    public static void setLocale (String language)
    {
    	// re-assign the strings for the French locale
    	if (language.equals ("fr"))
    	{
    		AppStrings.appName = "Northwind radio sans fil";
    		
    		AppStrings.streamStopMessage = "Connexion au r\u00e9seau non disponible";
    		
    		new StringBuffer().append("Voulez-vous vraiment quitter ").append(appName).append(" et acheter cet album?").toString();
    		AppStrings.quitLabel = "Quitter";
    		AppStrings.buyLabel = "Acheter";
    		AppStrings.aboutLabel = "\u00c0 propos de";
    		AppStrings.backLabel = "Pr\u00e9c.";
    		AppStrings.skipLabel = "Sauter";
    		AppStrings.okLabel = "OK";
   
    		// substring(0, 0) yields an empty string, so only the second literal and appName make
    		// up the text.
    		AppStrings.quitConfirmText = "\u00catres-vous certain de vouloir quitter ".substring(0, 0) + "\u00cates-vous certain de vouloir quitter " + 
    			appName + "?";
    		
    		AppStrings.copyrightText = appName + " (c) 2006, Fabrikam, Inc. Tous droits r\u00e9serv\u00e9s.";
    		
    		AppStrings.aboutTitle = "\u00c0 propos de " + appName;

    		AppStrings.unavailableText = "Ce t\u00e9l\u00e9phone n\u2019est pas en mesure de se connecter \u00e0 Internet en ce moment.";
		}
    }
    
    /**
     * Drops characters from the end until the prefix plus "..." fits. For example, with "Hello",
     * if "Hello..." and "Hell..." are too wide but "Hel..." fits, the loop exits with count 2, and
     * the increment restores it to 3. If even "..." alone is too wide, the loop ends at count -1
     * and the result is just "...".
     */
    public final static String truncateToWidth (Font font, String text, int width)
	{
    	String buffer;
    	int count = text.length();

    	// trim the input text to fit the given width
		if (font.stringWidth (text) <= width)
		{
			return text;
		}
		
		do
		{
			buffer = text.substring (0, count);
			buffer += "...";
			count--;
		}
		while (count >= 0 && font.stringWidth (buffer) > width);
		
		// The loop decrements once past the last length it tested, so this step restores the
		// length that passed the width check.
		count++;
		text = text.substring (0, count);
		text += "...";
		
		return text;
	}
}
