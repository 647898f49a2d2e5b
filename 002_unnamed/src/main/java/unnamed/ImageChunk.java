package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageChunk extends Chunk {
   public Image image = null;
   public int offset;
   public int dataLength;

   public ImageChunk(int dataStart)
         throws IOException {
      super(10, dataStart);
      readImage(dataStart, false);
   }

   private void readImage(int dataStart, boolean read) throws IOException {
      this.timestamp = BufferPool.readInt(dataStart);
      this.bytesRead += 4;
      this.dataLength = BufferPool.readInt(dataStart);
      this.bytesRead += 4;
      // bytesRead counts the image bytes even if decoding fails below.
      this.bytesRead += this.dataLength;
      if (!read) {
         try {
            this.offset = BufferPool.get(dataStart).position;
            // The position moves past the image data before decoding, so a failed decode leaves
            // the buffer after this chunk with image still null.
            BufferPool.get(dataStart).position += this.dataLength;
            this.image = Image.createImage(BufferPool.get(dataStart).data, this.offset, this.dataLength);
         } catch (Exception ex) {
         }
      }
   }

   public final void clearImage() {
      this.image = null;
   }
}
