package unnamed;

import java.io.IOException;

/* This class models a chunk of data read from a buffer.
 */
 
public final class DataBlock extends Chunk
{
	public int bufferId = 0;
	public int length;
	public int dataStart;
	
	public DataBlock (int handle) throws IOException
	{
		super(3, handle);
		this.bufferId = handle;
		
		readData(handle);
	}
	
	private void readData (int handle) throws IOException
	{
		this.timestamp = BufferPool.readInt(handle);
		this.bytesRead += 4;
		this.length = BufferPool.readInt(handle);
		this.bytesRead += 4;
		
		if (this.length < 0)
		{
			throw new IOException("invalid block length: " + this.length);
		}
		
		// remember where the payload starts, then skip over it
		try
		{
			this.dataStart = BufferPool.get(handle).position;
			BufferPool.get(handle).position += this.length;
		}
		catch(Exception e) {}
		
		this.bytesRead += this.length;
	}
}
