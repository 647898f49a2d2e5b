/*
 * Supplies an input stream on request, which may fail with IOException.
 */
import java.io.IOException;
import java.io.InputStream;

public interface StreamSource {

  InputStream openStream() throws IOException;
}
