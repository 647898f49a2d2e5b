package unnamed;

import java.io.IOException;

/**
 * Chunk holding a range given by two integers read from the buffer.
 */
public final class RangeChunk extends Chunk {
    /** Start of the range. */
    public int start;
    /** End of the range. */
    public int end;


    /**
     * Type 5 chunk: the tag byte, then start and end as two ints, so bytesRead ends at 9.
     */
    public RangeChunk(int dataBuffer) throws IOException {
        super(5, dataBuffer);
		
        start = BufferPool.readInt(dataBuffer);
        end = BufferPool.readInt(dataBuffer);

        bytesRead += 8;
    }
}
