/*
 * Stand-in for the radio service's content database: reads the radio stand-in's catalogue
 * (stubserver/radio/catalogue.txt on the classpath, or the file named by the system property
 * radio.catalogue) and its media and image files (stubserver/radio/media, .../images).
 * The format is described at the top of catalogue.txt.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RadioCatalogue {

    /** One "[kind id]" block. */
    static final class Block {
        final String kind;
        final String id;
        final Map<String, String> values = new LinkedHashMap<String, String>();

        Block(String kind, String id) {
            this.kind = kind;
            this.id = id;
        }

        String get(String key) {
            return values.get(key);
        }

        /** The value for the client's language ("key.fr"), else the plain one, else def. */
        String text(String key, String lang, String def) {
            String v = values.get(key + "." + lang);
            if (v == null) {
                v = values.get(key);
            }
            return v == null ? def : v;
        }

        int number(String key, int def) {
            String v = values.get(key);
            try {
                return v == null ? def : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean yes(String key) {
            return "yes".equals(values.get(key));
        }

        List<String> list(String key) {
            List<String> out = new ArrayList<String>();
            String v = values.get(key);
            if (v != null) {
                for (String s : v.split(",")) {
                    if (s.trim().length() > 0) {
                        out.add(s.trim());
                    }
                }
            }
            return out;
        }
    }

    private final Map<String, Block> blocks = new LinkedHashMap<String, Block>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    static RadioCatalogue load() throws IOException {
        String path = System.getProperty("radio.catalogue");
        InputStream in = path != null ? new FileInputStream(path) : resource("catalogue.txt");
        return new RadioCatalogue(new String(readAll(in), StandardCharsets.UTF_8));
    }

    RadioCatalogue(String text) throws IOException {
        Block current = null;
        int lineNo = 0;
        for (String line : text.split("\n")) {
            lineNo++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] head = line.substring(1, line.length() - 1).trim().split("\\s+");
                current = new Block(head[0], head.length > 1 ? head[1] : head[0]);
                if (blocks.put(current.id, current) != null) {
                    throw new IOException("catalogue line " + lineNo + ": a second block " + current.id);
                }
            } else {
                int colon = line.indexOf(':');
                if (current == null || colon < 1) {
                    throw new IOException("catalogue line " + lineNo + ": " + line);
                }
                current.values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    Block block(String id) {
        return id == null ? null : blocks.get(id);
    }

    /** The bytes of media/NAME or images/NAME, read once. */
    synchronized byte[] file(String folder, String name) throws IOException {
        String key = folder + "/" + name;
        byte[] data = files.get(key);
        if (data == null) {
            InputStream in = resource(key);
            if (in == null) {
                throw new IOException("no radio file " + key);
            }
            data = readAll(in);
            files.put(key, data);
        }
        return data;
    }

    /** Playing time of an MP4 file in ms, from its movie header (mvhd); 0 if it has none. */
    static long durationMs(byte[] mp4) {
        for (int i = 4; i + 32 < mp4.length; i++) {
            if (mp4[i] == 'm' && mp4[i + 1] == 'v' && mp4[i + 2] == 'h' && mp4[i + 3] == 'd') {
                int p = i + 4;
                boolean v1 = mp4[p] == 1;
                p += 4 + (v1 ? 16 : 8);
                long scale = readInt(mp4, p, 4);
                long duration = readInt(mp4, p + 4, v1 ? 8 : 4);
                return scale > 0 ? duration * 1000 / scale : 0;
            }
        }
        return 0;
    }

    private static long readInt(byte[] b, int p, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[p + i] & 0xff);
        }
        return v;
    }

    private static InputStream resource(String name) {
        return RadioCatalogue.class.getResourceAsStream("/stubserver/radio/" + name);
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
