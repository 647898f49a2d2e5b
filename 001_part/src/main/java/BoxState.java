/**
 * The interactive state a box is drawn in: plain, inside a link, or a form control's focus.
 */
public abstract class BoxState {
    public LinkTarget getLink() {
        return null;
    }

    /** 0 the style for the current state, 1 link, 2 visited, 3 active (focused) */
    public abstract StyleSheet getStyle(int which);

    /**
     * The state a box takes when it stands for its container's own state. A state knows no other
     * one, so it answers itself and text inside a link block stays part of the link.
     */
    public BoxState getParent() {
        return this;
    }
}
