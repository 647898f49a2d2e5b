/*
 * A chunk carrying a timestamp, a byte length and that many image bytes, decoded into an Image
 * straight from the pooled buffer.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LogoChunk extends Chunk {
   public Image image = null;
   public int offset;
   public int dataLength;

   public LogoChunk(int dataBuffer)
         throws IOException {
      super(10, dataBuffer);
      readImage(dataBuffer, false);
   }

   private void readImage(int dataBuffer, boolean read) throws IOException {
      this.timestamp = BufferPool.readInt(dataBuffer);
      this.bytesRead += 4;
      this.dataLength = BufferPool.readInt(dataBuffer);
      this.bytesRead += 4;
      // Counts the image bytes up front, so bytesRead covers the whole chunk even when decoding is
      // skipped or fails.
      this.bytesRead += this.dataLength;
      if (!read) {
         try {
            this.offset = BufferPool.get(dataBuffer).position;
            // The position moves past the image before decoding, so a failed decode leaves image
            // null while the buffer stays aligned for the next read.
            BufferPool.get(dataBuffer).position += this.dataLength;
            this.image = Image.createImage(BufferPool.get(dataBuffer).data, this.offset, this.dataLength);
         } catch (Exception ex) {
         }
      }
   }

   public final void clearImage() {
      this.image = null;
   }
}
