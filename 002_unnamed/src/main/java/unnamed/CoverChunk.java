/*
 * Parses a type-11 chunk from a pool block: a timestamp, a byte length, then that many bytes
 * decoded in place as an image.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class CoverChunk extends Chunk
{
  public Image image = null;
  public int dataLength;
  public int imageOffset;

  public CoverChunk( int currentBlock )
    throws IOException
  {
    super( 11, currentBlock );

    parseImage( currentBlock, false );
  }

  private void parseImage( int currentBlock, boolean hold )
    throws IOException
  {
    timestamp = BufferPool.readInt( currentBlock );

    bytesRead += 4;

    dataLength = BufferPool.readInt( currentBlock );

    bytesRead += 4;

    bytesRead += dataLength;

    if ( hold == false )
    {
      try
      {
        // The block position moves past the image bytes before decoding, so a failed decode leaves
        // image null but the next chunk still starts in the right place.
        imageOffset = BufferPool.get( currentBlock ).position;

        BufferPool.get( currentBlock ).position += dataLength;

        image = Image.createImage( BufferPool.get( currentBlock ).data, imageOffset, dataLength );
      }
      catch ( Exception e )
      {
      }
    }
  }

  public final void clearImage()
  {
    image = null;
  }
}
