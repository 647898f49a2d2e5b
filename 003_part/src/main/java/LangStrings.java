/*
 * Reads localized strings from the /im.lng resource on demand and caches them in two arrays.
 * openStream checks a header, skips to the table block chosen by langIndex, reads entry id and
 * offset pairs and marks the start of the string data. loadStrings reads either the first 119 UI
 * strings or, after finding langId among the entries, 99 data strings, then closeStream rewinds to
 * that mark for the next read. getFormattedString serves ids below 1000 from the UI array and ids
 * from 1000 up from the data array, reloading the latter whenever langId changes, and replaces %1,
 * %2 and so on with arguments.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LangStrings {

    /**
     * Used only as a class handle for getResourceAsStream.
     */
    private static String[] locales = {
        "en_US,fr_CA"
    };

    /**
     * Selects the table block openStream reads; negative config values become 0.
     */
    private static int langIndex = readLangIndex();

    /**
     * Shared resource stream; once opened it is left at the start of the string data for reuse.
     */
    private static DataInputStream stream = null;

    private static int langId = 0;

    /**
     * langId that dataStrings was last loaded for; -1 forces a load on the next data lookup.
     */
    private static int cachedLangId = -1;

    private static String[] uiStrings = null;

    private static String[] dataStrings = null;

    /**
     * Absolute byte position where string data begins; data offsets in entryOffsets are absolute
     * too.
     */
    private static int tableLength;

    private static byte[] entryIds;

    private static int[] entryOffsets;

    private LangStrings() {
        
    }

    private static String replaceFirst(String source, String marker, String replacement) {
        String result;
        int idx = source.indexOf(marker);
        // Replaces only the first occurrence; without the marker the source comes back unchanged.
        if (idx >= 0) {
            result = new StringBuffer().append(source.substring(0, idx)).append(replacement).append(source.substring(idx + marker.length())).toString();
        } else {
            result =  source;
        }
        return result;
    }

    private static String substituteArgs(String template, String[] args) {
        // args[k] fills %(k+1), from %1 upward; "%1 to %2" with {"A", "B"} gives "A to B", and
        // null args leave the template as is.
        if (args != null) {
            int k = 0;
            while (k < args.length) {
                template = replaceFirst(template, new StringBuffer().append("%").append(k + 1).toString(), args[k]);
                k++;
            }
        }
        return template;
    }

    private static int readLangIndex() {
        return Math.max(Config.getInt((short)33), 0);
    }

    private static DataInputStream openStream() throws IOException {
        DataInputStream dataInputStream;
        InputStream res;
        // Parses the header only when no stream is open; an open stream is returned where it
        // stands.
        if (stream == null && (res = locales.getClass().getResourceAsStream("/im.lng")) != null) {
            stream = new DataInputStream(res);
            int bytesRead = 0;
            byte version = stream.readByte();
            short magic1 = stream.readShort();
            short magic2 = stream.readShort();
            bytesRead += 5;
            if (version == 1 && magic1 == 119 && magic2 == 99) {
                byte uiCount = stream.readByte();
                byte langCount = stream.readByte();
                bytesRead += 2;
                // Each block is a 4-byte int plus uiCount 5-byte entries, and langOffset is
                // langIndex capped at langCount; uiCount 3 gives 19-byte blocks, so langIndex 2
                // skips 38 bytes and bytesRead becomes 45.
                int skipSize = (4 + uiCount * 5);
                int langOffset = 0;
                while (langOffset < langCount && langOffset != langIndex) {
                    ++langOffset;
                }
                if (langOffset > 0) {
                    stream.skip(skipSize * langOffset);
                    bytesRead = 7 + skipSize * langOffset;
                }
                tableLength = stream.readInt();
                bytesRead += 4;
                entryIds = new byte[uiCount];
                entryOffsets = new int[uiCount];
                for (int i = 0; i < uiCount; ++i) {
                    entryIds[i] = stream.readByte();
                    entryOffsets[i] = stream.readInt();
                    bytesRead += 5;
                }
                // Moves to absolute position tableLength, where the UI strings start.
                int skip = tableLength - bytesRead;
                if (skip > 0) {
                    stream.skip(skip);
                }
                // Marks the data start so closeStream(false) can rewind here instead of reopening
                // and re-parsing.
                if (stream.markSupported()) {
                    stream.mark(8388607);
                }
            }
        }
        dataInputStream = stream;
        if (stream == null) {
            throw new IOException("lng");
        }
        return dataInputStream;
        
    }

    /**
     * byError true always closes and nulls the stream so the next openStream re-parses; a failed
     * reset also falls through to closing.
     */
    private static void closeStream(boolean byError) {
        if (stream != null) {
            try {
                // rewind to the marked position when possible instead of closing
                if (!byError && stream.markSupported()) {
                    try {
                        stream.reset();
                        return;
                    } catch (IOException ie) {
                        
                    }
                }
                stream.close();
            } catch (IOException ie) {
                
            }
            stream = null;
        }
    }

    /**
     * Index -2 fills a whole array, -1 skips that part, and any other index returns just that
     * string. "NoLang" comes back when nothing matches or an exception is swallowed.
     */
    private static String loadStrings(int uiIndex, int dataIndex) {
        String result = "NoLang";
        if (uiIndex == -2) {
            uiStrings = new String[119];
        }
        if (dataIndex == -2) {
            dataStrings = new String[99];
        }
        try {
            DataInputStream dataInputStream = openStream();
            String string;
            if (uiIndex != -1) {
                int i = 0;
                while (i < 119) {
                    string = dataInputStream.readUTF();
                    if (uiIndex == -2) {
                        uiStrings[i] = string;
                    } else if (uiIndex == i) {
                        result = string;
                        break;
                    }
                    ++i;
                }
            }
            if (dataIndex != -1) {
                int i = 0;
                int dataOffset = 0;
                int j = 0;
                while (j < entryIds.length) {
                    if (langId == entryIds[j]) {
                        dataOffset = entryOffsets[j];
                        i = 1;
                        break;
                    }
                    ++j;
                }
                if (i != 0) {
                    // The skip is relative to tableLength, which is where the stream sits here
                    // because the callers never read UI strings in the same pass.
                    dataInputStream.skipBytes(dataOffset - tableLength);
                    i = 0;
                    while (i < 99) {
                        string = dataInputStream.readUTF();
                        if (dataIndex == -2) {
                            dataStrings[i] = string;
                        } else if (dataIndex == i) {
                            result = string;
                            break;
                        }
                        ++i;
                    }
                }
            }
            
            // Rewinds a successfully read stream for the next load.
            closeStream(false);
            
        } catch (Exception e) {
            
        }
        return result;
    }

    public static final void setLanguage(int index) {
        // Only changes langId; the next data-string lookup sees it differ from cachedLangId and
        // reloads.
        langId = index;
        TextUtils.applyTheme(langId);
    }

    public static final int getLanguage() {
        return langId;
    }

    public synchronized static final void reload() {
        int value = Config.getInt((short)33);
        // A negative setting keeps the current language and caches; otherwise everything is
        // reparsed. Commands, quick texts and emoticons are rebuilt either way.
        if (value >= 0) {
            langIndex = value;
            closeStream(true);
            dataStrings = null;
            uiStrings = null;
            cachedLangId = -1;
        }
        CommandMenu.resetCommands();
        CommandMenu.initCommands();
        // The quick texts are UI strings 53 through 62, which load the UI array if it was just
        // cleared.
        Config.setQuickTexts(new String[]{getString(53), getString(54), getString(55), getString(56), getString(57), getString(58), getString(59), getString(60), getString(61), getString(62)});
        TextUtils.loadEmoticons();
    }

    public synchronized static final String getString(int resourceId) {
        return getFormattedString(resourceId, null);
    }

    public synchronized static final String getFormattedString(int resourceId, String[] args) {
        String result = null;
        String string;
        // Ids from 1000 index dataStrings at id - 1000, e.g. 1041 reads entry 41; UI strings load
        // once and stay until reload. A missing string yields "NoLang".
        if (resourceId >= 1000) {
            if (langId != cachedLangId) {
                cachedLangId = langId;
                loadStrings(-1, -2);
            }
            string = dataStrings[resourceId - 1000];
        } else {
            if (uiStrings == null) {
                loadStrings(-2, -1);
            }
            string = uiStrings[resourceId];
        }
        String result_clone;
        if (string != null) {
            result_clone = substituteArgs(string, args);
        } else {
            result_clone = "NoLang";
        }
        return result_clone;
    }
}
