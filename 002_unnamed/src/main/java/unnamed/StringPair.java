/*
 * Holds a key and a value string, copying each into a new String on construction and on every get.
 */
package unnamed;

public final class StringPair {
    private String key;
    private String value;

    public StringPair(String s1, String s2) {
        key = new String(s1);
        value = new String(s2);
    }

    public final String getKey() {
        return new String(key);
    }

    public final String getValue() {
        return new String(value);
    }
}
