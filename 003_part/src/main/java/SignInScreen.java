/*
 * Shows a sign-in form on a MIDP Canvas: two text fields, a centred button and two toggle option
 * lists, with focus moved by UP and DOWN across five positions. Text entry is handled here through
 * phone-keypad multi-tap, a per-field input mode, and a grid picker for symbols, all writing into
 * per-field StringBuffers. keyPressed, onCommand and the background run loop all change the shared
 * editing state inside synchronized blocks on one lock object. loadState must fill the labels,
 * sizes and field contents before paint can run. startThread starts run, which blinks the cursor,
 * commits stale multi-tap characters and masks the second field again after idle time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SignInScreen extends Canvas implements Navigator, CommandHandler, Runnable {

    /**
     * These icons are loaded once for the class; paintOptionList and paintButton check them for
     * null and draw without them if missing.
     */
    private static Image titleImage = Config.getIcon((short)6656);
    private static Image selectedArrowImage = Config.getIcon((short)4864);
    private static Image arrowImage = Config.getIcon((short)5120);
    private final Font font;
    private final int lineHeight;
    private final Font inputFont;
    private final int inputFontHeight;
    private final Font symbolFont;
    private final int symbolFontHeight;
    private final int indent;
    /**
     * Static, so every instance shares it; loadState only changes it when the content is shorter
     * than the height budget, otherwise the last value (initially 1) stays.
     */
    private static int spacing = 1;
    private final Display display;
    private final OzCommunicator app;
    private CommandMenu menu;
    private Command saveCommand;
    private Command optionsCommand;
    private Command aboutCommand;
    private Command renameCommand;
    private Command editCommand;
    private Command menuCommand;
    private Command lookupCommand;
    private Command subscribeCommand;
    private Command lowercaseCommand;
    private Command uppercaseCommand;
    private Command digitsCommand;
    private Command symbolsCommand;
    private Command insertSymbolCommand;
    private Command backCommand;
    /**
     * Set after a choice made with request 421 so the next loadState throws away the old
     * CommandMenu and builds the commands again.
     */
    private boolean needsReload;
    /**
     * Set when enabling the second toggle forces the first one on; the next back or done command
     * then shows one more info prompt and clears it.
     */
    private boolean pendingSubscribe;
    /**
     * Each previous flag holds the toggle value from before the last FIRE, so handleToggle can
     * detect an off-to-on change.
     */
    private boolean previousSecondaryEnabled;
    private boolean previousTertiaryEnabled;
    private static Image logoImage;
    private int scrollOffset;
    private int logoHeight;
    private String firstLabel;
    private String secondLabel;
    private String thirdLabel;
    /**
     * The two toggle descriptions, pre-wrapped by loadState to the width left after the indent and
     * arrow image.
     */
    private String[] wrappedTop;
    private String[] wrappedBottom;
    /**
     * Focus positions: 0 and 1 are the text fields, 2 is the button, 3 and 4 are the toggles; many
     * branches test focusIndex <= 1 to mean "a text field is focused".
     */
    private int focusIndex;
    /**
     * The buffers hold the real text; fieldValues holds the strings that get drawn and measured,
     * which for field 1 may be a row of '*'.
     */
    private final StringBuffer[] fieldBuffers;
    private String[] fieldValues;
    private int[] fieldMaxLengths;
    /**
     * The number of trailing characters of field 0 that are a fixed label; the cursor and edit
     * keys stay to the left of them.
     */
    private int prefixLength;
    /**
     * Input mode per field, used as an index into modeNames and, for 0 to 2, into keyMaps.
     */
    private int[] inputModes;
    private final String[] modeNames;
    /**
     * Cursor as a character index into the field; while a multi-tap key is pending it points at
     * the pending character, which is only passed when the tap is committed.
     */
    private int[] cursorPositions;
    /**
     * Screen y of each field's lower edge, written in paint and used to place the symbol picker
     * under the focused field.
     */
    private int[] fieldRowY;
    private int cursorPixelX;
    /**
     * Horizontal pixel scroll of each field, kept by updateScroll so the cursor stays inside
     * maxTextWidth.
     */
    private int[] scrollPixels;
    /**
     * When set, the focused field is drawn as one highlighted selection, and the next edit empties
     * it completely through discardFreshInput.
     */
    private boolean freshInput;
    /**
     * Time of the last change to what field 1 shows; run re-masks the field 2000 ms after it.
     */
    private long lastEditTime;
    /**
     * True while field 1 is shown masked.
     */
    private boolean fieldIdle;
    private boolean secondaryEnabled;
    private boolean tertiaryEnabled;
    /**
     * Clip rectangle saved in paint so paintField can narrow the clip for text and then restore
     * it.
     */
    private int clipOriginX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Guards the editing state shared by the key handlers and the run thread; Java monitors are
     * reentrant, so nested helpers can lock it again.
     */
    private final Object lock;
    private boolean running;
    private int modeBadgeWidth;
    /**
     * Only its length is read, as the width of the coloured backdrop drawn in paint.
     */
    private int[] backdropPixels;
    private boolean cursorVisible;
    private int maxTextWidth;
    /**
     * While true, paint draws only the picker and keyPressed moves the symbol selection instead of
     * editing.
     */
    private boolean symbolPickerOpen;
    private int symbolLineHeight;
    private int symbolCharWidth;
    private int symbolPanelHeight;
    private int symbolPanelY;
    private int symbolColumns;
    private int selectedSymbol;
    /**
     * Time of the last digit key, compared in run to commit a pending tap after 1000 ms.
     */
    private long lastKeyTime;
    // Multi-tap state: 0x10000 flags a pending key, bits 8-15 hold the digit, bits 0-7 the tap index
    private int multiTapState;
    private final String[] lowerKeyMap;
    private final String[] upperKeyMap;
    private final String[] digitKeyMap;
    private final String[][] keyMaps;

    /**
     * Fonts and key maps are set up before initialize and loadState, because loadState measures
     * text with these fonts.
     */
    public SignInScreen(final OzCommunicator app, final Navigator navigator) {
        this.font = TextUtils.getBodyFont();
        this.lineHeight = this.font.getHeight();
        this.inputFont = TextUtils.getBodyFont();
        this.inputFontHeight = this.inputFont.getHeight();
        this.symbolFont = Font.getFont(64, 1, 0);
        this.symbolFontHeight = this.symbolFont.getHeight();
        this.indent = this.lineHeight;
        this.pendingSubscribe = false;
        this.scrollOffset = 0;
        this.focusIndex = 0;
        this.fieldBuffers = new StringBuffer[] { new StringBuffer(64), new StringBuffer(64) };
        this.fieldValues = new String[] { "", "" };
        // Maximum lengths for field 0 and field 1; keyPressed ignores digits and '#' once a field
        // reaches its limit.
        this.fieldMaxLengths = new int[] { 64, 50 };
        this.inputModes = new int[2];
        this.cursorPositions = new int[2];
        this.fieldRowY = new int[2];
        this.cursorPixelX = 0;
        this.scrollPixels = new int[2];
        this.backdropPixels = null;
        this.lock = new Object();
        this.modeNames = new String[] { "abc", "ABC", "123", "Sym" };
        // Each entry lists the characters reached by repeated presses of the key with that digit;
        // the first character is inserted on the first press.
        this.lowerKeyMap = new String[] { "0", ".,@1?!*#/", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
        this.upperKeyMap = new String[] { "0", ".,@1?!*#/", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
        this.digitKeyMap = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        // Indexed by input mode 0, 1 or 2; mode 3 has no map because it opens the symbol picker
        // instead.
        this.keyMaps = new String[][] { this.lowerKeyMap, this.upperKeyMap, this.digitKeyMap };
        this.display = OzCommunicator.display;
        this.app = app;
        this.initialize();
        this.loadState();
    }

    /**
     * Applies the theme whose number is stored in the configuration, before loadState reads
     * colours and sizes.
     */
    public final void initialize() {
        TextUtils.applyTheme(Config.getInt((short)106));
    }

    /**
     * Builds the menu, labels, wrapped text, layout sizes and initial field contents. It runs
     * again after the language or network choice changes, so callers clear field 1 first, because
     * its stored value is appended to the buffer.
     */
    public final void loadState() {
        SignInScreen.logoImage = TextUtils.createTextImage(null);
        this.logoHeight = SignInScreen.logoImage.getHeight();
        String serverUrl = Config.getString((short)101);
        // In mode 3 the list index from the configuration must be at least 0 and below the last
        // entry; the URL is then cut at the first place that entry appears in it.
        if (Config.isMode3()) {
            final String[] wifiNetworks = Config.split(LangStrings.getString(75));
            int selectedIndex;
            if ((selectedIndex = Config.getInt((short)125)) > -1 && selectedIndex < wifiNetworks.length - 1) {
                final int prefixPos = serverUrl.indexOf(wifiNetworks[selectedIndex]);
                if (prefixPos != -1) {
                    serverUrl = serverUrl.substring(0, prefixPos);
                }
            }
        }
        // The menu is built only on the first call or when needsReload is set, and the old menu's
        // commands are cleared first.
        if (this.menu == null || this.needsReload) {
            if (this.menu != null) {
                this.menu.clearCommands();
            }
            this.menu = new CommandMenu(this);
            this.menu.setDisplayable(this);
            this.createCommands();
        }
        // In mode 2 field 0 starts in digit mode.
        if (Config.isMode2()) {
            this.inputModes[0] = 2;
        }
        this.firstLabel = LangStrings.getString(1023);
        this.secondLabel = LangStrings.getString(1072);
        this.thirdLabel = LangStrings.getString(1030);
        // Wrap width is the screen width minus the 5-pixel margin, the indent and 4 pixels of gap.
        this.wrappedTop = TextUtils.wrapText(LangStrings.getString(46), TextUtils.getLabelFont(), this.getWidth() - 5 - this.indent - 4);
        this.wrappedBottom = TextUtils.wrapText(LangStrings.getString(1001), TextUtils.getLabelFont(), this.getWidth() - 5 - this.indent - 4);
        this.modeBadgeWidth = this.font.stringWidth("ABC") + 4;
        this.maxTextWidth = this.getWidth() - 5 - 6;
        // Adds up the logo, labels, input rows, button image, wrapped lines and a margin. Example:
        // a 300-pixel budget and 260 pixels of content give spacing (300 - 260) / 4 = 10.
        final int totalContentHeight = this.logoHeight + this.lineHeight * 2 + this.inputFontHeight * 2 + SignInScreen.titleImage.getHeight() + (this.wrappedTop.length + this.wrappedBottom.length) * this.lineHeight + 5;
        if (totalContentHeight < MessengerMIDlet.heightBudget) {
            SignInScreen.spacing = (MessengerMIDlet.heightBudget - totalContentHeight) / 4;
        }
        // In mode 3 a backdrop 8 pixels narrower than the screen is set up, and the network label
        // is appended to field 0 as a fixed tail whose length goes into prefixLength.
        if (Config.isMode3()) {
            this.backdropPixels = new int[this.getWidth() - 8];
            for (int i = 0; i < this.backdropPixels.length; ++i) {
                this.backdropPixels[i] = -1140850689;
            }
            String networkType = Config.getNetworkLabel(Config.getInt((short)125));
            this.prefixLength = networkType.length();
            this.fieldValues[0] = serverUrl + networkType;
        }
        else {
            this.fieldValues[0] = serverUrl;
        }
        // Field 0 is cleared before filling so repeated calls do not pile up text; field 1 is not
        // cleared here.
        this.fieldBuffers[0].setLength(0);
        this.fieldBuffers[0].append(this.fieldValues[0]);
        this.fieldBuffers[1].append(Config.getString((short)102));
        // Builds field 1's display value as all '*' and marks it idle.
        this.refreshValue(1, false, true);
        this.fieldIdle = true;
        this.cursorPositions[0] = 0;
        this.cursorPositions[1] = 0;
        // Both cursors start at the left, so the scroll is recomputed from that position.
        this.updateScroll();
        this.tertiaryEnabled = Config.getBoolean((short)124);
        this.previousTertiaryEnabled = this.tertiaryEnabled;
        this.secondaryEnabled = Config.getBoolean((short)118);
        this.previousSecondaryEnabled = this.secondaryEnabled;
        // This command is only added while the symbol picker is open.
        this.insertSymbolCommand = new Command(LangStrings.getString(45), Command.OK, 1);
        this.symbolLineHeight = this.symbolFontHeight;
        this.symbolCharWidth = this.symbolFont.charWidth('%');
        // Columns that fit with 4 pixels between cells. Example: width 176 and a character width
        // of 8 give (176 - 8) / 12 = 14 columns.
        this.symbolColumns = (this.getWidth() - 4 - 4) / (this.symbolCharWidth + 4);
        // Rounds the 30 symbols up to whole rows. With 14 columns that is (30 + 13) / 14 = 3 rows,
        // so height = 2 + 3 * (symbolLineHeight + 2).
        this.symbolPanelHeight = 2 + (".-'!@#%&*<>,_+=:;\"()/\\?{}$[]~^".length() + this.symbolColumns - 1) / this.symbolColumns * (this.symbolLineHeight + 2);
    }

    /**
     * Also called when the symbol picker closes, to put back the commands that onCommand cleared
     * when it opened. The four input-mode commands are added as conditional, so handleCommand
     * decides whether they apply.
     */
    private void createCommands() {
        this.saveCommand = this.menu.addCommand(this.menu.createCommand(1030));
        if (Config.isMode3()) {
            this.editCommand = this.menu.addCommand(this.menu.createCommand(73));
        }
        this.aboutCommand = this.menu.addCommand(this.menu.createCommand(99));
        this.renameCommand = this.menu.addCommand(this.menu.createCommand(90));
        this.optionsCommand = this.menu.addCommand(this.menu.createCommand(12));
        this.lowercaseCommand = this.menu.addConditionalCommand(new Command(LangStrings.getString(109), Command.ITEM, 1));
        this.uppercaseCommand = this.menu.addConditionalCommand(new Command(LangStrings.getString(110), Command.ITEM, 2));
        this.digitsCommand = this.menu.addConditionalCommand(new Command(LangStrings.getString(111), Command.ITEM, 3));
        this.symbolsCommand = this.menu.addConditionalCommand(new Command(LangStrings.getString(112), Command.ITEM, 4));
        if (Config.isMdnAllowed()) {
            this.lookupCommand = this.menu.addCommand(this.menu.createCommand(32));
        }
        this.subscribeCommand = this.menu.addCommand(this.menu.createCommand(113));
        this.menuCommand = this.menu.addCommand(this.menu.createCommand(1089));
        // Pressing the default command goes to the helpCommand branch of onCommand, which saves
        // and notifies the app.
        this.menu.setDefaultCommand(CommandMenu.helpCommand);
        this.backCommand = new Command(LangStrings.getString(39), Command.OK, 1);
        this.menu.refresh();
    }

    /**
     * The picker, when open, replaces the whole form. Otherwise the clip area is cleared, the
     * header is drawn, and the form rows are painted in a translated coordinate space.
     */
    public final void paint(final Graphics graphics) {
        if (this.symbolPickerOpen) {
            this.paintSymbolPicker(graphics);
            return;
        }
        graphics.setColor(16777215);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        graphics.fillRect(clipX, clipY, graphics.getClipWidth(), graphics.getClipHeight());
        // The header and backdrop are drawn only when the repaint reaches the top of the screen.
        if (clipY == 0) {
            if (Config.isMode3()) {
                graphics.drawImage(Config.getIcon((short)2816), 0, 0, 20);
                final int totalBackdropHeight = this.logoHeight + this.lineHeight * 2 + this.inputFontHeight * 2 + SignInScreen.titleImage.getHeight() + (this.wrappedTop.length + this.wrappedBottom.length) * this.lineHeight + 8 + 6 + SignInScreen.spacing;
                graphics.setColor(TextUtils.accentColor);
                graphics.fillRect(4, this.logoHeight + 2 - this.scrollOffset + SignInScreen.spacing / 2, this.backdropPixels.length, totalBackdropHeight + SignInScreen.spacing);
            }
            else {
                graphics.drawImage(SignInScreen.logoImage, 0, 0, 20);
                graphics.setColor(TextUtils.highlightColor);
                graphics.fillRect(0, this.logoHeight, this.getWidth(), this.getHeight());
            }
        }
        // Everything below is drawn relative to the bottom of the logo, moved up by scrollOffset;
        // mode 3 uses a wider left margin (6) than the other modes (1).
        final int yOffset = this.logoHeight - this.scrollOffset;
        if (Config.isMode3()) {
            graphics.translate(6, yOffset);
            this.clipWidth = this.getWidth() - 5 - 7;
            this.clipHeight = this.getHeight() - this.logoHeight;
            this.clipOriginX = 0;
            this.clipY = this.scrollOffset;
            graphics.setClip(this.clipOriginX, this.clipY, this.clipWidth, this.clipHeight);
        }
        else {
            graphics.translate(1, yOffset);
            this.clipWidth = this.getWidth() - 5 - 1;
            this.clipHeight = this.getHeight() - this.logoHeight;
            this.clipOriginX = 0;
            this.clipY = this.scrollOffset;
            graphics.setClip(this.clipOriginX, this.clipY, this.clipWidth, this.clipHeight);
        }
        // Each paint helper returns the y just below what it drew, so rows stack in order: field
        // 0, field 1, button, then the two toggle lists.
        int currentY = this.paintField(graphics, SignInScreen.spacing, this.firstLabel, this.fieldValues[0], 0, this.focusIndex == 0);
        currentY += 1;
        // Converts the local y back to screen y so onCommand can place the symbol picker just
        // under field 0.
        this.fieldRowY[0] = currentY + yOffset;
        currentY = this.paintField(graphics, currentY, this.secondLabel, this.fieldValues[1], 1, this.focusIndex == 1);
        this.fieldRowY[1] = currentY + SignInScreen.spacing + yOffset - SignInScreen.spacing;
        currentY += SignInScreen.spacing;
        currentY = this.paintButton(graphics, currentY, this.thirdLabel, this.focusIndex == 2);
        currentY += SignInScreen.spacing;
        currentY = this.paintOptionList(graphics, currentY, this.wrappedTop, this.secondaryEnabled, this.focusIndex == 3);
        this.paintOptionList(graphics, currentY + 1, this.wrappedBottom, this.tertiaryEnabled, this.focusIndex == 4);
    }

    /**
     * Draws a rounded panel at symbolPanelY and fills it row by row with the symbol grid,
     * highlighting the cell at selectedSymbol.
     */
    private void paintSymbolPicker(final Graphics graphics) {
        final int panelWidth = this.getWidth() - 4;
        graphics.setColor(16777215);
        graphics.translate(0, this.symbolPanelY);
        graphics.fillRoundRect(2, 0, panelWidth, this.symbolPanelHeight, 4, 4);
        graphics.setColor(TextUtils.infoColor);
        graphics.drawRoundRect(3, 1, panelWidth - 1, this.symbolPanelHeight - 2, 4, 4);
        graphics.setColor(TextUtils.warningColor);
        graphics.drawRoundRect(2, 0, panelWidth, this.symbolPanelHeight - 1, 4, 4);
        int charX = 6;
        int charY = 2;
        graphics.setColor(TextUtils.shadowColor);
        graphics.setFont(this.symbolFont);
        for (int i = 0, totalSymbols = ".-'!@#%&*<>,_+=:;\"()/\\?{}$[]~^".length(); i < totalSymbols; ++i) {
            if (i == this.selectedSymbol) {
                graphics.setColor(TextUtils.transparentColor);
                graphics.fillRect(charX, charY, this.symbolCharWidth, this.symbolLineHeight);
                graphics.setColor(TextUtils.brightColor);
            }
            graphics.drawChar(".-'!@#%&*<>,_+=:;\"()/\\?{}$[]~^".charAt(i), charX + this.symbolCharWidth / 2, charY, 17);
            if (i == this.selectedSymbol) {
                graphics.setColor(TextUtils.shadowColor);
            }
            // After every symbolColumns cells the drawing moves down one row and back to the left
            // margin.
            if ((i + 1) % this.symbolColumns == 0) {
                charY += this.symbolLineHeight + 2;
                charX = 6;
            }
            else {
                charX += this.symbolCharWidth + 4;
            }
        }
    }

    /**
     * Draws the label, a mode badge when focused, and the input box, and returns the y below the
     * box. The focused field either shows a full selection (freshInput) or the scrolled text with
     * the cursor.
     */
    private int paintField(final Graphics graphics, int currentY, final String label, final String displayValue, final int fieldIndex, final boolean isFocused) {
        final int mode = this.inputModes[fieldIndex];
        graphics.setFont(this.font);
        graphics.setColor(TextUtils.shadowColor);
        graphics.drawString(label, 0, currentY, 20);
        final int rightEdge = this.clipWidth - 1;
        if (isFocused) {
            graphics.setColor(TextUtils.secondaryTextColor);
            // The badge sits at the right end of the label row and shows modeNames for the field's
            // current mode.
            graphics.fillRoundRect(rightEdge - this.modeBadgeWidth, currentY, this.modeBadgeWidth, this.lineHeight, 2, 2);
            graphics.setColor(TextUtils.linkColor);
            graphics.drawRoundRect(rightEdge - this.modeBadgeWidth + 1, currentY + 1, this.modeBadgeWidth - 2, this.lineHeight - 1, 2, 2);
            graphics.setColor(TextUtils.iconColor);
            graphics.drawRoundRect(rightEdge - this.modeBadgeWidth, currentY, this.modeBadgeWidth, this.lineHeight, 2, 2);
            graphics.setColor(TextUtils.whiteColor);
            graphics.drawString(this.modeNames[mode], rightEdge - this.modeBadgeWidth / 2, currentY, 17);
        }
        currentY += this.lineHeight;
        graphics.setColor(16777215);
        graphics.fillRoundRect(0, currentY, rightEdge, this.inputFontHeight + 1, 2, 2);
        graphics.setColor(isFocused ? TextUtils.outlineColor : TextUtils.hoverColor);
        graphics.drawRoundRect(0, currentY, rightEdge, this.inputFontHeight + 1, 2, 2);
        graphics.setColor(TextUtils.shadowColor);
        if (isFocused) {
            synchronized (this.lock) {
                // A fresh field is drawn from the left, unscrolled, as selected text behind a
                // selection-coloured bar as wide as the text.
                if (this.freshInput) {
                    graphics.clipRect(2, this.clipY, this.clipWidth - 2, this.clipHeight);
                    graphics.setColor(TextUtils.selectionColor);
                    graphics.fillRect(2, currentY + 1, this.inputFont.stringWidth(displayValue), this.inputFontHeight);
                    graphics.setColor(TextUtils.disabledColor);
                    graphics.drawString(displayValue, 2, currentY + 1, 20);
                }
                else {
                    // Shifts the drawing left by the field's scroll, and moves the clip the other
                    // way so the visible window stays at the same screen position.
                    graphics.translate(-this.scrollPixels[fieldIndex], 0);
                    graphics.clipRect(this.scrollPixels[fieldIndex] + 2, this.clipY, this.clipWidth - 2, this.clipHeight);
                    if (this.cursorVisible) {
                        graphics.drawLine(this.cursorPixelX + 2, currentY + 1, this.cursorPixelX + 2, currentY + 1 + this.inputFontHeight);
                        graphics.drawLine(this.cursorPixelX + 2 + 1, currentY + 1, this.cursorPixelX + 2 + 1, currentY + 1 + this.inputFontHeight);
                    }
                    // Only the editable part is drawn in the text colour; for field 0 that leaves
                    // out the last prefixLength characters.
                    final int editStart = (fieldIndex == 0) ? this.prefixLength : 0;
                    int visibleLength;
                    if ((visibleLength = displayValue.length() - editStart) > 0) {
                        graphics.drawSubstring(displayValue, 0, visibleLength, 2, currentY + 1, 20);
                    }
                    // A pending multi-tap character is drawn again at the cursor in the button
                    // colour so it stands out from committed text.
                    if ((this.multiTapState & 0xFF0000) == 0x10000) {
                        final int charIndex = this.cursorPositions[fieldIndex];
                        graphics.setColor(TextUtils.buttonColor);
                        graphics.drawChar(this.fieldValues[fieldIndex].charAt(charIndex), this.inputFont.substringWidth(this.fieldValues[fieldIndex], 0, charIndex) + 2, currentY + 1, 20);
                    }
                    // The fixed tail of field 0 is drawn after the editable text in the border
                    // colour.
                    if (fieldIndex == 0 && this.prefixLength > 0) {
                        graphics.setColor(TextUtils.borderColor);
                        graphics.drawSubstring(displayValue, displayValue.length() - editStart, editStart, this.inputFont.substringWidth(this.fieldValues[fieldIndex], 0, displayValue.length() - editStart) + 2, currentY + 1, 20);
                    }
                    graphics.translate(this.scrollPixels[fieldIndex], 0);
                }
            }
        }
        else {
            graphics.drawString(displayValue, 2, currentY + 1, 20);
        }
        // Restores the form clip that the text drawing narrowed.
        graphics.setClip(this.clipOriginX, this.clipY, this.clipWidth, this.clipHeight);
        return currentY + (this.inputFontHeight + 2);
    }

    /**
     * Draws the on or off arrow for the toggle, a focus frame around all its lines, and the
     * indented lines, each lineHeight + 1 apart; returns the y below the last line.
     */
    private int paintOptionList(final Graphics graphics, int currentY, final String[] items, final boolean selected, final boolean isFocused) {
        if (selected) {
            if (SignInScreen.selectedArrowImage != null) {
                graphics.drawImage(SignInScreen.selectedArrowImage, 1, currentY, 20);
            }
        }
        else if (SignInScreen.arrowImage != null) {
            graphics.drawImage(SignInScreen.arrowImage, 1, currentY, 20);
        }
        final int rightEdge = this.clipWidth - 1;
        graphics.setFont(this.font);
        // The focus frame is sized from lineHeight per line, without the extra pixel used between
        // drawn lines.
        final int listHeight = items.length * this.lineHeight;
        if (isFocused) {
            graphics.setColor(TextUtils.outlineColor);
            graphics.drawRect(0, currentY - 1, rightEdge, listHeight + 2);
        }
        graphics.setColor(TextUtils.shadowColor);
        for (int i = 0; i < items.length; ++i) {
            graphics.drawString(items[i], this.indent + 4, currentY, 20);
            currentY += this.lineHeight + 1;
        }
        return currentY;
    }

    /**
     * Centres the label over the title image, or over a box measured from the text when there is
     * no image, and returns the y below the button.
     */
    private int paintButton(final Graphics graphics, int currentY, final String label, final boolean isFocused) {
        int buttonX = 1;
        if (SignInScreen.titleImage != null) {
            // With an image, the button centre is 6 pixels left of the screen centre, and the
            // image is drawn centred on it with anchor 17.
            buttonX = this.getWidth() / 2 - 6;
            graphics.drawImage(SignInScreen.titleImage, buttonX, currentY, 17);
        }
        final int buttonWidth = (SignInScreen.titleImage != null) ? SignInScreen.titleImage.getWidth() : (this.font.stringWidth(label) + 10);
        final int buttonHeight = (SignInScreen.titleImage != null) ? SignInScreen.titleImage.getHeight() : (this.lineHeight + 4);
        final int centerX = buttonX;
        if (isFocused) {
            graphics.setColor(TextUtils.outlineColor);
            graphics.drawRoundRect(centerX - (buttonWidth / 2 + 1), currentY - 1, buttonWidth + 1, buttonHeight + 1, 2, 2);
        }
        graphics.setColor(TextUtils.shadowColor);
        graphics.setFont(this.font);
        graphics.drawString(label, centerX, currentY + (buttonHeight - this.lineHeight) / 2, 17);
        return currentY + buttonHeight;
    }

    /**
     * Held keys repeat the same handling as single presses, so held digits keep cycling multi-tap
     * characters.
     */
    public final void keyRepeated(final int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * Handles one key: picker navigation if the picker is open; otherwise star, '#' and digit keys
     * edit a focused text field, and navigation keys handle anything those did not consume.
     */
    public final void keyPressed(final int keyCode) {
        this.app.resetTimers();

        final int navKey = TextUtils.translateKeyCode(this, keyCode);
        if (this.symbolPickerOpen) {
            // Works on row and column of the selection and rebuilds the index at the end, wrapping
            // rows and clamping past the last symbol.
            final int totalSymbols = ".-'!@#%&*<>,_+=:;\"()/\\?{}$[]~^".length();
            int row = this.selectedSymbol / this.symbolColumns;
            int column = this.selectedSymbol % this.symbolColumns;
            switch (navKey) {
            case Canvas.UP: {
                --row;
                break;
            }
            case Canvas.LEFT: {
                if (--column < 0) {
                    --row;
                    column = this.symbolColumns - 1;
                    break;
                }
                break;
            }
            case Canvas.RIGHT: {
                ++column;
                if (column > this.symbolColumns || (row == totalSymbols / this.symbolColumns && column >= totalSymbols % this.symbolColumns)) {
                    ++row;
                    column = 0;
                    break;
                }
                break;
            }
            case Canvas.DOWN: {
                ++row;
                break;
            }
            // FIRE inserts the selected symbol through the same path as the insert command.
            case Canvas.FIRE: {
                this.onCommand(this.insertSymbolCommand, this.getCurrentScreen());
                this.clearEditState();
                return;
            }
            }
            // Star closes the picker without inserting anything and puts the field back into
            // lowercase mode.
            if (keyCode == Canvas.KEY_STAR) {
                this.symbolPickerOpen = false;
                this.removeCommand(this.insertSymbolCommand);
                this.removeCommand(CommandMenu.cancelCommand);
                this.createCommands();
                this.menu.setDisplayable(this);
                this.menu.refresh();
                this.inputModes[this.focusIndex] = 0;
            }
            // Rows wrap from the top to the last row and back. Example: with 30 symbols in 14
            // columns the last row is 30 / 14 = 2, so UP from row 0 goes to row 2.
            if (row < 0) {
                row = totalSymbols / this.symbolColumns;
            }
            if (row > totalSymbols / this.symbolColumns) {
                row = 0;
            }
            int selectedSymbol;
            // A position past the end of a short last row falls back to the last symbol; with 14
            // columns, row 2 column 5 would be 33 and becomes 29.
            if ((selectedSymbol = row * this.symbolColumns + column) >= totalSymbols) {
                selectedSymbol = totalSymbols - 1;
            }
            this.selectedSymbol = selectedSymbol;
            this.repaint();
            return;
        }
        boolean needsRepaint = false;
        synchronized (this.lock) {
            // Read before the switch because the digit handling below changes multiTapState.
            final boolean tapActive = (this.multiTapState & 0xFF0000) == 0x10000;
            boolean keyConsumed = false;
            if (this.focusIndex <= 1) {
                final int currentMode = this.inputModes[this.focusIndex];
                // Digits and '#' are ignored while either flag is nonzero. fieldAtLimit caps each
                // field at its maximum length (64 and 50 characters).
                int fieldFull = (this.focusIndex == 0 && this.cursorPositions[this.focusIndex] > this.fieldValues[this.focusIndex].length() - this.prefixLength && this.fieldValues[this.focusIndex].length() < this.fieldMaxLengths[this.focusIndex]) ? 1 : 0;
                final int fieldAtLimit = (this.fieldValues[this.focusIndex].length() >= this.fieldMaxLengths[this.focusIndex]) ? 1 : 0;
                switch (keyCode) {
                // Star steps through the four modes; reaching the symbol mode opens the picker at
                // once and sets the field back to lowercase.
                case Canvas.KEY_STAR: {
                    this.cycleInputMode();
                    if (this.inputModes[this.focusIndex] == 3) {
                        this.onCommand(this.symbolsCommand, null);
                        this.inputModes[this.focusIndex] = 0;
                    }
                    keyConsumed = true;
                    break;
                }
                // In digit mode '#' inserts the character with the key's own code; in letter modes
                // it inserts a space. Any pending tap is committed first.
                case Canvas.KEY_POUND: {
                    if (fieldFull == 0 && fieldAtLimit == 0) {
                        if (currentMode == 2) {
                            this.commitOrInsert(-1);
                            this.commitOrInsert(keyCode);
                        }
                        else if (currentMode == 0 || currentMode == 1) {
                            this.commitOrInsert(-1);
                            this.commitOrInsert(32);
                        }
                    }
                    keyConsumed = true;
                    this.clearEditState();
                    break;
                }
                // Multi-tap: a first press inserts the group's first character at the cursor and
                // marks it pending; presses of the same key replace it with the next character,
                // wrapping around. Example in lowercase: 2 gives 'a' (state 0x10200), 2 again
                // gives 'b' (0x10201), then 3 commits 'b' and starts 'd' (0x10300).
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9: {
                    keyConsumed = true;
                    if (fieldFull != 0 || fieldAtLimit != 0) {
                        // The key counts as handled, but the method returns here, so nothing is
                        // repainted.
                        return;
                    }
                    this.lastKeyTime = System.currentTimeMillis();
                    final int lastKeyGroup = this.multiTapState >> 8 & 0xFF;
                    int lastTapPos = this.multiTapState & 0xFF;
                    final String[] currentMap = this.keyMaps[this.inputModes[this.focusIndex]];
                    final int keyGroup = keyCode - 48;
                    final String charGroup = currentMap[keyGroup];
                    if ((this.multiTapState & 0xFF0000) == 0x10000) {
                        if (keyGroup == lastKeyGroup) {
                            ++lastTapPos;
                            lastTapPos %= charGroup.length();
                            this.multiTapState = ((this.multiTapState & 0xFFFFFF00) | lastTapPos);
                            this.replaceChar(charGroup.charAt(lastTapPos));
                            break;
                        }
                        this.commitOrInsert(-1);
                    }
                    // Starts a new pending tap for this key at tap index 0.
                    this.multiTapState = 65536 + (keyGroup << 8);
                    this.insertCharAt(charGroup.charAt(0));
                    // Single-character groups, such as every key in digit mode, commit at once so
                    // the next press starts a new character.
                    if (charGroup.length() == 1) {
                        this.commitOrInsert(-1);
                    }
                    this.clearEditState();
                    break;
                }
                }
                needsRepaint = true;
            }
            // Navigation runs only for keys not handled above; translateKeyCode has already mapped
            // the raw code to a game action or to this class's own codes.
            if (!keyConsumed) {
                switch (navKey) {
                // FIRE flips the focused toggle or triggers the save command from the button; on a
                // text field it does nothing.
                case Canvas.FIRE: {
                    needsRepaint = true;
                    if (this.focusIndex == 3) {
                        this.previousSecondaryEnabled = this.secondaryEnabled;
                        this.secondaryEnabled = !this.secondaryEnabled;
                        this.handleToggle();
                        break;
                    }
                    if (this.focusIndex == 4) {
                        this.previousTertiaryEnabled = this.tertiaryEnabled;
                        this.tertiaryEnabled = !this.tertiaryEnabled;
                        this.handleToggle();
                        break;
                    }
                    if (this.focusIndex == 2) {
                        this.onCommand(this.saveCommand, this.getCurrentScreen());
                        return;
                    }
                    needsRepaint = false;
                    break;
                }
                // LEFT first commits a pending tap, since the cursor still sits on the pending
                // character; otherwise it moves the cursor one character left.
                case Canvas.LEFT: {
                    if (this.focusIndex > 1) {
                        return;
                    }
                    if (tapActive) {
                        this.commitOrInsert(-1);
                        break;
                    }
                    if (this.cursorPositions[this.focusIndex] > 0) {
                        final int[] cursorPositions = this.cursorPositions;
                        final int focusIndex = this.focusIndex;
                        --cursorPositions[focusIndex];
                        this.updateScroll();
                        needsRepaint = true;
                        break;
                    }
                    break;
                }
                // RIGHT stops at the end of the editable text, so in field 0 the cursor never
                // enters the fixed tail.
                case Canvas.RIGHT: {
                    if (this.focusIndex > 1) {
                        return;
                    }
                    if (tapActive) {
                        this.commitOrInsert(-1);
                        break;
                    }
                    final boolean wrappedField = this.focusIndex == 0;
                    final int fieldLength = this.fieldValues[this.focusIndex].length();
                    final int editOffset = wrappedField ? this.prefixLength : 0;
                    if (this.cursorPositions[this.focusIndex] < fieldLength - editOffset) {
                        final int[] cursorPositions2 = this.cursorPositions;
                        final int focusIndex2 = this.focusIndex;
                        ++cursorPositions2[focusIndex2];
                        this.updateScroll();
                        needsRepaint = true;
                        break;
                    }
                    // At the end of field 0, if the text plus tail is wider than the visible
                    // width, each RIGHT scrolls one 'w' width further so the tail can be seen.
                    if (wrappedField && this.prefixLength > 0 && this.inputFont.stringWidth(this.fieldValues[0]) > this.maxTextWidth + this.scrollPixels[0]) {
                        final int[] scrollPixels = this.scrollPixels;
                        final int firstField = 0;
                        scrollPixels[firstField] += this.inputFont.charWidth('w');
                        this.updateScroll();
                        break;
                    }
                    break;
                }
                // Deletes the character before the cursor after committing any pending tap; a
                // fresh field is emptied first, so this then has nothing to delete.
                case 994: {
                    if (this.focusIndex <= 1 && this.freshInput) {
                        this.discardFreshInput();
                    }
                    if (this.focusIndex <= 1) {
                        this.commitOrInsert(-1);
                        final int cursorPosition = this.cursorPositions[this.focusIndex] - 1;
                        if (cursorPosition >= 0) {
                            this.fieldBuffers[this.focusIndex].deleteCharAt(cursorPosition);
                            this.refreshValue(this.focusIndex, false, false);
                            final int[] cursorPositions3 = this.cursorPositions;
                            final int focusIndex3 = this.focusIndex;
                            --cursorPositions3[focusIndex3];
                            this.updateScroll();
                        }
                    }
                    this.clearEditState();
                    break;
                }
                // UP and DOWN commit any pending tap, move focus with wrap-around across the five
                // positions, show the cursor at once, and update the menu so the mode commands
                // match the new focus.
                case Canvas.UP: {
                    this.commitOrInsert(-1);
                    --this.focusIndex;
                    if (this.focusIndex < 0) {
                        this.focusIndex = 4;
                    }
                    needsRepaint = true;
                    this.cursorVisible = true;
                    if (this.focusIndex <= 1) {
                        this.updateScroll();
                    }
                    this.menu.refresh();
                    // Field 1 is entered as a fresh selection only while Config.enabled is set.
                    this.freshInput = (this.focusIndex == 1 && Config.enabled);
                    break;
                }
                case Canvas.DOWN: {
                    this.commitOrInsert(-1);
                    ++this.focusIndex;
                    if (this.focusIndex > 4) {
                        this.focusIndex = 0;
                    }
                    needsRepaint = true;
                    this.cursorVisible = true;
                    if (this.focusIndex <= 1) {
                        this.updateScroll();
                    }
                    this.menu.refresh();
                    this.freshInput = (this.focusIndex == 1 && Config.enabled);
                    break;
                }
                }
                // When focus is not on field 1 and its text is shown plainly, it is masked again
                // at once.
                if (this.focusIndex != 1 && !this.fieldIdle) {
                    this.refreshValue(1, false, true);
                }
            }
        }
        if (needsRepaint) {
            this.repaint();
        }
    }

    /**
     * Steps through lowercase, uppercase, digits and symbols, then back to lowercase.
     */
    private void cycleInputMode() {
        int currentMode = this.inputModes[this.focusIndex];
        if (++currentMode > 3) {
            currentMode = 0;
        }
        this.inputModes[this.focusIndex] = currentMode;
        this.repaint();
    }

    /**
     * running is set before the thread starts, so the loop in run does not see false on its first
     * test.
     */
    public final void startThread() {
        final Thread thread = new Thread(this);
        this.running = true;
        thread.start();
    }

    /**
     * Enforces the link between the two toggles after a FIRE. Turning the first off also turns the
     * second off; turning the second on also turns the first on and sets pendingSubscribe. In mode
     * 3 each off-to-on change shows an info prompt.
     */
    private void handleToggle() {
        if (this.focusIndex == 3) {
            if (this.secondaryEnabled && !this.previousSecondaryEnabled) {
                if (Config.isMode3()) {
                    ScreenManager.setScreen(PromptScreen.createInfo("", LangStrings.getString(1097), null, CommandMenu.doneCommand, this, true));
                    ScreenManager.canvas.repaint();
                }
            }
            else if (!this.secondaryEnabled && this.tertiaryEnabled) {
                this.previousTertiaryEnabled = this.tertiaryEnabled;
                this.tertiaryEnabled = !this.tertiaryEnabled;
            }
        }
        if (this.focusIndex == 4 && this.tertiaryEnabled && !this.previousTertiaryEnabled) {
            if (!this.secondaryEnabled) {
                this.pendingSubscribe = true;
                this.previousSecondaryEnabled = this.secondaryEnabled;
                this.secondaryEnabled = !this.secondaryEnabled;
            }
            if (Config.isMode3()) {
                ScreenManager.setScreen(PromptScreen.createInfo("", LangStrings.getString(1098), null, CommandMenu.doneCommand, this, true));
                ScreenManager.getScreen().repaint();
            }
        }
    }

    /**
     * Stores field 0 in normalized form and both toggles, and stores field 1's text only when the
     * first toggle is on, otherwise an empty string; then writes the configuration.
     */
    public final void saveSettings() {
        Config.setString((short)101, Config.normalizeAddress(this.fieldBuffers[0].toString()));
        Config.setBoolean((short)118, this.secondaryEnabled);
        Config.setString((short)102, this.secondaryEnabled ? this.fieldBuffers[1].toString() : "");
        Config.setBoolean((short)124, this.tertiaryEnabled);
        Config.save();
    }

    /**
     * Wakes at most every 500 ms under the lock: blinks the cursor on a focused, non-fresh text
     * field, commits a tap idle over 1000 ms, and masks field 1 again 2000 ms after its last
     * visible change if no tap is pending.
     */
    public final void run() {
        while (this.running) {
            boolean needsRepaint = false;
            synchronized (this.lock) {
                try {
                    this.lock.wait(500L);
                }
                catch (InterruptedException ex) {}
                final long now = System.currentTimeMillis();
                final boolean tapActive = (this.multiTapState & 0xFF0000) == 0x10000;
                if (!this.symbolPickerOpen && !this.freshInput && this.focusIndex <= 1) {
                    this.cursorVisible = !this.cursorVisible;
                    needsRepaint = true;
                }
                if (tapActive && now - this.lastKeyTime > 1000L) {
                    this.commitOrInsert(-1);
                    needsRepaint = true;
                }
                if (!this.fieldIdle && !tapActive && now > this.lastEditTime + 2000L) {
                    this.refreshValue(1, false, true);
                    if (this.focusIndex == 1) {
                        this.updateScroll();
                    }
                    needsRepaint = true;
                }
            }
            if (needsRepaint) {
                // The repaint is requested after leaving the lock, so painting does not wait on
                // the lock the thread holds.
                this.repaint();
            }
        }
    }

    /**
     * Only acts while freshInput is set: empties the focused field, clears both toggles and
     * Config.enabled, and lets handleToggle apply the toggle rules.
     */
    private void discardFreshInput() {
        if (this.freshInput) {
            this.fieldBuffers[this.focusIndex].setLength(0);
            this.fieldValues[this.focusIndex] = "";
            this.cursorPositions[this.focusIndex] = 0;
            this.scrollPixels[this.focusIndex] = 0;
            this.freshInput = false;
            Config.enabled = false;
            this.tertiaryEnabled = false;
            this.secondaryEnabled = false;
            this.handleToggle();
        }
    }

    /**
     * With focus on field 0 this empties field 1 and clears both toggles; afterwards a still-fresh
     * focused field is emptied the same way.
     */
    private void clearEditState() {
        if (this.focusIndex == 0) {
            this.fieldBuffers[1].setLength(0);
            this.fieldValues[1] = "";
            this.cursorPositions[1] = 0;
            this.scrollPixels[1] = 0;
            this.freshInput = false;
            Config.enabled = false;
            this.tertiaryEnabled = false;
            this.secondaryEnabled = false;
            this.handleToggle();
        }
        if (this.freshInput) {
            this.fieldBuffers[this.focusIndex].setLength(0);
            this.fieldValues[this.focusIndex] = "";
            this.cursorPositions[this.focusIndex] = 0;
            this.scrollPixels[this.focusIndex] = 0;
            this.freshInput = false;
            Config.enabled = false;
            this.tertiaryEnabled = false;
            this.secondaryEnabled = false;
            this.handleToggle();
        }
    }

    // -1 commits the pending multi-tap character; any other value is written as a character
    private void commitOrInsert(final int ch) {
        // With -1 and no pending tap nothing changes. Otherwise the character replaces a pending
        // one or is inserted at the cursor, the tap state is cleared and the cursor moves past the
        // new character.
        synchronized (this.lock) {
            if (ch == -1) {
                if ((this.multiTapState & 0xFF0000) != 0x10000) {
                    return;
                }
            }
            else {
                this.discardFreshInput();
                if ((this.multiTapState & 0xFF0000) == 0x10000) {
                    this.fieldBuffers[this.focusIndex].setCharAt(this.cursorPositions[this.focusIndex], (char)ch);
                }
                else {
                    this.fieldBuffers[this.focusIndex].insert(this.cursorPositions[this.focusIndex], (char)ch);
                }
            }
            // Rebuilding the display value before moving the cursor keeps updateScroll measuring
            // against the current text.
            this.refreshValue(this.focusIndex, false, false);
            this.multiTapState = 0;
            final int[] cursorPositions = this.cursorPositions;
            final int focusIndex = this.focusIndex;
            ++cursorPositions[focusIndex];
            this.updateScroll();
        }
    }

    /**
     * For field 1, the display value is either all '*' of the buffer's length (idle) or the plain
     * text. Other fields just copy their buffer.
     */
    private void refreshValue(final int fieldIndex, final boolean revealCursor, final boolean fieldIdle) {
        if (fieldIndex == 1) {
            this.fieldIdle = fieldIdle;
            final String accumulatedOld = this.fieldValues[1];
            if (fieldIdle) {
                final int length = this.fieldBuffers[1].length();
                final StringBuffer sb = new StringBuffer(length);
                for (int i = 0; i < length; ++i) {
                    // A character is shown plainly only if revealCursor is set and it sits at the
                    // cursor index; every other position becomes '*'.
                    if (revealCursor && i == this.cursorPositions[fieldIndex]) {
                        sb.append(this.fieldBuffers[fieldIndex].charAt(i));
                    }
                    else {
                        sb.append('*');
                    }
                }
                this.fieldValues[1] = sb.toString();
            }
            else {
                this.fieldValues[1] = this.fieldBuffers[1].toString();
            }
            // lastEditTime moves only when the displayed string really changes, so repeated calls
            // with the same text do not delay the re-masking in run.
            if (!accumulatedOld.equals(this.fieldValues[1])) {
                this.lastEditTime = System.currentTimeMillis();
            }
        }
        else {
            this.fieldValues[fieldIndex] = this.fieldBuffers[fieldIndex].toString();
        }
    }

    /**
     * Changes the pending multi-tap character in place, without moving the cursor.
     */
    private void replaceChar(final char c) {
        this.fieldBuffers[this.focusIndex].setCharAt(this.cursorPositions[this.focusIndex], c);
        this.refreshValue(this.focusIndex, true, false);
        this.updateScroll();
    }

    /**
     * Inserts without moving the cursor, so the new character stays pending under it until
     * commitOrInsert moves past it.
     */
    private void insertCharAt(final char c) {
        this.discardFreshInput();
        this.fieldBuffers[this.focusIndex].insert(this.cursorPositions[this.focusIndex], c);
        this.refreshValue(this.focusIndex, true, false);
        this.updateScroll();
    }

    /**
     * cursorX is the text width before the cursor, plus the pending tap character's width. Scroll
     * moves back when the cursor is left of the view and forward when past maxTextWidth. Example:
     * maxTextWidth 100, scroll 0, cursorX 130 gives 129 > 100, so scroll becomes 31.
     */
    private void updateScroll() {
        if (this.focusIndex > 1) {
            return;
        }
        synchronized (this.lock) {
            int cursorX = this.inputFont.substringWidth(this.fieldValues[this.focusIndex], 0, this.cursorPositions[this.focusIndex]);
            int tapCharWidth = 0;
            if ((this.multiTapState & 0xFF0000) == 0x10000) {
                cursorX += (tapCharWidth = this.inputFont.charWidth(this.keyMaps[this.inputModes[this.focusIndex]][this.multiTapState >> 8 & 0xFF].charAt(this.multiTapState & 0xFF)));
            }
            this.cursorPixelX = cursorX;
            if (this.scrollPixels[this.focusIndex] > cursorX) {
                this.scrollPixels[this.focusIndex] = cursorX - tapCharWidth;
            }
            else if (cursorX - 1 - this.scrollPixels[this.focusIndex] > this.maxTextWidth) {
                this.scrollPixels[this.focusIndex] = cursorX - this.maxTextWidth + 1;
            }
        }
    }

    /**
     * Makes this canvas the current displayable and updates the menu for the current focus.
     */
    public final void refresh() {
        this.display.setCurrent(this);
        this.menu.refresh();
    }

    /**
     * Each call wraps this canvas in a new FormWrapper.
     */
    public final BaseScreen getCurrentScreen() {
        return new FormWrapper(this);
    }

    /**
     * Does nothing for this screen.
     */
    public final void showScreen(final boolean appending, final Document doc, final int id) {
    }

    /**
     * Commits any pending tap, then handles the command. Commands that change the input mode or
     * the picker reach the repaint at the end; the others return after passing control to another
     * screen or dialog.
     */
    public final void onCommand(final Command command, final BaseScreen currentScreen) {
        this.app.resetTimers();
        this.commitOrInsert(-1);
        if (command == this.symbolsCommand) {
            // The picker opens just under the focused field but is moved up if it would run past
            // the bottom of the screen.
            this.symbolPanelY = Math.min(this.getHeight() - this.symbolPanelHeight, this.fieldRowY[this.focusIndex]);
            this.symbolPickerOpen = true;
            this.menu.clearCommands();
            this.addCommand(this.insertSymbolCommand);
            this.addCommand(CommandMenu.cancelCommand);
        }
        else if ((this.symbolPickerOpen && command == CommandMenu.cancelCommand) || command == this.insertSymbolCommand) {
            this.symbolPickerOpen = false;
            this.removeCommand(this.insertSymbolCommand);
            this.removeCommand(CommandMenu.cancelCommand);
            this.createCommands();
            this.menu.setDisplayable(this);
            this.menu.refresh();
            if (command == this.insertSymbolCommand) {
                this.commitOrInsert(".-'!@#%&*<>,_+=:;\"()/\\?{}$[]~^".charAt(this.selectedSymbol));
            }
        }
        else if (command == this.lowercaseCommand) {
            this.inputModes[this.focusIndex] = 0;
        }
        else if (command == this.uppercaseCommand) {
            this.inputModes[this.focusIndex] = 1;
        }
        else if (command == this.digitsCommand) {
            this.inputModes[this.focusIndex] = 2;
        }
        else if (command == this.optionsCommand) {
            final SettingsScreen screen = new SettingsScreen(OzCommunicator.instance, this);
            screen.refresh();
            return;
        }
        else if (command == this.aboutCommand) {
            new RecordList(OzCommunicator.instance, this).refresh();
            return;
        }
        else if (command == this.saveCommand) {
            // Saving needs a non-empty normalized field 0 and a non-empty field 1; if either is
            // empty an error is shown and nothing is stored.
            if (Config.isEmpty(Config.normalizeAddress(this.fieldBuffers[0].toString()))) {
                this.app.showError(LangStrings.getString(105), null);
                return;
            }
            if (Config.isEmpty(this.fieldBuffers[1].toString())) {
                this.app.showError(LangStrings.getString(106), null);
                return;
            }
            // A changed address sets flag 127 and keeps the raw text under key 8; while that flag
            // is 1 a confirmation dialog is shown instead of saving.
            if (!Config.getString((short)101).equals(Config.normalizeAddress(this.fieldBuffers[0].toString()))) {
                Config.setInt((short)127, 1);
                Config.setString((short)8, this.fieldBuffers[0].toString());
            }
            if (Config.getInt((short)127) == 1) {
                this.app.showConfirmDialog();
                return;
            }
            this.saveSettings();
            this.confirmAndSave();
            return;
        }
        else if (command == this.renameCommand) {
            // Opens a choice list with the current value from key 33; the answer comes back to
            // showAlert with request 421.
            final PromptScreen promptScreen = new PromptScreen(this.app, this);
            final String title = LangStrings.getString(90);
            final String[] choices = Config.split(LangStrings.getString(107));
            final int noValue = -1;
            promptScreen.showChoiceWithImages(title, choices, null, Config.getInt((short)33), false, 421, false, (short)noValue);
            this.backCommand = new Command(LangStrings.getString(39), Command.OK, 1);
            promptScreen.refresh();
            return;
        }
        else if (command == this.editCommand && Config.isMode3()) {
            final PromptScreen promptScreen = new PromptScreen(this.app, this);
            final String title = LangStrings.getString(74);
            final String[] choices = Config.split(LangStrings.getString(75));
            final int noValue = -1;
            promptScreen.showChoiceWithImages(title, choices, null, Config.getInt((short)125), false, 321, false, (short)noValue);
            this.backCommand = new Command(LangStrings.getString(39), Command.OK, 1);
            promptScreen.refresh();
            return;
        }
        else if (command == this.lookupCommand) {
            final PromptScreen promptScreen = new PromptScreen(this.app, this);
            final String title = LangStrings.getString(79);
            final String message = LangStrings.getString(80);
            final String mdn = Config.readMdn();
            final String buttonLabel = LangStrings.getString(39);
            final int inputMode = 2;
            final int maxLength = 10;
            final String extraText = null;
            final int requestId = 323;
            final boolean optionOff = false;
            final boolean optionOn = true;
            promptScreen.showTextInputWithTitle(title, message, mdn, buttonLabel, inputMode, maxLength, optionOff, extraText, requestId, optionOff, optionOn);
            promptScreen.refresh();
            return;
        }
        else if (command == this.subscribeCommand) {
            final PromptScreen promptScreen = new PromptScreen(this.app, this);
            final String title = LangStrings.getString(116);
            final String message = LangStrings.getString(117);
            final String buttonLabel = LangStrings.getString(38);
            final int requestId = 234;
            final boolean optionOff = false;
            final boolean optionOn = true;
            promptScreen.showConfirmScreen(title, message, optionOff, buttonLabel, requestId, optionOn);
            promptScreen.refresh();
            return;
        }
        else if (command == this.backCommand || command == CommandMenu.doneCommand) {
            if (this.pendingSubscribe) {
                ScreenManager.setScreen(PromptScreen.createInfo("", LangStrings.getString(1097), null, CommandMenu.doneCommand, this, true));
                this.pendingSubscribe = false;
                this.repaint();
                return;
            }
            this.refresh();
            return;
        }
        else if (command == this.menuCommand) {
            ScreenManager.setScreen(new AboutScreen(this));
            return;
        }
        else if (command == CommandMenu.helpCommand) {
            if (!Config.getString((short)101).equals(Config.normalizeAddress(this.fieldBuffers[0].toString()))) {
                Config.setInt((short)127, 1);
            }
            this.saveSettings();
            this.app.notifyCommand();
            return;
        }
        else {
            return;
        }
        this.repaint();
    }

    /**
     * Handles the answers of the prompts opened by this screen, chosen by requestId.
     */
    public final void showAlert(final String fakePhoneNumber, final int selectedIndex, final int requestId, final boolean confirmed) {
        if (requestId == 322) {
            // A confirmed value is stored with mode value 2 in key 131, and save runs again;
            // because key 131 is no longer 1, confirmAndSave will not ask again.
            if (confirmed) {
                Config.setInt((short)131, 2);
                Config.storeFakeMsisdn(fakePhoneNumber);
                this.onCommand(this.saveCommand, null);
            }
            else {
                this.refresh();
            }
        }
        if (requestId == 323) {
            if (confirmed) {
                Config.setInt((short)131, 2);
                Config.storeFakeMsisdn(fakePhoneNumber);
            }
            this.refresh();
        }
        else if (requestId == 234 && confirmed) {
            // Opens the Subscription-Url application property with the current time appended, then
            // asks the app to exit; any exception stops this quietly.
            try {
                final String url = MessengerMIDlet.midlet.getAppProperty("Subscription-Url") + System.currentTimeMillis();
                MessengerMIDlet.midlet.platformRequest(url);
                this.app.requestExit();
            }
            catch (Exception ex) {}
        }
        // A new choice is stored in key 33, then strings and emoticons are reloaded, and loadState
        // rebuilds the menu because needsReload is set; field 1 is cleared first so loadState does
        // not append to old text.
        if (requestId == 421) {
            if (confirmed && Config.getInt((short)33) != selectedIndex) {
                this.needsReload = true;
                Config.setInt((short)33, selectedIndex);
                LangStrings.reload();
                TextUtils.loadEmoticons();
                this.fieldBuffers[1].delete(0, this.fieldBuffers[1].length());
                this.loadState();
            }
            this.refresh();
        }
        // A new network choice clears both toggles and both stored fields, rebuilds the form from
        // the empty values and saves them at once.
        if (requestId == 321) {
            if (confirmed && selectedIndex != Config.getInt((short)125)) {
                Config.setInt((short)125, selectedIndex);
                Config.setBoolean((short)118, false);
                Config.setBoolean((short)124, false);
                Config.setString((short)101, "");
                Config.setString((short)102, "");
                this.fieldBuffers[1].delete(0, this.fieldBuffers[1].length());
                this.loadState();
                this.saveSettings();
            }
            this.refresh();
        }
    }

    /**
     * Returns false only for the four input-mode commands while focus is not on a text field;
     * every other command is always allowed.
     */
    public final boolean handleCommand(final Command command) {
        return (command != this.uppercaseCommand && command != this.lowercaseCommand && command != this.digitsCommand && command != this.symbolsCommand) || ((this.focusIndex == 0 || this.focusIndex == 1) && true);
    }

    /**
     * If key 131 is 1 and no value is stored yet, first asks for one (up to 32 characters,
     * answered with request 322). Otherwise it sets the app state to 4 and passes field 1's text
     * on: the stored value if the first toggle is on, else the buffer.
     */
    public final void confirmAndSave() {
        if (Config.getInt((short)131) == 1 && (Config.readMdn() == null || Config.readMdn().length() == 0)) {
            final PromptScreen promptScreen = new PromptScreen(this.app, this);
            final String title = LangStrings.getString(79);
            final String message = LangStrings.getString(80);
            final String initialText = null;
            final String buttonLabel = LangStrings.getString(39);
            final int inputMode = 3;
            final int maxLength = 32;
            final String extraText = null;
            final int requestId = 322;
            final boolean optionOff = false;
            final boolean optionOn = true;
            promptScreen.showTextInputWithTitle(title, message, initialText, buttonLabel, inputMode, maxLength, optionOff, extraText, requestId, optionOff, optionOn);
            promptScreen.refresh();
            return;
        }
        OzCommunicator.state = 4;
        OzCommunicator.instance.refresh();
        if (this.secondaryEnabled) {
            this.app.showError(Config.getString((short)102));
        }
        else {
            this.app.showError(this.fieldBuffers[1].toString());
        }
    }
}
