package unnamed;

/* This class is used to divide a string into smaller chunks.  It returns
 * empty strings if tokens are empty.
 */

public final class StringScanner
{
	public int position;
	public String text;
	public char delimiter;

	public StringScanner (String text, char delimiter)
	{
		this.text = text;
		this.delimiter = delimiter;
		this.position = 0;
	}
	
	public final String nextToken()
	{
		int i;
		String token = "";
		
		for (i = this.position ; i < this.text.length() ; i++)
		{
			this.position = i + 1;
			
			if (this.text.charAt(i) == this.delimiter)
			{
				break;
			}
			
			token += this.text.charAt(i);
		}
		
		return token;
	}
}
