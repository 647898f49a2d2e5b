/*
 * Presents an array of input streams as one stream, reading each in turn and moving the shared
 * index on whenever the current one reports end of stream. Skipping goes through
 * SkipInputStream.skipByReading, or, when seekableSkip is set, asks the current stream to skip.
 * close closes every stream once.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream which concatenates several streams together logically.
 * 
 */
public final class ConcatInputStream extends InputStream {
	private byte[] singleByte = new byte[1];
	
	private InputStream[] streams = null;
	private int index = 0;
	private boolean seekableSkip;
	private boolean closed = false;
	
	public ConcatInputStream(InputStream[] streams, boolean seekableSkip) {
		this.streams = streams;
		this.seekableSkip = seekableSkip;
	}

	public final int read() throws IOException {
		// Reuses the one-byte buffer; a result below 1 is passed on unchanged, otherwise the byte
		// is masked into 0..255.
		int rd = read(singleByte);
		if (rd < 1) {
			return rd;
		} else {
			return singleByte[0] & 0xff;
		}
	}

	public final int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	public final int read(byte[] buf, int ofs, int len) throws IOException {
		if (closed || index == streams.length) {
			return -1;
		}
		
		int rd = streams[index].read(buf, ofs, len);
		if (rd > -1) {
			return rd;
		} else {
			// An exhausted stream is never revisited; the recursion tries the next one until data
			// arrives or the index reaches the end.
			index++;
			return read(buf, ofs, len);
		}
	}

	public final long skip(long n) throws IOException {
		if (!seekableSkip) {
			return SkipInputStream.skipByReading(
				this, n
			);
		}
		
		if (closed || index == streams.length || n <= 0) {
			return 0;
		}
		
		long skipped = streams[index].skip(n);
		if (skipped > 0) {
			return skipped;
		} else {
			// A zero or negative skip count from the current stream is taken to mean it is used
			// up, so the same request moves to the next stream.
			index++;
			return skip(n);
		}
	}

	public final void close() throws IOException {
		if (!closed) {
			closed = true;
			for (int i = 0; i < streams.length; ++i) {
				streams[i].close();
			}
		}
	}
}
