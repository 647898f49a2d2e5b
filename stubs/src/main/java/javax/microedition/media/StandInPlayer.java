/*
 * Stand-in for the device's JSR-135 (MMAPI) media engine: the players that Manager creates.
 * A player reads its input (the bytes it was given, or the session description of an rtsp:// stream,
 * asked for with RTSP DESCRIBE), reports STARTED (streams: BUFFERING_STARTED/STOPPED around it), runs
 * for the media's duration and reports END_OF_MEDIA. It plays no sound and draws no picture.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class StandInPlayer implements Player, Runnable {

    /** Play time of media whose length the player cannot read from it: bytes at 30 kbit/s. */
    private static final int UNKNOWN_BYTES_PER_SECOND = 3750;

    private final String locator;
    private byte[] data;
    private final String type;
    private final Vector listeners = new Vector();
    private final Vector events = new Vector();
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    /** Run time in ms: the duration, the byte-rate estimate, or -1 for a live stream. */
    private long runMs;
    /** Media time in ms reached when the player last stopped, and the clock when it last started. */
    private long playedMs;
    private long startedAt;
    private Thread clock;
    private Thread dispatcher;
    private final Volume volume = new Volume();
    private Video video;

    StandInPlayer(String locator, byte[] data, String type) {
        this.locator = locator;
        this.data = data;
        this.type = type;
        if (type.startsWith("video/")) {
            video = new Video();
        }
    }

    public synchronized void realize() throws MediaException {
        check();
        if (state != UNREALIZED) {
            return;
        }
        if (locator != null) {
            describe();
        } else {
            if (data.length == 0) {
                throw new MediaException("no media data");
            }
            duration = MediaLength.of(data);
            runMs = duration > 0 ? duration / 1000 : data.length * 1000L / UNKNOWN_BYTES_PER_SECOND;
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        if (locator != null) {
            post(PlayerListener.BUFFERING_STARTED, new Long(playedMs * 1000));
        }
        post(PlayerListener.STARTED, new Long(playedMs * 1000));
        if (locator != null) {
            post(PlayerListener.BUFFERING_STOPPED, new Long(playedMs * 1000));
        }
        clock = new Thread(this, "media clock");
        clock.start();
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state != STARTED) {
            return;
        }
        playedMs += System.currentTimeMillis() - startedAt;
        state = PREFETCHED;
        clock = null;
        notifyAll();
        post(PlayerListener.STOPPED, new Long(playedMs * 1000));
    }

    /** Back to REALIZED; a started player is stopped first. */
    public synchronized void deallocate() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        clock = null;
        data = null;
        notifyAll();
        post(PlayerListener.CLOSED, null);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        check();
        return duration;
    }

    /** Media time in microseconds. */
    public synchronized long getMediaTime() {
        check();
        long ms = playedMs + (state == STARTED ? System.currentTimeMillis() - startedAt : 0);
        return (runMs >= 0 ? Math.min(ms, runMs) : ms) * 1000;
    }

    /** Moves the media time (within the media); a started player goes on from there. */
    public synchronized long setMediaTime(long now) throws MediaException {
        check();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        long ms = Math.max(0, now / 1000);
        if (runMs >= 0) {
            ms = Math.min(ms, runMs);
        }
        playedMs = ms;
        startedAt = System.currentTimeMillis();
        notifyAll();
        return ms * 1000;
    }

    public void addPlayerListener(PlayerListener listener) {
        check();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        check();
        listeners.removeElement(listener);
    }

    public Control getControl(String controlType) {
        check();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        // A null controlType throws NullPointerException here in this stub, unlike MMAPI, where
        // getControl throws IllegalArgumentException for null.
        String name = controlType.indexOf('.') < 0 ? "javax.microedition.media.control." + controlType : controlType;
        if (name.equals("javax.microedition.media.control.VolumeControl")) {
            return volume;
        }
        if (name.equals("javax.microedition.media.control.VideoControl")) {
            return video;
        }
        return null;
    }

    /** The clock: ends the media after its run time, unless stopped or closed first. */
    public void run() {
        synchronized (this) {
            while (clock == Thread.currentThread()) {
                long left = runMs < 0 ? 0 : runMs - playedMs - (System.currentTimeMillis() - startedAt);
                if (runMs >= 0 && left <= 0) {
                    playedMs = runMs;
                    state = PREFETCHED;
                    clock = null;
                    post(PlayerListener.END_OF_MEDIA, new Long(playedMs * 1000));
                    return;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    /** Events go out in order on one thread, never on the caller's. */
    private void post(String event, Object eventData) {
        synchronized (events) {
            events.addElement(new Object[] {event, eventData});
            events.notifyAll();
            if (dispatcher == null) {
                dispatcher = new Thread(new Runnable() {
                    public void run() {
                        dispatch();
                    }
                }, "media events");
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
        }
    }

    private void dispatch() {
        while (true) {
            Object[] next;
            synchronized (events) {
                while (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                next = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            Object[] targets;
            synchronized (listeners) {
                targets = new Object[listeners.size()];
                listeners.copyInto(targets);
            }
            for (int i = 0; i < targets.length; i++) {
                ((PlayerListener) targets[i]).playerUpdate(this, (String) next[0], next[1]);
            }
            if (next[0] == PlayerListener.CLOSED) {
                return;
            }
        }
    }

    /**
     * Reads the stream's session description: RTSP DESCRIBE to the locator's host and port (554 by
     * default). Its a=range:npt=0-<end> gives the duration; without an end the stream is live.
     */
    private void describe() throws MediaException {
        String rest = locator.substring("rtsp://".length());
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        int colon = hostPort.indexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port = colon < 0 ? 554 : Integer.parseInt(hostPort.substring(colon + 1));
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            out.write(("DESCRIBE " + locator + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n\r\n")
                    .getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = line(in);
            int length = -1;
            for (String header; (header = line(in)).length() > 0; ) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            if (status.indexOf(" 200") < 0) {
                throw new MediaException("stream refused: " + status);
            }
            ByteArrayOutputStream sdp = new ByteArrayOutputStream();
            for (int i = 0, b; (length < 0 || i < length) && (b = in.read()) >= 0; i++) {
                sdp.write(b);
            }
            String text = new String(sdp.toByteArray(), "ISO-8859-1");
            int range = text.indexOf("a=range:npt=");
            runMs = -1;
            if (range >= 0) {
                int dash = text.indexOf('-', range);
                int end = dash;
                while (++end < text.length() && "0123456789.".indexOf(text.charAt(end)) >= 0) {
                }
                if (end > dash + 1) {
                    duration = (long) (Double.parseDouble(text.substring(dash + 1, end)) * 1000000);
                    runMs = duration / 1000;
                }
            }
        } catch (IOException e) {
            throw new MediaException("stream unavailable: " + e.getMessage());
        } catch (NumberFormatException e) {
            throw new MediaException("bad stream description");
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) {
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private final class Volume implements VolumeControl {
        private int level = 100;

        public int setLevel(int newLevel) {
            newLevel = Math.max(0, Math.min(100, newLevel));
            if (newLevel != level) {
                level = newLevel;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
            return level;
        }

        public int getLevel() {
            return level;
        }
    }

    private final class Video implements VideoControl {
        private int mode = -1;
        private boolean visible;

        public Object initDisplayMode(int newMode, Object arg) {
            if (mode != -1) {
                throw new IllegalStateException("display mode already set");
            }
            // The arg is ignored in this stub, unlike MMAPI, where USE_DIRECT_VIDEO needs a
            // javax.microedition.lcdui.Canvas and other arg values throw IllegalArgumentException.
            if (newMode != USE_GUI_PRIMITIVE && newMode != USE_DIRECT_VIDEO) {
                throw new IllegalArgumentException("display mode " + newMode);
            }
            mode = newMode;
            // Always null in this stub, unlike MMAPI, where USE_GUI_PRIMITIVE returns a GUI object
            // (an Item under LCDUI) and only USE_DIRECT_VIDEO returns null.
            return null;
        }

        public void setVisible(boolean show) {
            if (mode == -1) {
                throw new IllegalStateException("display mode not set");
            }
            visible = show;
        }
    }
}
