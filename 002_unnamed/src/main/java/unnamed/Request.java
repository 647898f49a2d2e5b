package unnamed;

import java.io.IOException;

/**
 * Chunk built with 1 as its first argument.
 */
public final class Request extends Chunk {

    public Request(int i) throws IOException {
        super(1, i);
    }
}
