/**
 * File names for downloads: letters and digits of "artist - title", up to the file system's
 * name length, numbered in decimal when a name is taken.
 */
public class TextScanner extends FileNameGenerator {
    public String getBaseName() {
        return "track";
    }

    public int getMaxLength() {
        return 64;
    }

    public String formatName(long record, int size) {
        StringBuffer s = new StringBuffer(Long.toString(record));
        while (s.length() < size) s.insert(0, '0');
        return s.toString();
    }
}
