/*
 * Stand-in for the device's JSR-135 (MMAPI) media engine: javax.microedition.media.Manager.
 * MicroEmulator 2.0.4's Manager returns null for URL players and refuses video/mp4; this one makes
 * players that read their input, report their events and run for the media's duration, without sound.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    private Manager() {
    }

    /** A player for a stream locator; the device streams rtsp:// only. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("null locator");
        }
        if (!locator.toLowerCase().startsWith("rtsp://")) {
            throw new MediaException("unsupported protocol: " + locator);
        }
        return new StandInPlayer(locator, null, "video/mp4");
    }

    /** A player for media held in a stream of the given content type (audio/* or video/*). */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("null stream");
        }
        if (type == null || !(type.startsWith("audio/") || type.startsWith("video/"))) {
            throw new MediaException("unsupported content type: " + type);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new StandInPlayer(null, out.toByteArray(), type);
    }
}
