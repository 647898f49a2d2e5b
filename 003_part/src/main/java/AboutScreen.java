import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * About screen.
 */
public final class AboutScreen extends BaseScreen {

    // the screen that was displayed before
    private ScreenController parent;

    private Displayable prev;

    private Image logo;

    private Image operatorLogo;

    private Image bottomLogo;

    public int w;

    public int h;

    public String sVersion;

    public int iVersionWidth;

    public boolean showSoftKey;

    private CommandListener commandListener;

    /**
     * Definir para ScreenController.
     *
     * @param oldScreen tela pai
     */
    public AboutScreen(final ScreenController oldScreen) {
        this(oldScreen, true, null);
    }

    /**
     * Definir para Displayable.
     *
     * @param displayableToReturn displayable de retorno
     */
    public AboutScreen(final Displayable displayableToReturn) {
        // parent is null, so onKeyPressed falls back to prev.
        this(null, true, null);
        this.prev = displayableToReturn;
    }

    /**
     * Definir tela.
     *
     * @param prevScreen tela anterior
     * @param showSoftKey mostrar softkey
     * @param iconPath caminho do icone
     */
    public AboutScreen(final ScreenController prevScreen,
            final boolean showSoftKey,
            final String iconPath) {
        // store handle to previous screen
        parent = prevScreen;
        this.showSoftKey = showSoftKey;
        setFullScreen(true);

        // load logo
        Image appIcon;
        try {
            if (iconPath == null) {
                appIcon = Config.getIcon((short) 256);
            } else {
                appIcon = Image.createImage(iconPath);
            }

            this.logo = appIcon;
        } catch (Exception ex) {
              }

        // operator logo
        try {
            this.operatorLogo = Image.createImage("/icons/about_operator.png");
        } catch (Exception e) {
        }

        // bottom logo
        try {
            // The same Config value selects the bottom image; 0 and -1 both pick pbo.png.
            if (Config.getInt((short) 33) != 0
                    && Config.getInt((short) 33) != -1) {
                this.bottomLogo = Image.createImage("/icons/pbo2.png");
            } else {
                this.bottomLogo = Image.createImage("/icons/pbo.png");
            }
        } catch (Exception ioe) {
        }

        // determine the width and height
        w = getCanvasWidth();
        h = getCanvasHeight();

        // create version string
        StringBuffer vBuf = new StringBuffer(
                LangStrings.getString(104));
        vBuf.append(MessengerMIDlet.midlet
                .getAppProperty("MIDlet-Version"));
        sVersion = vBuf.toString();

        // get width of version string for centering
        iVersionWidth = TextUtils.getLabelFont().stringWidth(sVersion);
    }

    public final void paint(final Graphics g) {
        final int xOffset = w >> 1;
        final int operatorLogoH = operatorLogo != null ? operatorLogo.getHeight() : 0;
        final int logoH = logo != null ? logo.getHeight() : 0;
        final int bottomLogoH = bottomLogo != null ? bottomLogo.getHeight() : 0;
        final int aboutH = operatorLogoH + logoH + bottomLogoH;
        final int iTextHeight = TextUtils.getLabelFont().getHeight();
        // This centres the images plus two text lines, clamped at 0 so tall content starts at the
        // top. With h 320, aboutH 200 and text height 20: (320 - 200 - 40) / 2 = 40.
        final int yOffset = Math.max(0, ((h - aboutH - (2 * iTextHeight)) / 2));

        // draw the background color (white)
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        // draw operator logo
        if ((operatorLogo != null) && showSoftKey) {
            g.drawImage(operatorLogo, xOffset, yOffset, Graphics.TOP | Graphics.HCENTER);
        }

        // draw logo
        if (logo != null) {
            g.drawImage(logo, xOffset, yOffset + operatorLogoH, Graphics.TOP | Graphics.HCENTER);
        }

        // draw bottom logo
        if (bottomLogo != null) {
            g.drawImage(bottomLogo, xOffset, yOffset + operatorLogoH + logoH, Graphics.TOP | Graphics.HCENTER);
        }

        // draw version
        g.setColor(0x000000);
        g.setFont(TextUtils.getLabelFont());
        // >> binds looser than -, so this is (w - iVersionWidth) / 2, the left edge that centres
        // the text. It sits 4 px below the images.
        g.drawString(sVersion, w - iVersionWidth >> 1, yOffset + aboutH + 4,
                Graphics.TOP | Graphics.LEFT);

        final int iTitleHeight = TextUtils.getLabelFont().getHeight();
        int softkeyHeight = 0;
        final int textWidth;

        if (showSoftKey) {
            // calculate the width and height of the softkey label
            g.setColor(0);
            textWidth = g.getFont().stringWidth(LangStrings.getString(39));
            softkeyHeight = g.getFont().getHeight();

        } else {
            // not drawing the softkey so set the widths to zero
            textWidth = 0;
            softkeyHeight = 0;
        }

        // draw the softkey bar
        if (showSoftKey) {
            // draw the background of the label
            g.setColor(TextUtils.labelBackground);
            g.fillRect(-1, h - softkeyHeight - 2, w, (softkeyHeight + 6));

            // draw the text
            g.setColor(0);
            g.setFont(TextUtils.getTitleFont());
            g.drawString(
                    // left softkey
                    LangStrings.getString(39),
                    (3 * textWidth + 3) / 2, h,
                    Graphics.BOTTOM | Graphics.HCENTER);
            g.setFont(TextUtils.getLabelFont());

            // need to draw a line across the top of the softkey
            g.drawLine(0, h - softkeyHeight - 2, w, h
                    - softkeyHeight - 2);
        }

    }

    public final void onKeyPressed(final int keyCode) {
        // Key presses act only when the soft key is shown.
        if (showSoftKey) {
            if (commandListener != null) {
                // A listener takes priority and receives cancelCommand with a null displayable.
                commandListener.commandAction(CommandMenu.cancelCommand, null);
            } else {
                if (parent != null) {
                    // return to the previous screen
                    ScreenManager.setScreen(parent.getCurrentScreen());
                    // parent is cleared after returning. A later press then acts only if prev is
                    // set.
                    parent = null;
                } else {
                    if (prev != null) {
                        // A plain Displayable is wrapped before being handed to ScreenManager.
                        ScreenManager.setScreen(new FormWrapper(prev));
                    }
                }
            }
        }
    }
}
