/*
 * Parses a type-4 chunk: after the base type byte come a 4-byte timestamp, a 4-byte length and the
 * payload. The payload is skipped in the pooled buffer and copied into data only when the app is
 * unlicensed.
 */
package unnamed;

import java.io.IOException;

public final class SampleChunk extends Chunk {
    public byte[] data = null;
    public int length;
    public int offset;

    public SampleChunk(int dataBuffer) throws IOException {
        super(4, dataBuffer);
        timestamp = BufferPool.readInt(dataBuffer);
        bytesRead += 4;

        length = BufferPool.readInt(dataBuffer);
        bytesRead += 4;

        byte[] source;
        int available;
        try {
            source = BufferPool.get(dataBuffer).data;
            available = source.length - BufferPool.get(dataBuffer).position;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        // Rejects a negative length or one running past the buffer's end, so the position advance
        // below stays within the array.
        if (length < 0 || length > available) {
            throw new IOException("Invalid sample length: " + length);
        }

        try {
            offset = BufferPool.get(dataBuffer).position;
            BufferPool.get(dataBuffer).position += length;
            if(!AppStrings.licensed){
                data = new byte[length];
                System.arraycopy(BufferPool.get(dataBuffer).data, offset, data, 0, length);
            }
        } catch (Exception e) {
        }

        // bytesRead ends at 9 + length: one type byte, two ints and the payload.
        bytesRead += length;
    }

    public final void clear() {
        data = null;
    }

}
