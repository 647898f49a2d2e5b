/**
 * File names for downloads on a phone low on memory: shorter names, numbered in base 36.
 */
public final class VideoScanner extends TextScanner {
    public int getMaxLength() {
        return 32;
    }

    public String formatName(long record, int size) {
        StringBuffer s = new StringBuffer(Long.toString(record, 36));
        while (s.length() < size) s.insert(0, '0');
        return s.toString();
    }
}
