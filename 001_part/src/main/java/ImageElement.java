/*
 * An inline image box that asks the page to load its source, then sizes, scales and paints the
 * image once it arrives. setImage stores the loaded image. On failure it switches to a delegate
 * instead, either the supplied placeholder or a FallbackImage built from sourceUrl, and then
 * either requests a page layout or only redraws. layout derives the drawn size and keeps a scaled
 * copy; arrange and paint forward to the delegate when one is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An in-line image element.
 */
public final class ImageElement extends BoxElement {
	private String sourceKey;
	private String sourceUrl;
	private int fixedWidth;
	private int fixedHeight;
	private Image image;
	private Image scaledImage;
	private boolean broken = false; // true if the image cannot be displayed
	private int offsetX, offsetY; // offset (x, y) of the image relative to (left, top)
	private int drawWidth = -1, drawHeight = -1; // dimensions the image is drawn with
	private BoxElement fallbackElement;
	private BoxElement delegate;
	
	public ImageElement(BasePage aPage, BoxElement parent, StyleSheet s, boolean noContentWrap, BoxState aState, String src, String alt, int width, int height) {
		super(aPage, parent, s, noContentWrap, aState);
		// The alt argument is kept in sourceUrl and is used only as the content of the
		// FallbackImage when loading fails.
		this.sourceUrl = alt;
		this.fixedWidth = width;
		this.fixedHeight = height;
		loadSource(src);
	}

	public ImageElement(BasePage aPage, BoxElement parent, StyleSheet s, boolean noContentWrap, BoxState aState, String src, String alt, BoxElement placeholder) {
		this(aPage, parent, s, noContentWrap, aState, src, alt, -1, -1);
		this.fallbackElement = placeholder;
	}

	private void loadSource(String src) {
		if (src != null) {
			sourceKey = super.page.resolveUrl(src);
			super.page.loadImage(this, sourceKey, 0);
		}
	}

	public final void setImage(Image anImage, int contentType) {
		// Only content type 0 is treated as this element's image; anything else goes to the
		// superclass.
		if (contentType != 0) {
			// This was not the image, it was something else
			super.setImage(anImage, contentType);
			return;			
		}

		boolean reload = false;
		// Locks the same monitor as layout, arrange and paint, so those methods do not see image
		// and delegate change in the middle of a call.
		synchronized (this) {
			this.image = anImage;
			if (this.image == null) {
				broken = true;
				reload = true;
				if (fallbackElement != null) {
					// Use the supplied fallback element
					delegate = fallbackElement;
				} else if (sourceUrl != null) {
					// Show the alternative content if possible
					delegate = new FallbackImage(
						super.page, this, style,
						super.noContentWrap, state,
						sourceUrl
					);
				}
			} else {
				delegate = null;
				// A relayout is needed unless the new image already has the size last drawn; for
				// example, a 40x30 image after a 40x30 layout is painted directly, unscaled.
				if (drawWidth == -1 || drawHeight == -1 ||
					this.image.getWidth() != drawWidth ||
					this.image.getHeight() != drawHeight)
				{
					// Relayout to scale the image
					reload = true;
				} else {
					// The image is already scaled
					scaledImage = this.image;
				}
			}
		}

		if (reload) {
			super.page.requestLayout();
		} else {
			redraw();
		}
	}
	
	public synchronized final void layout(int x, int y, int w, int[] availableSpace) {
		super.layout(x, y, w, availableSpace);
		
		if (relativeTop == Integer.MIN_VALUE) {
			relativeTop = 0;
		}
		if (relativeLeft == Integer.MIN_VALUE) {
			relativeLeft = 0;
		}
		
		if (delegate != null) {
			delegate.layout(x, y, w, availableSpace);
			x = delegate.x;
			y = delegate.getTop();
			width = delegate.width;
			height = delegate.getHeight();
		} else {
			// Calculate layout
			int marginRight = getMarginRight();
			int marginLeft = getMarginLeft();
			int toFill = w - marginRight - marginLeft;
	
			drawWidth = fixedWidth;
			drawHeight = fixedHeight;
			
			// With noContentWrap set the style is not consulted, so only the fixed sizes or the
			// image's own size apply.
			if (!noContentWrap) {
				// Sizes given by the style
				if (drawWidth == -1) {
					drawWidth = style.resolveWidth(toFill);
				}
				if (drawHeight == -1) {
					drawHeight = style.resolveHeight(toFill);
				}
			}
	
			// With one side known, the other keeps the image's aspect ratio; for example, height
			// 50 on a 200x100 image gives width 50*200/100 = 100. Without an image a missing side
			// becomes 10.
			if (drawWidth == -1 && drawHeight == -1) {
				// Draw the image in normal size
				if (image != null) {
					drawWidth = image.getWidth();
					drawHeight = image.getHeight();
				} else {
					// Use default size: 10x10
					drawWidth = 10;
					drawHeight = 10;
				}
			} else if (drawWidth == -1) {
				// Scale proportionally
				if (image != null) {
					drawWidth = (drawHeight * image.getWidth()) / image.getHeight();
				} else {
					// Use default size: 10x10
					drawWidth = 10;
				}
			} else if (drawHeight == -1) {
				// Scale proportionally
				if (image != null) {
					drawHeight = (drawWidth * image.getHeight()) / image.getWidth();
				} else {
					// Use default size: 10x10
					drawHeight = 10;
				}
			}
			
			// A scaled copy is rebuilt only when its size no longer matches. If scaling fails, no
			// image is left and the element is marked broken, so paint draws the crossed box.
			if (image != null && (drawWidth != image.getWidth()
							|| drawHeight != image.getHeight())) {
				// Need scaling
				if (scaledImage == null || scaledImage.getWidth() != drawWidth
								|| scaledImage.getHeight() != drawHeight) {
					scaledImage = null;
					try {
						scaledImage = ImageScaler.scale(image, drawWidth,
										drawHeight, 0, false, false);
					} catch (Throwable e) {
						AppContext.report(5403, e);
						scaledImage = null;
						broken = true;
					}
				}
			} else {
				// No scaling needed
				scaledImage = image;
			}
	
			int marginTop = getMarginTop();
			int marginBottom = getMarginBottom();
			offsetX = marginLeft;
			offsetY = marginTop;
	
			// The box size includes the margins, while the image is drawn offset by the left and
			// top margins.
			width = marginRight + drawWidth + marginLeft;
			height = marginTop + drawHeight + marginBottom;
		}
	}
	
	public synchronized final void arrange(LayoutContext context) {
		if (delegate != null) {
			delegate.arrange(context);
			x = delegate.x;
			y = delegate.getTop();
			width = delegate.width;
			height = delegate.getHeight();
		} else {
			layout(context.x, context.y, context.getAvailableWidth(), null);
			// The baseline sits at the image's bottom edge, above the bottom margin.
			baseline = height - getMarginBottom();
			context.place(
				this, width, height,
				-1, true
			);
		}
	}

	public synchronized final void paint(Graphics g, PaintContext paintContext) {
		if (delegate != null) {
			delegate.paint(g, paintContext);
		} else {
			super.paint(g, paintContext);
	
			int x = this.x + offsetX;
			int y = this.y + offsetY;
			
			if (scaledImage != null) {
				// Draw the image
				g.drawRegion(
					scaledImage,
					0, 0, drawWidth, drawHeight, 0,
					x, y,
					Graphics.LEFT | Graphics.TOP
				);
			} else {
				// Draw a rectangle instead of an image
				g.setColor(broken ? 0x00ff0000 : 0x0000ff00);
				// Without a drawable image the outline is red and crossed when broken, and green
				// while still waiting.
				g.drawRect(x, y, drawWidth - 1, drawHeight - 1);
				
				if (broken) {
					// Draw an X in the rectangle
					g.drawLine(x, y, x + drawWidth - 1, y + drawHeight - 1);
					g.drawLine(x, y + drawHeight - 1, x + drawWidth - 1, y);
				}
			}
		}
	}
}
