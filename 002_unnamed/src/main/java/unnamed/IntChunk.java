package unnamed;

import java.io.IOException;

public final class IntChunk extends Chunk {
   public int value = 0;

   public IntChunk(int dataStart) throws IOException {
      super(8, dataStart);

      // The payload is one 4-byte int, so bytesRead grows by four.
      this.value = BufferPool.readInt(dataStart);
      this.bytesRead += 4;
   }
}
