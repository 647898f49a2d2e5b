package unnamed;

import java.io.IOException;

/**
 * Type-1 chunk read for the MSP tag: the tag byte only. DataThread forwards it to no queue.
 */
public final class MspChunk extends Chunk {

    public MspChunk(int dataBuffer) throws IOException {
        super(1, dataBuffer);
    }
}
