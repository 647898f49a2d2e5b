/*
 * Stand-in for the device's JSR-135 (MMAPI) media engine: javax.microedition.media.Player.
 * close() is also called by MicroEmulator when a MIDlet ends.
 */
package javax.microedition.media;

public interface Player extends Controllable {

    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;
    long TIME_UNKNOWN = -1;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    int getState();

    long getDuration();

    long getMediaTime();

    long setMediaTime(long now) throws MediaException;

    void addPlayerListener(PlayerListener listener);

    void removePlayerListener(PlayerListener listener);
}
