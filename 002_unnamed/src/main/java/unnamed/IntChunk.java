/*
 * A chunk holding one int read after the Chunk header, adding four to bytesRead.
 */
package unnamed;

import java.io.IOException;

public final class IntChunk extends Chunk {
   public int value = 0;

   public IntChunk(int dataBuffer) throws IOException {
      super(8, dataBuffer);

      this.value = BufferPool.readInt(dataBuffer);
      this.bytesRead += 4;
   }
}
