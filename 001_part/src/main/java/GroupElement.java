/*
 * Groups box elements without arranging or painting anything itself. Its top and height are
 * recomputed from the children's extents each time they are read. Hiding sets the hidden flag in
 * the link state and asks each child to refresh its visibility. refresh passes that link state to
 * the page for update.
 */
import javax.microedition.lcdui.Graphics;

public final class GroupElement extends Container implements FlushableItem {
	public GroupElement(BasePage aPage, StyleSheet s, LinkState aState) {
		super(aPage, null, s, false/*aNoContentWrap*/, aState);
	}
	
	private void updateBounds() {
		// With no children the group collapses to an empty box at 0.
		if (children == null || children.size() == 0) {
			y = 0;
			height = 0;
			return;
		}
		
		// Starts from the first child and widens to the smallest top and the largest bottom; for
		// example, children spanning 10..30 and 25..60 give y 10 and height 50.
		BoxElement child = (BoxElement) this.children.elementAt(0);
		int aTop = child.getTop();
		int aBottom = aTop + child.getHeight();
		for (int i = 1; i < this.children.size(); i++) {
			child = (BoxElement) this.children.elementAt(i);
			int top = child.getTop();
			if (top < aTop) {
				aTop = top;
			}
			int bottom = top + child.getHeight();
			if (bottom > aBottom) {
				aBottom = bottom;
			}
		}
		
		this.y = aTop;
		this.height = aBottom - aTop;
	}

	public final int getHeight() {
		updateBounds();
		return height;
	}

	public final int getTop() {
		updateBounds();
		return y;
	}
	
	public final void setHidden(boolean aHidden) {
		getLinkState().hidden = aHidden;
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				BoxElement child = (BoxElement) children.elementAt(i);
				child.refreshVisibility();
			}
		}
	}

	public final boolean isHidden() {
		return getLinkState().hidden;
	}

	public final void arrange(LayoutContext c) {
		// Do nothing
	}

	public final void paint(Graphics g, PaintContext paintContext) {
		// Do nothing
	}

	public final void refresh() {
		page.update(getLinkState());
	}
}
