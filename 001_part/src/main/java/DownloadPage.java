/**
 * Shows a title, a download progress line and bar, and a playback line and bar, plus notes when
 * the page is not a preview. setProgress only stores the byte counts. updateProgress turns them,
 * and the MediaPlayerBase time, into bar values and text, fires the play start and finish hooks at
 * most once each, and swaps the soft keys when the download completes. buildUi creates the items
 * that updateProgress and updateLayout use, so it must run before either of them reaches those
 * items. layoutDone makes updateLayout run its body once until sizeChanged or setMessageDisplay
 * clears the flag.
 */
public class DownloadPage extends ContentPage implements PlayListener {
    public HtmlItem titleItem;
    public Track track;
    private String title;
    private TextItem progressText;
    public ProgressBar downloadBar;
    private String playText;
    public TextItem playProgressItem;
    public ProgressBar playBar;
    private NoteItem chargedNote;
    private boolean doneShown;
    public boolean preview;
    public boolean layoutDone;
    private boolean playing;
    private boolean finished;
    public Session playerController;
    public ResumeDownloadRequest callback;
    private int downloadProgress;
    private int totalBytes;
    private String prefetchText;

    public DownloadPage(Session playerController, String title, String trackTitle, String artist, boolean preview, ResumeDownloadRequest callback) {
        super(title, null, null, (PageStyle) ThemeManager.getInstance().getStyle("page.streaming", "page.message"));
        this.titleItem = null;
        this.track = null;
        this.title = null;
        this.progressText = null;
        this.downloadBar = null;
        this.playText = null;
        this.playProgressItem = null;
        this.playBar = null;
        this.chargedNote = null;
        this.doneShown = false;
        this.preview = false;
        this.layoutDone = false;
        this.playing = false;
        this.finished = false;
        this.playerController = null;
        this.callback = null;
        this.downloadProgress = 0;
        this.totalBytes = 0;
        this.prefetchText = null;
        this.titleItem = new HtmlItem(this.context, true);
        // The artist goes in one slot and the track title, prefixed with a bold tag, in another.
        this.titleItem.setContent(artist, "<B>" + trackTitle, null, null, null, null, false);
        this.callback = callback;
        this.playerController = playerController;
        this.setSession(playerController);
        this.preview = preview;
    }

    /**
     * Only stores the values; nothing changes on screen until updateProgress. A total of -1 makes
     * the download bar indeterminate there.
     */
    public final void setProgress(int startOffset, int downloaded, int total, int bytesPerSec, boolean aborting) {
        this.downloadProgress = downloaded;
        this.totalBytes = total;
        super.aborting = aborting;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public final void setMessageDisplay(ImageScaler imageItem) {
        this.titleItem.setImageScaler(imageItem);
        // A new image can change the title's height, so layoutDone is cleared to force a full
        // layout.
        this.layoutDone = false;
        this.updateLayout();
        this.refresh();
    }

    public final void onShown(boolean show) {
    }

    @Override
    public void updateLayout() {
        if (!this.layoutDone) {
            this.layoutDone = true;
            super.updateLayout();
            // The bars exist only after buildUi. Both get the view width minus their left inset
            // twice, so they sit centred. Example: view 240 and inset 10 give 220.
            if (this.downloadBar != null) {
                PaintContext barArea = this.downloadBar.barArea;
                int barWidth = this.getViewSize().width - barArea.x * 2;
                barArea.width = barWidth;
                this.downloadBar.barArea = barArea;
                PaintContext barArea2 = this.playBar.barArea;
                barArea2.width = barWidth;
                this.playBar.barArea = barArea2;
            }
        }
    }

    @Override
    public void sizeChanged(int width, int height) {
        // Clears the flag so the next updateLayout recomputes the bar widths for the new size.
        this.layoutDone = false;
        super.sizeChanged(width, height);
    }

    public final void buildUi() {
        this.append(this.titleItem);
        super.addSeparator();
        if (this.preview) {
            this.title = AppContext.getText("preview.preparing");
        } else {
            this.title = AppContext.getText("download.preparing");
        }
        (this.progressText = new TextItem(this.context, this.title, -1)).wrapped = true;
        this.append(this.progressText);
        ProgressStyle progressStyle = (ProgressStyle) ThemeManager.getInstance().getElementStyle("streaming.progressBar");
        this.append(this.downloadBar = new ProgressBar(progressStyle));
        // The extra separator is added only when the progress bar style has flags set.
        if (progressStyle.flags != 0) {
            super.addSeparator();
        }
        this.playText = AppContext.getText("download.playProgressTxt");
        (this.playProgressItem = new TextItem(this.context, this.playText, -1)).wrapped = true;
        // When enabled, the prefetch text fills the playback line until a media time or duration
        // is known.
        if (AppContext.getInstance().settings.getBoolean("showPrefetchMsg", false)) {
            this.prefetchText = AppContext.getText("player.prefetching");
            this.playProgressItem.text = this.prefetchText;
        }
        this.append(this.playProgressItem);
        this.append(this.playBar = new ProgressBar(progressStyle));
        if (!this.preview) {
            final String playingText = AppContext.getText("download.playing");
            final TextItem textItem;
            (textItem = new TextItem(this.context, playingText)).setFontName("mediumItalicFont");
            if (playingText.length() != 0) {
                this.append(textItem);
            }
            this.chargedNote = new NoteItem(this.context, String.valueOf(AppContext.getText("download.charged")) + "\n ");
            // The note is added if either text exists, because the done message later replaces its
            // text.
            if (AppContext.getText("download.charged").length() > 0 || AppContext.getText("download.done.msg2").length() > 0) {
                this.append(this.chargedNote);
            }
        }
        this.showSoftKeys();
        this.setReady(true);
    }

    public final void updateProgress() {
        if (this.totalBytes == -1) {
            this.downloadBar.determinate = false;
        } else {
            this.downloadBar.determinate = true;
            this.downloadBar.setProgress(this.downloadProgress, this.totalBytes);
        }
        MediaPlayerBase instance = MediaPlayerBase.getInstance();
        int duration = instance.getDuration();
        final int mediaTime;
        // Duration is raised to the media time so the play bar never shows more than full.
        if ((mediaTime = instance.getMediaTime()) > duration) {
            duration = mediaTime;
        }
        this.playBar.setProgress(mediaTime, duration);
        // Playback counts as under way once the duration is known, meaning neither 0 nor -1, or
        // once time has moved. onPlayStarted fires once, the first time this holds while
        // getState() returns 2.
        if (duration != 0 && duration != -1 || mediaTime != 0) {
            if (!this.playing && instance.getState() == 2) {
                this.playing = true;
                this.onPlayStarted(instance);
            }
            this.playProgressItem.text = String.valueOf(this.playText) + " " + ScreenManager.formatTime(mediaTime) + " / " + ScreenManager.formatTime(duration);
        } else {
            if (this.prefetchText != null) {
                this.playProgressItem.text = this.prefetchText;
            } else {
                this.playProgressItem.text = this.playText;
            }
            // After play has started, a return to zero time and unknown duration is taken as the
            // end. onPlayFinished fires once, and the playback line is then blank.
            if (this.playing && !this.finished) {
                this.finished = true;
                this.onPlayFinished(instance);
            }
            if (this.finished) {
                this.playProgressItem.text = "";
            }
        }
        if (this.totalBytes > 0) {
            // The multiplication uses long so large sizes cannot overflow. Example: 30,000,000
            // bytes times 100 exceeds the int range.
            final int percent = (int) ((long) this.downloadProgress * 100 / this.totalBytes);
            this.progressText.text = String.valueOf(this.title) + " " + percent + "%";
        }
        // Runs once, when the downloaded count reaches a nonzero total. The bar becomes
        // indeterminate and the commands are replaced.
        if (this.downloadProgress == this.totalBytes && !this.doneShown && this.totalBytes != 0) {
            this.doneShown = true;
            this.progressText.setFontName("mediumBoldFont");
            if (this.chargedNote != null && AppContext.getText("download.done.msg2").length() > 0) {
                this.chargedNote.setText(AppContext.getText("download.done.msg2"));
                this.chargedNote.relayout();
            }
            this.downloadBar.determinate = false;
            this.onDownloadComplete();
        }
        super.updateProgress();
    }

    public void onPlayStarted(MediaPlayerBase player) {
    }

    public void onPlayFinished(MediaPlayerBase player) {
    }

    public void showSoftKeys() {
        this.addCommand(AppCommand.CANCEL, true);
    }

    public void onDownloadComplete() {
        boolean added = false;
        // Exit or Back is offered unless the shut-down setting is on, and Continue when the
        // controller allows it. If neither is added, Exit is the fallback, so at least one command
        // is always present.
        this.removeAllCommands();
        if (!AppContext.getInstance().settings.getBoolean("shutDownAtEndOfDLorPV", false)) {
            if (ScreenManager.getInstance().exitAllowed) {
                this.addCommand(AppCommand.EXIT, true);
            } else {
                this.addCommand(AppCommand.BACK, true);
            }
            added = true;
        }
        if (this.playerController.canContinue()) {
            this.addCommand(AppCommand.CONTINUE, true);
            added = true;
        }
        if (!added) {
            this.addCommand(AppCommand.EXIT, true);
        }
    }

    public final void refreshDisplay() {
        this.refresh();
    }

    public void keyPressed(int keyCode) {
        // Any key press resets the idle timer before normal handling.
        ScreenManager.getInstance().resetIdleTimer();
        super.keyPressed(keyCode);
    }
}
