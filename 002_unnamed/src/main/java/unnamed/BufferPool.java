/*
 * Keeps two fixed-size byte buffers, each with its own read position, reached by id through static
 * methods and static state. create allocates both at AppStrings.bufferSize and returns the first.
 * next switches poolIndex to the other buffer, rewinds that buffer's position to 0 and returns its
 * id. The read methods take that id, read at the buffer's position and advance it, so successive
 * reads walk forward through the data.
 */
package unnamed;

public final class BufferPool {

    /**
     * Next offset to read from data. Each read method advances it by the number of bytes it
     * consumed.
     */
    public int position = 0;
    public byte data[];
    /**
     * Set from createdCount, which create resets to 0 just before building the pool, so id matches
     * the buffer's index in pool and get(id) returns it.
     */
    public int id;
    /**
     * Stays null until create runs. get reports any read before then as an Exception.
     */
    public static BufferPool pool[] = null;
    /**
     * Index most recently handed out by next. Because it starts at 0, the first next() call after
     * loading picks buffer 1.
     */
    public static int poolIndex = 0;
    public static int createdCount = 0;


    private BufferPool(int maxBufferLen) {
        id = createdCount++;

        try {
            data = new byte[maxBufferLen];
        } catch (Exception exception) {
        }
    }

    public static BufferPool create() {
        // Any previous pool is replaced, and its ids start again at 0.
        System.gc();

        pool = new BufferPool[2];
        createdCount = 0;

        for (int index = 0; index < 2; index++) {
            pool[index] = new BufferPool(AppStrings.bufferSize);
        }

        return pool[0];
    }

    public static int next() throws Exception {
        BufferPool buffer;
        // Alternates between the two buffers: from 0 it goes to 1, and from 1 back to 0.
        poolIndex++;

        if (poolIndex >= 2) {
            poolIndex = 0;
        }

        (buffer = pool[poolIndex]).position = 0;

        return buffer.id;
    }

    public static BufferPool get(int i) throws Exception {
        try {
            return pool[i];
        } catch (Exception exception) {
            // A bad index, or a pool that is not yet built, becomes one checked Exception that
            // names the requested id.
            throw new Exception("Can't get buffer: " + i);
        }
    }


    public static byte readByte(int i) {
        int j = 0;

        try {
            // On any failure, such as reading past the end, 0 is returned and position is not
            // moved.
            j = get(i).data[get(i).position];
            get(i).position += 1;
        } catch (Exception exception) {
            return 0;
        }

        return (byte) j;
    }

    public static void readBytes(int i, byte dest[], int offset, int length) {
        try {
            // If the copy fails, nothing is reported and position keeps its old value.
            System.arraycopy(get(i).data, get(i).position, dest, offset, length);
            get(i).position += length;
        } catch (Exception exception) {
        }
    }

    public static int readInt(int i) {
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        try {
            // All four bytes are read before position moves, so a read that runs off the end
            // returns 0 and leaves position unchanged.
            j = get(i).data[get(i).position];
            k = get(i).data[get(i).position + 1];
            l = get(i).data[get(i).position + 2];
            i1 = get(i).data[get(i).position + 3];
            get(i).position += 4;
        } catch (Exception exception) {
            return 0;
        }
        // Big-endian assembly: bytes 12 34 56 78 give 0x12345678. Masking with 0xff stops negative
        // bytes from sign-extending into the higher bits.
        return (j & 0xff) << 24 | (k & 0xff) << 16 | (l & 0xff) << 8 | i1
                & 0xff;
    }
}
