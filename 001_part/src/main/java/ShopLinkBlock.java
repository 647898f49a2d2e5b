/**
 * This class represents the blocks with the Shop Links
 */
public final class ShopLinkBlock extends MediaSource {
	public ShopLinkBlock() {
		super("pl.shopLink", true, 12); //$NON-NLS-1$
	}

	/**
	 * Always false: this block is never inline-only.
	 */
	public final boolean isInlineOnly() {
		return false;
	}
}
