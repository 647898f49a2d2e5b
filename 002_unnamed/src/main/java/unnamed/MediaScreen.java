package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Playback screen. It shows up to three text lines (the first one scrolls as a marquee when it is too wide), optional
 * artwork or a logo, a progress bar with elapsed and remaining time, an optional bottom panel and an optional
 * scrolling message panel.
 */
public final class MediaScreen extends Screen {
    // --- Text fields ---
    public String trackTitle;    // first line, drawn as a marquee when too wide
    public String artist;        // second line
    public String album;         // third line
    public String name;
    public String statusText = "";   // shown in red when the duration is unknown
    public ScrollingTextWidget messagePanel = null;
    // Geometry
    public int titleY;        // Y start of the title text area
    public int bottomY;       // Y start of the bottom panel
    public int lineHeight;    // Row height (font height + padding)
    public int footerHeight;  // Hint font height
    public int panelHeight;   // Bottom panel height
    public int contentBottom; // Y just below the progress bar

    // Progress state
    public int duration; // Track length in ms, 0 when unknown
    public int mode;     // 2 shows the video while the screen is shown
    public Command primaryCommand;   // Command labelled from linkLabel
    public Command volumeCommand;    // "Vol" command

    // Album art image — may be null

    public Image artwork;
    public Image logo;

    public boolean logoShown = false;

    // Not used by this class

    public long elapsedTime;
    public boolean showLogo = false;

    public boolean firstDraw = true;

    public MediaScreen(int x, int y, int screenWidth, int screenHeight) {

        super("TITLE");

        super.y = y;

        super.height = screenHeight;

        super.x = x;

        super.width = screenWidth;

        lineHeight = AppStrings.infoFont.getHeight() + 4;

        footerHeight = AppStrings.hintFont.getHeight();

        // Centres three text rows, a 6 px gap and the hint row in the screen, offset by y. For
        // example, height 200, lineHeight 16 and footer 12 give (200 - 48 - 6 - 12) / 2 = 67, so
        // titleY is y + 67.
        titleY = super.y + (super.height - 3 * lineHeight - 6 - footerHeight) / 2;

        panelHeight = super.url != null && super.linkLabel != null ? 0 : GameCanvas.getRowHeight();

        // The 6 px progress bar sits directly above contentBottom, and the time stamps are drawn
        // in the hint row below it.
        contentBottom = (super.y + (super.height - footerHeight)) - 6;

        bottomY = super.y + (super.height - panelHeight);

        name = "0";

        duration = 0;

        super.x = 0;

        // The deadline stays at Long.MAX_VALUE while nothing moves. paintContent and onShow switch
        // it to AppStrings.animationPeriod when a marquee, progress bar or memory readout is
        // showing.
        super.deadline = Long.MAX_VALUE;
    }

    // Draws the logo and returns the Y where the text block starts
    private int drawLogo(Graphics g, int rowHeight, int lineHeight, int padding, int yPos) {

        if (GameCanvas.isPortraitLayout()) {
            yPos = logo.getHeight() + 8;
            int logoX = (GameCanvas.getCanvasWidth() - this.logo.getWidth()) / 2;
            g.drawImage(this.logo, logoX, 0, 20);
        } else if (!GameCanvas.isPortraitLayout()) {
            // Height of the text block: two info rows, one footer row and 8 px of spacing.
            int textHeight = (lineHeight * 2) + rowHeight + 8;
            int logoY = (contentBottom - 6 - logo.getHeight()) / 2;
            yPos = (contentBottom - 6 - textHeight) / 2;
            g.drawImage(this.logo, 4, logoY, 20);
        }

        return yPos;
    }

    /**
     * Anchor 17 is HCENTER | TOP. In mode 0 the image is centred in the whole screen; otherwise it
     * is centred in the canvas minus the top margin and the bottom panel.
     */
    private void drawArtwork(Graphics g) {
        if (mode == 0) {
            g.drawImage(artwork, super.width / 2, (super.y + super.height - artwork.getHeight()) / 2, 17);
        } else {
            int startY = (GameCanvas.getCanvasHeight() - (artwork.getHeight() + GameCanvas.getTopMargin())) - panelHeight;

            g.drawImage(artwork, super.width / 2, startY / 2, 17);
        }
    }

    // --- paint() ---
    public final void paintContent(Graphics g) {

        int rowHeight = AppStrings.footerFont.getHeight();
        int xStart = GameCanvas.getCanvasWidth() / 2;
        int lineHeight = AppStrings.infoFont.getHeight();
        // Centres two info rows and one footer row above the bar. For example, contentBottom 180,
        // info height 14 and footer 12 give (174 - 44) / 2 = 65.
        int availableHeight = contentBottom - 6;
        int usedHeight = lineHeight * 2 + rowHeight + 4;
        int yPos = (availableHeight - usedHeight) / 2;
        int textX = 4;
        int logoAreaHeight = 98;

        if (mode != 2) {

        }

        // Reset on every paint, and raised again below only when something on screen changes over
        // time.
        super.deadline = Long.MAX_VALUE;
        // A diagnostics level of 4 or more shows the free-memory readout, which needs regular
        // repaints.
        if (GameCanvas.getDiagnosticsLevel() >= 4) {
            super.deadline = AppStrings.animationPeriod;
        }
        if (artwork != null && !showLogo) {
            drawArtwork(g);
        }

        if (super.url != null && super.linkLabel != null) {
            drawSponsorPanel(g);
        }
        g.setColor(0);
        // With a logo in the portrait layout, the text goes under the logo at x = 4. Otherwise it
        // starts to the right of the logo, at 4 + logo width + 4.
        if (showLogo) {
            if (artwork != null) {
                logoAreaHeight = logo.getHeight() + 8;
                if (GameCanvas.isPortraitLayout()) {
                    yPos = 4 + logo.getHeight() + 4;
                    textX = 4;
                } else if (!GameCanvas.isPortraitLayout()) {
                    textX = 8 + logo.getWidth();
                }
            }
            if (GameCanvas.isPortraitLayout()) {
                xStart = textX;
            } else {
                xStart = 4 + logo.getWidth() + 4;
            }
        }
        int yTxt = (logoAreaHeight - 8 - (2 * lineHeight) - rowHeight) / 2;
        int alignRight = GameCanvas.getCanvasWidth() - 4;

        if (showLogo && logo != null) {
            yPos = drawLogo(g, rowHeight, lineHeight, yTxt, yPos);
            if (GameCanvas.isPortraitLayout()) {
                alignRight = GameCanvas.getCanvasWidth() - 4;
            } else if (!GameCanvas.isPortraitLayout()) {
                // The logo on the left takes its width plus two 4 px margins off the right text
                // edge.
                alignRight = GameCanvas.getCanvasWidth() - 4 - 4 - logo.getWidth();
            }
        }

        g.setFont(AppStrings.infoFont);
        // Each line is painted in its own try, so an exception in one line is dropped and the
        // other lines and the bar still paint.
        try {
            drawTitle(xStart, g, lineHeight, alignRight, rowHeight, yPos);
        } catch (Exception e) {
        }
        try {
            drawArtist(g, xStart, rowHeight, yPos, alignRight);
        } catch (Exception e) {
        }
        try {
            drawAlbum(g, yPos, xStart, alignRight, lineHeight, rowHeight);

        } catch (Exception e) {
        }
        if (GameCanvas.getDiagnosticsLevel() >= 4) {
            drawMemory(lineHeight, g);
        } else if (GameCanvas.getDiagnosticsLevel() >= 1) {
            Screen.drawWrappedText(g, AudioPlayerThread.encodingTag, titleY + lineHeight, super.width, super.height);
        }
        // Buffering takes priority over the bar. The bar is drawn only when duration is non-zero,
        // which keeps the division in drawProgress away from zero. A zero duration shows
        // statusText in red instead.
        if (this.trackTitle != null && GameCanvas.isStalled()) {
            g.setColor(0xff0000);
            g.drawString(AppStrings.truncateToWidth(AppStrings.infoFont, "BUFFERING", super.width), super.width / 2, this.bottomY - 8, 17);
        } else if (this.trackTitle != null && this.duration != 0) {
            super.deadline = AppStrings.animationPeriod;
            drawProgress(g, (System.currentTimeMillis() - GameCanvas.getRequestTime()) - GameCanvas.getResumeOffset() - GameCanvas.getBufferingTotal());
        } else if (this.trackTitle != null && this.duration == 0) {
            g.setColor(0xff0000);
            g.drawString(AppStrings.truncateToWidth(AppStrings.infoFont, statusText, super.width), super.width / 2, this.bottomY - 8, 17);
        }

        // Painted last, over the text, and only when there is no artwork.
        if (messagePanel != null && artwork == null) {
            messagePanel.paintContent(g);
        }

    }

    private void drawTitle(int xStart, Graphics g, int lineHeight, int alignRight, int rowHeight, int yPos) {

        if (trackTitle != null) {

            int titleWidth = AppStrings.boldFont.stringWidth(this.trackTitle);

            // Wider titles scroll as a marquee; narrower ones are truncated and drawn in place.
            if (titleWidth > alignRight) {

                // x holds the marquee's left X: next to the logo when one is shown, otherwise
                // 8.
                super.x = showLogo && this.logo != null ? xStart : 8;
                g.setFont(AppStrings.boldFont);
                // In the portrait layout, the title takes the second row, because drawArtist puts
                // the artist on the first.
                if (GameCanvas.isPortraitLayout()) {

                    drawMarquee(g, this.trackTitle, AppStrings.boldFont, super.x, yPos + 2 + lineHeight, alignRight - 8, lineHeight + 6);
                } else if (!GameCanvas.isPortraitLayout()) {

                    drawMarquee(g, this.trackTitle, AppStrings.boldFont, super.x, yPos, alignRight - 8, lineHeight + 6);
                }
                g.setFont(AppStrings.infoFont);
                // A running marquee needs periodic repaints.
                super.deadline = AppStrings.animationPeriod;
            } else {
                g.setFont(AppStrings.boldFont);
                if (GameCanvas.isPortraitLayout()) {
                    g.drawString(AppStrings.truncateToWidth(AppStrings.boldFont, trackTitle, alignRight), 2, yPos + 2 + rowHeight, 20);
                } else if (!GameCanvas.isPortraitLayout()) {
                    g.setFont(AppStrings.footerFont);
                    if (!showLogo) {
                        g.drawString(AppStrings.truncateToWidth(AppStrings.boldFont, trackTitle, alignRight), GameCanvas.getCanvasWidth() / 2, yPos, 17);
                    } else {
                        g.drawString(AppStrings.truncateToWidth(AppStrings.boldFont, trackTitle, alignRight), xStart, yPos, 20);
                    }
                    g.setFont(AppStrings.infoFont);
                }
                g.setFont(AppStrings.infoFont);
            }
        }
    }

    private void drawArtist(Graphics g, int xStart, int rowHeight, int yPos, int alignRight) {
        if (artist != null) {
            if (GameCanvas.isPortraitLayout()) {
                Font oldFont = g.getFont();
                g.setFont(AppStrings.boldFont);
                g.drawString(AppStrings.truncateToWidth(AppStrings.boldFont, artist, alignRight), 2, yPos, 20);
                g.setFont(oldFont);
            } else if (!GameCanvas.isPortraitLayout()) {
                // Anchor 17 centres the line when there is no logo; anchor 20 left-aligns it next
                // to the logo.
                g.drawString(
                        AppStrings.truncateToWidth(AppStrings.infoFont, this.artist, alignRight),
                        !this.showLogo ? (GameCanvas.getCanvasWidth() / 2) : xStart,
                        yPos + 2 + rowHeight, !this.showLogo ? 17 : 20);
            }
        }
    }

    private void drawAlbum(Graphics g, int yPos, int xStart, int alignRight, int lineHeight, int rowHeight) {
        int yTxt = yPos;
        if (album != null) {
            if (GameCanvas.isPortraitLayout()) {
                g.drawString(AppStrings.truncateToWidth(AppStrings.infoFont, album, alignRight), 2, yTxt + (2 * (lineHeight + 2)), 20);
            } else if (!GameCanvas.isPortraitLayout()) {
                g.drawString(AppStrings.truncateToWidth(AppStrings.infoFont, album, alignRight), showLogo
                                ? xStart
                                : (GameCanvas.getCanvasWidth() / 2),
                        (yTxt + (lineHeight + 2)) + (2 + rowHeight), showLogo ? 20 : 17);
            }
        }
    }

    private void drawMemory(int lineHeight, Graphics g) {

        // Shows the free heap in bytes, 30 px below the three text rows.
        g.drawString(AppStrings.truncateToWidth(AppStrings.infoFont, "Free mem: " + Runtime.getRuntime().freeMemory(), this.width), width / 2, this.titleY + 3 * lineHeight + 30, 17);
    }

    private void drawSponsorPanel(Graphics g) {
        g.setColor(0, 0, 0);
        g.setFont(AppStrings.mediumFont);
        // Gradient panel of panelHeight starting at bottomY, with linkLabel centred on it.
        Screen.fillGradient(g, ColorPalette.colorFor(31), ColorPalette.colorFor(32), 0, bottomY, super.width, panelHeight, true);
        g.setColor(0);
        g.drawString(AppStrings.truncateToWidth(AppStrings.infoFont, linkLabel, super.width), width / 2, bottomY + 2, 17);
    }

    /**
     * The caller guarantees that this.duration is non-zero.
     */
    private void drawProgress(Graphics g, long elapsed) {
        // Clamp elapsed time to the known duration
        long duration = elapsed;
        // Clamping keeps the filled width at or below the bar width and the remaining time at or
        // above zero.
        if (duration > this.duration) {
            duration = this.duration;
        }
        if (firstDraw) {
            firstDraw = false;
        }

        // Background of progress bar (light gray)
        g.setColor(0xaaaaaa);
        g.fillRect(0, this.contentBottom - 6, super.width, 6);

        // Filled portion of progress bar (purple)
        int fillWidth = (int) (super.width * duration) / this.duration;
        g.setColor(4789869);
        g.fillRect(0, this.contentBottom - 6, fillWidth, 6);

        // Time stamps at each end of the progress bar
        g.setColor(4789869);
        g.setFont(AppStrings.hintFont);
        g.drawString(
                AppStrings.truncateToWidth(
                        AppStrings.hintFont,
                        Screen.formatTime(duration),
                        super.width
                ),
                2,
                this.contentBottom + 4,
                20
        );
        // Anchor 24 is TOP | RIGHT, so the remaining time ends 2 px from the right edge.
        g.drawString(
                AppStrings.truncateToWidth(
                        AppStrings.hintFont,
                        Screen.formatTime(this.duration - duration),
                        super.width
                ),
                super.width - 2,
                this.contentBottom + 4,
                24
        );
    }

    // --- onShow(): rebuild the command bar ---
    public final void onShow() {
        firstDraw = true;
        String cmd;

        // Mode 2 shows the video while the screen is shown; onHide hides it.
        if (mode == 2) {
            GameCanvas.showVideo();
            GameCanvas.repaintCanvas();
            super.deadline = Long.MAX_VALUE;
        } else {
            super.deadline = AppStrings.animationPeriod;
        }

        if (this.url != null && !this.url.trim().equals("")) {

            if (primaryCommand == null) {
                // The label keeps only the first three characters of linkLabel. commandAction
                // relies on linkLabel starting with the label.
                if (super.linkLabel.length() > 3) {
                    String title = super.linkLabel.substring(0, 3) + " ";
                    cmd = title.trim();
                    // The command is kept so that onHide can remove this same instance.
                    primaryCommand = new Command(cmd, Command.SCREEN, 1);
                } else {
                    primaryCommand = new Command(super.linkLabel, Command.SCREEN, 1);
                }
            }
            GameCanvas.addMenuCommand(primaryCommand);
        } else {
            // Adds "Vol" only when the volume command is enabled and it is not already added.
            if (!GameCanvas.isVolumeCommandEnabled() || volumeCommand != null) {
                return;
            }
            volumeCommand = new Command("Vol", Command.SCREEN, 1);
            GameCanvas.addMenuCommand(volumeCommand);
        }
    }

    // onHide(): remove the command added in onShow()
    public final void onHide() {

        firstDraw = true;
        if (mode == 2) {
            GameCanvas.hideVideo();
            GameCanvas.repaintCanvas();
        }

        // Mirrors onShow. Each command is nulled after removal, so the next onShow creates it
        // again.
        if (this.url != null && !this.url.trim().equals("")) {
            if (primaryCommand != null) {
                GameCanvas.removeMenuCommand(primaryCommand);
                primaryCommand = null;
            }
        } else if (volumeCommand != null) {
            GameCanvas.removeMenuCommand(volumeCommand);
            volumeCommand = null;
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        String t = cmd.getLabel().trim();
        // "Back" is matched by label, not by command type.
        if (t.equals("Back")) {
            GameCanvas.goBack(false);
        } else if (cmd.getCommandType() == Command.SCREEN && this.linkLabel != null && this.url != null) {

            // Only the prefix label created in onShow matches here. It opens a confirmation that
            // quotes linkLabel and carries url.
            if (super.linkLabel.startsWith(cmd.getLabel())) {

                GameCanvas.navigateTo(new ConfirmDialog(this.x, this.y, this.width, this.height, this.linkLabel, AppStrings.quitConfirmText + "\"" + this.linkLabel + "\"" + " ? ", this.url));
            }
        }
    }

    public final void setPanelText(String text) {
        // Each call replaces the panel, which is placed at bottomY.
        messagePanel = new ScrollingTextWidget(super.x, super.y, bottomY, super.width, text, super.title);
    }

    public final void onKey(int keyCode) {
        GameCanvas.mapKeyCode(keyCode);
        if (messagePanel != null) {
            messagePanel.onKey(keyCode);
        }
    }
}
