/*
 * Message that carries one public int, set by a constructor or directly.
 */
package unnamed;

/**
 * Holds an integer value.
 */
public final class IntValue extends Message {
    public IntValue() {
        super();
    }

    public IntValue(int value) {
        this.value = value;
    }

    public int value;
}
