/*
 * Turns the server's page markup into a tree of screens. Markup is a run of one- or two-letter
 * tags such as <N>title</N>, read through a TextCursor whose text shrinks as tags and values are
 * consumed. parse skips two leading tags and hands the rest to parsePage. That method and
 * parseGroup dispatch on each tag to parseGroup, parseTrack, parseAction or parseButton, which
 * each read until their own closing tag and may recurse for nested menus. An unknown tag matches
 * no branch, so it, its text and its closing tag are skipped one readTag at a time. The P and Q
 * tags also set global stream prefixes in AppStrings.
 */
package unnamed;

/* This class parses the server's tag-based markup format into screen objects.
 */
 
public final class MarkupParser
{
	/**
	 * Returns the trimmed text before the closing tag and consumes both. For example, "About
	 * Us</N>rest" with "/N" gives "About Us" and leaves "rest"; the +2 covers the angle brackets.
	 * A missing closing tag makes substring throw.
	 */
	private static String readValue (TextCursor block, String delimiter)
	{
		int b = block.text.indexOf("<" + delimiter + ">");
		String text = block.text.substring(0, b);
		text += " ";
		block.text = block.text.substring(b + delimiter.length() + 2);
		text = text.trim();
		
		return text;
	}
	
	/**
	 * Skips any text up to the next '<' and returns the tag name. For example, "  <N>About"
	 * returns "N" and leaves "About".
	 */
	private static String readTag (TextCursor block)
	{
		int a = block.text.indexOf("<");
		int b = block.text.indexOf(">", a);
		String temp = block.text.substring(a + 1, b);
		temp += " ";
		block.text = block.text.substring(b + 1);
		temp = temp.trim();
		
		return temp;
	}
	
	private static ButtonSpec parseButton (TextCursor block)
	{
		ButtonSpec result = new ButtonSpec();
		String temp;
		
		while (!(temp = readTag (block)).equals("/B"))
		{
			if (temp.equals("N"))
			{
				result.label = readValue (block, "/N");
			}
			else if (temp.equals("H"))
			{
				result.url = readValue (block, "/H");
			}
			else if (temp.equals("A"))
			{
				result.action = parseAction (block);
			}
			else if (temp.equals("Z"))
			{
				result.zone = readValue (block, "/Z");
			}
		}
		
		return result;
	}
	
	/**
	 * Only the first two B tags become the left and right buttons, and the name, message, URL and
	 * tag default to null, null, null and empty when absent.
	 */
	private static ConfirmDialog parseAction (TextCursor block)
	{
		String temp;
		String name = null;
		String url = null;
		String message = null;
		String tag = "";
		
		ButtonSpec leftButton = null;
		
		ButtonSpec rightButton = null;
		
		while (!(temp = readTag (block)).equals("/A"))
		{
			if (temp.equals("N"))
			{
				// <N>About Us</N>
				name = readValue (block, "/N");
			}
			else if (temp.equals("H"))
			{
				url = readValue (block, "/H");
			}
			else if (temp.equals("G"))
			{
				message = readValue (block, "/G");
			}
			else if (temp.equals("T"))
			{
				tag = readValue (block, "/T");
			}
			else if (temp.equals("B") && leftButton == null)
			{
				leftButton = parseButton (block);
			}
			else if (temp.equals("B") && rightButton == null)
			{
				rightButton = parseButton (block);
			}
		}
		
		return (new ConfirmDialog (0, 0, GameCanvas.getCanvasWidth(),
				GameCanvas.getCanvasHeight(), name, message, url, tag,
				leftButton, rightButton));
	}
	
	/**
	 * The tag is upper-cased, so "m" also marks the track as started.
	 */
	private static TrackScreen parseTrack (TextCursor block)
	{
		TrackScreen result = new TrackScreen();
		String temp;
		
		while (!(temp = readTag (block)).equals("/L"))
		{
			if (temp.equals("N"))
			{
				result.title = readValue (block, "/N");
			}
			else if (temp.equals("H"))
			{
				result.streamUrl = readValue (block, "/H");
				result.url = result.streamUrl;
			}
			else if (temp.equals("T"))
			{
				result.tag = readValue (block, "/T").toUpperCase();
				
				if (result.tag.equals("M"))
				{
					result.started = true;
				}
			}
			else if (temp.equals("J"))
			{
				// The URL stays the H stream URL; the J value is kept only as altUrl.
				result.altUrl = readValue (block, "/J");
				result.url = result.streamUrl;
			}
			else if (temp.equals("I"))
			{
				result.infoUrl = readValue (block, "/I");
			}
			else if (temp.equals("R"))
			{
				// R is given in seconds and stored in milliseconds, so "30" becomes 30000.
				result.timeout = Long.parseLong (readValue (block, "/R")) * 1000;
			}
		}
		
		result.startTime = System.currentTimeMillis();
		
		return result;
	}
	
	/**
	 * Nested M tags recurse, so each submenu is fully parsed before its parent continues, and its
	 * startTime is stamped before the parent's.
	 */
	private static MenuScreen parseGroup (TextCursor block)
	{
		MenuScreen result = new MenuScreen();
		String temp;
		
		result.count = 0;
		
		while (!(temp = readTag (block)).equals("/M"))
		{
			if (temp.equals("M"))
			{
				// a nested menu is parsed recursively
				MenuScreen item = parseGroup (block);
				result.items.addElement(item);
			}
			else if (temp.equals("L"))
			{
				TrackScreen item = parseTrack (block);
				result.items.addElement(item);
			}
			else if (temp.equals("R"))
			{
				result.timeout = Long.parseLong (readValue (block, "/R")) * 1000;
			}
			else if (temp.equals("N"))
			{
				result.title = readValue (block, "/N");
			}
			else if (temp.equals ("U"))
			{
				result.count = Integer.parseInt (readValue (block, "/U"));
			}
			else if (temp.equals ("B"))
			{
				ButtonSpec spec = parseButton (block);
				result.actions.addElement(spec);
			}
			else if (temp.equals("C"))
			{
				// C tags are ignored
			}
		}
		
		result.startTime = System.currentTimeMillis();
		
		return result;
	}
	
	/**
	 * Unlike the other loops, this one reads its first tag before the loop and the next tag at the
	 * end of each pass; it stops at /D.
	 */
	private static Section parsePage (TextCursor block)
	{
		Section result;
		String temp = readTag (block);
		
		result = new Section();
		result.count = 0;
		
		while (!temp.equals("/D"))
		{
			if (temp.equals("N"))
			{
				result.title = readValue (block, "/N");
			}
			else if (temp.equals ("V"))
			{
				readValue (block, "/V");
			}
			else if (temp.equals ("B"))
			{
				ButtonSpec spec = parseButton (block);
				result.actions.addElement(spec);
			}
			else if (temp.equals("R"))
			{
				result.timeout = Long.parseLong (readValue (block, "/R")) * 1000;
			}
			else if (temp.equals("Q"))
			{
				AppStrings.rtspStreamPrefix = readValue (block, "/Q");
			}
			else if (temp.equals("P"))
			{
				AppStrings.httpStreamPrefix = readValue (block, "/P");
			}
			else if (temp.equals ("U"))
			{
				result.count = Integer.parseInt (readValue (block, "/U"));
			}
			else if (temp.equals("M"))
			{
				MenuScreen item = parseGroup (block);
				result.items.addElement(item);
			}
			else if (temp.equals("C"))
			{
				// C tags are ignored
			}
			else if (temp.equals("L"))
			{
				TrackScreen item = parseTrack (block);
				result.items.addElement(item);
			}
			else if (temp.equals("A"))
			{
				result.dialog = parseAction (block);
			}
			
			temp = readTag (block);
		}
		
		result.startTime = System.currentTimeMillis();
		
		return result;
	}
	
	/**
	 * The first two tags are discarded before the page body; input without enough tags will throw
	 * inside readTag or readValue.
	 */
	public static Section parse (String string)
	{
		TextCursor block = new TextCursor (string);
		readTag (block);
		readTag (block);
		return parsePage (block);
	}
}
