/**
 * An item with an on/off state (check box, radio button); the host shows it on a soft key.
 */
public interface ToggleItem {
    boolean isChecked();
}
