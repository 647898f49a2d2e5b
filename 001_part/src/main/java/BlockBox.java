/**
 * A block-level box (div, p, a list item, an option).
 */
public class BlockBox extends Container {
    /** false for boxes that stand for an element of their own */
    public boolean m_anonymous;

    public BlockBox(BasePage page, BoxElement parent, StyleSheet style, boolean noContentWrap, BoxState state) {
        super(page, parent, style, noContentWrap, state);
    }

    public int getLeftInset() {
        return borderLeft + padding;
    }

    public int getRightInset() {
        return borderRight + style.padding[1];
    }

    public int getTopInset() {
        return borderTop + paddingTop;
    }

    public int getBottomInset() {
        return borderBottom + paddingBottom;
    }

    /** The focus state the block's controls share. */
    public ActiveBox getTextStyle() {
        return state instanceof ActiveBox ? (ActiveBox) state : null;
    }
}
