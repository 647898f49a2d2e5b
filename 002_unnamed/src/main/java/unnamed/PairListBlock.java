/*
 * Reads a block from the buffer pool identified by a handle. After an 8-byte header holding the
 * timestamp and payload length, the payload is text of newline-separated "key|value" lines, which
 * is split into a Vector of StringPair. bytesRead ends as 8 plus the payload length, so a caller
 * can tell how far the block reached.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class PairListBlock extends Chunk
{
	public Vector entries;
	public int length;
	
	public PairListBlock (int handle) throws IOException
	{
		super(2, handle);
		
		this.timestamp = BufferPool.readInt(handle);
		this.bytesRead += 4;
		this.length = BufferPool.readInt(handle);
		this.bytesRead += 4;
		
		if (this.length < 0)
		{
			throw new IOException("invalid block length: " + this.length);
		}
		
		try
		{
			BufferPool.get(handle);
		}
		catch (Exception e)
		{}
		
		// read bytes from the stream
		byte[] block = new byte[length];
		// Reads exactly the declared length; a length of zero gives an empty list.
		BufferPool.readBytes(handle, block, 0, block.length);
		
		this.bytesRead += this.length;
		
		// parse it into a Vector
		this.parseEntries(block);
	}
	
	/**
	 * Decodes with the platform default charset and splits only on '\n', so a '\r' stays at the
	 * end of a value. For example, "a|1\nb|2" gives ("a","1") and ("b","2").
	 */
	private final void parseEntries (byte[] block)
	{
		String string = new String(block);
		
		int p = 0;
		this.entries = new Vector();
		
		// each line holds a "key|value" pair
		while (p < string.length())
		{
			int sep = string.indexOf('|', p);
			int end = string.indexOf('\n', p);
			
			if (end == -1)
			{
				end = string.length();
			}
			
			// A line is skipped when it has no '|', starts with '|' (an empty key), or when the
			// next '|' lies beyond this line; a line like "a|" gives an empty value.
			if (sep != -1 && sep != p && sep < end)
			{
				int start = (sep + 1 <= end) ? sep + 1 : end;
				
				try
				{
					String key = string.substring(p, sep);
					String value = string.substring(start, end);
					this.entries.addElement(new StringPair (key, value));
				}
				catch (IndexOutOfBoundsException e)
				{
					if (GameCanvas.getDiagnosticsLevel() >= 1)
					{
						GameCanvas.showErrorAlert ("IndexOutOfBoundsException", e.toString());
					}
				}
			}
			
			p = end + 1;
		}
	}
}
