/*
 * Reads a block header holding a timestamp and a length, then skips the payload by moving the
 * buffer position forward without reading it. bytesRead counts the 8 header bytes plus the
 * payload, and a negative length raises IOException.
 */
package unnamed;

import java.io.IOException;

public final class PlainBlock extends Chunk
{
	public PlainBlock (int handle) throws IOException
	{
		super(0, handle);
		
		this.timestamp = BufferPool.readInt(handle);
		this.bytesRead += 4;
		int length = BufferPool.readInt(handle);
		this.bytesRead += 4;
		
		if (length < 0)
		{
			throw new IOException("invalid block length: " + length);
		}
		
		// skip over the payload
		try
		{
			BufferPool.get(handle).position += length;
		}
		catch(Exception e) {}
		
		this.bytesRead += length;
	}
}
