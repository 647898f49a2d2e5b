/*
 * Stand-in for the device's JSR-135 (MMAPI) media engine: reads a clip's duration from its header
 * (MP4/3GP "mvhd", RIFF WAVE, AMR), in microseconds, or Player.TIME_UNKNOWN.
 */
package javax.microedition.media;

final class MediaLength {

    private static final int[] AMR_FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    private MediaLength() {
    }

    static long of(byte[] d) {
        if (d.length > 12 && tag(d, 0, "RIFF") && tag(d, 8, "WAVE")) {
            return wave(d);
        }
        if (d.length > 6 && tag(d, 0, "#!AMR\n")) {
            return amr(d);
        }
        return mp4(d, 0, d.length);
    }

    /** Walks the boxes of [from, to) and the "moov" box inside for "mvhd". */
    private static long mp4(byte[] d, int from, int to) {
        for (int at = from; at + 8 <= to; ) {
            long size = int32(d, at);
            if (size < 8 || at + size > to) {
                return Player.TIME_UNKNOWN;
            }
            if (tag(d, at + 4, "moov")) {
                return mp4(d, at + 8, (int) (at + size));
            }
            if (tag(d, at + 4, "mvhd") && size >= 32) {
                int version = d[at + 8];
                long scale = version == 1 ? int32(d, at + 28) : int32(d, at + 20);
                long length = version == 1 ? (int32(d, at + 32) << 32) | int32(d, at + 36) : int32(d, at + 24);
                return scale > 0 ? length * 1000000 / scale : Player.TIME_UNKNOWN;
            }
            at += size;
        }
        return Player.TIME_UNKNOWN;
    }

    private static long wave(byte[] d) {
        long byteRate = 0;
        for (int at = 12; at + 8 <= d.length; ) {
            long size = le32(d, at + 4);
            if (tag(d, at, "fmt ") && at + 20 <= d.length) {
                byteRate = le32(d, at + 16);
            } else if (tag(d, at, "data")) {
                long bytes = Math.min(size, d.length - at - 8);
                return byteRate > 0 ? bytes * 1000000 / byteRate : Player.TIME_UNKNOWN;
            }
            at += 8 + size + (size & 1);
        }
        return Player.TIME_UNKNOWN;
    }

    /** AMR narrow-band: 20 ms a frame; the frame type gives each frame's size. */
    private static long amr(byte[] d) {
        long frames = 0;
        for (int at = 6; at < d.length; frames++) {
            at += AMR_FRAME_BYTES[(d[at] >> 3) & 15];
        }
        return frames * 20000;
    }

    private static boolean tag(byte[] d, int at, String tag) {
        for (int i = 0; i < tag.length(); i++) {
            if (at + i >= d.length || d[at + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static long int32(byte[] d, int at) {
        return ((d[at] & 0xffL) << 24) | ((d[at + 1] & 0xff) << 16) | ((d[at + 2] & 0xff) << 8) | (d[at + 3] & 0xff);
    }

    private static long le32(byte[] d, int at) {
        return ((d[at + 3] & 0xffL) << 24) | ((d[at + 2] & 0xff) << 16) | ((d[at + 1] & 0xff) << 8) | (d[at] & 0xff);
    }
}
