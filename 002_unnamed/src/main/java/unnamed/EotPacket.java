package unnamed;

import java.io.IOException;

/**
 * End-of-stream chunk, type 6. The no-argument form stands for a response with no body.
 */
public final class EotPacket extends Chunk
{
  public EotPacket( int block )
    throws IOException
  {
    super( 6, block );
  }

  public EotPacket()
  {
    super( 6 );
  }
}
