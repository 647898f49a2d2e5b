/*
 * Drives the messenger's top-level flow: the static state number selects which screen
 * getCurrentScreen builds (sign-in, registration terms or progress, a loading screen, splash and
 * choice prompts, or the contact list), and refresh, setState and updateState move between them.
 * The first updateState call runs initialize, which creates the transport and session, opens the
 * record stores, picks the starting state and starts the idle-poll thread. Commands from its
 * screens come back through onCommand, and prompt results come back through showAlert, keyed by
 * request ids 322, 333 and 334. Static fields such as instance, display, the shared commands,
 * queuedScreen and resumeQueued let static helpers and background callbacks reach the live object.
 * A low-priority thread counts idle time and closes the app when its timeout is hit twice in a
 * row.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class OzCommunicator
  implements Navigator, CommandHandler, Runnable
{
  /**
   * Set at the end of initialize even when it threw, so initialization runs at most once per
   * instance.
   */
  private boolean   initialized = false;
  /**
   * Cleared when getCurrentScreen shows the registration terms form; while false, updateState
   * stops before signing in under state 17, and accepting in onCommand sets it again.
   */
  private boolean   registrationAllowed = true;
  public ContactListScreen contactListScreen = null;
  public SmsTransport       transport;
  public ImSession        session;
  public SignInScreen signInScreen;
  public static boolean           exiting = false;
  /**
   * Read by getCurrentScreen: 1 and 13 lead to sign-in, 4 and 17 to registration, 11 to a loading
   * screen, 20 to the splash and choice prompt, and any other value becomes 7, the contact list.
   */
  public static int         state = 0;
  public static OzCommunicator  instance;
  private static Command     retryCommand;
  private static Command     continueCommand;
  public static Command     reportCommand;
  public static Command     cancelCommand;
  public static Command     dismissCommand;
  public static Command     linkCommand;
  /**
   * Screen held back while the transport is in the background; refresh shows it in place of the
   * current screen and then clears it.
   */
  public static BaseScreen  queuedScreen;
  /**
   * Set together with queuedScreen; while it is set, a retry-type command calls notifyPaused, and
   * onCommand clears it after handling a command.
   */
  public static boolean     resumeQueued;
  /**
   * Cleared once the splash has run, so later getCurrentScreen calls skip the two-second image
   * pauses.
   */
  public static boolean splashPending = true;
  public static Display display;

  /**
   * Key from the last showNotification call, read when the report command opens a prompt for that
   * contact.
   */
  private static String pendingKey;
  private Thread pollThread;
  /**
   * Idle seconds counted by pollLoop, which adds 20 for each 20-second wait; resetTimers sets it
   * back to 0.
   */
  public int pollCounter = 0;
  private Command confirmCommand;
  private Command declineCommand;
  private Command acceptCommand;
  private Command rejectCommand;
  private TextPanel loadingForm;
  /**
   * Id returned by addProgress, which updateLoading needs to address the progress item.
   */
  private int loadingId = 0;
  public static MessageComposer openChat;
  private Command helpCommand;
  /**
   * Step of the confirmation flow: 0 shows the first text with confirm and decline, 1 shows the
   * second with accept and reject.
   */
  private static int confirmStep = 0;
  private static String linkUrl;

  public OzCommunicator()
  {
    // onCommand compares commands by identity, and createLoadingScreen replaces this object, so
    // only the instance from the latest loading screen matches.
    helpCommand = new Command(LangStrings.getString(37) + " ", Command.CANCEL, 1);
  }

  /**
   * Before the first call completes, only initialize runs; after that, an empty login name picks
   * state 17 when flag 124 is set and 1 otherwise, while a stored name reloads offlineAllowed from
   * flag 132, and the screen is refreshed.
   */
  public final void updateState() {
    if (!this.initialized) {
      initialize();
    }
    else {
      if (Config.isEmpty(this.session.getLoginName())) {
        if (Config.getBoolean((short) 124))
          OzCommunicator.state = 17;
        else
          OzCommunicator.state = 1;
      } else {
        if (Config.getBoolean((short) 132)) {
          this.session.offlineAllowed = true;
        } else {
          this.session.offlineAllowed = false;
        }
      }
      refresh();
    }
    // With setting 131 at 1 and no stored MDN, the number-entry prompt is shown instead, and its
    // result (id 322) calls updateState again.
    if (OzCommunicator.state == 17) {
      if ((Config.getInt((short) 131) == 1) && ((Config.readMdn() == null) || (Config.readMdn().length() == 0))) {
        ScreenManager.setScreen(getCurrentScreen());
        return;
      }
      if (!this.registrationAllowed) {
        return;
      }
      OzCommunicator.state = 4;
      this.session.signIn(Config.getString((short) 102));
      if (!this.transport.connect())
      {
        // The state drops to 1 before the error dialog, so the dialog's done command leads back to
        // sign-in.
        OzCommunicator.state = 1;
        this.session.disconnect(true);
        showError(LangStrings.getString(10), null);
      }
    }
  }

  /**
   * Shows a loading screen at 50 percent and sends command 671 with no target; refresh uses it
   * when a stored login may continue offline.
   */
  private void showCheckingStatus() {
      BaseScreen localObject4 = createLoadingScreen("Checking status...", false);
      updateLoading(50, LangStrings.getString(1096));
      ScreenManager.setScreen(localObject4);
      this.session.sendCommand(null, 671);
    }

  /**
   * The static instance and display are set first, because the static helpers and the error alert
   * below reach the app through them.
   */
  private void initialize()
  {
    try {
      instance = this;
      display = Display.getDisplay(MessengerMIDlet.midlet);
      if (this.transport == null) {
        this.transport = new SmsTransport(this);
        this.session = new ImSession(this, this.transport);
      }
      CommandMenu.initCommands();

      retryCommand = CommandMenu.cancelCommand;
      continueCommand = new Command(LangStrings.getString(36), Command.SCREEN, 2);
      reportCommand = new Command(LangStrings.getString(43), Command.OK, 2);
      cancelCommand = CommandMenu.clearCommand;
      dismissCommand = new Command(LangStrings.getString(37), Command.SCREEN, 1);
      // goOnline decides the starting state: success gives 7, the contact list; otherwise 17
      // (registration) when flag 124 is set or 20 (splash and choice prompt), with offline use
      // disabled.
      if (this.session.goOnline()) {
        OzCommunicator.state = 7;
        if (Config.getBoolean((short) 132)) {
          this.session.offlineAllowed = true;
        } else {
          this.session.offlineAllowed = false;
        }
      }
      else {
        if (Config.getBoolean((short) 124))
          OzCommunicator.state = 17;
        else {
          OzCommunicator.state = 20;
        }
        this.session.offlineAllowed = false;
      }

      // The store name ends with the current language code, so each language keeps separate
      // history.
      RecordList.recordStore = new RecordCache("HST" + LangStrings.getLanguage(),
                                                      Config.getInt((short) 18), 
                                                      Config.getInt((short) 20),
                                                      false);
      ChannelManager.initStore();
      // Contact storage is opened only once; later calls keep the existing cache and arrays.
      if (ContactBook.dataStore == null) {
        ContactBook.dataStore = new RecordCache("CNT", -1, -1, false);
        ContactBook.initArrays();
      }
      refresh();
      // A connect is tried only for an authenticated session; on failure the session is dropped
      // and error string 10 is shown.
      if ((this.session.isAuthenticated()) && (!this.transport.connect())) {
        this.session.disconnect(true);
        showError(LangStrings.getString(10), null);
      }
      startPolling();
    }
    catch (Exception localException) {
      showAlertImageOn(null, new StringBuffer().append("Error in OZCommunicator::init   ").append(localException.toString()).toString(), null, AlertType.ERROR, -2, null);
    }
    this.initialized = true;
  }

  public final void requestExit() {
    if (MessengerMIDlet.midlet != null) {
      ((MessengerMIDlet)MessengerMIDlet.midlet).exitApp();
    }
  }

  /**
   * Passes a null command and screen to the MIDlet's commandAction; used when a choice prompt is
   * declined or left unchanged.
   */
  public final void notifyCommand() {
    ((CommandListener)MessengerMIDlet.midlet).commandAction(null, null);
  }

  /**
   * Clears the display, saves the session unless it is connected but not yet authenticated, moves
   * the transport to the background and stops the idle-poll thread; checkConnection reverses this
   * on return.
   */
  public final void enterBackground() {
    ScreenManager.setScreen(null);
    if ((!this.session.isConnected()) || (this.session.isAuthenticated())) {
      this.session.persist();
    }
    this.transport.moveToBackground();
    stopPolling();
  }

  /**
   * Reconnects after a return from the background, or whenever the session is not disconnected; a
   * failed connect drops the session and shows error string 10.
   */
  public final void checkConnection() {
    boolean deviceBad = false;
    // Back from the background, the flag is cleared and polling restarted along with the
    // reconnect.
    if (SmsTransport.inBackground)
    {
      SmsTransport.inBackground = false;
      deviceBad = !this.transport.connect();
      startPolling();
    }
    else if (!this.session.isDisconnected()) {
      deviceBad = !this.transport.connect();
    }
    if (deviceBad) {
      this.session.disconnect(true);
      showError(LangStrings.getString(10), null);
    }
  }

  /**
   * The session is saved and disconnected before the references are nulled, and the record stores
   * are closed last.
   */
  private void shutdown()
  {
    if (this.session != null) {
      // A login that was started but never authenticated clears setting 3.
      if ((!this.session.isAuthenticated()) && ((this.session.isConnected()) || (this.session.isLoggingIn()))) {
        Config.setString((short) 3, "");
      }
      if ((!this.session.isConnected()) || (this.session.isAuthenticated())) {
        this.session.persist();
      }
      this.session.disconnect(false);
    }

    stopPolling();
    if (MessengerMIDlet.midlet != null) {
      ((MessengerMIDlet)MessengerMIDlet.midlet).stopApp();
    }
    TextPanel.disposeAll();
    CommandMenu.resetCommands();

    this.contactListScreen = null;
    openChat = null;
    this.transport = null;
    this.session = null;
    // The history store serves as the check that initialize opened the stores; contact storage is
    // closed under the same check.
    if (RecordList.recordStore != null) {
      RecordList.recordStore.close();
      ChannelManager.saveStore();
      ContactBook.dataStore.close();
    }
  }

  /**
   * Signs in with the given value and then connects; a failed connect drops the session and shows
   * error string 10.
   */
  public final void showError(String paramString) {
    this.session.signIn(paramString);
    if (!this.transport.connect()) {
      this.session.disconnect(true);
      showError(LangStrings.getString(10), null);
    }
  }

  public final boolean isInBackground() {
    return SmsTransport.inBackground;
  }

  /**
   * True whenever the session is not logging in; pollLoop counts idle time only in this case.
   */
  public final boolean isOffline() {
    if (!this.session.isLoggingIn()) {
      return true;
    }
    return false;
  }

  /**
   * True with no transport, or when the session is neither connected nor logging in; checking the
   * transport first keeps the session from being read after shutdown nulls both.
   */
  public final boolean isIdle() {
    if ((this.transport != null) && ((this.session.isConnected()) || (this.session.isLoggingIn()))) {
      return false;
    }
    return true;
  }

  /**
   * Restarts idle counting for pollLoop and the MIDlet's poll delay, and with an active contact
   * list also calls markServerContact.
   */
  public final void resetTimers()
  {
    this.pollCounter = 0;
    MessengerMIDlet.pollDelay = 0;
    if ((this.contactListScreen != null) && 
      (this.contactListScreen.isActive()) && (this.session != null)) {
      this.session.markServerContact();
    }
  }

  /**
   * Commands are routed by identity; start, resume and exit return at once, and every other path
   * ends by clearing resumeQueued.
   */
  public final void onCommand(Command paramCommand, BaseScreen screen)
  {
    if (paramCommand == MessengerMIDlet.startCommand) {
      updateState();
      return;
    }
    else if (paramCommand == MessengerMIDlet.resumeCommand) {
      enterBackground();
      return;
    }
    else if (paramCommand == MessengerMIDlet.exitCommand) {
        shutdown();
        return;
      }
    else if (paramCommand == linkCommand) {
        // Opens linkUrl through the platform and then exits; if platformRequest throws, the
        // exception is ignored and the app stays open.
        try {
          MessengerMIDlet.midlet.platformRequest(linkUrl);
          requestExit();
        }
        catch (Exception localException) {
        }
      }
    else if (paramCommand == CommandMenu.doneCommand) {
        ScreenManager.setScreen(getCurrentScreen());
      }
    else if ((paramCommand == this.helpCommand) || (paramCommand == CommandMenu.clearCommand)) {
        onDismiss(true);
        state = 1;
        refresh();
      }
    else if (paramCommand == this.helpCommand) {
        onDismiss(true);
        state = 1;
        refresh();
      }
    else if ((paramCommand == this.confirmCommand) && (confirmStep == 0)) {
        confirmStep++;
        showConfirmDialog();
      }
    else if ((paramCommand == this.acceptCommand) && (confirmStep == 1)) {
        if (OzCommunicator.state == 17) {
          Config.setInt((short) 127, 2);
          this.registrationAllowed = true;
          updateState();
        } else {
          Config.setInt((short) 127, 2);
          confirmStep = 0;
          this.signInScreen.saveSettings();
          this.signInScreen.confirmAndSave();
        }
      }
    else if ((paramCommand == this.declineCommand) || (paramCommand == this.rejectCommand)) {
        if (OzCommunicator.state == 17) {
          requestExit();
          return;
        }
        confirmStep = 0;
        ScreenManager.setScreen(this.signInScreen.getCurrentScreen());
      }
    else if (paramCommand == OzCommunicator.reportCommand) {
        checkConnection();
        ScreenController localDialog = PromptScreen.createPanel(this, this, OzCommunicator.pendingKey, 
                    ContactBook.getAliasOrName(OzCommunicator.pendingKey));
        localDialog.refresh();
      }
    else if ((paramCommand == OzCommunicator.retryCommand) || (paramCommand == OzCommunicator.continueCommand) || (paramCommand == CommandMenu.cancelCommand)) {
        // A screen queued in the background takes priority, then resuming, then a refresh
        // outside state 4.
        if (resumeQueued) {
          MessengerMIDlet.midlet.notifyPaused();
        } else if (SmsTransport.inBackground) {
          enterBackground();
        } else if (state != 4) {
          refresh();
        }
      }
    else if ((paramCommand == cancelCommand) || (paramCommand == dismissCommand)) {
        refresh();
      }
    resumeQueued = false;
  }

  /**
   * State 17 is kept only while settings 101 and 102 are non-empty and flag 118 is set; otherwise
   * it falls back to 1.
   */
  public final void refresh()
  {
    if ((OzCommunicator.state == 17) && ((Config.getString((short) 101).length() == 0) || 
          (!Config.getBoolean((short) 118)) || 
          (Config.getString((short) 102).length() == 0))) {
      OzCommunicator.state = 1;
    }
    boolean bool = Config.isEmpty(this.session.getLoginName());
    // The two conditions below are complements, so exactly one path runs: the status check, or a
    // queued screen (used once) ahead of the current one.
    if ((!bool) && (this.session.offlineAllowed)) 
      showCheckingStatus();
    
    if ((bool) || (!this.session.offlineAllowed)) {
      if (queuedScreen != null) {
        ScreenManager.setScreen(queuedScreen);
        queuedScreen = null;
        return;
      }
      ScreenManager.setScreen(getCurrentScreen());
    }
  }

  /**
   * Can have side effects: it may change state, block registration, send a request, or show splash
   * images that sleep the calling thread for about four seconds.
   */
  public final BaseScreen getCurrentScreen()
  {
    switch (state) {
      case 1:
      case 13:
        break;
      case 4:
      case 17:
        // A required MDN that is missing swaps in the number-entry prompt, whose result arrives in
        // showAlert as id 322.
        if ((Config.getInt((short) 131) == 1) && ((Config.readMdn() == null) || (Config.readMdn().length() == 0))) {
            return buildErrorScreen();
        }
        // While setting 127 is 1 (accepting sets it to 2), registration is held back and a terms
        // form is returned; confirming it leads to showConfirmDialog.
        if (Config.getInt((short) 127) == 1) {
          this.registrationAllowed = false;
          this.confirmCommand = new Command(LangStrings.getString(82), Command.SCREEN, 1);
          this.declineCommand = new Command(LangStrings.getString(83), Command.CANCEL, 2);
          TextPanel termsForm = new TextPanel(LangStrings.getString(81));
          termsForm.append(LangStrings.getString(1081));
          CommandMenu menu = termsForm.bindMenu(this);
          menu.addCommand(this.confirmCommand);
          menu.setDefaultCommand(this.declineCommand);
          menu.refresh();
          return termsForm;
        } else {
          // Progress screen with a cancel command, formatted from setting 101, the app name and
          // the version; state 11 gets the same kind of screen without the command.
          return createLoadingScreen(LangStrings.getFormattedString(1026, new String[] {
                                                    Config.getString((short) 101), MessengerMIDlet.appName, TextUtils.getVersion()}), true);
        }
      case 11:
        return createLoadingScreen(LangStrings.getFormattedString(1027, new String[] {
                                            Config.getString((short) 101), MessengerMIDlet.appName, 
                                            TextUtils.getVersion()}), false);
      case 20:
        if (splashPending) {
          // Cleared first, so the splash block after the switch is skipped for this state.
          splashPending = false;

          ImageCanvas imageScreen = new ImageCanvas(null, "/icons/about_operator.png");
          ScreenManager.setScreen(imageScreen);

          try {
              Thread.sleep(2000);
          }
          catch (InterruptedException ex) {
          }

          String defFolder = Config.getString((short) 106);
          defFolder = "/icons/" + defFolder;
          String img = defFolder + "/splash.png";
          AboutScreen titleScreen = new AboutScreen(null, false, img);
          ScreenManager.setScreen(titleScreen);

          try{
              Thread.sleep(2000);
          }
          catch (InterruptedException ex) {}
        }
        if (Config.getInt((short) 33) == -1) { // no terms choice stored yet
          // The choice made here returns to showAlert with id 334.
          PromptScreen termsPrompt = new PromptScreen(this, this);
          termsPrompt.showChoiceWithImages(LangStrings.getString(90),
                                                       Config.split(LangStrings.getString(107)),
                                                                       null,
                                                                       0,
                                                                       false,
                                                                       334,
                                                                       false,
                                                                       (short)-1);
          return termsPrompt.getCurrentScreen();
        }
        break;
      default:
        // Any other state, 7 included, becomes 7; the list and its polling request (id 666) are
        // created only when no list exists, and onDismiss and onError clear it so that it is
        // rebuilt.
        state = 7;
        if (this.contactListScreen == null) {
          this.session.sendRequest(NetRequest.createPollingRequest(this.session.getLoginName()), this, 666, false);
          this.contactListScreen = new ContactListScreen(this, this);
        }
        return this.contactListScreen.getCurrentScreen();
    }

    if ((Config.isMode3()) && (Config.getInt((short) 125) == -1)) { // no terms choice stored yet
      // The choice made here returns to showAlert with id 333.
      PromptScreen termsPrompt = new PromptScreen(this, this);
      termsPrompt.showChoiceWithImages(LangStrings.getString(74), Config.split(LangStrings.getString(75)),
                                                      null,
                                                      0,
                                                      false,
                                                      333,
                                                      false,
                                                      (short)-1);
      return termsPrompt.getCurrentScreen();
    }
    // Reached with the flag still set only from states 1 and 13: the operator image, then the
    // configured splash, each stay for two seconds.
    if (splashPending) {
      ImageCanvas splashimageScreen = new ImageCanvas(null, "/icons/about_operator.png");
      ScreenManager.setScreen(splashimageScreen);

      try {
          Thread.sleep(2000);
      }
      catch (InterruptedException ex) {
      }
      splashPending = false;

      // Setting 106 names a folder under /icons, so a value of op gives /icons/op/splash.png.
      String splashdefFolder = Config.getString((short) 106);
      splashdefFolder = "/icons/" + splashdefFolder;
      String splashimg = splashdefFolder + "/splash.png"; //complete path for splash image
      AboutScreen titleScreen = new AboutScreen(null, false, splashimg);
      ScreenManager.setScreen(titleScreen);

      try
      {
          Thread.sleep(2000);
      }
      catch (InterruptedException ex) {}
    }
    // The sign-in screen and its thread are created once and reused on later calls.
    if (this.signInScreen == null) {
      this.signInScreen = new SignInScreen(this, this);
      this.signInScreen.startThread();
    }
    return this.signInScreen.getCurrentScreen();
  }

  /**
   * Number-entry prompt; under id 322, showAlert stores the confirmed text as the MSISDN.
   */
  public final BaseScreen buildErrorScreen() {
      PromptScreen panel = new PromptScreen(this, this);
      panel.showTextInputWithTitle(LangStrings.getString(79), LangStrings.getString(80), null, LangStrings.getString(39), 2, 10, false, null, 322, false, true);
      return panel.getCurrentScreen();
  }

  /**
   * Replaces loadingForm and loadingId, so updateLoading always addresses the newest loading
   * screen; with the flag set, a new help command becomes the default, which onCommand treats like
   * clear.
   */
  public final BaseScreen createLoadingScreen(String paramString, boolean paramBoolean)
  {
    this.loadingForm = new TextPanel(paramString);
    this.loadingForm.init();
    this.loadingId = this.loadingForm.addProgress(new Integer(0));

    if (paramBoolean) {
      CommandMenu menu = this.loadingForm.bindMenu(this);
      this.helpCommand = new Command(LangStrings.getString(37) + " ", Command.CANCEL, 1);
      menu.setDefaultCommand(this.helpCommand);
    }
    this.loadingForm.setBusy(true);
    return this.loadingForm;
  }

  /**
   * In state 11 the session ends with a notice instead. Otherwise the state drops to 1 and any
   * detail is appended in parentheses, so ("Failed", "404") shows "Failed (404)"; the done command
   * then shows getCurrentScreen.
   */
  public final void showError(String paramString1, String paramString2)
  {
    if (state == 11) {
      onDismiss(false);
      return;
    }
    state = 1;

    String msg = paramString1;
    if (!Config.isEmpty(paramString2)) {
      msg = msg + " (" + paramString2 + ")";
    }
    TimedAlert ozCommInfoDialog = PromptScreen.createInfo(null,
        msg,
        null, CommandMenu.doneCommand, this, true);
    ScreenManager.setScreen(ozCommInfoDialog);
  }

  /**
   * Pairs the message with a fresh link command and clear: link opens the URL saved in linkUrl and
   * exits, while clear ends the session and returns to sign-in.
   */
  public final void showConfirm(String paramString1, String paramString2)
  {
    state = 1;
    linkCommand = null;
    linkCommand = new Command(LangStrings.getString(118), Command.OK, 1);
    TextPanel ds = PromptScreen.createConfirm(null,
            paramString1,
            null, linkCommand,
            CommandMenu.clearCommand, this);
    linkUrl = paramString2;
    ScreenManager.setScreen(ds);
  }

  /**
   * Switches to state 7 and shows formatted string 1005 with setting 101 for 1500 ms over the
   * contact list screen.
   */
  public final void showSignedIn()
  {
      state = 7;
      OzCommunicator.showAlertImageOn(null,
              LangStrings.getFormattedString(1005, new String[]{Config.getString((short) 101)}),
              null, AlertType.CONFIRMATION, 1500, getCurrentScreen());
  }

  /**
   * Requires createLoadingScreen to have run, since it writes to loadingForm.
   */
  public final void updateLoading(int percent, String message)
  {
    this.loadingForm.setProgress(this.loadingId, new Integer(percent), message);
  }

  public static final void showNotification(String pKey, String pMessage)
  {
      if (Config.isEmpty(pMessage)) {
        return;
      }
      // The key is kept even when no alert follows, so a later report command uses the newest key.
      pendingKey = pKey;
      // The alert appears only while in the background with the transport available.
      if ((!SmsTransport.inBackground) || (!SmsTransport.isAvailable())) {
        return;
      }
      TextPanel alert = new TextPanel(LangStrings.getString(1092));
      alert.append(Config.getIcon((short) 512));

      // The message is wrapped at the screen's width, except in mode 3.
      String alertMessage = Config.isMode3() ? pMessage : TextUtils.wrapToString(pMessage, alert.getFont(), MessengerMIDlet.screenWidth);

      alert.append("\n");
      alert.append(LangStrings.getFormattedString(34, new String[]{alertMessage}));

      // The commands route to instance: report opens a prompt for pendingKey, and retry, the
      // default, resumes, re-enters the background or refreshes.
      CommandMenu m1 = alert.bindMenu(instance);
      m1.addCommand(reportCommand);

      m1.setDefaultCommand(retryCommand);
      m1.refresh();
      ScreenManager.setScreen(alert);
      display.flashBacklight(15000);
  }

  /**
   * While the transport is in the background, the screen waits in queuedScreen for refresh and
   * resumeRequest is called if the flag asks for it; otherwise the background flag is cleared and
   * the screen shows at once.
   */
  public static final void queueScreen(BaseScreen paramBaseScreen, boolean paramBoolean)
  {
      if ((instance.transport != null) && (SmsTransport.inBackground)) {
        queuedScreen = paramBaseScreen;
        resumeQueued = true;
        if (paramBoolean) {
          MessengerMIDlet.midlet.resumeRequest();
        }
      } else {
        SmsTransport.inBackground = false;
        ScreenManager.setScreen(paramBaseScreen);
      }
  }

  public final void setState(int newState) {
      state = newState;
      refresh();
  }

  public static final void showAlert(String paramString, AlertType paramAlertType, BaseScreen bs) {
    showAlertImageOn(null, paramString, null, paramAlertType, 1500, bs);
  }

  public static final void showAlert(String paramString, AlertType paramAlertType) {
    showAlertImage(null, paramString, null, paramAlertType, 1500);
  }

  /**
   * Registers instance through showWithListener, whereas showAlertImageOn passes a target screen
   * to showOnDisplay.
   */
  public static final void showAlertImage(String title, String message,
                                          Image image, AlertType type, 
                                          int timeout) {
    TimedAlert alert = new TimedAlert(title, message, image, type);
    alert.showWithListener(instance, timeout);
    ScreenManager.setScreen(alert);
  }

  public static final void showAlertImageOn(String title, String message,
                                            Image image, AlertType type, 
                                            int timeout, BaseScreen target) {
    // A null target falls back to getCurrentScreen, with that method's side effects.
    if (target == null) {
      target = instance.getCurrentScreen();
    }
    TimedAlert alert = new TimedAlert(title, message, image, type);
    alert.showOnDisplay(display, target, timeout);
    ScreenManager.setScreen(alert);
  }

  /**
   * Handles prompt results by request id: paramString is the entered text, paramInt1 the chosen
   * value, and paramBoolean selects the accepting branch.
   */
  public final void showAlert(String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
  {
      if (paramInt2 == 322) {
        if (paramBoolean) {
          // Setting 131 moves from 1 to 2, so updateState no longer stops for a missing MDN.
          Config.setInt((short) 131, 2);
          Config.storeFakeMsisdn(paramString);
          updateState();
        }
        else {
          OzCommunicator.state = 1;
          refresh();
        }
      }
      if (paramInt2 == 334) {
        // Only a changed choice is stored and reloads LangStrings; choosing the stored value again
        // (0 when setting 33 is already 0) or declining goes to notifyCommand.
        if ((paramBoolean) && (Config.getInt((short) 33) != paramInt1)) {
          Config.setInt((short) 33, paramInt1);
          OzCommunicator.state = 1;
          LangStrings.reload();
          refresh();
        }
        else {
          notifyCommand();
        }
      }

      if (paramInt2 == 333) {
        if (paramBoolean) {
          Config.setInt((short) 125, paramInt1);
          refresh();
          return;
        }
        notifyCommand();
      }
  }

  public final void showScreen(boolean paramBoolean, Document paramDataSource, int paramInt)
  {
  }

  /**
   * Drops the contact list so the next default-state screen rebuilds it and sends its polling
   * request again, disconnects and returns to state 1; the flag suppresses the notice alert.
   */
  public final void onDismiss(boolean paramBoolean)
  {
    this.contactListScreen = null;
    this.session.disconnect(true);
    state = 1;
    if (!paramBoolean)
      showAlert(LangStrings.getString(1006), AlertType.CONFIRMATION);
  }

  /**
   * Same teardown as onDismiss. Without offline use, the session builds error text from the
   * document's status and detail (null when no document is given) and shows it; with offline use,
   * the sign-in screen is queued with a resume request and offline use is switched off.
   */
  public final void onError(Document paramDataSource)
  {
    this.contactListScreen = null;
    this.session.disconnect(true);
    state = 1;
    if (!this.session.offlineAllowed) {
      String str1 = null;
      if (paramDataSource != null) {
        str1 = paramDataSource.getStatus();
      }
      String str2 = this.session.getErrorText(str1, paramDataSource != null ? paramDataSource.getStatusDetail() : null, (short)999);
      OzCommunicator.showAlertImage(null, str2, null, AlertType.ERROR, -2);
    }
    else {
      this.session.disconnect(true);
      OzCommunicator.state = 1;
      BaseScreen str = getCurrentScreen();
      queueScreen(str, true);
      this.session.offlineAllowed = false;
    }
  }

  public final boolean handleCommand(Command paramCommand)
  {
    return true;
  }

  /**
   * Starts at most one idle-poll thread, and only when the idle limit in setting 16 is positive;
   * priority 1 is Thread.MIN_PRIORITY.
   */
  public final void startPolling() {
      if ((this.pollThread == null) && (Config.getInt((short) 16) > 0)) {
        this.pollThread = new Thread(this);
        this.pollThread.setPriority(1);
        this.pollThread.start();
      }
  }

  /**
   * Nulling pollThread is the stop signal; notify wakes a waiting pollLoop so it sees the null at
   * once instead of after the full delay.
   */
  public final void stopPolling() {
    if (this.pollThread != null) {
      this.pollThread = null;
      synchronized (this) {
        notify();
      }
    }
  }

  // Counts idle time; on timeout shows a prompt, and on the next timeout closes the app.
  public final void pollLoop() {
      // With setting 16 at 60, wakes at 20, 40 and 60 seconds raise pollCounter to 20, 40 and 60;
      // the wake at 80 seconds finds at least 60 and shows the prompt, and a wake 15 seconds
      // later, still over the limit, resets the counter and exits.
      int delay = 20000;
      while(pollThread != null) {
          synchronized (this) {
              try {
                  this.wait(delay);
              }
              catch
                (InterruptedException localInterruptedException) {
              }
          }
          if (pollThread == null) // stopped while waiting
              return;
          // Time in the background or while logging in is not counted and does not reset the
          // counter.
          if ((!this.isInBackground()) && (this.isOffline())) {
              if (this.pollCounter >= Config.getInt((short) 16))
              {
                  if(delay == 15000) {
                      this.pollCounter = 0;
                      delay = 20000;
                      requestExit();
                      continue;
                  }

                  TextPanel connectDialog = PromptScreen.createMessage(null, null,
                                                LangStrings.getString(68),
                                                OzCommunicator.cancelCommand, this);

                  ScreenManager.setScreen(connectDialog);
                  delay = 15000;
                  continue;
              }
              // Any wake below the limit restores the 20-second delay, so resetting pollCounter
              // during the prompt cancels the exit.
              delay = 20000;
              this.pollCounter += 20;
          }
      }
  }

   public final void run() {
       pollLoop();
   }

  /**
   * Rebuilds the form and its commands for the current confirmStep; onCommand matches by identity
   * and step, so only this form's buttons advance the flow, and the terms form in getCurrentScreen
   * shares confirmCommand.
   */
  public final void showConfirmDialog() {
      this.confirmCommand = new Command(LangStrings.getString(82), Command.SCREEN, 1);
      this.declineCommand = new Command(LangStrings.getString(83), Command.CANCEL, 2);
      TextPanel terms = new TextPanel(LangStrings.getString(81));

      if (confirmStep == 0) {
          // The step 0 text is formatted with Config.operators.
          terms.append(LangStrings.getFormattedString(1080, Config.operators));
      }
      else if (confirmStep == 1) {
          terms.append(LangStrings.getString(115));

          this.acceptCommand = new Command(LangStrings.getString(39), Command.SCREEN, 1);
          this.rejectCommand = new Command(LangStrings.getString(36), Command.CANCEL, 2);
      }

      CommandMenu menu = terms.bindMenu(this);
      if(confirmStep<1) {
          menu.addCommand(this.confirmCommand);
          menu.setDefaultCommand(this.declineCommand);
      }
      else {
          menu.addCommand(this.acceptCommand);
          menu.setDefaultCommand(this.rejectCommand);
      }
      menu.refresh();
      ScreenManager.setScreen(terms);
  }
}
