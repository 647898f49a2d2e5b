/**
 * Generates file names taking artist and title names and dropping all 
 * characters other than letters and digits.
 */
public abstract class FileNameGenerator
{
    /**
     * Generates a pseudo-valid file name based upon the artist and title.
     */
    public String buildFileName(String fileName, final String artist, final String title)
    {
    	// No room is reserved for extra characters.
    	return makeFileName(fileName, artist, title, 0);
    }

    /**
     * Builds a file name from the given prefix followed by the letters and
     * digits of "artist - title", truncated so that maxExtraChars more 
     * characters fit into the maximum length, with the extension ".sdc".
     */
    public final String makeFileName(String fileName, final String artist, final String title, int maxExtraChars)
    {
        // A null artist or title is appended as "null", whose letters pass the filter.
        String normalizedFileName = new StringBuffer().append(artist)
            		.append(" - ").append(title).toString();
        
    	StringBuffer validName = new StringBuffer(fileName);        

    	for (int i = 0; i < normalizedFileName.length(); i++)
        {
        	char ch = normalizedFileName.charAt(i);

        	// Only ASCII letters and digits are kept: prefix "x", artist "AC/DC" and title "Go!"
        	// give "xACDCGo.sdc".
        	if ((ch >= 'a' && ch <= 'z') 
        			|| (ch >= 'A' && ch <= 'Z')
        			|| (ch >= '0' && ch <= '9'))
        	{
        		validName.append(ch);
        	}
        }
        
        String ret = validName.toString();

        // Example: getMaxLength() 32 and maxExtraChars 3 give a limit of 25, so the name is at
        // most 29 characters and 3 more still fit. The prefix counts toward the limit and is cut
        // too if it is longer.
        int lenLimit = getMaxLength() - ".sdc".length() - maxExtraChars;
        if (ret.length() > lenLimit)
        {
        	ret = ret.substring(0, lenLimit);
        }
        
        ret = new StringBuffer().append(ret).append(".sdc").toString();
        
        return ret;
    }
    
    /**
     * Returns the base name of the file (without numbers or extensions).
     */ 
	public abstract String getBaseName();
    
    /**
     * Returns the maximum number of characters accepted in a file system path component. 
     */
    public abstract int getMaxLength();
	
	/**
	 * Formats the given number as a file extension.
	 */ 
	public abstract String formatName(long record, int size);
    
    /**
     * Normalizes the file name if possible.
     */
    public String normalize(String text)
    { 
        return text;
    }
}
