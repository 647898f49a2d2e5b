/*
 * Runs an instant-messaging session over an SmsTransport: it drives a staged sign-in, keeps the
 * link alive with timed polls and keep-alive requests, and turns incoming server documents into
 * contact, presence, block-list and chat updates. Outgoing work goes through sendRequest, which
 * wraps each NetRequest in a PendingRequest for the transport. Incoming data arrives in onMessage,
 * which reassembles multipart documents, matches them to trackers in pending by document name, and
 * hands them to processStanza. When a tracker's listener is this session, the reply lands in
 * showScreen, keyed by the request id given at send time; the 667 chain there moves login from
 * state 10 through 20 to 30. The timing fields are static, so all instances share them.
 */
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Navigator so it can be the listener of its own requests, and Runnable so connect can
 * run requestLogin on a thread of its own.
 */
public final class ImSession implements Navigator, Runnable
{
   // 0 offline, 10 signing in, 20 authenticated, 30 online, 40 dropped
   private int state = 0;
   private SmsTransport transport;
   private OzCommunicator ui;
   /**
    * Trackers keyed by their message's requestId; trackRequest adds them, onMessage and
    * forwardToUi look them up by document name, and processStanza removes one unless the reply's
    * code is known with isKnownCode(true).
    */
   public Hashtable pending;
   public Hashtable groups = new Hashtable();
   /**
    * Parts of multipart documents, keyed by document name; routeStanza collects them until their
    * count reaches a part's getPosition, then removes the group and hands it to assemble.
    */
   private Hashtable partialStanzas;
   /**
    * Null and empty string mean different things here: getScreenName rebuilds the name only from
    * an empty string, while null (set by clearScreenName) is returned as it is.
    */
   private String screenName;
   /**
    * Set true at the end of the ML login stage, and by processPresence when at least one contact's
    * online state or alias changed.
    */
   public boolean ready = false;
   /**
    * Set by markPollNeeded only in TCP CIR, SMS CIR or auto-network mode; sendKeepAlive and
    * fetchMessages clear it when they send a polling request.
    */
   private boolean pollNeeded = false;
   /**
    * Static clock values in milliseconds from System.currentTimeMillis; a zero lastActivity or
    * lastSendTime disables the matching timeout check.
    */
   private static long lastKeepAlive = 0;
   private static long lastActivity;
   private static long lastServerContact;
   private static long lastSendTime = 0;
   /**
    * Cleared, and never set back except by signIn, when a presence reply (669, 672) or the
    * presence update (670) does not carry a success code.
    */
   public boolean showWelcome = true;
   private String password = null;
   /**
    * Lets sendCommand run outside state 30 and is the only condition under which showScreen
    * handles a 671 reply; that handler clears it again.
    */
   public boolean offlineAllowed;
   /** Set when the contact book changed and must be written (ContactBook.persist). */
   public boolean dirty;
   /** Invite id -> "group\nmember" of invitations sent. */
   public Hashtable pendingTexts = new Hashtable();

   /**
    * Navigator members with no behaviour here: refresh and showAlert do nothing, handleCommand
    * reports every command as unhandled and getCurrentScreen returns null.
    */
   public final void refresh()
   {
   }

   public final void showAlert(final String alertText, final int alertType, final int displayDuration, final boolean forceImmediate)
   {
   }

   public final boolean handleCommand(final Command cmd)
   {
      return false;
   }

   public final BaseScreen getCurrentScreen()
   {
      return null;
   }

   /**
    * groups and pendingTexts are built at their declarations; the constructor creates the tracker
    * table and the parts table, the latter with an initial capacity of 5.
    */
   public ImSession(final OzCommunicator ui, final SmsTransport transport)
   {
      this.ui = ui;
      this.transport = transport;
      this.pending = new Hashtable();
      this.partialStanzas = new Hashtable(5);
   }

   /**
    * Config entry 3 is filled with the login reply's description in the RL stage and set to null
    * by disconnect(true); goOnline needs it non-empty to resume.
    */
   public final String getLoginName()
   {
      return Config.getString((short)3);
   }

   public final boolean isLoggingIn()
   {
      if (this.state == 10)
      {
         return true;
      }
      return false;
   }

   public final boolean isConnected()
   {
      if (this.state != 20 && this.state != 30)
      {
         return false;
      }
      return true;
   }

   public final boolean isAuthenticated()
   {
      if (this.state == 30)
      {
         return true;
      }
      return false;
   }

   public final boolean isDisconnected()
   {
      if (this.state == 0)
      {
         return true;
      }
      return false;
   }

   /**
    * Synchronized on the session so two callers cannot write config and contacts at once; any
    * Throwable from either write is discarded, and if Config.save throws, ContactBook.persist is
    * not reached.
    */
   public final synchronized void persist()
   {
      try
      {
         Config.save();
         ContactBook.persist();
      }
      catch (final Throwable aThrowable)
      {
      }
   }

   /**
    * Sends the tag-668 request whose reply showScreen turns into a full loading bar and onDismiss;
    * the return value is false on every path.
    */
   private boolean requestLogin()
   {
      final boolean forceOffline = Config.getBoolean((short)112);
      final boolean noNickname = Config.isDefaultAlias();

      // The request flag is true only when config entry 112 is set and the alias is still the
      // default one.
      final NetRequest loginRequest = NetRequest.createLogoutRequest(forceOffline && noNickname);

      Config.getInt((short)120);
      this.ui.updateLoading(15, LangStrings.getString(1062));
      this.sendRequest(loginRequest, this, 668, true);
      return false;
   }

   /**
    * Starts the first login round: moves to state 10, clears queued requests and per-session data,
    * keeps the password for the digest challenge, and sends a tag-667 login request; the reply
    * continues in showScreen's RL stage.
    */
   public final void signIn(final String regPassword)
   {
      this.state = 10;
      try
      {
         new Date().getTime();
         SmsTransport.inBackground = false;
         // reset clears the screen name, writes the contact book and resets channels; an exception
         // here is only logged and the login request is still sent.
         this.reset();
         this.transport.clearQueues();
      }
      catch (final Exception aException)
      {
         Logger.logException("WVSession.STARTLOGIN()", aException);
      }
      // Held only until the RL stage builds its digest answers; the ML stage sets it back to null.
      this.password = regPassword;
      this.showWelcome = true;
      Config.updateConnectionState();

      final NetRequest authRequest = NetRequest.createLoginRequest(Config.getString((short)101), regPassword, "", "", Config.getString((short)29), "");
      // The fifth argument to sendRequest comes from config entry 126; the other overload always
      // passes false there.
      this.sendRequest(authRequest, this, 667, true, Config.getBoolean((short)126));

      this.ui.updateLoading(10, LangStrings.getString(1055));
      // Entry 14 is cleared at the start of a fresh login and set true by connect.
      Config.setBoolean((short)14, false);
   }

   /**
    * Resumes a session already in state 20 or 30. In any other state it calls disconnect(true),
    * which drops state 10 to 0 and does nothing in 0 or 40. usePainter true runs requestLogin on
    * the calling thread; false starts a thread that runs run().
    */
   public final void connect(final boolean usePainter)
   {
      if (!this.isConnected())
      {
         this.disconnect(true);
         return;
      }
      this.ui.setState(11);
      if (!usePainter)
      {
         this.ui.updateLoading(5, LangStrings.getString(1061));
      }
      // Entry 14 is saved as true before the request goes out, so the saved config reflects the
      // resume even if the thread has not run yet.
      Config.setBoolean((short)14, true);
      Config.save();
      if (usePainter)
      {
         this.requestLogin();
         return;
      }
      final Thread loginThread = new Thread(this);
      loginThread.start();
   }

   /**
    * Thread body started by connect(false); the error branch runs only if requestLogin returns
    * true.
    */
   public final void run()
   {
      if (this.requestLogin())
      {
         final String errorText = LangStrings.getString(1063);
         if (!Config.isEmpty(errorText))
         {
            this.ui.updateLoading(100, errorText);
         }
         this.ui.onDismiss(false);
      }
   }

   /**
    * turninOff true moves to state 0 and also wipes config entry 3 and the session data; false
    * moves to 40 and keeps them. In both cases queued requests, trackers and partial parts are
    * dropped, so late replies find no tracker. A call in state 40 leaves state 40.
    */
   public final void disconnect(final boolean turninOff)
   {
      if (this.state == 0 || this.state == 40)
      {
         return;
      }
      this.state = (turninOff ? 0 : 40);
      this.transport.clearQueues();

      this.pending.clear();
      this.partialStanzas.clear();

      if (turninOff)
      {
         // Saves only when entry 3 held a value, so turning off an already signed-out session does
         // not rewrite the config.
         if (!Config.isEmpty(Config.getString((short)3)))
         {
            Config.setString((short)3, null);
            Config.save();
         }
         this.reset();
      }
   }

   /**
    * Clears entry 4 and the cached screen name, writes the contact book and resets chat channels;
    * used by signIn and disconnect(true).
    */
   public final void reset()
   {
      this.clearScreenName();
      ContactBook.persist();
      ChannelManager.resetChannels();
   }

   private void clearScreenName()
   {
      Config.setString((short)4, "");
      this.screenName = null;
   }

   /**
    * An empty name is rebuilt from config entry 109 and cached; after clearScreenName the field is
    * null, so this returns null until goOnline or the LG login stage sets it.
    */
   public final String getScreenName()
   {
      if (this.screenName != null && this.screenName.length() == 0)
      {
         this.screenName = Config.buildAddress(Config.getString((short)109), true);
      }
      return this.screenName;
   }

   /**
    * Resumes from stored config without any login exchange: needs a non-empty entry 3, restores
    * the screen name from entry 4 or builds one from entry 109, loads the contact store and enters
    * state 30. Returns false and changes nothing when entry 3 is empty.
    */
   public final boolean goOnline()
   {
      final String username = Config.getString((short)3);
      if (!Config.isEmpty(username))
      {
         this.screenName = Config.getString((short)4);
         if (this.screenName == null)
         {
            this.screenName = "";
         }
         if (Config.isEmpty(this.screenName))
         {
            this.screenName = Config.buildAddress(Config.getString((short)109), true);
         }
         // The "CNT" record cache is created once; later calls reuse the existing store and only
         // restore its state.
         if (ContactBook.dataStore == null)
         {
            ContactBook.dataStore = new RecordCache("CNT", -1, -1, false);
            ContactBook.initArrays();
         }
         ContactBook.restoreState();
         this.state = 30;
         final int privacyLevel = Config.getInt((short)105);
         // A non-zero entry 105 sets entry 32 to 1, which selects the shorter retry delays in
         // getRetryDelay.
         if (privacyLevel != 0)
         {
            Config.setInt((short)32, 1);
         }
         // Back-dating lastSendTime makes the first checkSendTimeout fire soon. Right after
         // markServerContact, with entry 32 at 0 the retry delay is 90000 ms, so 89990 ms back
         // leaves about 10 ms; with entry 32 at 1 the delay is 30000 ms, and 30000 ms back makes
         // it due on the next tick.
         if (privacyLevel == 0)
         {
            ImSession.lastSendTime = System.currentTimeMillis() - 89990L;
         }
         else
         {
            ImSession.lastSendTime = System.currentTimeMillis() - 30000L;
         }
         markServerContact();
         // Back-dates lastActivity by entry 29 × 8 / 10 in integer math; for example 600 becomes
         // 480.
         ImSession.lastActivity = System.currentTimeMillis() - Config.getInt((short)29) * 8 / 10;
         return true;
      }
      return false;
   }

   /**
    * Convenience overload that passes false as the last flag of the PendingRequest.
    */
   public final void sendRequest(final NetRequest aRequest, final Navigator aTarget, final int tagValue, final boolean aBoolean)
   {
      this.sendRequest(aRequest, aTarget, tagValue, aBoolean, false);
   }

   /**
    * Requests of type 18, 6 or 5 are skipped when the transport already holds one of the same
    * type; all other types are always queued. Queuing counts as activity and pushes back
    * checkLoginTimeout; a skipped request does not.
    */
   public final void sendRequest(final NetRequest aRequest, final Navigator aTarget, final int tagValue, final boolean aBoolean, final boolean aBoolean2)
   {
      boolean sendIt = true;
      // these request types are not queued twice
      if (aRequest.type == 18 || aRequest.type == 6 || aRequest.type == 5)
      {
         sendIt = !this.transport.hasPendingType(aRequest.type);
      }
      if (sendIt)
      {
         final PendingRequest tracker = new PendingRequest(aRequest, aTarget, tagValue, aBoolean, aBoolean2);
         this.transport.enqueue(tracker);
         markActivity();
      }
   }

   /**
    * Registers a tracker under its message's requestId so a reply can be matched by name; type 6
    * and every type NetRequest.isValidType accepts are left out, so documents answering them find
    * no tracker in onMessage.
    */
   public final void trackRequest(final PendingRequest tracker)
   {
      if (tracker.message.type != 6 && !NetRequest.isValidType(tracker.message.type))
      {
         this.pending.put(tracker.message.requestId, tracker);
      }
   }

   /**
    * Only modes in which the server signals waiting data need a later poll; in any other mode the
    * call has no effect.
    */
   public final void markPollNeeded()
   {
      if (Config.usesTcpCir() || Config.usesSmsCir() || Config.isAutoNetwork())
      {
         this.pollNeeded = true;
      }
   }

   /**
    * Periodic tick, active only in state 20 or 30. In the foreground the send timeout may fetch
    * presence; in the background the login keep-alive may be sent. If neither sent anything,
    * sendKeepAlive may poll.
    */
   public final void checkKeepAlive()
   {
      if (!this.isConnected())
      {
         return;
      }
      boolean timeoutHandled = false;
      if (!this.ui.isInBackground())
      {
         timeoutHandled = checkSendTimeout();
      }
      else
      {
         timeoutHandled = this.checkLoginTimeout();
      }
      if (!timeoutHandled)
      {
         this.sendKeepAlive();
      }
   }

   /**
    * Runs only in state 30. In auto-network mode a poll is due once the time since the last
    * keep-alive exceeds getKeepAliveInterval; a set pollNeeded also forces one. The reply goes,
    * with tag 666, to the UI's session field as listener.
    */
   private void sendKeepAlive()
   {
      if (this.state != 30)
      {
         return;
      }
      long timeSinceKeepAlive = 0;
      boolean needsKeepAlive = false;
      if (Config.isAutoNetwork())
      {
         timeSinceKeepAlive = System.currentTimeMillis() - ImSession.lastKeepAlive;
         if (timeSinceKeepAlive > getKeepAliveInterval())
         {
            needsKeepAlive = true;
            // The timestamp moves only when a keep-alive is due, so the interval is measured
            // between polls, not between ticks.
            ImSession.lastKeepAlive = System.currentTimeMillis();
         }
      }
      if (needsKeepAlive || this.pollNeeded)
      {
         this.pollNeeded = false;

         final NetRequest pollingRequest = NetRequest.createPollingRequest(this.getLoginName());
         this.sendRequest(pollingRequest, this.ui.session, 666, false);
      }
   }

   /**
    * Treats entry 29 as seconds: the keep-alive goes once more than nine tenths of it has passed
    * since lastActivity; for example 600 gives 540000 ms. The request carries entry 29 as text.
    */
   private boolean checkLoginTimeout()
   {
      if (this.state != 30 || ImSession.lastActivity == 0)
      {
         return false;
      }
      final long elapsed = System.currentTimeMillis() - ImSession.lastActivity;
      final int refreshInterval = Config.getInt((short)29);
      if (elapsed > refreshInterval * 1000L * 9 / 10)
      {
         // Restarts the activity window before sending, so it is restarted even if sendRequest
         // skips the request as a duplicate of its type.
         markActivity();
         final NetRequest keepAliveRequest = NetRequest.createKeepAliveRequest(String.valueOf(refreshInterval));
         this.sendRequest(keepAliveRequest, this, 0, false);
         return true;
      }
      return false;
   }

   private void markActivity()
   {
      ImSession.lastActivity = System.currentTimeMillis();
   }

   /**
    * Accepts a server value only when it is a String; unparsable text falls back to the current
    * entry 29, and a value is stored only if strictly between 300 and 604800. For example "1800"
    * is stored, while "300" and "120" leave entry 29 unchanged.
    */
   private void applyRefreshInterval(final Object aObject)
   {
      int refreshInterval;
      if (aObject != null && aObject instanceof String)
      {
         refreshInterval = Config.parseIntOr((String)aObject, Config.getInt((short)29));
         if (refreshInterval > 300 && refreshInterval < 604800)
         {
            Config.setInt((short)29, refreshInterval);
         }
      }
   }

   /**
    * Needs state 30 and a non-zero lastSendTime. Once the elapsed time exceeds getRetryDelay,
    * requestInfo(null) asks for presence; sendCommand calls markSent for an empty argument, which
    * restarts this timer. Returns true only when that request was made.
    */
   private boolean checkSendTimeout()
   {
      boolean needsKeepAlive = false;
      if (this.state != 30 || ImSession.lastSendTime == 0)
      {
         return false;
      }
      final long elapsed = System.currentTimeMillis() - ImSession.lastSendTime;
      getRetryDelay();
      if (elapsed > getRetryDelay())
      {
         this.requestInfo((String)null);
         needsKeepAlive = true;
      }
      return needsKeepAlive;
   }

   /**
    * Also called when a "PG" document is dispatched, so any presence list received restarts the
    * send timeout.
    */
   private static void markSent()
   {
      ImSession.lastSendTime = System.currentTimeMillis();
   }

   /**
    * Polls every 20000 ms while the server was heard from within the last 10 minutes, then every
    * 600000 ms.
    */
   private static int getKeepAliveInterval()
   {
      final long elapsed = System.currentTimeMillis() - ImSession.lastServerContact;
      if (elapsed < 600000L)
      {
         return 20000;
      }
      return 600000;
   }

   /**
    * Backs off as server silence grows. With entry 32 at 0 the delay is 90 s while the last
    * contact is under 5 minutes old, 180 s under 10 minutes, then 10 minutes; otherwise it is 30
    * s, 60 s, then 10 minutes. Example: entry 32 at 1 and last contact 7 minutes ago gives 60000.
    */
   private static int getRetryDelay()
   {
      final long elapsed = System.currentTimeMillis() - ImSession.lastServerContact;
      if (Config.getInt((short)32) == 0)
      {
         if (elapsed < 300000L)
         {
            return 90000;
         }
         if (elapsed < 600000L)
         {
            return 180000;
         }
         return 600000;
      }
      if (elapsed < 300000L)
      {
         return 30000;
      }
      if (elapsed < 600000L)
      {
         return 60000;
      }
      return 600000;
   }

   /** Asks the server for waiting messages now (Polling-Request); onlyIfPending skips it unless a poll is due. */
   public final void fetchMessages(final boolean onlyIfPending)
   {
      if (onlyIfPending && !this.pollNeeded)
      {
         return;
      }
      // Clearing the flag before sending means a poll made here also covers the one sendKeepAlive
      // would have sent.
      this.pollNeeded = false;
      this.sendRequest(NetRequest.createPollingRequest(this.getLoginName()), this, 666, false);
   }

   /**
    * Resets the base used by both getKeepAliveInterval and getRetryDelay, so both fall back to
    * their shortest values.
    */
   public final void markServerContact()
   {
      ImSession.lastServerContact = System.currentTimeMillis();
   }

   /**
    * Inbound entry point. A TextMessage or BinaryMessage is a wake-up only in SMS CIR mode, where
    * it just sets pollNeeded; otherwise its text is encoded and parsed into a Document. Any other
    * object is cast to Document. Each document is then routed and processed, and a poll is
    * requested if the document is closed or processing asks for one. Any exception drops the
    * message silently.
    */
   public final void onMessage(final Object aObject)
   {
      boolean pollRequired = false;
      Document stanzaDoc = null;
      try
      {
         String responseXml;
         if (aObject instanceof TextMessage)
         {
            responseXml = ((TextMessage)aObject).getPayloadText();
            if (Config.usesSmsCir())
            {
               pollRequired = true;
            }
            else
            {
               final byte[] responseBytes = Config.encode(responseXml);
               stanzaDoc = Document.parse(responseBytes);
            }
         }
         else if (aObject instanceof BinaryMessage)
         {
            final byte[] payloadBytes = ((BinaryMessage)aObject).getPayloadData();
            // Binary payloads may end in zero padding; trailing zero bytes are cut before
            // decoding, so for example 10 bytes ending in three zeros decode as 7 bytes.
            int byteCount = payloadBytes.length;
            // drop trailing zero padding
            while (byteCount > 0 && payloadBytes[byteCount - 1] == 0)
            {
               --byteCount;
            }
            // Decoded with Config.getEncoding; an unsupported encoding throws and the whole
            // message is dropped by the outer catch.
            responseXml = new String(((BinaryMessage)aObject).getPayloadData(), 0, byteCount, Config.getEncoding());
            if (Config.usesSmsCir())
            {
               pollRequired = true;
            }
            else
            {
               final byte[] responseBytes = Config.encode(responseXml);
               stanzaDoc = Document.parse(responseBytes);
            }
         }
         else
         {
            stanzaDoc = (Document)aObject;
         }
         if (pollRequired)
         {
            this.markPollNeeded();
            return;
         }
         boolean hasMultipart = false;
         // The closed flag of the first document starts the poll decision; a null document gives
         // false and skips the loop.
         boolean needsPoll = stanzaDoc == null ? false : stanzaDoc.closed;
         // Complete documents, ready and with a footer, pass through routeStanza, which returns
         // null when it consumed them or still waits for parts, or returns the assembled document.
         // Other documents are processed directly and set hasMultipart, after which the loop goes
         // on with whatever copy() returns and stops at null.
         while (stanzaDoc != null)
         {
            // The tracker is looked up by the name of the document as received, before routing.
            final PendingRequest tracker = (PendingRequest)this.pending.get(stanzaDoc.getName());
            if (stanzaDoc.isReady() && stanzaDoc.hasFooter())
            {
               stanzaDoc = this.routeStanza(stanzaDoc, tracker);
               this.processStanza(stanzaDoc, tracker);
            }
            else
            {
               if (this.processStanza(stanzaDoc, tracker))
               {
                  needsPoll = true;
               }
               hasMultipart = true;
            }
            if (hasMultipart && stanzaDoc != null)
            {
               stanzaDoc = stanzaDoc.copy();
            }
            else
            {
               stanzaDoc = null;
            }
         }
         if (needsPoll)
         {
            this.markPollNeeded();
         }
      }
      catch (Exception aException) {
      }
   }

   /**
    * Three filters run first; if any claims the document, null is returned and nothing more
    * happens to it. Otherwise the part is filed under its name, a part whose getLength matches one
    * already held is dropped as a duplicate, and once the count of held parts equals the part's
    * getPosition the group is removed and assembled. Example: with position 3, the third distinct
    * part triggers assembly.
    */
   private Document routeStanza(final Document aStanza, final PendingRequest tracker)
   {
      if (aStanza == null)
      {
         return null;
      }
      Document assembled = null;
      boolean handled = false;
      handled = this.handleMultiLogin(aStanza, tracker);
      if (!handled)
      {
         handled = this.handlePingGroup(aStanza, tracker);
      }
      if (!handled)
      {
         handled = this.handleUnsolicitedGroup(aStanza, tracker);
      }
      if (handled)
      {
         return null;
      }
      Vector aVector = (Vector)this.partialStanzas.get(aStanza.getName());
      if (aVector == null)
      {
         aVector = new Vector(6, 2);
         this.partialStanzas.put(aStanza.getName(), aVector);
      }
      // getLength acts as the part index here; an exception while comparing one held part only
      // skips that part.
      for (int idx = 0, stanzaCount = aVector.size(); idx < stanzaCount; ++idx)
      {
         try
         {
            final Document otherStanza = (Document)aVector.elementAt(idx);
            if (otherStanza == null)
            {
               continue;
            }
            if (otherStanza.getLength() != aStanza.getLength())
            {
               continue;
            }
            return null;
         }
         catch (Exception anException)
         {
         }
      }
      aVector.addElement(aStanza);
      // Assembly failures are caught and give null, with the group already removed, so its parts
      // are not kept.
      if (aVector.size() == aStanza.getPosition())
      {
         this.partialStanzas.remove(aStanza.getName());
         try
         {
            assembled = this.assemble(aVector);
         }
         catch (Exception anException2)
         {
         }
      }
      return assembled;
   }

   /**
    * Puts each part at the index given by its getLength, so parts may arrive in any order; for
    * lengths 2, 0, 1 the order becomes 0, 1, 2. An index outside 0 to count - 1 makes setElementAt
    * throw, which routeStanza catches. A missing index returns null.
    */
   private Document assemble(final Vector aVector)
   {
      final int stanzaCount = aVector.size();
      if (stanzaCount == 0)
      {
         return null;
      }
      final Vector orderedStanzas = new Vector(stanzaCount, 1);
      orderedStanzas.setSize(stanzaCount);
      for (int index = 0; index < stanzaCount; ++index)
      {
         final Document stanza = (Document)aVector.elementAt(index);
         orderedStanzas.setElementAt(stanza, stanza.getLength());
      }
      for (int index = 0; index < stanzaCount; ++index)
      {
         if (orderedStanzas.elementAt(index) == null)
         {
            return null;
         }
      }
      // Part 0 becomes the whole document: every later part is linked onto it in index order, then
      // it is refreshed and returned.
      final Document primary = (Document)orderedStanzas.elementAt(0);
      for (int index2 = 1; index2 < stanzaCount; ++index2)
      {
         primary.link((Document)orderedStanzas.elementAt(index2), false);
      }
      primary.refresh();
      return primary;
   }

   /**
    * An "ML" document without a tracker is consumed silently. With a tracker in state 30 it is
    * always consumed, and one with getLength 0 is refreshed and processed here. In other states,
    * such as 20 during login, it is not claimed and goes on to normal routing.
    */
   private boolean handleMultiLogin(final Document aStanza, final PendingRequest tracker)
   {
      boolean handled = false;
      if ("ML".equals(aStanza.typeCode))
      {
         if (tracker == null)
         {
            return true;
         }
         if (this.state == 30)
         {
            if (aStanza.getLength() == 0)
            {
               aStanza.refresh();
               this.processStanza(aStanza, tracker);
            }
            handled = true;
         }
      }
      return handled;
   }

   /**
    * A "BG" document without a tracker is consumed here, so block lists are applied only when they
    * answer a tracked request.
    */
   private boolean handleUnsolicitedGroup(final Document aStanza, final PendingRequest tracker)
   {
      if ("BG".equals(aStanza.typeCode) && tracker == null)
      {
         return true;
      }
      return false;
   }

   /**
    * A "PG" document is dropped when untracked and passed on when it answers a tracked request.
    */
   private boolean handlePingGroup(final Document aStanza, final PendingRequest tracker)
   {
      if (!"PG".equals(aStanza.typeCode))
      {
         return false;
      }
      if (tracker == null)
      {
         return true;
      }
      return false;
   }

   /**
    * Returns true when the document's code asks for a poll, which onMessage turns into
    * markPollNeeded. Unless the tracker's message is type 1, a document whose description is not
    * the login name is ignored; a null description throws and ends in the catch, which returns
    * false.
    */
   private boolean processStanza(final Document aStanza, final PendingRequest tracker)
   {
      try
      {
         if (aStanza == null)
         {
            return false;
         }
         boolean pollRequired = false;
         final String stanzaName = aStanza.getName();
         final String stanzaDescription = aStanza.getDescription();
         final String stanzaType = aStanza.typeCode;
         if (stanzaName == null && stanzaDescription == null && stanzaType == null)
         {
            return false;
         }
         if (tracker == null || tracker.message.type != 1)
         {
            if (!stanzaDescription.equals(this.getLoginName()))
            {
               return false;
            }
         }
         // The tracker is dropped once its reply arrives, unless isKnownCode(true) holds, in which
         // case it stays for later documents of the same name.
         if (tracker != null && !aStanza.isKnownCode(true))
         {
            this.pending.remove(stanzaName);
         }
         String stanzaStatus;
         if ((stanzaStatus = aStanza.getStatus()) == null)
         {
            stanzaStatus = "";
         }
         // Any status starting with "6" goes to forwardToUi, whether or not the document is
         // tracked.
         if (stanzaStatus.startsWith("6"))
         {
            this.forwardToUi(aStanza);
         }
         else
         {
            // A tracked reply without the poll code goes to its listener with success true and the
            // tracker's request id, or to dispatchByType when there is no listener; everything
            // else is dispatched by type, with the current screen repainted before and after.
            pollRequired = aStanza.isKnownCode(false);
            if (tracker != null && !pollRequired)
            {
               if (tracker.listener != null)
               {
                  tracker.listener.showScreen(true, aStanza, tracker.requestId);
               }
               else
               {
                  dispatchByType(aStanza);
               }
            }
            else
            {
               if (ScreenManager.getScreen() != null)
               {
                  ScreenManager.getScreen().repaint();
               }
               this.dispatchByType(aStanza);
               if (ScreenManager.getScreen() != null)
               {
                  ScreenManager.getScreen().repaint();
               }
            }
         }
         return pollRequired;
      }
      catch (Exception anException)
      {
         return false;
      }
   }

   /**
    * Each check compares the same type code with a different literal, so at most one branch runs;
    * a null type code throws, and processStanza catches it. "PN" and "PR" documents are
    * acknowledged with a status response; "NM" is acknowledged in handleImMessage only when the
    * message was stored.
    */
   private void dispatchByType(final Document aStanza)
   {
      String stanzaType;
      if ((stanzaType = aStanza.typeCode).equals("BG"))
      {
         this.applyBlockList(aStanza, "UserID");
         this.applyBlockList(aStanza, "GroupID");
      }
      if (stanzaType.equals("PN"))
      {
         this.processPresence(aStanza);
         final NetRequest ackNotRequest = NetRequest.createStatusResponse(aStanza.getName());
         this.sendRequest(ackNotRequest, null, 0, false);
      }
      if (stanzaType.equals("NM"))
      {
         this.handleImMessage(aStanza);
      }
      if (stanzaType.equals("DI"))
      {
         this.forwardToUi(aStanza);
      }
      if (stanzaType.equals("PR"))
      {
         this.handleUserInfo(aStanza);
      }
      if (stanzaType.equals("PG"))
      {
         markSent();
         this.processPresence(aStanza);
      }
   }

   /**
    * Sends a presence query with tag 669, so the reply reaches showScreen's presence branch.
    */
   public final void requestInfo(final String anInfoString)
   {
      this.sendCommand(anInfoString, 669);
   }

   /**
    * Runs only in state 30 or while offlineAllowed; an empty argument also restarts the send
    * timeout via markSent. The reply reaches showScreen with the given identifier as its request
    * id.
    */
   public final void sendCommand(final String anInfoString, final int messageIdentifier)
   {
      if (this.state != 30 && !this.offlineAllowed)
      {
         return;
      }
      if (Config.isEmpty(anInfoString))
      {
         markSent();
      }
      final NetRequest queryRequest = NetRequest.createGetPresenceRequest(anInfoString, this.getScreenName());
      this.sendRequest(queryRequest, this, messageIdentifier, false);
   }

   /**
    * The same request as requestInfo, but with no state check, so it also goes out during login,
    * where the RL stage calls it with config entry 101.
    */
   public final void setStatus(final String aStatusString)
   {
      if (Config.isEmpty(aStatusString))
      {
         markSent();
      }
      final NetRequest alertRequest = NetRequest.createGetPresenceRequest(aStatusString, this.getScreenName());
      this.sendRequest(alertRequest, this, 669, false);
   }

   /**
    * Acknowledges the notice first, then answers according to config entry 11. With 0 the
    * presence-auth answer is true only for a contact in the book that is not blocked; with 1 it is
    * always true; with 2 a query channel is opened and no answer is sent; any other value only
    * acknowledges.
    */
   private void handleUserInfo(final Document aStanza)
   {
      final NetRequest ackRequest = NetRequest.createStatusResponse(aStanza.getName());
      this.sendRequest(ackRequest, null, 0, false);
      final String identityUin = Config.normalizeAddress((String)aStanza.getValue("UI"));
      final int directMode = Config.getInt((short)11);
      if (directMode == 0)
      {
         boolean isKnown = false;
         if (-1 != ContactBook.findIndex(identityUin))
         {
            isKnown = true;
            if (ContactBook.isBlocked(identityUin))
            {
               isKnown = false;
            }
         }
         final NetRequest convRequest = NetRequest.createPresenceAuthRequest(identityUin, isKnown);
         this.sendRequest(convRequest, null, 0, false);
      }
      else if (directMode == 1)
      {
         final NetRequest convRequest = NetRequest.createPresenceAuthRequest(identityUin, true);
         this.sendRequest(convRequest, null, 0, false);
      }
      else if (directMode == 2)
      {
         ChannelManager.openQuery(identityUin, OzCommunicator.state);
      }
   }

   /**
    * Reads "PR" as a list of [address, fields] pairs, where each field is a vector with its name
    * first and its value last, and walks both lists from the end. OS, UA, AI and CT feed
    * updateContact as online flag, status text, display name and phone. ready becomes true if any
    * contact changed, and System.gc runs even after an exception.
    */
   public final void processPresence(final Document aStanza)
   {
      boolean directContactOpen = false;
      try
      {
         Vector contactList;
         if ((contactList = (Vector)aStanza.getValue("PR")) != null)
         {
            for (int contactIndex = contactList.size() - 1; contactIndex >= 0; --contactIndex)
            {
               final Vector contactData = (Vector)contactList.elementAt(contactIndex);
               final String contactUin = Config.normalizeAddress((String)contactData.elementAt(0));
               String characterSet = null;
               String availText = null;
               String cellPhone = null;
               String displayName = null;
               final Vector fieldList = (Vector)contactData.elementAt(1);
               for (int fieldIndex = fieldList.size() - 1; fieldIndex >= 0; --fieldIndex)
               {
                  final Vector fieldData = (Vector)fieldList.elementAt(fieldIndex);
                  final String fieldName = (String)fieldData.elementAt(0);
                  // lastElement is the value; for a one-element field vector it is the field name
                  // itself.
                  final Object fieldValue = fieldData.lastElement();
                  if (fieldName.equals("OS"))
                  {
                     characterSet = (String)fieldValue;
                  }
                  else if (fieldName.equals("UA"))
                  {
                     availText = (String)fieldValue;
                  }
                  else if (fieldName.equals("AI"))
                  {
                     displayName = (String)fieldValue;
                  }
                  else if (fieldName.equals("CC"))
                  {
                     // CC entries are not used
                  }
                  else if (fieldName.equals("CT"))
                  {
                     cellPhone = (String)fieldValue;
                  }
                  else if (fieldName.equals("CF"))
                  {
                     // "CF" holds either a flat list in which a "CT" string is followed by its
                     // value at element 1, or nested [name, value] pairs; any failure while
                     // reading it stores the literal "error" as the phone.
                     try
                     {
                        if (fieldValue instanceof Vector)
                        {
                           final Vector metaData = (Vector)fieldValue;
                           for (int metaIndex = 0; metaIndex < metaData.size(); ++metaIndex)
                           {
                              final Object metaValue = metaData.elementAt(metaIndex);
                              if (metaValue instanceof String)
                              {
                                 final String metaName = (String)metaValue;
                                 if (!metaName.equals("CT"))
                                 {
                                    continue;
                                 }
                                 cellPhone = (String)metaData.elementAt(1);
                                 break;
                              }
                              else
                              {
                                 if (!(metaValue instanceof Vector))
                                 {
                                    continue;
                                 }
                                 final String metaName = (String)((Vector)metaValue).elementAt(0);
                                 if (metaName.equals("CT"))
                                 {
                                    cellPhone = (String)((Vector)metaValue).elementAt(1);
                                 }
                              }
                           }
                        }
                     }
                     catch (Exception e)
                     {
                        cellPhone = "error";
                     }
                  }
               }
               // Addresses not in the contact book return false from updateContact and so never
               // set ready.
               if (this.updateContact(contactUin, characterSet, availText, cellPhone, null, null, displayName))
               {
                  directContactOpen = true;
               }
            }
            if (directContactOpen)
            {
               this.ready = true;
            }
         }
      }
      catch (Exception anException)
      {
      }
      System.gc();
   }

   /**
    * A document about the user's own id, config entry 101, stores the friendly name in entry 8 and
    * persists before the contact check. Unknown contacts stop there with false. The online flag
    * counts only when non-empty and different from the stored state, and then the status text
    * defaults to AVAILABLE or NOT_AVAILABLE. Returns true when the online state or the alias
    * changed.
    */
   private boolean updateContact(final String aPresenceUin, final String onlineFlag, String statusText, final String cellNumber, final String idleTime, final String mobileFlag, final String friendlyName)
   {
      if (aPresenceUin.equals(Config.getString((short)101)))
      {
         Config.setString((short)8, friendlyName);
         this.persist();
      }
      if (!ContactBook.contains(aPresenceUin))
      {
         return false;
      }
      boolean statusChanged = false;
      final boolean isOnline = Config.isTrue(onlineFlag);
      if (onlineFlag != null && !onlineFlag.equals("") && isOnline != ContactBook.isActive(aPresenceUin))
      {
         statusChanged = true;
         ContactBook.setActive(aPresenceUin, isOnline);
         ContactBook.persist();
         if (Config.isEmpty(statusText))
         {
            statusText = (isOnline) ? "AVAILABLE" : "NOT_AVAILABLE";
         }
      }
      final String expandedStatus = Config.expandPresence(statusText);
      // The expanded status is stored only for a non-empty status text, and only when it differs
      // from the stored one.
      if (statusText != null && !statusText.equals(""))
      {
         if (!expandedStatus.equals(ContactBook.getStatus(aPresenceUin)))
         {
            ContactBook.setStatus(aPresenceUin, expandedStatus);
         }
      }
      if (friendlyName != null && !friendlyName.equals(""))
      {
         if (!friendlyName.equals(ContactBook.getAliasOrName(aPresenceUin)))
         {
            ContactBook.setAlias(aPresenceUin, friendlyName);
            statusChanged = true;
         }
      }
      if (!Config.isEmpty(cellNumber))
      {
         ContactBook.setLabel(aPresenceUin, cellNumber);
      }
      // A contact marked for alerts whose state changed gives one notice, in the open chat if
      // there is one, otherwise as a 5-second alert; the alert mark is cleared so it fires once,
      // and a request 17 is sent. The contact list row is toggled only when no such alert was
      // shown.
      boolean suppressAlert = true;
      if (statusChanged && ContactBook.isAlerted(aPresenceUin))
      {
         final String alertText = ContactBook.buildDetail(aPresenceUin, isOnline, expandedStatus);
         ContactBook.setAlerted(aPresenceUin, false);
         suppressAlert = false;
         if (OzCommunicator.openChat != null)
         {
            ChannelManager.addMessage(OzCommunicator.openChat.path, alertText, "");
         }
         else
         {
            OzCommunicator.showAlertImageOn(null, alertText, null, AlertType.INFO, 5000, null);
         }
         Config.playAlert(true);
         final NetRequest ackAcctRequest = NetRequest.createRequest17(aPresenceUin, this.getScreenName());
         this.sendRequest(ackAcctRequest, null, 0, false);
      }
      if (this.ui.contactListScreen != null && suppressAlert)
      {
         this.ui.contactListScreen.toggleItem(aPresenceUin);
      }
      return statusChanged;
   }

   /**
    * The sender comes from "SE", else from the "SN" pair, whose first element is the tag and whose
    * second is the address. The "MC" text is cut to 400 by Config.truncate. When
    * ChannelManager.addMessage returns false, no delivery acknowledgement is sent.
    */
   private void handleImMessage(final Document aStanza)
   {
      String senderAddress = null;
      String tagValue = null;
      if ((senderAddress = (String)aStanza.getValue("SE")) == null)
      {
         try
         {
            final Vector senderData;
            if ((senderData = (Vector)aStanza.getValue("SN")) != null)
            {
               tagValue = (String)senderData.elementAt(0);
               senderAddress = (String)senderData.elementAt(1);
            }
         }
         catch (Exception anException)
         {
         }
      }
      senderAddress = Config.normalizeAddress(senderAddress);
      final String rawMessage;
      final String messageText = Config.truncate(rawMessage = (String)aStanza.getValue("MC"), 400);
      if (!ChannelManager.addMessage(senderAddress, messageText, tagValue))
      {
         return;
      }
      final String ackList = (String)aStanza.getValue("MI");
      // The delivery acknowledgement names the document and passes the "MI" value as its list.
      final NetRequest ackNotRequest = NetRequest.createMessageDelivered(aStanza.getName(), ackList);
      this.sendRequest(ackNotRequest, this, 0, false);
   }

   /**
    * Handles error statuses and "DI" documents. When the tracker under the document's name is a
    * type-2 request, the loading screen is finished with text 1063 and dismissed; otherwise
    * ui.onError receives the document.
    */
   private void forwardToUi(final Document aStanza)
   {
      boolean dismissScreen = true;
      final PendingRequest tracker;
      if ((tracker = (PendingRequest)this.pending.get(aStanza.getName())) != null && tracker.message.type == 2)
      {
         dismissScreen = false;
      }
      if (dismissScreen)
      {
         this.ui.onError(aStanza);
      }
      else
      {
         this.ui.updateLoading(100, LangStrings.getString(1063));
         this.ui.onDismiss(false);
      }
   }

   /**
    * aKey chooses the field: "GroupID" reads "BG", any other key reads "BL". Each address is
    * normalized and marked blocked; entries are only added, never cleared, and a non-vector value
    * is caught and ignored.
    */
   private void applyBlockList(final Document aStanza, final String aKey)
   {
      final String blockKey = aKey.equals("GroupID") ? "BG" : "BL";
      try
      {
         final Vector blockData;
         if ((blockData = (Vector)aStanza.getValue(blockKey)) != null)
         {
            for (int index = 0; index < blockData.size(); ++index)
            {
               final String blockedUin = Config.normalizeAddress((String)blockData.elementAt(index));
               ContactBook.setBlocked(blockedUin, true);
            }
         }
      }
      catch (Exception anException)
      {
      }
   }

   /**
    * Callback for replies, chosen by the request id given to sendRequest. 667 drives login, 669
    * and 672 handle presence replies, 671 the offline check, 670 the presence update sent at the
    * end of login, and 668 the requestLogin reply. Any other id only takes a new keep-alive
    * interval from a successful "AK" reply. Exceptions are discarded.
    */
   public final void showScreen(final boolean success, final Document aStanza, final int requestId)
   {
      try
      {
         if (requestId == 667)
         {
            // A failed 667 reply aborts login: the session is turned off and error text 8 is
            // shown.
            if (!success)
            {
               this.disconnect(true);
               this.ui.showError(LangStrings.getString(8), (String)null);
               return;
            }
            // the login sequence runs through the stages RL, QS, PC, LG and ML
            String stage;
            // A plain "ST" reply without a success code is handled as "RL", so its code reaches
            // the same checks. Each stage either sends the next 667 request and waits for its
            // reply, or renames stage and falls through to the next block in this same call.
            if ((stage = aStanza.typeCode).equals("ST") && !Config.isSuccessCode(aStanza.getStatus()))
            {
               stage = "RL";
            }
            if (stage.equals("RL"))
            {
               final String stringCode = aStanza.getStatus();
               final boolean isSuccess = Config.isSuccessCode(stringCode);
               final int statusCode = Config.parseIntOr(stringCode, 500);
               final String loginChallenge = (String)aStanza.getValue("NO");
               // Codes other than 401 and 200 end the login; an unparsable code counts as 500. 490
               // shows a confirmation with the status detail, other codes show getErrorText's
               // text, and codes without a text show nothing. 401 or 200 means a challenge to
               // answer.
               if (!isSuccess)
               {
                  if (statusCode != 401 && statusCode != 200)
                  {
                     this.disconnect(true);
                     final String errorText3 = this.getErrorText(stringCode, (short)1);
                     if (statusCode == 490)
                     {
                        final String message = aStanza.getStatusDetail();
                        this.ui.showConfirm(errorText3, message);
                     }
                     else if (errorText3 != null)
                     {
                        this.ui.showError(errorText3, (String)null);
                     }
                  }
                  else
                  {
                     String digestMethod;
                     // Only an MD5 challenge is answered. Three hex digests are joined, each built
                     // from the "NO" nonce plus the plain password, its hash, or config entry 134,
                     // followed by a fixed suffix. The joined string is sent in the next login
                     // request in place of the password.
                     if ((digestMethod = (String)aStanza.getValue("DI")) != null && "MD5".equals(digestMethod.toUpperCase()))
                     {
                        final String passHash = Md5.passwordHash(this.password);
                        final String answerA = Md5.digest(loginChallenge + this.password + "AOL Instant Messenger (SM)");
                        final String answerB = Md5.digest(loginChallenge + passHash + "AOL Instant Messenger (SM)");
                        final String answerC = Md5.digest(loginChallenge + Config.getString((short)134) + "<CLIENT_SECRET>");
                        final StringBuffer final2FAField = new StringBuffer();
                        final2FAField.append(answerA);
                        final2FAField.append(answerB);
                        final2FAField.append(answerC);
                        this.ui.updateLoading(30, LangStrings.getString(1055));
                        final NetRequest finalLoginRequest = NetRequest.createLoginRequest(Config.getString((short)101), "", "", final2FAField.toString(), Config.getString((short)29), "");
                        this.sendRequest(finalLoginRequest, this, 667, true);
                     }
                     else
                     {
                        this.ui.showError("Unrecognized digestMethod in login challenge.", (String)null);
                     }
                  }
               }
               else
               {
                  // A success carries the login name as its description; it is stored in entry 3
                  // and the state moves to 20. A privacy level of 1 or 2 sets entry 32 to 1 for
                  // the shorter retry delays. The "KA" value may update the refresh interval.
                  String userCookie;
                  if ((userCookie = aStanza.getDescription()) != null)
                  {
                     Config.setString((short)3, userCookie);
                     this.state = 20;
                     int privacyLevel;
                     if ((privacyLevel = Config.getInt((short)105)) == 1 || privacyLevel == 2)
                     {
                        Config.setInt((short)32, 1);
                     }
                     this.applyRefreshInterval(aStanza.getValue("KA"));
                     markActivity();
                     // With entry 110 unset a service request is sent and the QS stage waits for
                     // its reply; with it set the QS stage runs in this call.
                     if (!Config.getBoolean((short)110))
                     {
                        this.ui.updateLoading(50, LangStrings.getString(1057));
                        final NetRequest loginRequest2 = NetRequest.createServiceRequest();
                        this.sendRequest(loginRequest2, this, 667, true);
                     }
                     else
                     {
                        stage = "QS";
                     }
                  }
                  else
                  {
                     // A success without a description drops the session back to state 0 without
                     // turning it off or showing an error.
                     this.state = 0;
                  }
               }
               // These two calls run after every RL reply, whether it failed, was a challenge or
               // succeeded.
               this.ui.updateLoading(50, LangStrings.getString(1056));
               this.setStatus(Config.getString((short)101));
            }
            // Read once more for the QS and PC stages, because the RL stage may not have run in
            // this call.
            final int privacyLevel = Config.getInt((short)105);
            if (stage.equals("QS"))
            {
               final int multiLoginDevices = Config.getInt((short)120);
               // A capability request is sent when entry 32 is 1 and entry 120 is non-zero, or
               // when a CIR mode is used with privacy level 1; otherwise the PC stage runs
               // directly.
               if (Config.getInt((short)32) == 1 && multiLoginDevices != 0 || (Config.usesTcpCir() || Config.usesSmsCir()) && privacyLevel == 1)
               {
                  final NetRequest genConfigRequest = NetRequest.createCapabilityRequest();
                  this.sendRequest(genConfigRequest, this, 667, true);
               }
               else
               {
                  stage = "PC";
               }
            }
            if (stage.equals("PC"))
            {
               // Settings under "AP" are applied only with privacy level 1 and without
               // auto-network mode.
               if (privacyLevel == 1 && !Config.isAutoNetwork())
               {
                  final Object pendingEntries = aStanza.getValue("AP");
                  if (pendingEntries != null)
                  {
                     this.applySettings(pendingEntries);
                  }
               }
               // The screen name is cleared and the contact arrays are reset before the list reply
               // fills them; with entry 109 set, the LG stage runs directly.
               this.clearScreenName();
               ContactBook.persist();
               ContactBook.initArrays();
               if (Config.isEmpty(Config.getString((short)109)))
               {
                  final NetRequest intxsRequest = NetRequest.createGetListRequest();
                  this.sendRequest(intxsRequest, this, 667, true);
               }
               else
               {
                  stage = "LG";
               }
            }
            if (stage.equals("LG"))
            {
               // With entry 109 empty the screen name comes from "DC", else from "CL" (a string or
               // the first element of a vector); if both are missing, a "vip" address is built and
               // a request to create it is sent.
               if (Config.isEmpty(Config.getString((short)109)))
               {
                  this.screenName = (String)aStanza.getValue("DC");
                  if (this.screenName == null)
                  {
                     Object screenNameObj;
                     if ((screenNameObj = aStanza.getValue("CL")) != null)
                     {
                        if (screenNameObj instanceof String)
                        {
                           this.screenName = (String)screenNameObj;
                        }
                        else if (screenNameObj instanceof Vector)
                        {
                           this.screenName = (String)((Vector)screenNameObj).elementAt(0);
                        }
                     }
                     if (this.screenName == null)
                     {
                        this.screenName = Config.buildAddress("vip", true);
                        final NetRequest createListRequest = NetRequest.createCreateListRequest(this.screenName);
                        this.sendRequest(createListRequest, null, 667, false);
                     }
                  }
               }
               else
               {
                  this.screenName = Config.buildAddress(Config.getString((short)109), true);
               }
               // The prefix is stripped before the name is saved in entry 4 and used in the
               // list-manage request, whose reply carries the ML stage.
               this.screenName = Config.stripPrefix(this.screenName);
               this.ui.updateLoading(80, LangStrings.getString(1058));
               Config.setString((short)4, this.screenName);
               final NetRequest profileRequest = NetRequest.createListManageRequest("", this.getScreenName(), "", "");
               this.sendRequest(profileRequest, this, 667, true);
            }
            if (stage.equals("ML"))
            {
               // Only a successful ML reply adds contacts; the block-list fetch, the presence
               // update and the switch to state 30 below run in either case.
               if (Config.isSuccessCode(aStanza.getStatus()))
               {
                  this.ui.updateLoading(90, LangStrings.getString(1059));
                  try
                  {
                     Vector nicknameList3;
                     // "UN" is walked from the end. Each entry is a plain address, which is then
                     // also its alias, or a [key, value] pair whose "wv:"-prefixed key is reduced
                     // to its user part. Only addresses not yet in the book are added, with the
                     // key as alias.
                     for (int index = (nicknameList3 = (Vector)aStanza.getValue("UN")).size(); index != 0; --index)
                     {
                        final Object entryData;
                        String nameValue;
                        String nameKey;
                        if ((entryData = nicknameList3.elementAt(index - 1)) instanceof String)
                        {
                           nameValue = (nameKey = (String)entryData);
                        }
                        else
                        {
                           nameKey = (String)((Vector)entryData).elementAt(0);
                           nameValue = (String)((Vector)entryData).elementAt(1);
                        }
                        nameValue = Config.normalizeAddress(nameValue);
                        if (nameKey != null && nameKey.startsWith("wv:"))
                        {
                           nameKey = Config.getUserPart(Config.stripPrefix(nameKey));
                        }
                        if (!nameValue.equals(""))
                        {
                           if (!ContactBook.contains(nameValue))
                           {
                              ContactBook.addEntry(nameValue);
                              ContactBook.setAlias(nameValue, nameKey);
                           }
                        }
                     }
                  }
                  catch (Exception anException2)
                  {
                     // When "UN" is a single string, the cast to Vector throws and this branch
                     // adds that one address, using the address as its alias.
                     Object nicknameObj;
                     if ((nicknameObj = aStanza.getValue("UN")) != null && nicknameObj instanceof String)
                     {
                        final String nicknameUin;
                        if (!(nicknameUin = Config.normalizeAddress((String)nicknameObj)).equals(""))
                        {
                           if (!ContactBook.contains(nicknameUin))
                           {
                              ContactBook.addEntry(nicknameUin);
                              ContactBook.setAlias(nicknameUin, nicknameUin);
                           }
                        }
                     }
                  }
               }
               final NetRequest limitRequest = NetRequest.createGetBlockedListRequest();
               this.sendRequest(limitRequest, null, 0, false);
               // Unless entry 111 is set, presence is set to AVAILABLE with tag 670; a failed
               // reply leads to one retry in the 670 branch.
               if (!Config.getBoolean((short)111))
               {
                  final NetRequest punterRequest = NetRequest.createUpdatePresenceRequest("", "AVAILABLE", "", "", null, false, null, true, true, true);
                  this.sendRequest(punterRequest, this, 670, false);
               }
               Config.setInt((short)7, 0);
               // The password is no longer needed once login is complete.
               this.password = null;
               this.ready = true;
               // the contact book just read from the server is written too (ContactBook.persist
               // writes only when dirty), so a resumed session lists it
               this.dirty = true;
               this.persist();
               Config.enabled = true;
               this.ui.updateLoading(100, LangStrings.getString(1060));
               this.ui.showSignedIn();
               // The state must be 30 before requestInfo, because sendCommand returns at once
               // outside state 30 unless offlineAllowed is set; the queue is flushed only after
               // that.
               this.state = 30;
               this.requestInfo((String)null);
               this.transport.flushQueue();
            }
            return;
         }
         if (requestId == 669 || requestId == 672)
         {
            if (success)
            {
               final String stringCode;
               // A success code feeds the reply's presence list to processPresence; any other code
               // clears showWelcome.
               if (Config.isSuccessCode(stringCode = aStanza.getStatus()))
               {
                  this.processPresence(aStanza);
               }
               else if (this.showWelcome)
               {
                  this.showWelcome = false;
               }
            }
            else if (Config.getBoolean((short)10) && requestId == 672)
            {
               // A failed reply shows an error alert only for tag 672 and only when config entry
               // 10 is set.
               OzCommunicator.showAlert(LangStrings.getString(10), AlertType.ERROR, null);
            }
            return;
         }
         if (requestId == 671)
         {
            // Handled only while offlineAllowed and for "PG" replies. A successful reply sets
            // OzCommunicator.state to 7; any other result turns the session off and sets it to 1.
            // Both paths clear offlineAllowed, so later replies are ignored.
            if (!this.offlineAllowed || !aStanza.typeCode.equals("PG"))
            {
               return;
            }
            this.processPresence(aStanza);
            this.ui.updateLoading(100, LangStrings.getString(1096));
            if (success && Config.isSuccessCode(aStanza.getStatus()))
            {
               OzCommunicator.state = 7;
               ScreenManager.setScreen(this.ui.getCurrentScreen());
               this.offlineAllowed = false;
               return;
            }
            this.disconnect(true);
            OzCommunicator.state = 1;
            ScreenManager.setScreen(this.ui.getCurrentScreen());
            this.offlineAllowed = false;
            return;
         }
         if (requestId == 670)
         {
            if (success)
            {
               String stringCode;
               // A failed presence update is retried once, with the last three flags false and no
               // listener, so the retry's reply never returns here.
               if (!Config.isSuccessCode(stringCode = aStanza.getStatus()))
               {
                  if (this.showWelcome)
                  {
                     this.showWelcome = false;
                  }
                  final NetRequest intxsRequest2 = NetRequest.createUpdatePresenceRequest("", "AVAILABLE", "", "", null, false, null, false, false, false);
                  this.sendRequest(intxsRequest2, null, 0, false);
                  return;
               }
            }
            return;
         }
         if (requestId == 668)
         {
            // The requestLogin reply finishes the loading bar with text 1063 and dismisses it,
            // whatever its content.
            this.ui.updateLoading(100, LangStrings.getString(1063));
            this.ui.onDismiss(false);
            return;
         }
         if (success && aStanza != null && aStanza.typeCode.equals("AK"))
         {
            this.applyRefreshInterval(aStanza.getValue("KA"));
         }
      }
      catch (Exception anException)
      {
      }
   }

   /**
    * Each entry is a [name, value] pair. "TA" and "TP" with non-empty strings set config entries 5
    * and 6. "SC", given as one string or a list, builds a scope mask from ST 1, SS 2, WU 8 and WS
    * 16; for example [ST, WS] gives 17. Malformed entries are skipped.
    */
   public final void applySettings(final Object settings)
   {
      if (settings instanceof Vector)
      {
         final Vector settingsList = (Vector)settings;
         for (int settingIndex = 0; settingIndex < settingsList.size(); ++settingIndex)
         {
            final Object settingEntry = settingsList.elementAt(settingIndex);
            if (settingEntry instanceof Vector)
            {
               final Vector settingData = (Vector)settingEntry;
               if (settingData.size() == 2 && settingData.elementAt(0) instanceof String)
               {
                  final String settingName = (String)settingData.elementAt(0);
                  if (settingName.equals("TA"))
                  {
                     if (settingData.elementAt(1) instanceof String && ((String)settingData.elementAt(1)).length() > 0)
                     {
                        Config.setString((short)5, (String)settingData.elementAt(1));
                     }
                  }
                  else if (settingName.equals("TP"))
                  {
                     if (settingData.elementAt(1) instanceof String && ((String)settingData.elementAt(1)).length() > 0)
                     {
                        Config.setString((short)6, (String)settingData.elementAt(1));
                     }
                  }
                  else if (settingName.equals("SC"))
                  {
                     Vector scopeList = null;
                     if (settingData.elementAt(1) instanceof String && ((String)settingData.elementAt(1)).length() > 0)
                     {
                        scopeList = new Vector();
                        scopeList.addElement(settingData.elementAt(1));
                     }
                     else if (settingData.elementAt(1) instanceof Vector)
                     {
                        scopeList = (Vector)settingData.elementAt(1);
                     }
                     // An "SC" with an empty string gives no list and leaves the scopes unchanged,
                     // while an empty list or unknown names set the mask to 0.
                     if (scopeList != null)
                     {
                        int scopeValue = 0;
                        for (int scopeIndex = 0, scopeCount = scopeList.size(); scopeIndex < scopeCount; ++scopeIndex)
                        {
                           if (scopeList.elementAt(scopeIndex) instanceof String)
                           {
                              final String scopeName = (String)scopeList.elementAt(scopeIndex);
                              if ("ST".equals(scopeName))
                              {
                                 scopeValue |= 0x1;
                              }
                              else if ("SS".equals(scopeName))
                              {
                                 scopeValue |= 0x2;
                              }
                              else if ("WU".equals(scopeName))
                              {
                                 scopeValue |= 0x8;
                              }
                              else if ("WS".equals(scopeName))
                              {
                                 scopeValue |= 0x10;
                              }
                           }
                        }
                        this.transport.dispatcher.setScopes(scopeValue);
                     }
                  }
               }
            }
         }
      }
   }

  /**
   * An unparsable code becomes -1, which the int overload turns into null.
   */
  public final String getErrorText(final String errorCode, final short errorType)
  {
     return this.getErrorText(Config.parseIntOr(errorCode, -1), null, errorType);
  }

  /**
   * An empty code returns null before parsing; otherwise the name is passed on for the formatted
   * texts.
   */
  public final String getErrorText(final String errorCode, final String whoName, final short errorType)
  {
     if (Config.isEmpty(errorCode))
     {
        return null;
     }
     return this.getErrorText(Config.parseIntOr(errorCode, -1), whoName, errorType);
  }

  public final String getErrorText(final int errorCode, final short errorType)
  {
     return this.getErrorText(errorCode, null, errorType);
  }

  /**
   * Types 1, 2 and 3 first try texts specific to their context; if none matched, the common table
   * runs, filling the code and the name argument into format strings for many codes. Negative
   * codes and codes in neither table give null. Example: 531 with type 2 gives plain text 1010,
   * and with type 0 the formatted 1010 with code and name.
   */
  public final String getErrorText(final int statusCode, final String messageToNameFormatArgument, final short errorType)
  {
     if (statusCode < 0)
     {
        return null;
     }
     String messageValue = null;
     if (errorType == 1)
     {
        switch (statusCode)
        {
           case 402:
           case 409:
           case 531:
           {
              messageValue = LangStrings.getString(1011);
              break;
           }
           case 490:
           {
              messageValue = LangStrings.getString(1094);
              break;
           }
           case 921:
           {
              messageValue = LangStrings.getString(114);
              break;
           }
           default:
           {
              break;
           }
        }
     }
     else if (errorType == 2)
     {
        if (statusCode == 403)
        {
           messageValue = LangStrings.getString(1009);
        }
        else if (statusCode == 531)
        {
           messageValue = LangStrings.getString(1010);
        }
     }
     else if (errorType == 3)
     {
        if (statusCode == 531)
        {
           messageValue = LangStrings.getString(1090);
        }
        else if (statusCode == 533)
        {
           messageValue = LangStrings.getString(65);
        }
     }
     if (messageValue == null)
     {
        switch (statusCode)
        {
           case 400:
           case 402:
           case 404:
           case 408:
           case 410:
           case 420:
           case 422:
           {
              messageValue = LangStrings.getString(95);
              break;
           }
           case 401:
           case 403:
           case 405:
           case 415:
           case 501:
           case 503:
           {
              messageValue = LangStrings.getString(97);
              break;
           }
           case 423:
           case 424:
           case 425:
           case 426:
           case 432:
           case 500:
           {
              messageValue = LangStrings.getString(96);
              break;
           }
           case 504:
           {
              // 504 gives text 10 only while ContactListScreen.confirmedDelete is false; otherwise
              // the result is null.
              if (!ContactListScreen.confirmedDelete)
              {
                 messageValue = LangStrings.getString(10);
              }
              break;
           }
           case 505:
           case 516:
           case 531:
           {
              messageValue = LangStrings.getFormattedString(1010, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           case 506:
           case 507:
           case 521:
           case 522:
           case 902:
           case 903:
           {
              messageValue = LangStrings.getFormattedString(1064, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           case 533:
           {
              messageValue = LangStrings.getFormattedString(1067, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           case 540:
           {
              messageValue = LangStrings.getFormattedString(10, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           case 600:
           case 604:
           {
              messageValue = LangStrings.getFormattedString(69, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           case 601:
           {
              messageValue = LangStrings.getFormattedString(1065, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           case 754:
           {
              messageValue = LangStrings.getString(98);
              break;
           }
           case 802:
           case 803:
           case 804:
           case 805:
           case 816:
           {
              messageValue = LangStrings.getFormattedString(1064, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           case 811:
           {
              messageValue = LangStrings.getFormattedString(1066, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           case 817:
           case 823:
           {
              messageValue = LangStrings.getFormattedString(70, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           case 921:
           {
              messageValue = LangStrings.getFormattedString(114, new String[] { String.valueOf(statusCode), messageToNameFormatArgument });
              break;
           }
           default:
           {
              break;
           }
        }
     }
     return messageValue;
  }
}
