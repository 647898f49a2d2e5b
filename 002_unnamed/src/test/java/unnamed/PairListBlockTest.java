/*
 * Checks that a PairListBlock read from a pooled buffer keeps each key|value line of its body as a
 * StringPair and passes over lines without '|'.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;

import org.junit.Test;

/** An ATR block's key|value lines; a line without '|' is passed over. */
public class PairListBlockTest {

    /**
     * Replaces the pool with one buffer made through the non-public int constructor with 256,
     * writes the body into it, and joins the parsed pairs as key=value;.
     */
    private static String parse(String lines) throws Exception {
        Constructor<BufferPool> buffer = BufferPool.class.getDeclaredConstructor(int.class);
        buffer.setAccessible(true);
        BufferPool.pool = new BufferPool[] {buffer.newInstance(256)};
        byte[] body = lines.getBytes();
        byte[] data = BufferPool.pool[0].data;
        // The body length sits in one byte at offset 8 and the text starts at offset 9. The
        // longest body here is 33 bytes, so the byte cast keeps it exact.
        data[8] = (byte) body.length; // tag byte, timestamp, length, then the lines
        System.arraycopy(body, 0, data, 9, body.length);
        StringBuilder s = new StringBuilder();
        for (Object o : new PairListBlock(0).entries) {
            s.append(((StringPair) o).getKey()).append('=').append(((StringPair) o).getValue()).append(';');
        }
        return s.toString();
    }

    /**
     * The timeout makes a parse that never ends fail instead of hanging the build.
     */
    @Test(timeout = 5000)
    public void linesWithoutSeparator() throws Exception {
        assertEquals("title=Blue Hour;", parse("title|Blue Hour\nnote"));
        assertEquals("title=Blue Hour;artist=Ellis;", parse("title|Blue Hour\nnote\nartist|Ellis"));
    }
}
