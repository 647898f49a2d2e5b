/*
 * Draws a full-screen frame that screen subclasses share: a white background, an optional centred
 * logo, a header image with an optional arrow, a title band, a content area and a soft key bar
 * labelled from the CommandMenu. Subclasses supply paintContent, and may add a strip between the
 * title and the content through getExtraHeight and paintExtra. Each paint first runs layout.
 * Layout recomputes sizes and lazily loads the static images only while layoutDirty is set. Paint
 * then draws the frame, moves the Graphics origin into the content area, clips it and calls the
 * subclass. Key presses become commands sent to the same CommandMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class FramedScreen extends BaseScreen {

    /**
     * Field initializers run before the constructor body, so the menu already exists when the
     * constructor calls setFullScreen; bindMenu attaches the listener later.
     */
    public CommandMenu menu = new CommandMenu(null);

    /**
     * Canvas size captured by the last dirty layout; onSizeChanged compares new sizes against
     * these values to decide whether to relayout.
     */
    public int width;
    public int height;

    /**
     * The static images are shared by every FramedScreen, loaded lazily by layout and cleared
     * together by releaseImages.
     */
    public static Image logoImage = null;
    private static Image headerImage = null;
    private static Image arrowImage = null;

    public final Font titleFont;

    private String title;

    /**
     * Graphics of the paint in progress; setWhiteColor, setBlackColor and the draw helpers use it,
     * so they work only after paint has stored it.
     */
    public Graphics g;

    /**
     * Bottom edge of the content area: the canvas height, less the soft key bar height in
     * full-screen mode.
     */
    public int bottomY;

    public boolean softKeysVisible;

    private int viewWidth;
    private int viewHeight;

    /**
     * Side length in pixels of the scroll arrows, always odd (see layout).
     */
    public int arrowSize;

    // bool flags
    private boolean layoutDirty; // Set when the layout needs to be recalculated
    /**
     * Set by callers to hide an image, and by layout when loading the image fails, so a missing
     * image is not looked up again on every layout.
     */
    private boolean noLogo;
    private boolean noHeader;

    private boolean fullScreen;

    private boolean scrollUpVisible;
    private boolean scrollDownVisible;

    /**
     * Height of the header image when it is shown; drawTitle starts the title band at this y.
     */
    private int headerHeight;

    /**
     * Height of the small font, used as the height of the soft key bar.
     */
    private int titleBarHeight;

    /**
     * contentX is only ever set to 0; contentY is the sum of the header, title band and extra
     * strip heights.
     */
    private int contentX;
    private int contentY;

    private int extraHeight;

    public FramedScreen() {
        this(null);
    }

    public FramedScreen(String title) {
        super();


        // Screens start in full-screen mode, so they draw their own soft key bar.
        setFullScreen(true);

        setTitle(title);

        // Assigned after setTitle, which only stores the text and marks the layout dirty, so the
        // font is not read before this point.
        this.titleFont = TextUtils.getDefaultFont();

    }

    public final void setTitle(String title) {
        this.title = title;

        layoutDirty = true;
    }

    public final CommandMenu bindMenu(CommandHandler handler) {
        this.menu.setListener(this, handler);

        return this.menu;
    }

    public final void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;

        // The menu's suspended flag always mirrors fullScreen.
        this.menu.suspended = this.fullScreen;
        this.layoutDirty = true;
    }

    /**
     * These flags only ever go from false to true; nothing in this class clears them.
     */
    public final void hideDecorations() {
        this.noLogo = true;
        this.noHeader = true;

        this.layoutDirty = true;
    }

    public final void hideLogo() {
        this.noLogo = true;
        this.layoutDirty = true;
    }

    public final void resetBounds() {
        // Repaints the area covered by the header image, or the whole canvas when the header image
        // is not loaded.
        repaintRegion(0, 0, (FramedScreen.headerImage != null ? headerImage.getWidth() : this.width), (headerImage != null ? headerImage.getHeight() : this.height));
    }

    /**
     * Called from paint with the origin at the content area's top-left and the clip set to the
     * view size; width and height equal viewWidth and viewHeight. To show scroll arrows, call
     * setScrollFlags from here, after layout has reset them.
     */
    public abstract void paintContent(Graphics g, int width, int height);

    /**
     * Draws the strip of getExtraHeight() pixels above the content; it is called only when that
     * height is positive.
     */
    public void paintExtra(Graphics g, int width, int height) {
    }

    public final void paint(Graphics g) {
        this.g = g;

        layout();

        // A repaint whose clip is shorter than the whole canvas draws nothing at all.
        if (g.getClipHeight() < this.height) {
            return;
        }

        // Each later layer paints over the earlier ones, so the background must come first.
        drawBackground();
        drawLogo();
        drawTopBar();
        drawArrow();
        drawTitle();

        // Moves the origin to the top of the extra strip, which ends where the content area begins
        // at contentY.
        g.translate(contentX, contentY - extraHeight);

        setBlackColor();

        if (extraHeight > 0) {
            paintExtra(g, this.width, this.extraHeight);
            // Shifts the origin down past the strip, so the total shift is (contentX, contentY)
            // whether or not a strip was painted.
            g.translate(0, extraHeight);
        }

        // Example: a 240x320 canvas with a 40 px header, a 16 px default font, no strip and a 14
        // px small font in full screen gives contentY = 40 + 20 = 60, bottomY = 306 and a clip of
        // 240x246.
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        paintContent(g, this.width - this.contentX, this.bottomY - this.contentY);

        // Undoes the content shift, so the scroll arrows are drawn in canvas coordinates.
        g.translate(-contentX, -contentY);

        drawScrollArrows();

        // Clears any translation that paintContent left behind.
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());

        // The widened clip lets the soft key band, drawn from x = -1 to width + 1, cover both
        // edges.
        g.setClip(-1, -1, this.width + 2, this.height + 2);

        drawSoftKeys();
    }

    /**
     * Subclasses override this to reserve a strip above the content; layout reads it only while
     * the layout is dirty.
     */
    public int getExtraHeight() {
        return 0;
    }

    public final int getViewWidth() {
        // Runs layout so the width is current; layout also resets the scroll flags, so call this
        // before setScrollFlags, not after.
        layout();
        return viewWidth;
    }

    /**
     * Every layout call clears these flags, so they must be set after layout within the same
     * paint, typically from paintContent.
     */
    public final void setScrollFlags(boolean showUp, boolean showDown) {
        this.scrollUpVisible = showUp;
        this.scrollDownVisible = showDown;
    }

    public final void setWhiteColor() {
        g.setColor(255, 255, 255);
    }

    public final void setBlackColor() {
        g.setColor(0x00000000);
    }

    public void onKeyRepeated(int keyCode) {
        // A repeat of a key with action UP, LEFT, RIGHT or DOWN is handled as another press.
        int n = this.getGameAction(keyCode);
        switch (n) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN: {
                this.onKeyPressed(keyCode);
                break;
            }
        }
    }

    public void onKeyPressed(int keyCode) {

        // Every key first sends the no-op command; a recognised key then sends one more command.
        this.menu.onCommand(CommandMenu.noopCommand, this);

        // Codes that match no case send only the no-op command.
        switch (TextUtils.translateKey(this, keyCode)) {
            case 994: {
                this.menu.onCommand(CommandMenu.cancelCommand, this);
                break;
            }
            case 999: {
                this.menu.onCommand(this.menu.getDefaultCommand(false), this);
                break;
            }
            case 998: {
                this.menu.onCommand(this.menu.defaultCommand, this);
                break;
            }
            case Canvas.FIRE:
            // Both FIRE and 997 send the list select command.
            case 997: {
                Command ok = List.SELECT_COMMAND;
                this.menu.onCommand(ok, this);
                break;
            }
        }
    }

    public final void onSizeChanged(int width, int height) {
        // Only a real change marks the layout dirty; the next layout reads the new size from the
        // canvas, not from these arguments.
        if (width != this.width || height != this.height) {
            this.layoutDirty = true;
            this.repaint();
        }
    }

    public final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public final void layout() {

        // The scroll flags are reset on every call, dirty or not.
        this.scrollUpVisible = this.scrollDownVisible = false;

        // Shared images released by releaseImages are loaded again, as after a change
        if (FramedScreen.logoImage == null && !this.noLogo || FramedScreen.headerImage == null && !this.noHeader) {
            this.layoutDirty = true;
        }

        // Sizes and images are only recomputed after a change
        if (this.layoutDirty) {
            // Sizes and offsets are rebuilt from zero, so repeated dirty layouts do not add up.
            this.width = getCanvasWidth();
            this.height = getCanvasHeight();

            this.contentX = 0;
            this.contentY = 0;

            this.headerHeight = 0;

            if (FramedScreen.logoImage == null && !this.noLogo) {
                FramedScreen.logoImage = Config.getIcon((short) 1280);
                if (FramedScreen.logoImage == null) {
                    // When the icon cannot be loaded, the image is marked hidden instead of being
                    // retried.
                    this.noLogo = true;
                }
            }

            if (FramedScreen.headerImage == null && !this.noHeader) {
                FramedScreen.headerImage = Config.getIcon((short) 8960);
                if (FramedScreen.headerImage == null) {
                    this.noHeader = true;
                }
            }

            if (FramedScreen.headerImage != null && !this.noHeader) {
                int headerHeight = FramedScreen.headerImage.getHeight();
                this.headerHeight += headerHeight;
                this.contentY += headerHeight;
            }

            if (!Config.isEmpty(this.title)) {
                // The title band is the default font height plus 4, which gives the 2 px padding
                // above and below the text in drawTitle.
                int titleHeight = TextUtils.getDefaultFont().getHeight() + 4;
                this.contentY += titleHeight;
            }

            this.titleBarHeight = TextUtils.getSmallFont().getHeight();

            int charWidth = TextUtils.getDefaultFont().charWidth('A');
            // OR with 1 forces an odd value and 2 is then added, so the size stays odd: a char
            // width of 6 or 7 gives 7 + 2 = 9.
            this.arrowSize = (charWidth | 1) + 2;

            // The strip height is part of contentY; paint subtracts it again to find the top of
            // the strip.
            this.extraHeight = getExtraHeight();
            this.contentY += this.extraHeight;

            this.layoutDirty = false;
        }

        // In full screen mode the content ends above the soft key bar
        this.bottomY = this.height;

        this.softKeysVisible = false;

        if (this.fullScreen) {
            this.softKeysVisible = true;
            // In full screen, the bar height is taken off the bottom whether or not any soft key
            // label is drawn.
            this.bottomY -= this.titleBarHeight;
        }

        // viewWidth and viewHeight are rebuilt on every call, outside the dirty block.
        this.viewWidth = this.width - contentX;
        this.viewHeight = this.bottomY - this.contentY;
    }

    private void drawBackground() {
        setWhiteColor();
        g.fillRect(0, 0, this.width, this.height);
    }

    private void drawLogo() {
        if (!this.noLogo) {
            // Centred on the canvas; minus binds tighter than the shift, so a width of 240 and a
            // 100 px logo give x = (240 - 100) >> 1 = 70. Anchor 0x14 is TOP | LEFT.
            g.drawImage(FramedScreen.logoImage, this.width - FramedScreen.logoImage.getWidth() >> 1, (this.height - FramedScreen.logoImage.getHeight() >> 1) + 0, 0x14);
        }
    }

    private void drawTopBar() {
        if (!this.noHeader) {
            g.drawImage(FramedScreen.headerImage, 0, 0, 0x14);
        }
    }

    private void drawArrow() {
        // The arrow is shown only with the header and a non-empty config string 15; the icon is
        // loaded once and cached statically.
        if (!this.noHeader && !Config.isEmpty(Config.getString((short) 15))) {
            if (FramedScreen.arrowImage == null) {
                FramedScreen.arrowImage = Config.getIcon((short) 241);
            }

            // An arrow image that failed to load is left out.
            if (FramedScreen.arrowImage == null) {
                return;
            }

            // Placed 2 px from the right edge and centred vertically within the header image's
            // height.
            int x = this.width - FramedScreen.arrowImage.getWidth() - 2, y = (FramedScreen.headerImage.getHeight() - FramedScreen.arrowImage.getHeight()) / 2;

            g.drawImage(FramedScreen.arrowImage, x, y, 0x14);
        }
    }

    private void drawTitle() {
        if (!Config.isEmpty(this.title)) {
            Font titleFont = this.titleFont;
            int titleFontHeight = titleFont.getHeight();

            int titleHeight = titleFontHeight + 4;

            g.setColor(TextUtils.panelColor);
            // The band spans the full width just below the header.
            g.fillRect(0, this.headerHeight, this.width, titleHeight);

            g.setColor(TextUtils.textColor);
            Font oldFont = g.getFont();
            g.setFont(titleFont);
            // Anchor 0x11 is TOP | HCENTER, so the title is centred horizontally 2 px below the
            // band's top; the previous font is restored afterwards.
            g.drawString(this.title, this.width >> 1, this.headerHeight + 2, 0x11);
            g.setFont(oldFont);
        }
    }

    public final void drawSoftKeys() {
        if (this.softKeysVisible) {
            boolean hasCommand = false;

            Font originalFont = g.getFont();
            g.setFont(TextUtils.getSmallFont());
            setBlackColor();

            // The left label comes from getDefaultCommand(true) and the right label from
            // defaultCommand; either may be null and is then skipped.
            final Command selectCommand = this.menu.getDefaultCommand(true);
            Command suggestedCommand = this.menu.defaultCommand;
            int height = g.getFont().getHeight();

            setBlackColor();

            if (selectCommand != null || suggestedCommand != null) {
                g.setColor(TextUtils.labelBackground);
                // The band runs 1 px past each edge, from one pixel above the font height down to
                // the canvas bottom, and is drawn only when at least one label exists.
                g.fillRect(-1, this.height - height - 1, this.width + 2, height + 3);
            }

            if (selectCommand != null) {
                g.getFont().stringWidth(selectCommand.getLabel());

                setBlackColor();
                // Anchor 0x24 is BOTTOM | LEFT, so the label rests on the canvas bottom 5 px in
                // from the left.
                g.drawString(selectCommand.getLabel(), 5, this.height, 0x24);
                hasCommand = true;
            }

            if (suggestedCommand != null) {
                int width = g.getFont().stringWidth(suggestedCommand.getLabel());

                setBlackColor();
                // Right-aligned by hand: the label starts at its own width plus 5 px in from the
                // right edge.
                g.drawString(suggestedCommand.getLabel(), this.width - (width + 5), this.height, 0x24);
                hasCommand = true;
            }

            if (hasCommand) {
                // Separator along the top edge of the band.
                g.drawLine(0, this.height - height - 1, this.width, this.height - height - 1);
            }

            g.setFont(originalFont);
        }
    }

    private void drawScrollArrows() {
        // The arrows sit 3 px in from the view's right edge: the up arrow 3 px below contentY, the
        // down arrow 3 px above bottomY.
        int x = this.viewWidth - this.arrowSize - 3;

        if (this.scrollUpVisible) {
            drawScrollArrow(x, this.contentY + 3, true);
        }

        if (this.scrollDownVisible) {
            drawScrollArrow(x, this.bottomY - this.arrowSize - 3, false);
        }
    }

    private void drawScrollArrow(int x, int y, boolean isUp) {
        int arrowSizeHalf = this.arrowSize >> 1;

        // The colour depends on the Config mode checks, tested in this order: mode 4, then mode 3,
        // otherwise 0x0000FF.
        if (Config.isMode4()) {
            g.setColor(0x00A5A5A5);
        } else if (Config.isMode3()) {
            g.setColor(0x00000000);
        } else {
            g.setColor(0x000000FF);
        }

        if (isUp) {
            // With arrowSize 9 (half 4), the up triangle has its apex at (x+4, y) and its base
            // from (x, y+7) to (x+7, y+7); the down triangle has its apex at (x+4, y+7) and its
            // base along y+1.
            drawTriangle(g, x + arrowSizeHalf, y, x + this.arrowSize - 2, y + this.arrowSize - 2, x, y + this.arrowSize - 2);
        } else {
            drawTriangle(g, x + arrowSizeHalf, y + this.arrowSize - 2, x + 1, y + 1, x + this.arrowSize - 2, y + 1);
        }
    }

    /**
     * Screens which have not set noLogo or noHeader reload these images on their next layout.
     */
    public static final void releaseImages() {
        logoImage = null;
        headerImage = null;
        arrowImage = null;
    }
}
