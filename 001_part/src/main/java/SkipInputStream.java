import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper class for input streams that need to know when 
 * they have been 'closed' explicitly by the application.
 * All <tt>read</tt> methods verify the closed state, and return -1
 * if <tt>close</tt> has been invoked.
 * All other method are passed through.
 */
public class SkipInputStream extends InputStream
{
    private InputStream m_stream;
    private byte[] m_tempBuffer;
    /**
     * Once set, reads return -1 and skip returns 0, while available, mark and reset still reach
     * the wrapped stream.
     */
    private boolean m_closed;
    /**
     * When true, skip reads the bytes instead of calling the wrapped stream's skip.
     */
    private boolean m_forceRead;
    
    private static boolean m_enabled = true;
    
    public SkipInputStream(InputStream stream, boolean forceRead)
    {
        m_tempBuffer = new byte[1];
        m_closed = false;
        m_stream = stream;
        m_forceRead = forceRead;
    }
    
    public static void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }
    
    public static boolean isEnabled()
    {
        return m_enabled;
    }
    
    public int read() throws IOException
    {
        // Single-byte reads go through the buffered read so the closed check applies. A byte 0xFF
        // comes back as 255, never -1.
        int num = read(m_tempBuffer, 0, 1);
        if (num < 1)
        {
            // 0 or -1
            return num;
        }

        // make byte value positive
        
        return m_tempBuffer[0] & 0xFF;
    }
    
    public int read(byte[] buf) throws IOException
    {
        // Goes through the three-argument read so the closed state is honoured.
        return read(buf, 0, buf.length);
    }
    
    public int read(byte[] buf, int offset, int len) throws IOException
    {
        if (m_closed)
        {
            return -1;
        }
        
        return m_stream.read(buf, offset, len);
    }
    
    public void close() throws IOException
    {
        // Closing twice closes the wrapped stream only once.
        if (!m_closed)
        {
            m_closed = true;                
            m_stream.close();
        }
    }

    public long skip(long n) throws IOException
    {
        if (m_closed || n == 0)
        {
            return 0;
        }
        
        // Reading through this wrapper, not the wrapped stream, keeps the closed check in effect.
        if (m_forceRead)
        {
            // read the desired number of bytes
            return skipByReading(this, n);
        }
                
        return m_stream.skip(n);
    }

    /**
     * Skips the given number of bytes by reading them. If there is 
     * an I/O error while reading, the exception is propagated up. 
     * This is useful when the input stream's skip operation doesn't 
     * behave correctly.
     * @param n bytes to skip
     * @return number of bytes skipped
     * @throws IOException thrown by source stream's read
     */  
    public static long skipByReading(InputStream stream, long n) throws IOException
    {
        long skipped = 0;
        
        byte[] tmp = new byte[512];
        
        while (skipped < n)
        {
            // At most 512 bytes are read per call, so skipping 1300 bytes takes reads of 512, 512
            // and 276. EOF ends the loop early, so the result can be less than n.
            int r = stream.read(tmp, 0, (int) Math.min(tmp.length, n - skipped));
            if (r < 0)
            {
                // EOF
                break;
            }
            
            skipped += r;
        }
        
        return skipped;
    }
    
    /** 
     * Skips till desired number of bytes are covered; fails if the
     * stream can't skip any further. 
     * @param stream
     * @param n number of bytes
     * @throws IOException thrown by source stream's skip, or when skip returns no progress
     */ 
    public static void skipFully(InputStream stream, long n) throws IOException
    {
        while (n > 0)
        {
            long skipped = stream.skip(n);
            // Unlike skipByReading, a skip with no progress, such as at end of stream, is an error
            // rather than a short count.
            if (skipped <= 0)
            {
                throw new IOException("skip error");
            }
            
            n -= skipped;
        }
    }
    
    public int available() throws IOException
    {
        return m_stream.available();
    }

    public void mark(int readLimit)
    {
        m_stream.mark(readLimit);
    }

    public void reset() throws IOException
    {
        m_stream.reset();
    }
    
    public boolean markSupported()
    {
        return m_stream.markSupported();
    }
}
