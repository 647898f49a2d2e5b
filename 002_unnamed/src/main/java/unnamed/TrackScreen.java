/*
 * Runs one stream page or one list page. On a playback page, onShow builds the stream address and
 * posts a load event. pollEvents then takes due chunks from the shared GameCanvas queue and turns
 * them into MediaScreen panels named "title", "1" or link names, and the screen slides between
 * those panels. With tag "M" the page is a list page instead: a type 9 chunk whose position
 * matches this screen's hashCode supplies the menu that is drawn and given keys. paintContent
 * polls, draws the menu, the loading view or the panels, and sets deadline for the next repaint.
 * onHide resets the state so that each showing starts afresh.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackScreen extends Screen {
    /**
     * MediaScreen panels in creation order. currentIndex and nextIndex index into this list, and
     * findOrCreateItem keeps panel names unique within it.
     */
    public Vector panels;
    public Screen currentItem;
    public int currentIndex;
    /**
     * The panel sliding in. It is non-null only while a slide runs and becomes currentItem when
     * the slide finishes.
     */
    public Screen pendingItem;
    public int nextIndex;
    /**
     * Set to -1 by both places that start a slide. It scales the pixel offset in drawTransition.
     */
    public int slideDirection;
    public int slideOffset;
    public String loadingLabel;
    public int lineHeight;
    public int loadingTextWidth;
    public int topOffset;
    public long lengthMs;
    /**
     * Seconds until the next schedule request. RT sets it, and an unparsable length sets it to 30.
     */
    public long delaySeconds;
    /**
     * Set true by onShow and skipTrack, and cleared when the loading view is drawn. Skip by key or
     * by command acts only while it is false.
     */
    public boolean active;
    /**
     * Set by skipTrack. It keeps the loading view up until the player stops, and it makes
     * applyTrackInfo log to slot 10 instead of slot 9.
     */
    public boolean userStopped;
    /**
     * These static flags are shared by every TrackScreen, so a new instance inherits the Skip
     * state of the last one.
     */
    public static boolean skipAllowed = false;
    /**
     * Tracks whether skipCommand is currently on the canvas menu. Only enableSkipCommand and
     * disableSkipCommand change it.
     */
    public static boolean skipCommandShown = false;
    /**
     * A single shared instance, so the command that is removed is the same one that was added.
     */
    private static Command skipCommand =
            new Command(AppStrings.skipLabel, Command.SCREEN, 2);
    /**
     * Time the current showing or skip began. applyTrackInfo resets it to 0 after logging the
     * elapsed time once.
     */
    public long startMillis;
    public String streamUrl = "";
    public String altUrl = "";
    public String infoUrl;
    /**
     * 0 for a video stream (type v) and 1 otherwise. New panels copy it as their mode.
     */
    public int streamType;
    public boolean transitioning;

    public TrackScreen() {
        super("LINK");
        this.lastTick = 0L;
        this.topOffset = GameCanvas.getTopMargin();
        // The height leaves out the top margin, so panels fit below it.
        this.height = GameCanvas.getCanvasHeight() - this.topOffset;
        this.y = 0;
        this.slideOffset = 0;
        this.panels = new Vector();
        this.pendingItem = null;
        this.nextIndex = 0;
        this.currentItem = null;
        this.loadingLabel =
                AppStrings.truncateToWidth(AppStrings.infoFont, "Loading...",
                                           this.width);
        this.lineHeight = AppStrings.infoFont.getHeight() + 4;
        AppStrings.titleFont.getHeight();
        this.loadingTextWidth =
                AppStrings.titleFont.stringWidth(this.loadingLabel) + 4;
        GameCanvas.getCanvasHeight();
        this.deadline = AppStrings.animationPeriod;
        new Command(AppStrings.skipLabel, Command.SCREEN, 2);
    }

    private void advanceTrack() {
        int i;
        // Needs at least two panels. The index wraps from the last panel to the first: with 3
        // panels and currentIndex 2, nextIndex becomes 0.
        if ((i = this.panels.size()) > 1) {
            if ((this.nextIndex = this.currentIndex + 1) >= i) {
                this.nextIndex = 0;
            }
            MediaScreen item;
            (item = (MediaScreen) this.panels.elementAt(this.nextIndex)).elapsedTime = System.currentTimeMillis();
            this.pendingItem = item;
            this.slideDirection = -1;
            // lastTick marks the start of the slide. drawTransition measures the offset from it.
            this.lastTick = System.currentTimeMillis();
            // The outgoing panel is hidden as the slide starts, but drawTransition keeps painting
            // it until the slide ends.
            this.currentItem.onHide();
        }
    }

    public final void onKey(int key) {
        // Keys are ignored while the canvas is transitioning.
        if (GameCanvas.isTransitioning()) {
            return;
        }
        // On a list page with a loaded menu, the menu receives every key.
        if (this.tag.equals("M") && this.menu != null) {
            this.menu.onKey(key);
            return;
        }
        // A key goes first to this screen, then to the shared handling in Screen, and reaches the
        // current panel only if neither of them consumed it.
        if (!this.handleOwnKey(key) && !Screen.handleKey(key) && this.currentItem != null) {
            this.currentItem.onKey(key);
        }
    }

    private boolean handleOwnKey(int keyCode) {
        int action = GameCanvas.mapKeyCode(keyCode);
        // Raw key 86 and RIGHT both start the skip only when playback is not active and the
        // Skip command is on screen.
        if (keyCode == 86 && !this.active && skipCommandShown) {
            this.skipTrack();
        }
        // If key 86 also maps to RIGHT, the first skipTrack has already set active and cleared
        // skipCommandShown, so the skip runs only once.
        switch (action) {
            case Canvas.RIGHT:
                // RIGHT is not consumed (the method returns false), so Screen.handleKey and the
                // panel also see it.
                if (!this.active && skipCommandShown) {
                    this.skipTrack();
                }
                break;
            case Canvas.FIRE:
                if (this.pendingItem == null && this.panels.size() > 1) {
                    advanceTrack();
                    GameCanvas.repaintCanvas();
                }
                // FIRE is always consumed, even when no slide starts because one is already
                // running or there is only one item.
                return true;
        }
        return false;
    }

    private void showItem(MediaScreen item) {
        // The old panel is hidden before the new one is shown. Taking the new panel's deadline
        // makes the next repaint follow its timing.
        if (this.currentItem != null) {
            this.currentItem.onHide();
        }
        this.currentItem = item;
        this.currentIndex = this.panels.indexOf(item);
        this.currentItem.onShow();
        this.deadline = this.currentItem.deadline;
    }

    private void applyTrackInfo(PairListBlock block) {
        // Only the first track info after onShow or skipTrack logs the elapsed time, because
        // startMillis is then zeroed.
        if (this.startMillis != 0L) {
            long l = System.currentTimeMillis() - this.startMillis;
            if (!AppStrings.licensed) {
                String timestampKey;

                // Slot 9 records the delay for a normal start and slot 10 the delay after a skip.
                // onShow and skipTrack read these slots back as their limits.
                if (!this.userStopped) {
                    timestampKey = "MSPOTMUSICVARSTORE";
                    GameCanvas.saveTimestamp(timestampKey, 9, l);
                } else {
                    timestampKey = "MSPOTMUSICVARSTORE";
                    GameCanvas.saveTimestamp(timestampKey, 10, l);
                }
            }

            this.startMillis = 0L;
        }
        MediaScreen cell = null;
        // Defaults for each block: audio type, no delay, and no timing keys seen yet.
        this.streamType = 1;
        long beginTime = 0L;
        long currentTime = 0L;
        this.delaySeconds = 0L;
        boolean attrDT = false;

        // Keys are applied in block order, so a later key overrides an earlier one, and panels are
        // created in the order their keys first appear.
        Enumeration elements = block.entries.elements();
        while (elements.hasMoreElements()) {
            StringPair pair = (StringPair) elements.nextElement();
            String key = pair.getKey();
            String line = pair.getValue();
            // The keys title, artist, album and btype all fill the single panel named "title".
            if (key.equals("title")) {
                cell = this.findOrCreateItem("title");
                cell.trackTitle = line;
                MiniPlayerCanvas.setTrackTitle(line);
            } else if (key.equals("artist")) {
                cell = this.findOrCreateItem("title");
                cell.artist = line;
                MiniPlayerCanvas.setArtist(line);
            } else if (key.equals("album")) {
                cell = this.findOrCreateItem("title");
                cell.album = line;
            } else if (key.equals("btype")) {
                cell = this.findOrCreateItem("title");
                cell.statusText = line;
            } else if (key.equals("strmname")) {
                this.caption = line;
            } else {
                String rest;
                if (key.equals("length")) {
                    cell = this.findOrCreateItem("title");

                    try {
                        // Length is given in seconds: " 215 " gives 215000 ms. A bad value clears
                        // the length and sets a 30 s delay, which a later RT key replaces.
                        cell.duration =
                                Integer.parseInt(line.trim()) * 1000;
                        this.lengthMs = cell.duration;
                    } catch (Exception e) {
                        cell.duration = 0;
                        this.lengthMs = 0L;
                        this.delaySeconds = 30L;
                    }
                } else if (key.equals("type")) {
                    MediaScreen titleCell = this.findOrCreateItem("title");
                    // Type v switches to video: the title panel and panels created later get mode
                    // 0, and panel "1" is created and shown at once.
                    if (line.trim().equals("v")) {
                        titleCell.mode = 0;
                        this.streamType = 0;
                        cell = this.findOrCreateItem("1");
                        this.showItem(cell);
                    } else {
                        this.streamType = 1;
                        titleCell.mode = 1;
                    }
                } else if (key.startsWith("link.")) {
                    // link.label.X, link.url.X and link.message.X all address panel X, so
                    // link.url.2 sets the url of panel "2". Other link keys are ignored.
                    rest = key.substring("link.".length());
                    if (rest.startsWith("label.")) {
                        rest = rest.substring("label.".length());
                        cell = this.findOrCreateItem((rest + " ").trim());
                        cell.linkLabel = line;
                    } else if (rest.startsWith("url.")) {
                        rest = rest.substring("url.".length());
                        cell = this.findOrCreateItem((rest + " ").trim());
                        cell.url = line;
                    } else if (rest.startsWith("message.")) {
                        rest = rest.substring("message.".length());
                        cell = this.findOrCreateItem((rest + " ").trim());
                        cell.setPanelText(line);
                    }
                } else if (key.equals("BT")) {
                    // Each of BT, ET, CT, RT and DT marks the block as carrying timing, but only
                    // the values of BT, CT and RT are used below.
                    attrDT = true;
                    beginTime = parseLongOr(line, System.currentTimeMillis());
                } else if (key.equals("ET")) {
                    attrDT = true;
                    parseLongOr(line, System.currentTimeMillis());
                } else if (key.equals("CT")) {
                    attrDT = true;
                    currentTime = parseLongOr(line, System.currentTimeMillis());
                } else if (key.equals("RT")) {
                    attrDT = true;
                    this.delaySeconds = parseLongOr(line, 30L);
                } else if (key.equals("DT")) {
                    attrDT = true;
                    parseLongOr(line, 0L);
                }
            }

            // Whichever panel is touched first becomes the current one if none is showing yet.
            if (this.currentItem == null && cell != null) {
                this.showItem(cell);
            }
        }

        // With timing keys present, a type 4 request is queued for RT seconds from now. The
        // request time is moved back by CT-BT seconds, so pollEvents compares chunk timestamps
        // with the time elapsed since the track started.
        if (attrDT) {
            DataRequest scheduleRequest = new DataRequest(4);
            long now = System.currentTimeMillis();
            // Example: RT=5, BT=100, CT=130 gives a request due at now+5000 and a request time of
            // now-30000.
            scheduleRequest.time = now + this.delaySeconds * 1000L;
            GameCanvas.setPauseTime(now);
            GameCanvas.setRequestTime(now - (currentTime - beginTime) * 1000L);
            GameCanvas.enqueueRequest(scheduleRequest);
            GameCanvas.wakeDataThread();
        }

        // The entries are released once they have been applied.
        block.entries = null;
    }

    public final boolean isModal() {
        // True when any of the three URLs contains "rtsp".
        return this.streamUrl != null && this.streamUrl.indexOf("rtsp") != -1 ||
                this.altUrl != null && this.altUrl.indexOf("rtsp") != -1 ||
                this.url != null && this.url.indexOf("rtsp") != -1;
    }

    private static long parseLongOr(String s, long l) {
        try {
            // Null or non-numeric text leaves the fallback value l as the result.
            l = Long.parseLong(s);
        } catch (Exception e) {
            ;
        }

        return l;
    }

    public final void pollEvents() {
        // One clock reading is used for every chunk in this pass.
        long millis = System.currentTimeMillis();
        boolean completed = false;

        while (!completed) {
            Chunk chunk;
            // The chunk is only peeked, so a chunk that is not yet due stays queued for a later
            // paint.
            if ((chunk = (Chunk) GameCanvas.peekItem()) != null) {
                // delay is how far the chunk's timestamp lies beyond the time elapsed since the
                // request time. For example, timestamp 5000 with 3000 ms elapsed gives 2000, which
                // becomes the next repaint deadline.
                long delay =
                        chunk.timestamp - (millis - GameCanvas.getRequestTime());
                if (delay > 0L) {
                    this.deadline = delay;
                }

                // Chunks at the player's current status, and type 9 whatever its status, are handled
                // once due. Lower ones are discarded and a higher one ends the pass.
                if (chunk.seqNum == GameCanvas.getPlayerStatus() ||
                        chunk.type == 9) {
                    if (delay <= 0L) {
                        GameCanvas.dispatchLinkEvent();
                        DataBlock dataBlock;
                        MediaScreen mediaScreen;
                        LogoChunk logoChunk;
                        CoverChunk coverChunk;
                        Chunk type9;
                        if (chunk.type == 2) {
                            // Type 2 carries track info. For video, panel "1" then gets the logo
                            // flag and "title" loses both flags. For audio, "title" gets
                            // logoShown, and showLogo is cleared when it has no artwork.
                            this.applyTrackInfo((PairListBlock) GameCanvas.pollItem());
                            if (this.streamType == 0) {
                                mediaScreen = this.findOrCreateItem("1");
                                mediaScreen.logoShown = true;
                                mediaScreen = this.findOrCreateItem("title");
                                mediaScreen.logoShown = false;
                                mediaScreen.showLogo = false;
                            } else {
                                mediaScreen = this.findOrCreateItem("title");
                                mediaScreen.logoShown = true;
                                if (mediaScreen.artwork == null) {
                                    mediaScreen.showLogo = false;
                                }
                            }

                            GameCanvas.repaintCanvas();
                        } else if (chunk.type == 3) {
                            dataBlock = (DataBlock) GameCanvas.pollItem();
                            mediaScreen = this.findOrCreateItem("1");

                            try {
                                int imgBuffer = dataBlock.bufferId;
                                int imgStart = dataBlock.dataStart;
                                int imgLen = dataBlock.length;
                                // The image bytes sit in a pooled buffer at dataStart for
                                // length bytes. If decoding fails, the old artwork is kept.
                                mediaScreen.artwork = Image.createImage(BufferPool.get(imgBuffer).data,
                                                                        imgStart,
                                                                        imgLen);
                            } catch (Exception e) {
                                ;
                            }
                        } else if (chunk.type == 10) {
                            // Type 10 gives the title panel its logo, and the chunk's image is
                            // then cleared.
                            logoChunk =
                                    (LogoChunk) GameCanvas.pollItem();
                            mediaScreen = this.findOrCreateItem("title");
                            if (logoChunk.image != null) {
                                mediaScreen.showLogo = true;
                                mediaScreen.logo = logoChunk.image;
                                logoChunk.clearImage();
                            }

                            GameCanvas.repaintCanvas();
                        } else if (chunk.type == 11) {
                            // Type 11 supplies the cover image for the mini player.
                            coverChunk =
                                    (CoverChunk) GameCanvas.pollItem();
                            if (coverChunk.image != null) {
                                GameCanvas.setCoverImage(coverChunk.image);
                                GameCanvas.repaintMiniPlayer();
                                coverChunk.clearImage();
                            }

                            GameCanvas.repaintCanvas();
                        } else if (chunk.type == 9 &&
                                (type9 =
                                         (Chunk) GameCanvas.pollItem()).position == this.hashCode()) {
                            if (this.tag.equals("M")) {
                                this.menu = type9.section;
                                // An empty answer leaves the page instead of showing a menu.
                                if (this.menu == null) {
                                    GameCanvas.goBack(false);
                                    continue;
                                }

                                // The base path is the URL up to its last '/'.
                                GameCanvas.setBasePath(this.url.substring(0, this.url.lastIndexOf(47)));
                                // The time from showing the page to the menu's arrival is saved in
                                // slot 8, which onShow reads back as the list page's limit.
                                long playtime =
                                        System.currentTimeMillis() - this.startMillis;
                                if (!AppStrings.licensed) {
                                    GameCanvas.saveTimestamp("MSPOTMUSICVARSTORE", 8, playtime);
                                }

                                type9.section = null;
                                // The menu's count is appended to the path only when count is -1.
                                // After that, count takes the menu's value.
                                if (this.count == -1) {
                                    PlaybackStats.appendPathSegment(this.menu.count);
                                }

                                this.count = this.menu.count;
                                // Clearing registered stops paintContent from polling. The menu
                                // then receives this page's url and timeout and is shown.
                                this.registered = false;
                                this.menu.startTime = System.currentTimeMillis();
                                this.menu.timeout = this.timeout;
                                this.menu.registered = false;
                                this.menu.started = true;
                                this.menu.url = this.url;
                                this.menu.onShow();
                                GameCanvas.repaintCanvas();
                            }
                        }
                    } else {
                        completed = true;
                    }
                } else if (chunk.seqNum < GameCanvas.getPlayerStatus()) {
                    GameCanvas.pollItem();
                } else {
                    completed = true;
                }
            } else {
                completed = true;
            }
        }

    }

    private void drawLoading(Graphics graphics) {
        int y;
        int text1Width = AppStrings.titleFont.stringWidth("Stopping...");
        y = this.scrolling ? GameCanvas.getCanvasWidth() :
                GameCanvas.getCanvasWidth();
        int canvasHeight = GameCanvas.getCanvasHeight();
        int fontHeight = AppStrings.infoFont.getHeight();
        // The text is placed one font height plus 8 pixels above the vertical middle.
        int textY = canvasHeight / 2 - (fontHeight + 8);
        graphics.setColor(4789869);
        graphics.setFont(AppStrings.titleFont);
        // While scrolling, "Stopping..." is drawn and the cells are not.
        if (this.scrolling) {
            graphics.drawString("Stopping...", this.width / 2, textY + 2, 17);
        } else {
            graphics.drawString(this.loadingLabel, this.width / 2, textY + 2, 17);
        }


        if (!this.scrolling) {
            this.drawCells(graphics);
        }

    }

    private void drawTransition(Graphics graphics) {
        if (this.pendingItem != null) {
            this.transitioning = false;
            // During a slide, the old panel is drawn shifted by slideOffset.
            graphics.translate(this.slideOffset, 0);
            if (this.currentItem != null) {
                this.currentItem.paintContent(graphics);
            }

            // With slideDirection -1, the new panel is placed one width to the right of the old
            // one, so both move left together.
            graphics.translate(0 - this.slideDirection * this.width, 0);
            this.pendingItem.paintContent(graphics);
            // When the offset reaches a full width, the slide ends: the new panel becomes current
            // and is shown.
            if (Math.abs(this.slideOffset) >= this.width) {
                this.currentItem = this.pendingItem;
                this.currentIndex = this.nextIndex;
                this.currentItem.onShow();
                this.slideOffset = 0;
                this.pendingItem = null;
                this.nextIndex = 0;
            } else {
                // The offset grows linearly over 500 ms: a width of 240, 250 ms after lastTick,
                // with direction -1, gives -120. It is clamped to one full width.
                this.slideOffset = this.slideDirection *
                        (int) ((long) this.width *
                                       (System.currentTimeMillis() - this.lastTick) /
                                       500L);
                if (Math.abs(this.slideOffset) > this.width) {
                    this.slideOffset = this.slideDirection * this.width;
                }
            }

            // A slide asks for animation-rate repaints until it finishes.
            this.deadline = AppStrings.animationPeriod;
        } else {
            if (this.currentItem == null) {
                return;
            }

            if (!((MediaScreen) this.currentItem).logoShown &&
                    !this.transitioning &&
                    System.currentTimeMillis() -
                            ((MediaScreen) this.currentItem).elapsedTime > Long.MAX_VALUE) {
                ((MediaScreen) this.currentItem).elapsedTime = System.currentTimeMillis();
                this.transitioning = true;
                this.showActiveItem();
            }

            this.currentItem.paintContent(graphics);
            // Without a slide, the next repaint comes at the earlier of this screen's deadline and
            // the panel's deadline.
            this.deadline =
                    Math.min(this.deadline, this.currentItem.deadline);
        }

    }

    // Starts sliding to the first item whose logo is shown.
    private void showActiveItem() {
        MediaScreen mediaScreen = this.findActiveItem();
        int size = this.panels.size();
        this.nextIndex = this.currentIndex + 1;
        if (this.nextIndex >= size) {
            this.nextIndex = 0;
        }

        // If no panel has logoShown, only nextIndex moves and no slide starts. Otherwise both
        // indices jump to the found panel.
        if (mediaScreen != null) {
            this.currentIndex = this.nextIndex = this.panels.indexOf(mediaScreen);
            this.pendingItem = mediaScreen;
            this.slideDirection = -1;
            this.lastTick = System.currentTimeMillis();
            this.currentItem.onHide();
        }

        GameCanvas.repaintCanvas();
    }

    public final void onUpdate() {
        // Without a menu, the next paint of a started page draws the loading view and registers
        // again.
        this.menu = null;
    }

    public final void paintContent(Graphics graphics) {
        // A started page polls only while registered. Until its menu arrives it draws loading on
        // every paint and either calls register or, with no url, goes back.
        if (this.started) {
            if (this.registered) {
                this.pollEvents();
            }

            if (this.menu != null) {
                this.menu.paintContent(graphics);
            } else {
                this.deadline = AppStrings.animationPeriod;
                this.drawLoading(graphics);
            }

            if (this.menu == null) {
                if (this.url != null) {
                    this.register();
                } else {
                    GameCanvas.goBack(false);
                }
            }

        } else {
            // A playback page waits indefinitely unless pollEvents or the drawing code below sets
            // an earlier deadline.
            this.deadline = Long.MAX_VALUE;
            this.pollEvents();
            // Once the player stops, the userStopped flag set by a skip is cleared.
            if (!GameCanvas.isPlaying()) {
                this.userStopped = false;
            }

            // The loading view is drawn while nothing plays outside a transition, after a skip, or
            // while scrolling. Drawing it clears active, which re-enables Skip.
            if ((!GameCanvas.isPlaying() &&
                    !GameCanvas.isTransitioning()) || this.userStopped ||
                    this.scrolling) {
                this.active = false;
                this.deadline = AppStrings.animationPeriod;
                this.drawLoading(graphics);
            } else {
                this.drawTransition(graphics);
            }
        }
    }

    /**
     * Requires url to be non-null. streamUrl and altUrl must also be non-null outside menu mode.
     */
    public final void onShow() {

        this.scrolling = false;
        // Marks the showing time, so the first track info or menu arrival can log the delay since
        // then.
        this.startMillis = System.currentTimeMillis();
        long limit;
        if (this.tag.equals("M")) {
            // A list page left while loading registers again in its last paints, and that answer
            // may reach another page, so each showing asks anew.
            this.registered = false;
            // The limit is 30 s. When unlicensed, it is lowered to the delay saved in slot 8 (for
            // example, a saved 12000 gives 12000). It is passed to setupCells below.
            limit = 30000L;
            if (!AppStrings.licensed) {
                limit = Math.min(30000L,
                                 GameCanvas.loadTimestamp("MSPOTMUSICVARSTORE",
                                                          8));
            }

            GameCanvas.setBasePath(this.url.substring(0,
                                                       this.url.lastIndexOf(47)));
            if (this.menu != null) {
                this.menu.onShow();
            }
        } else {
            this.userStopped = false;
            this.active = true;
            limit = 30000L;
            // Playback pages use slot 9 for the same cap.
            if (!AppStrings.licensed) {
                limit = Math.min(30000L,
                                 GameCanvas.loadTimestamp("MSPOTMUSICVARSTORE",
                                                          9));
            }

            this.currentIndex = 0;
            // "&sk=1" allows skipping. "&lt=p" sets the portrait layout, "&lt=l" the landscape one,
            // and neither leaves it as it was.
            skipAllowed = this.url.indexOf("&sk=1") != -1;
            String audio;
            if (this.url.indexOf("&lt=p") != -1) {
                GameCanvas.setPortraitLayout(true);
            } else if (this.url.indexOf("&lt=l") != -1) {
                GameCanvas.setPortraitLayout(false);
            }

            if (!this.streamUrl.equals("")) {
                // streamUrl is used in preference to altUrl. A prefix is added unless the URL
                // already carries its scheme.
                audio = this.streamUrl.indexOf("http://") == -1 ?
                        AppStrings.httpStreamPrefix : "";
                audio = audio + this.streamUrl;
            } else {
                audio = this.altUrl.indexOf("rtsp://") == -1 ?
                        AppStrings.rtspStreamPrefix : "";
                audio = audio + this.altUrl;
            }

            // skipTrack posts the same load event, but with true as the last argument.
            GameCanvas.postLoadEvent(audio, this.infoUrl, false);

        }

        // Both kinds of page set up cells 5 pixels below the middle of the canvas.
        this.setupCells(5, GameCanvas.getCanvasHeight() / 2 + 5, limit);

        GameCanvas.repaintCanvas();


    }

    private void resetPlayback() {
        this.scrolling = false;
        this.visibleCount = 0;
        this.animated = false;
        this.reset();
        GameCanvas.resetPauseTime();
        // A list page only hides its menu and registers afresh next time. A playback page also
        // drops Skip, both panels, the queued items and the mini player state.
        if (this.tag.equals("M")) {
            this.registered = false;
            if (this.menu != null) {
                this.menu.onHide();
            }
        } else {
            // The page left allows no Skip: a clip that starts after it would put Skip back.
            skipAllowed = false;
            disableSkipCommand();
            if (this.currentItem != null) {
                this.currentItem.onHide();
                this.currentItem = null;
            }

            this.currentIndex = 0;
            if (this.pendingItem != null) {
                this.pendingItem.onHide();
                this.pendingItem = null;
            }

            this.nextIndex = 0;
            // The error state is posted before the queue is flushed, and the panels are emptied so
            // the next showing rebuilds them from new track info.
            GameCanvas.postErrorState();
            GameCanvas.flushItemQueue();
            this.panels.removeAllElements();
            GameCanvas.resetMiniPlayer();
        }

    }

    public final void onHide() {
        this.resetPlayback();
    }

    private MediaScreen findActiveItem() {
        Enumeration elements = this.panels.elements();

        MediaScreen t;
        // Returns the first panel with logoShown, or null when the list is empty or no panel has
        // the flag.
        do {
            if (!elements.hasMoreElements()) {
                return null;
            }
        } while (!(t =
                (MediaScreen) elements.nextElement()).logoShown);

        return t;
    }

    /**
     * Items are matched on name, so each name has only one item. A new item takes the current
     * streamType as its mode and goes at the end.
     */
    private MediaScreen findOrCreateItem(String name) {
        Enumeration elements = this.panels.elements();

        MediaScreen cell;
        do {
            if (!elements.hasMoreElements()) {
                (cell = new MediaScreen(this.x, this.y, this.width,
                                        this.height)).mode = this.streamType;
                cell.name = name;
                this.panels.addElement(cell);
                return cell;
            }
        } while (!name.equals((cell =
                (MediaScreen) elements.nextElement()).name));

        return cell;
    }

    private void resetToTitle() {
        // Keeps the title panel, creating it if needed, removes every other panel and shows title,
        // so currentIndex becomes 0.
        MediaScreen t = this.findOrCreateItem("title");
        this.panels.removeAllElements();
        this.panels.addElement(t);
        this.showItem(t);
    }

    public final void handleItem(IntValue reply) {
        // Reply 1 starts a fresh track: both panels are hidden and only title remains. Replies 2
        // and 3 leave the page. Any other value does nothing.
        switch (reply.value) {
            case 1:
                if (this.currentItem != null) {
                    this.currentItem.onHide();
                    this.currentItem = null;
                }

                this.currentIndex = 0;
                if (this.pendingItem != null) {
                    this.pendingItem.onHide();
                    this.pendingItem = null;
                }

                this.resetToTitle();
                GameCanvas.resetMiniPlayer();
                // With tag v or V, a streamingvideo panel in mode 2 is added and shown in place of
                // title.
                if (this.tag.toLowerCase().equals("v")) {
                    MediaScreen videoItem;
                    (videoItem = this.findOrCreateItem("streamingvideo")).mode = 2;
                    this.showItem(videoItem);
                }

                GameCanvas.repaintCanvas();
                break;
            case 2:
                GameCanvas.goBack(false);
                break;
            case 3:
                System.out.println("<<<<<<<<<<<<<<Playback Error");
                GameCanvas.goBack(false);
                break;
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        // Both the literal "Back" and the localised back label go back. Otherwise only SCREEN
        // commands are handled.
        if (!command.getLabel().trim().equals("Back") &&
                !command.getLabel().trim().equals(AppStrings.backLabel)) {
            if (command.getCommandType() == Command.SCREEN) {
                // Vol queues a type 3 request and wakes the data thread to process it.
                if (command.getLabel().equals("Vol")) {
                    GameCanvas.enqueueRequest(new DataRequest(3));
                    GameCanvas.wakeDataThread();
                } else if (command.getLabel().equals(AppStrings.skipLabel) &&
                        !this.active) {
                    this.skipTrack();
                } else if (this.currentItem != null) {
                    this.currentItem.commandAction(command, displayable);
                }
            }
        } else {
            GameCanvas.goBack(false);
        }
    }

    private void skipTrack() {
        // Hiding Skip and setting active come first, so further keys or commands cannot start a
        // second skip until the loading view clears active.
        disableSkipCommand();
        this.userStopped = true;
        this.active = true;
        // Queued items and panels from the old stream are dropped before the new load is posted.
        GameCanvas.postErrorState();
        GameCanvas.flushItemQueue();
        GameCanvas.resetMiniPlayer();
        this.panels.removeAllElements();
        this.currentIndex = 0;
        this.startMillis = System.currentTimeMillis();
        // The limit is 45 s, or less when unlicensed, taken from the delay saved in slot 10.
        long limit = 45000L;
        if (!AppStrings.licensed) {
            limit = Math.min(45000L,
                             GameCanvas.loadTimestamp("MSPOTMUSICVARSTORE",
                                                      10));
        }

        // Unlike in onShow, the cells start exactly at the middle of the canvas.
        this.setupCells(5, GameCanvas.getCanvasHeight() / 2, limit);
        String audio;
        if (this.streamUrl.indexOf("http://") != -1) {
            audio = "";
        } else {
            audio = AppStrings.httpStreamPrefix;
        }

        GameCanvas.postLoadEvent(audio + this.streamUrl, this.infoUrl, true);
        GameCanvas.repaintCanvas();
    }

    public static void enableSkipCommand() {
        // The flag and the menu command change together, so the flag reflects what the menu shows.
        skipCommandShown = true;
        GameCanvas.addMenuCommand(skipCommand);
    }

    private static void disableSkipCommand() {
        skipCommandShown = false;
        GameCanvas.removeMenuCommand(skipCommand);
    }

    public static boolean isSkipAllowed() {
        return skipAllowed;
    }

}
