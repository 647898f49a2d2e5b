/*
 * End-of-stream chunk of type 6, read from a pool block or built without one.
 */
package unnamed;

import java.io.IOException;

public final class EotChunk extends Chunk
{
  public EotChunk( int block )
    throws IOException
  {
    super( 6, block );
  }

  public EotChunk()
  {
    super( 6 );
  }
}
