package unnamed;

import java.io.IOException;

public class Chunk extends Message {
	public int type = 0;
	public int position;
	public int seqNum = 0;
	public int bytesRead = 0;
    public long timestamp = 0;
    public Section section = null; // to tell which section is associated to this chunk



    /**
     * Constructs a new Chunk from the incoming buffer. This constructor also
     * reads one byte from the buffer and counts it as read.
     *
     * @param type        the type id of this chunk
     * @param dataBuffer  the data buffer number
     */
	public Chunk(int type, int dataBuffer) throws IOException {
		// Consumes one leading byte without checking it against type, so bytesRead starts at 1.
		this.type = type;
		BufferPool.readByte(dataBuffer);
		bytesRead += 1;
	}

    /**
     * Reads nothing, so bytesRead stays 0.
     */
    public Chunk(int type) {
        this.type = type;
    }
	
}
