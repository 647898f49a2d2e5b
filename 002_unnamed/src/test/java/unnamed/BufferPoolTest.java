package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The pool's buffers are found by the ids next() hands out, also after the pool is made again. */
public class BufferPoolTest {

    @Test
    public void nextGivesTheNewPoolsBuffers() throws Exception {
        BufferPool.create();
        BufferPool.create();
        assertSame(BufferPool.pool[1], BufferPool.get(BufferPool.next()));
        assertSame(BufferPool.pool[0], BufferPool.get(BufferPool.next()));
    }
}
