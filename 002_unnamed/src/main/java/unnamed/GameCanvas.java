/*
 * Main canvas of the app: it owns the page on screen and a history stack of pages left behind,
 * animates a horizontal slide between pages, draws a header bar, and routes keys and commands to
 * the current page. The constructor sets a static instance that every static helper reads, so it
 * must run before any of them. loadData fetches and parses the start document over HTTP, shows the
 * first page, and only then starts the audio player thread and the data thread, which talk to the
 * canvas through the five message queues built here. navigateTo and goBack only set nextPage, the
 * slide direction and transitionStart; paint advances the slide on each frame and swaps the pages
 * when it ends, while setRepaintPeriod keeps a timer that drives those frames.
 */
package unnamed;

import com.lanbedex.ui.MSpotMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements CommandListener {
   /**
    * Page on screen; during a slide it is the page moving out.
    */
   public Screen currentPage;
   /**
    * Set only while a slide is pending or running; navigateTo and goBack do nothing while it is
    * non-null, and paint clears it when the slide ends.
    */
   public Screen nextPage;
   /**
    * Last page tagged "M" that was left; disposeSavedPage calls its onUpdate when another page
    * takes its place.
    */
   public Screen savedPage;
   /**
    * -1 when navigateTo slides forward, 1 when goBack slides back; it gives the sign of
    * slideOffset.
    */
   public int slideDirection;
   /**
    * Horizontal shift in pixels of currentPage during a slide, recomputed by paint from the time
    * since transitionStart.
    */
   public int slideOffset;
   public Timer repaintTimer;
   /**
    * Period of the running repaint timer; setRepaintPeriod compares against it so an unchanged
    * period leaves the timer alone.
    */
   private long repaintPeriod = 0L;
   public int rowCount = 0;
   public int rowHeight = 0;
   public int topMargin = 0;
   /**
    * Given to both the player thread and the data thread in loadData, so it links those two
    * threads directly.
    */
   public MessageQueue mediaQueue;
   /**
    * Packets for the player thread, posted by postLoadEvent and postErrorState.
    */
   public MessageQueue playerEventQueue;
   /**
    * Shared by miniPlayer and the player thread; dispatchLinkEvent takes one reply from it on each
    * paint.
    */
   public MessageQueue playerReplyQueue;
   /**
    * DataRequest objects for the data thread.
    */
   public MessageQueue requestQueue;
   /**
    * Filled by the data thread and read by pages through pollItem, peekItem and postChunk.
    */
   public MessageQueue itemQueue;
   public boolean portraitLayout = true;
   public boolean firstPaint = true;
   public MiniPlayerCanvas miniPlayer;
   public DataThread dataThread;
   public AudioPlayerThread playerThread;
   /**
    * Guards showNotify so the startup task is scheduled on the first show only.
    */
   public boolean started;
   /**
    * At 1 or more, IOExceptions are shown as alerts and the header title gets an asterisk.
    */
   public int diagnosticsLevel;
   public int diagnosticsKeyCount;
   /**
    * Time the current slide began; paint derives slideOffset from it.
    */
   public long transitionStart = 0L;
   public boolean trialMode = false;
   public boolean displayActive = true;
   public boolean transitioning = false;
   /**
    * Time of the last goBack that actually started a slide.
    */
   public static long lastBackTime = 0L;
   private Command backCommand;
   private Command aboutCommand;
   private Command quitCommand;
   private Command okCommand;
   private Command buyCommand;
   private String basePath;
   private String baseUrl;
   public boolean firstLoad = true;
   /**
    * Read by hasBackLabel; navigateTo and goBack set both to null.
    */
   private Command menuCommandA = null;
   private Command menuCommandB = null;
   private Image background;
   private static GameCanvas instance;
   /**
    * Pages left by navigateTo, with the most recent on top; code that changes it locks on the
    * stack itself.
    */
   private static Stack history;
   /**
    * Appended to the version text in the About dialog.
    */
   public int buildNumber;

   public GameCanvas(boolean withOkButton, String baseUrl) throws IOException {
      AppStrings.mediumFont.getHeight();
      this.background = null;
      this.baseUrl = baseUrl;
      this.buildNumber = AppStrings.startupState;
      this.diagnosticsLevel = 0;
      this.diagnosticsKeyCount = 0;
      this.mediaQueue = new MessageQueue();
      this.playerEventQueue = new MessageQueue();
      this.playerReplyQueue = new MessageQueue();
      this.requestQueue = new MessageQueue();
      this.itemQueue = new MessageQueue();
      this.started = false;
      history = new Stack();
      // The instance must be set before miniPlayer is built and before getCanvasHeight runs, because
      // both go through the static instance. Every static helper in this class assumes this
      // constructor has already run.
      instance = this;
      System.currentTimeMillis();
      this.miniPlayer = new MiniPlayerCanvas(this, this.playerReplyQueue);
      // Rows share the height left after a header of bodyFont height plus 2. For a 320 pixel
      // canvas with a 16 pixel bodyFont and 14 pixel mediumFont: (320 - 18) / 16 gives 18 rows.
      // rowCount must be at least 1 for the division on the next line.
      this.rowCount = (getCanvasHeight() - (AppStrings.bodyFont.getHeight() + 2)) / (AppStrings.mediumFont.getHeight() + 2);
      // Continuing the example, 302 / 18 gives a row height of 16, the remainder being dropped.
      this.rowHeight = (getCanvasHeight() - (AppStrings.bodyFont.getHeight() + 2)) / this.rowCount;
      // Header height takes the rounding remainder as well: 320 - 16 * 18 gives 32 rather than 18.
      this.topMargin = getCanvasHeight() - this.rowHeight * this.rowCount;
      this.setCommandListener(this);
      // The splash page is shown first; paint replaces it with nextPage without a slide as soon as
      // one is set.
      this.currentPage = new SplashScreen();
      this.currentPage.onShow();
      // Read from the application properties; surrounding spaces are trimmed, and any other value
      // leaves trial mode off.
      if(MSpotMIDlet.appMIDlet.getAppProperty("trial") != null && MSpotMIDlet.appMIDlet.getAppProperty("trial").trim().equals("true")) {
         this.trialMode = true;
      }

      // Trial mode uses fixed English labels and type 1 (Command.SCREEN) for all four commands,
      // otherwise localized labels with BACK, HELP and EXIT types. commandAction matches commands
      // by label, so these labels decide which branch a press takes.
      if(this.trialMode) {
         this.backCommand = new Command("Back", 1, 2);
         this.aboutCommand = new Command("About", 1, 3);
         this.quitCommand = new Command("Quit", 1, 3);
         this.buyCommand = new Command("Buy", 1, 1);
      } else {
         this.backCommand = new Command(AppStrings.backLabel, Command.BACK, 2);
         this.aboutCommand = new Command(AppStrings.aboutLabel, Command.HELP, 3);
         this.quitCommand = new Command(AppStrings.quitLabel, Command.EXIT, 3);
         this.buyCommand = new Command(AppStrings.buyLabel, 1, 1);
      }

      // Built only when asked for; its label is cancelLicenseLabel, which commandAction ignores.
      this.okCommand = withOkButton?new Command(AppStrings.cancelLicenseLabel, 1, 3):null;
      BufferPool.create();
   }

   public static int getDiagnosticsLevel() {
      return instance.diagnosticsLevel;
   }

   public static boolean isDisplayActive() {
      return instance.displayActive;
   }

   public static boolean isPortraitLayout() {
      return instance.portraitLayout;
   }

   public static void setPortraitLayout(boolean portraitLayout) {
      instance.portraitLayout = portraitLayout;
   }

   public static void setCoverImage(Image image) {
      instance.miniPlayer.coverImage = image;
   }

   public static void resetMiniPlayer() {
      instance.miniPlayer.clearCover();
      MiniPlayerCanvas.clearArtist();
      MiniPlayerCanvas.clearTitle();
   }

   public static void repaintMiniPlayer() {
      instance.miniPlayer.repaint();
   }

   public static void toggleDisplayActive() {
      instance.displayActive = !instance.displayActive;
   }

   public static boolean isTransitioning() {
      return instance.transitioning;
   }

   public static String getCurrentPageKey() {
      return instance.currentPage.tag;
   }

   /**
    * The alert stays until dismissed, then the display returns to whatever was current before it.
    */
   public static void showErrorAlert(String title, String body) {
      String titleCopy = new String(title);
      String bodyCopy = new String(body);
      Alert alert;
      (alert = new Alert(titleCopy, bodyCopy, null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
      Display.getDisplay(MSpotMIDlet.appMIDlet).setCurrent(alert);
   }

   public static void showInfoAlert(String title, String result) {
      String titleCopy = new String(title);
      String resultCopy = new String(result);
      Alert alert;
      (alert = new Alert(titleCopy, resultCopy, null, AlertType.INFO)).setTimeout(Alert.FOREVER);
      Display.getDisplay(MSpotMIDlet.appMIDlet).setCurrent(alert);
   }

   /**
    * Video is drawn directly onto this canvas.
    */
   public static void initVideoDisplay(VideoControl videoControl) {
      videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, instance);
   }

   public static void showVideo() {
      instance.playerThread.show();
   }

   public static void hideVideo() {
      instance.playerThread.hide();
   }

   public static void wakeDataThread() {
      instance.dataThread.wake();
   }

   public static void wakePlayer() {
      instance.playerThread.wakeUp();
   }

   public static int getCanvasWidth() {
      return instance.getWidth();
   }

   public static int getCanvasHeight() {
      return instance.getHeight();
   }

   public static void repaintCanvas() {
      instance.repaint();
   }

   // One change of commands at a time: MicroEmulator rebuilds one soft-key menu for each change,
   // and two threads rebuilding it at once break it.
   public static synchronized void removeMenuCommand(Command cmd) {
      instance.removeCommand(cmd);
   }

   public static synchronized void addMenuCommand(Command cmd) {
      instance.addCommand(cmd);
   }

   public static boolean isBackCommand(Command cmd) {
      return instance.backCommand == cmd;
   }

   public static synchronized void removeBackCommand() {
      instance.removeCommand(instance.backCommand);
   }

   public static void setBasePath(String path) {
      instance.basePath = path;
   }

   public static String getBasePath() {
      return new String(instance.basePath);
   }

   public static Message pollItem() {
      return instance.itemQueue.dequeue();
   }

   public static void flushItemQueue() {
      instance.itemQueue.clear();
   }

   public static Message peekItem() {
      return instance.itemQueue.peek();
   }

   public static void enqueueRequest(DataRequest message) {
      instance.requestQueue.enqueue(message);
   }

   /**
    * Writes duration as decimal text into record recordId. An empty store is first seeded with
    * four records holding Long.MAX_VALUE, so ids 1 to 4 exist. Any failure, such as an id that has
    * not been created, is swallowed and nothing is written.
    */
   public static void saveTimestamp(String storeName, int recordId, long duration) {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
            for(int i = 0; i < 4; ++i) {
               store.addRecord(String.valueOf(Long.MAX_VALUE).getBytes(), 0, String.valueOf(Long.MAX_VALUE).length());
            }
         }

         store.setRecord(recordId, String.valueOf(duration).getBytes(), 0, String.valueOf(duration).length());
         store.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Long.MAX_VALUE stands for no value: it is returned for a newly seeded store, a missing record
    * or text that does not parse as a long.
    */
   public static long loadTimestamp(String storeName, int recordId) {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
            for(int i = 0; i < 4; ++i) {
               store.addRecord(String.valueOf(Long.MAX_VALUE).getBytes(), 0, String.valueOf(Long.MAX_VALUE).length());
            }

            return Long.MAX_VALUE;
         }

         String value = (new String(store.getRecord(recordId))).trim();
         store.closeRecordStore();
         return Long.parseLong(value);
      } catch (Exception ignored) {
         return Long.MAX_VALUE;
      }
   }

   /**
    * Moves the new message to the front by draining the queue and re-enqueueing the old items
    * after it, with their order kept.
    */
   public static synchronized void postChunk(Message message) {
      // Temporary holder for the queued messages while the new one goes in first.
      Vector saved = new Vector();
      int size = instance.itemQueue.size();

      int i;
      for(i = 0; i < size; ++i) {
         saved.addElement(instance.itemQueue.dequeue());
      }

      instance.itemQueue.enqueue(message);

      for(i = 0; i < size; ++i) {
         instance.itemQueue.enqueue((Message)saved.elementAt(i));
      }

      saved.removeAllElements();
   }

   public static int getRowCount() {
      return instance.rowCount;
   }

   public static int getRowHeight() {
      return instance.rowHeight;
   }

   public static int getTopMargin() {
      return instance.topMargin;
   }

   public static void setPauseTime(long timeValue) {
      instance.playerThread.pauseTime = timeValue;
   }

   public static long getResumeOffset() {
      return instance.playerThread.resumeOffset;
   }

   public static void setRequestTime(long time) {
      instance.playerThread.requestTime = time;
   }

   /**
    * false before loadData has created the player thread.
    */
   public static boolean isPlaying() {
      return instance.playerThread != null?instance.playerThread.playing:false;
   }

   /**
    * true unless the player is playing and not buffering at the same time.
    */
   public static boolean isStalled() {
      return !instance.playerThread.buffering && instance.playerThread.playing?false:true;
   }

   public static long getRequestTime() {
      return instance.playerThread.requestTime;
   }

   public static long getBufferingTotal() {
      return instance.playerThread.bufferingTotal;
   }

   public static void resetPauseTime() {
      instance.playerThread.pauseTime = 0L;
   }

   public static int getPlayerStatus() {
      return instance.playerThread.lastState;
   }

   /**
    * Key code 99 counts as FIRE; every other code goes through the device's game action mapping.
    */
   public static int mapKeyCode(int keyCode) {
      return keyCode == 99?Canvas.FIRE:instance.getGameAction(keyCode);
   }

   public static boolean isTrialMode() {
      return instance.trialMode;
   }

   public static boolean isVolumeCommandEnabled() {
      return AppStrings.volumeCommandEnabled;
   }

   /**
    * Buy appears only in trial mode on the page named MENU, and About only when history is empty,
    * which is on the root page.
    */
   public static void updateMenuCommands() {
      if(isTrialMode() && instance.currentPage.screenName.equals("MENU")) {
         removeMenuCommand(instance.buyCommand);
         addMenuCommand(instance.buyCommand);
      }

      if(history.empty()) {
         addMenuCommand(instance.aboutCommand);
      }

      addMenuCommand(instance.quitCommand);
      if(instance.okCommand != null) {
         addMenuCommand(instance.okCommand);
      }

   }

   /**
    * Removes the same commands updateMenuCommands adds; the back command is left to navigateTo,
    * goBack and clearHistory.
    */
   public static void clearMenuCommands() {
      removeMenuCommand(instance.aboutCommand);
      removeMenuCommand(instance.quitCommand);
      if(instance.okCommand != null) {
         removeMenuCommand(instance.okCommand);
      }

      if(isTrialMode()) {
         removeMenuCommand(instance.buyCommand);
      }

   }

   /**
    * On the first show a one-shot Timer runs RepaintTask after 10 ms; later shows do nothing.
    */
   public final void showNotify() {
      if(!this.started) {
         this.started = true;
         (new Timer()).schedule(new RepaintTask(this), 10L);
      }

   }

   public static void showNetworkError(String errorMessage) {
      // The confirm page is shown first, then both threads get the error state.
      navigateTo(new QuitConfirm("Network Error", errorMessage));
      postErrorState();
   }

   /**
    * Reads exactly length bytes in chunks of up to 1 KB: a length of 2500 takes at least three
    * reads, 1024, 1024 and 452 when each read fills its request. The bytes are decoded with the
    * platform default encoding. A short stream raises EOFException, which loadData handles as a
    * failed attempt.
    */
   private static String readContent(DataInputStream stream, long length) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      long remaining = length;

      while(remaining > 0L) {
         int read = stream.read(chunk, 0, (int)Math.min(remaining, (long)chunk.length));
         if(read < 0) {
            throw new EOFException();
         }

         out.write(chunk, 0, read);
         remaining -= read;
      }

      return new String(out.toByteArray());
   }

   /**
    * The remaining body is drained before closing. An IOException is reported as an alert only
    * once diagnosticsLevel is at least 1, and is otherwise dropped.
    */
   private void closeStreams(HttpConnection connection, DataInputStream stream) {
      try {
         if(stream != null) {
            drainStream(stream);
            stream.close();
         }

         if(connection != null) {
            connection.close();
         }

      } catch (IOException e) {
         if(getDiagnosticsLevel() >= 1) {
            showErrorAlert("IOException", e.toString());
         }

      }
   }

   public final void loadData() {
      try {
         // Without the image drawBackground paints only the plain fill.
         this.background = Image.createImage("/background.png");
      } catch (Exception ignored) {
      }

      // Settings come back from the record store on the first load only.
      if(this.firstLoad) {
         this.firstLoad = false;
         restoreSettings();
      }

      HttpConnection connection = null;
      DataInputStream stream = null;
      String content = null;
      long loadStart = System.currentTimeMillis();
      PlaybackStats.markStart(System.currentTimeMillis());
      // 0 until the 90 second failure message has been shown, then 1 so it is shown once.
      int errorShown = 0;

      // Retries until a connection and its stream have been opened.
      while(connection == null && stream == null) {
         try {
            StringBuffer buffer;
            String separator;
            // The version goes into a query parameter: a base URL already holding "?" gets
            // "&v=2.4.0", one without gets "?v=2.4.0".
            if(this.baseUrl.indexOf("?") >= 0) {
               buffer = (new StringBuffer()).append(this.baseUrl);
               separator = "&v=";
            } else {
               buffer = (new StringBuffer()).append(this.baseUrl);
               separator = "?v=";
            }

            String url = buffer.append(separator).append("2.4.0").toString();
            long connectStart = System.currentTimeMillis();
            connection = HttpConnector.open(url, "text/plain");
            long connectTime = System.currentTimeMillis() - connectStart;
            long readStart = System.currentTimeMillis();
            int responseCode;
            // Any status other than 200 is thrown as an IOException, so it is retried like a
            // failed connection.
            if((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
               throw new IOException((new StringBuffer()).append("HTTP ERROR").append(responseCode).append(this.baseUrl).toString());
            }

            // After a good response the stats restart, with the start moved back to loadStart so
            // retries count in the total time.
            PlaybackStats.reset();
            PlaybackStats.markStart(loadStart);
            PlaybackStats.setDuration(connectTime);
            long length;
            // getLength gives -1 when the length is unknown, which skips the rate update.
            if((length = connection.getLength()) > 0L) {
               PlaybackStats.setLastEvent(length);
               PlaybackStats.updateRate(System.currentTimeMillis() - readStart, length);
            }

            stream = connection.openDataInputStream();
            TextStore.instance.setValue(connection.getHeaderField("X_MSPOT_ID"));
            connection.getHeaderFieldInt("CONTENT-LENGTH", 0);
            // A header value of 1 stores a flag in the music variable store; a missing header
            // counts as 0.
            if(connection.getHeaderFieldInt("X_MSPOT_LOGO_RESET", 0) == 1) {
               RecordStore store;
               MusicVarStore.getInstance(store = MusicVarStore.openStore()).saveFlag(true, store);
               MusicVarStore.closeStore(store);
            }

            connection.getHeaderField("X_MSISDN_VALID");
            // Absent headers give 0 for the expired flag, -1 for the two numbers and null for the
            // texts.
            if(TrialManager.getInstance() != null) {
               int expired = connection.getHeaderFieldInt("X_MSPOT_EXPIRED", 0);
               int expireDay = connection.getHeaderFieldInt("X_MSPOT_EXPIRE_DAY", -1);
               String expiredMessage = connection.getHeaderField("X_MSPOT_EXPIRED_MSG");
               String expiredUri = connection.getHeaderField("X_MSPOT_EXPIRED_URI");
               int expirePlaytime = connection.getHeaderFieldInt("X_MSPOT_EXPIRE_PLAYTIME", -1);
               String playtimeMessage = connection.getHeaderField("X_MSPOT_EXPIRE_PLAYTIME_MSG");
               TrialManager.getInstance().update(expired, expiredMessage, expiredUri, expireDay, playtimeMessage, expirePlaytime);
            }

            // A missing or zero Content-Length leaves content null and shows the network error
            // instead of reading; the load then ends after the trial check below.
            if(length <= 0L) {
               showNetworkError(AppStrings.streamStopMessage);
            } else {
               content = readContent(stream, length);
            }

            PlaybackStats.setBaseTime(System.currentTimeMillis());
         } catch (IOException e) {
            // Each failure increments counter 0 and closes what was opened; nulling both fields
            // makes the loop try again at once, with no pause between attempts. After 90 seconds
            // the failure page appears once, but attempts go on.
            PlaybackStats.incrementCounter(0);
            PlaybackStats.setBaseTime(System.currentTimeMillis());
            this.closeStreams(connection, stream);
            connection = null;
            stream = null;
            if(System.currentTimeMillis() - loadStart > 90000L && errorShown == 0) {
               navigateTo(new QuitConfirm("Network Error", AppStrings.connectFailMessage, false));
               errorShown = 1;
            }

            if(getDiagnosticsLevel() >= 1) {
               showErrorAlert("IOException", e.toString());
            }
         }
      }

      // Drains and closes the finished connection before the parsed content is used.
      this.closeStreams(connection, stream);
      // The base path is homeUrl cut at its last '/', so "host/app/start" yields "host/app". The
      // appended space is trimmed again on the next line.
      this.basePath = (new StringBuffer()).append(AppStrings.homeUrl.substring(0, AppStrings.homeUrl.lastIndexOf(47))).append(" ").toString();
      this.basePath = this.basePath.trim();
      // A failed trial check ends the load before parsing, and the threads are not started.
      if(TrialManager.getInstance() != null && !TrialManager.getInstance().checkTrial()) {
         return;
      }

      if(content == null) {
         return;
      }

      Section section;
      (section = MarkupParser.parse(content)).title = AppStrings.appName;
      section.url = this.baseUrl;
      section.started = true;
      long loadTime = System.currentTimeMillis() - loadStart;
      // Only unlicensed runs keep the load time, as record 7 of the store.
      if(!AppStrings.licensed) {
         saveTimestamp("MSPOTMUSICVARSTORE", 7, loadTime);
      }

      // Offline, the pending path is replayed from the parsed root. Otherwise a dialog in the
      // document is shown first, with the root kept as the single history entry when it has items,
      // so Back leads to it.
      if(AppStrings.offline) {
         restoreNavigation(AppStrings.pendingUrl, section, false);
      } else if(section.dialog != null) {
         navigateTo(section.dialog);
         if(!section.items.isEmpty()) {
            synchronized(history) {
               history.removeAllElements();
               history.addElement(section);
            }
         } else {
            this.clearHistory();
         }
      } else {
         navigateTo(section);
         this.clearHistory();
      }

      // playerThread and dataThread exist only after this point. postLoadEvent and the player
      // accessors dereference them without checking; postErrorState does nothing before.
      try {
         // The player thread gets its event queue, the shared media queue and the reply queue; the
         // data thread gets requests, the media queue, the item queue and the player's event
         // queue. A failure here leaves both threads null.
         this.playerThread = new AudioPlayerThread(this.playerEventQueue, this.mediaQueue, this.playerReplyQueue);
         this.playerThread.start();
         this.dataThread = new DataThread(this.requestQueue, this.mediaQueue, this.itemQueue, this.playerEventQueue);
         this.dataThread.start();
      } catch (Exception ignored) {
      }

      // Checked again once the threads are running.
      if(TrialManager.getInstance() != null) {
         TrialManager.getInstance().checkTrial();
      }
   }

   /**
    * The player thread gets a code 3 packet and the data thread gets a type 1 request carrying the
    * page URL. Each thread is woken right after its queue is filled.
    */
   public static void postLoadEvent(String pageUrl, String infoUrl, boolean resume) {
      Packet packet;
      (packet = new Packet()).code = 3;
      instance.playerEventQueue.enqueue(packet);
      instance.playerThread.wakeUp();
      DataRequest request;
      (request = new DataRequest(1)).url = pageUrl;
      request.resume = resume;
      request.infoUrl = infoUrl;
      instance.requestQueue.enqueue(request);
      instance.dataThread.wake();
   }

   public static void postErrorState() {
      // Before loadData has started the threads there is nothing to tell.
      if(instance.playerThread == null || instance.dataThread == null) {
         return;
      }

      // Code 2 goes to both threads, each woken right after its queue is filled.
      instance.playerEventQueue.enqueue(new Packet(2));
      instance.playerThread.wakeUp();
      instance.requestQueue.enqueue(new DataRequest(2));
      instance.dataThread.wake();
   }

   /**
    * Commands are matched by label, not by object, so two commands with the same label take the
    * same branch.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command.getLabel().trim().equals(AppStrings.quitLabel)) {
         MSpotMIDlet.appMIDlet.quitApp();
      } else if(command.getLabel().equals(AppStrings.cancelLicenseLabel)) {
         // The cancel command does nothing, and the page does not see it.
         ;
      } else {
         if(command.getLabel().trim().equals(AppStrings.aboutLabel)) {
            ConfirmDialog aboutDialog;
            (aboutDialog = new ConfirmDialog(0, 0, this.getWidth(), this.getHeight(), AppStrings.aboutTitle, (new StringBuffer()).append(AppStrings.copyrightText).append("2.4.0").append(".").append(this.buildNumber).append(".").append("M5").toString(), null)).setAlignment(17);
            navigateTo(aboutDialog);
            // About returns here, so the page never sees the command.
            return;
         } else if(isTrialMode() && command.getLabel().trim().equals(AppStrings.buyLabel)) {
            ConfirmDialog buyDialog;
            // Buy opens its dialog and then falls through, so the page also gets the command and
            // the canvas repaints.
            navigateTo(buyDialog = new ConfirmDialog(AppStrings.buyMessage, AppStrings.trialMessage, TrialManager.getInstance().buyUrl, command.getLabel(), false));
         }

         if(this.currentPage != null) {
            this.currentPage.commandAction(command, displayable);
         }

         this.repaint();
      }
   }

   /**
    * Key code -95 hands the display to miniPlayer and sets displayActive to false. Key code -92 sets
    * it back to true and restores the page's repaint period.
    */
   public final void keyPressed(int keyCode) {
      if(this.trialMode && keyCode == -8) {
         goBack(false);
      } else if(keyCode == -95) {
         Display.getDisplay(MSpotMIDlet.appMIDlet).setCurrent(this.miniPlayer);
         this.miniPlayer.setItem(this.currentPage);
         this.displayActive = false;
         this.miniPlayer.repaint();
         // The mini player is repainted at the animation period while it is shown.
         setRepaintPeriod(AppStrings.animationPeriod);
      } else {
         if(keyCode == -92) {
            this.displayActive = true;
            setRepaintPeriod(Math.min(this.currentPage.deadline, this.currentPage.timeout));
            repaintCanvas();
         }

         if(this.trialMode && keyCode == -8) {
            goBack(false);
         } else {
            // Other keys go to the page, and the canvas is repainted only when nothing is playing.
            this.currentPage.onKey(keyCode);
            if(!isPlaying()) {
               repaintCanvas();
            }

         }
      }
   }

   private void drawBackground(Graphics g) {
      if(this.firstPaint) {
         this.firstPaint = false;
      }

      // The whole canvas is filled before paint translates, so the header area is covered too.
      getCanvasHeight();
      getCanvasWidth();
      g.setColor(16777215);
      g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
      if(this.background != null) {
         // Anchor 20 is Graphics.TOP | Graphics.LEFT, placing the image at the canvas corner.
         g.drawImage(this.background, 0, 0, 20);
      }

   }

   /**
    * Loads the stored variables and text store, then restores playback stats from records 12 and
    * 13, which hold decimal text. Any failure leaves the stats values at 0 or unrestored, and the
    * store is closed in every case.
    */
   private static void restoreSettings() {
      RecordStore store = null;

      try {
         MusicVarStore.getInstance(store = MusicVarStore.openStore()).loadVariables(store);
         new TextStore(store);

         try {
            // The locale is written to record 14 only when the store already has that many
            // records.
            if(store.getNumRecords() >= 14) {
               store.setRecord(14, AppStrings.locale.getBytes(), 0, AppStrings.locale.length());
            }
         } catch (Exception ignored) {
         }

         try {
            new String(store.getRecord(14));
         } catch (Exception ignored) {
         }

         long storedStartTime = 0L;
         long storedFailures = 0L;
         if(store.getRecord(12) != null) {
            storedStartTime = Long.parseLong(new String(store.getRecord(12)));
         }

         if(store.getRecord(13) != null) {
            storedFailures = Long.parseLong(new String(store.getRecord(13)));
         }

         PlaybackStats.restore(storedStartTime, storedFailures);
      } catch (StoreException ignored) {
      } catch (Exception ignored) {
      }

      MusicVarStore.closeStore(store);
   }

   /**
    * Takes at most one reply per call. A reply taken while the page is not the LINK page is
    * dropped, not kept for later.
    */
   public static void dispatchLinkEvent() {
      IntValue item;
      if((item = (IntValue)instance.playerReplyQueue.dequeue()) != null && instance.currentPage != null && instance.currentPage.screenName.equals("LINK")) {
         instance.currentPage.handleItem(item);
      }

   }

   public final void paint(Graphics g) {
      // Drawn before any translation so it covers the full canvas.
      this.drawBackground(g);

      try {
         dispatchLinkEvent();
         // Page content is drawn below the header, whose height is topMargin.
         g.translate(0, this.topMargin);
         if(this.currentPage == null) {
            return;
         }

         // Leaving the splash page swaps at once, with no slide.
         if(this.nextPage != null && this.currentPage != null && this.currentPage.screenName.equals("SPLASH")) {
            this.currentPage = this.nextPage;
            this.currentPage.onShow();
            this.nextPage = null;
         }

         long period;
         // During a slide the outgoing page is drawn at slideOffset and the incoming page one
         // screen width behind it. Forward with width 240 and 250 ms elapsed gives slideOffset
         // -120, so the old page is drawn at x = -120 and the new one at x = 120; the slide lasts
         // 500 ms.
         if(this.nextPage != null) {
            this.transitioning = true;
            g.translate(this.slideOffset, 0);
            this.currentPage.paintContent(g);
            // Subtracting the current translation makes the new origin absolute, putting the new
            // page at slideOffset - slideDirection * width below the header.
            g.translate(this.slideOffset - this.slideDirection * this.getWidth() - g.getTranslateX(), this.topMargin - g.getTranslateY());
            this.nextPage.paintContent(g);
            // The swap happens on the frame after the offset reaches a full width, so the last
            // frame of the slide shows the new page in place.
            if(Math.abs(this.slideOffset) >= this.getWidth()) {
               this.currentPage = this.nextPage;
               this.slideOffset = 0;
               this.nextPage = null;
               this.transitioning = false;
               this.currentPage.onShow();
            } else {
               // Computed in long so width times elapsed milliseconds does not overflow int; the
               // result is clamped to one width below.
               this.slideOffset = this.slideDirection * (int)((long)this.getWidth() * (System.currentTimeMillis() - this.transitionStart) / 500L);
               if(Math.abs(this.slideOffset) > this.getWidth()) {
                  this.slideOffset = this.slideDirection * this.getWidth();
               }
            }

            period = AppStrings.animationPeriod;
         } else {
            this.currentPage.paintContent(g);
            period = this.currentPage.deadline;
         }

         // The timer period is the smaller of the page's timeout and its deadline, or
         // animationPeriod during a slide. Long.MAX_VALUE from both means no periodic repaint.
         setRepaintPeriod(Math.min(period, this.currentPage.timeout));
         // The header is drawn after the content, from the absolute origin, so it covers anything
         // a page drew into the top margin. The splash page gets no header.
         if(this.currentPage != null && !this.currentPage.screenName.equals("SPLASH")) {
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            g.setColor(16777215);
            g.fillRect(0, 0, this.getWidth(), this.topMargin);
            // Gradient from palette colors 1 and 2 across the header.
            Screen.fillGradient(g, ColorPalette.colorFor(1), ColorPalette.colorFor(2), 0, 0, instance.getWidth(), this.topMargin, true);
            g.setFont(AppStrings.bodyFont);
            g.setColor(16777215);
            String title;
            // An asterisk marks the title once diagnosticsLevel is at least 1. Otherwise a non-empty
            // caption is used in place of the title.
            if(instance.diagnosticsLevel >= 1) {
               title = (new StringBuffer()).append(this.currentPage.title).append("*").toString();
            } else {
               title = !this.currentPage.caption.equals("")?this.currentPage.caption:this.currentPage.title;
            }

            // In trial mode the app's root title gets a "Trial" suffix.
            if(isTrialMode() && title.trim().equals(AppStrings.appName)) {
               title = (new StringBuffer()).append(title).append(" ").append("Trial").toString();
            }

            // The title is cut to the width minus 8 and centered; a 32 pixel header with a 16
            // pixel font puts its top at y = 8.
            g.drawString(AppStrings.truncateToWidth(AppStrings.bodyFont, title, this.getWidth() - 8), this.getWidth() / 2, (this.topMargin - AppStrings.bodyFont.getHeight()) / 2, 17);
            g.drawLine(0, this.topMargin - 1, this.getWidth(), this.topMargin - 1);
         }

      } catch (Exception ignored) {
      }
   }

   /**
    * Only a change of period restarts the timer. The first run comes one period after scheduling,
    * and Long.MAX_VALUE stops it without starting a new one. The task repaints both this canvas
    * and miniPlayer.
    */
   public static synchronized void setRepaintPeriod(long period) {
      if(instance.repaintPeriod != period) {
         instance.repaintPeriod = period;
         cancelRepaintTimer();
         if(instance.repaintTimer == null && period < Long.MAX_VALUE) {
            instance.repaintTimer = new Timer();
            instance.repaintTimer.schedule(new PeriodicRepaintTask(instance, instance.miniPlayer), period, period);
         }
      }

   }

   private static synchronized void cancelRepaintTimer() {
      if(instance.repaintTimer != null) {
         instance.repaintTimer.cancel();
         instance.repaintTimer = null;
      }

   }

   /**
    * The field is not cleared here; callers set savedPage themselves.
    */
   private static void disposeSavedPage() {
      if(instance.savedPage != null) {
         instance.savedPage.onUpdate();
      }

   }

   /**
    * Ignored when history is empty or a slide is running. With popAll the whole stack is popped
    * and the bottom page, the root, is shown; otherwise only the top page. A current page tagged
    * "M" becomes savedPage, and the one it replaces is disposed unless it is the history top or
    * the current page itself.
    */
   public static void goBack(boolean popAll) {
      synchronized(history) {
         if(!history.empty() && instance.nextPage == null) {
            lastBackTime = System.currentTimeMillis();
            // A modal page is stopped before it is left.
            flushCurrentPage();
            instance.menuCommandA = null;
            instance.menuCommandB = null;
            Screen previous = null;
            if(currentHistoryPage().tag.equals("M")) {
               instance.currentPage.tag.equals("M");
            }

            if(instance.currentPage.tag.equals("M")) {
               if(currentHistoryPage() != instance.savedPage && instance.savedPage != instance.currentPage) {
                  disposeSavedPage();
               }

               instance.savedPage = instance.currentPage;
            }

            if(popAll) {
               instance.currentPage.onUpdate();
               disposeSavedPage();
               instance.savedPage = null;

               while(!history.empty()) {
                  if(previous != null) {
                     previous.tag.equals("M");
                  }

                  previous = (Screen)history.pop();
               }
            } else {
               previous = (Screen)history.pop();
            }

            instance.nextPage = previous;
            // Positive direction makes paint slide the pages back toward the right.
            instance.slideDirection = 1;
            instance.transitionStart = System.currentTimeMillis();
            instance.currentPage.onHide();
            if(history.empty()) {
               // With history now empty Back is removed; otherwise it is added unless a menu
               // command labelled "Back" is set.
               removeMenuCommand(instance.backCommand);
            } else if(!instance.hasBackLabel()) {
               if(isTrialMode() && instance.nextPage.screenName.equals("MENU")) {
                  removeMenuCommand(instance.buyCommand);
                  addMenuCommand(instance.buyCommand);
               }

               addMenuCommand(instance.backCommand);
            }

            repaintCanvas();
         }
      }
   }

   /**
    * For a modal page both threads get the error state and the page is marked scrolling and
    * painted at once. The caller then waits on the canvas for up to 3 seconds, ending sooner only
    * if another thread notifies the canvas.
    */
   private static void flushCurrentPage() {
      if(instance.currentPage.isModal()) {
         postErrorState();
         instance.currentPage.scrolling = true;
         repaintCanvas();
         instance.serviceRepaints();
         synchronized(instance) {
            try {
               instance.wait(3000L);
            } catch (Exception ignored) {
            }
         }

      }
   }

   /**
    * A screen asked for during a slide is dropped, not queued. Only a visible current page goes
    * onto history and brings the Back command. Screens tagged "M" replace savedPage, which is
    * disposed first.
    */
   public static void navigateTo(Screen screen) {
      if(instance.nextPage == null) {
         synchronized(history) {
            if(instance.savedPage != screen && screen.tag.equals("M")) {
               System.currentTimeMillis();
               disposeSavedPage();
               instance.savedPage = null;
               if(instance.currentPage != null && instance.currentPage.tag.equals("M")) {
                  instance.savedPage = instance.currentPage;
               }
            }

            instance.menuCommandA = null;
            instance.menuCommandB = null;
            if(instance.currentPage.visible) {
               history.push(instance.currentPage);
            }

            instance.nextPage = screen;
            instance.slideDirection = -1;
            instance.transitionStart = System.currentTimeMillis();
            instance.currentPage.onHide();
            if(instance.currentPage.visible) {
               if(isTrialMode() && instance.nextPage.screenName.equals("MENU")) {
                  removeMenuCommand(instance.buyCommand);
                  addMenuCommand(instance.buyCommand);
               }

               addMenuCommand(instance.backCommand);
            }
         }

         // Menu pages and "M" pages with a count other than -1 record that count in the playback
         // stats.
         if(screen.title.equals("MENU") || screen.tag.equals("M") && screen.count != -1) {
            PlaybackStats.setLastEvent(screen.count);
         }

         repaintCanvas();
      }
   }

   /**
    * Empties history and takes away the Back command, leaving the current page as the root.
    */
   private void clearHistory() {
      synchronized(history) {
         history.removeAllElements();
      }

      removeMenuCommand(this.backCommand);
   }

   public final void pausePage() {
      this.currentPage.onHide();
   }

   public final void resumePage() {
      this.currentPage.onShow();
   }

   public static int getDiagnosticsKeyCount() {
      return instance.diagnosticsKeyCount;
   }

   public static void incrementDiagnosticsLevel() {
      ++instance.diagnosticsLevel;
   }

   public static void incrementDiagnosticsKeyCount() {
      ++instance.diagnosticsKeyCount;
   }

   /**
    * path lists child indices separated by '|', and each index is resolved in the previous page's
    * items. For example, "2|0" opens root.items[2] and then its item 0. The last page becomes the
    * target and its parent becomes currentPage, which navigateTo pushes back onto history. Each menu
    * on the path selects the entry the path goes on through, so Back shows it highlighted. The page
    * left gets onHide first, as in navigateTo, and rootPage (the history's top when a link is
    * followed) is moved to the top rather than pushed a second time.
    */
   public static void restoreNavigation(String path, Screen rootPage, boolean forceRoot) {
      StringScanner scanner = new StringScanner(path, '|');
      String token = scanner.nextToken();
      boolean atRoot = true;
      instance.currentPage.onHide();
      history.removeElement(rootPage);
      history.addElement(rootPage);
      Screen parent = rootPage;
      Screen child = null;

      try {
         // Stops at the first empty token; each index also becomes the selected entry of its menu.
         for(; !token.equals(""); atRoot = false) {
            int index = Integer.parseInt(token);
            child = (Screen)((MenuScreen)parent).items.elementAt(index);
            ((MenuScreen)parent).selectedIndex = index;

            history.addElement(child);
            parent = child;
            token = scanner.nextToken();
         }

         // The deepest page becomes the target and its parent becomes currentPage. With an empty
         // path and rootPage alone in history, the second pop throws, and the catch below shows
         // the root.
         Screen target = (Screen)history.pop();
         instance.currentPage = (Screen)history.pop();
         navigateTo(target);
      } catch (Exception e) {
         // A bad first index, a non-menu parent or forceRoot opens the root with history cleared;
         // a later failure opens the deepest page reached, which is still the history top.
         if(atRoot || forceRoot) {
            navigateTo(rootPage);
            instance.clearHistory();
         } else {
            Screen target = (Screen)history.pop();
            instance.currentPage = (Screen)history.pop();
            navigateTo(target);
         }
      }

   }

   /**
    * Throws EmptyStackException on an empty history; goBack checks for that before calling it.
    */
   public static Screen currentHistoryPage() {
      return (Screen)history.peek();
   }

   /**
    * true only when a stored menu command carries the exact label "Back".
    */
   private boolean hasBackLabel() {
      return this.menuCommandA != null && this.menuCommandA.getLabel().equals("Back") || this.menuCommandB != null && this.menuCommandB.getLabel().equals("Back");
   }

   // Reads what is left of the stream for at most five seconds.
   public static void drainStream(DataInputStream stream) {
      if(stream != null) {
         try {
            long start = System.currentTimeMillis();

            // The time limit is checked only between bytes, so a read that blocks can hold this
            // loop longer than five seconds.
            while(stream.read() != -1) {
               if(System.currentTimeMillis() - start > 5000L) {
                  return;
               }
            }
         } catch (Exception ignored) {
         }

         try {
            // Any exception here, such as end of stream, is ignored.
            stream.readFully(new byte[1]);
         } catch (Exception ignored) {
         }

      }
   }
}
