package unnamed;

import com.lanbedex.ui.MSpotMIDlet;

/**
 * Manages the trial mode for the midlet.
 * <p>
 * The limits are read from the JAD properties: the total lifespan in days and the session length in minutes. When the
 * trial has expired the user is shown a buy dialog (if a buy URL is known) or an expiry notice.
 * </p>
 */
public final class TrialManager {
    public boolean unlocked = false;

    // end-user definable (via JAD property) limits
    public int lifeDays         = 0;

    /**
     * The 24L forces long arithmetic. For example, 30 days is 2,592,000,000 ms, which does not fit
     * in an int.
     */
    public long lifespanMillis  = lifeDays * 24L * 60 * 60 * 1000;

    /**
     * Both fields are recomputed whenever lifeDays or sessionMins change, in loadProperties and in
     * update.
     */
    public long lastChecked = 0L;
    public long startTime = 0L;

    public int sessionMins = 0;

    /**
     * For example, 30 minutes is 1,800,000 ms.
     */
    public long sessionMillis = sessionMins * 60 * 1000;

    public String buyUrl           = null;
    public String expiredMessage   = null;
    public String prefixMessage           = null;

    public MSpotMIDlet midlet;

    public static TrialManager instance = null;

    /**
     * Creates the manager and registers it as the instance returned by {@link #getInstance}.
     */
    public TrialManager(MSpotMIDlet midlet) {

        this.midlet = midlet;
        this.startTime = System.currentTimeMillis();

        loadProperties();
        // The instance is published only after the properties are loaded. getInstance returns null
        // until then.
        instance = this;
    }

    /**
     * Gets the instance of this singleton.
     */
    public static synchronized TrialManager getInstance() {
        return instance;
    }

    /**
     * Gets various JAD properties from the AMS.
     */
    private void loadProperties() {

        try {
            String sLifespan = null;
            String sSessionMins = null;
            // Missing properties default to "0", and a 0 limit disables that check.
            sLifespan = "0";
            if (midlet.getAppProperty("LIFESPAN") != null) {
                sLifespan = midlet.getAppProperty("LIFESPAN");
            }
            sSessionMins = "0";
            if (midlet.getAppProperty("SESSION_MINS") != null) {
                sSessionMins = midlet.getAppProperty("SESSION_MINS");
            }
            buyUrl = midlet.getAppProperty("http://manage.sprintpcs.com/redirect?product=pcs23003&src=15");
            // VENDING_MACHINE, when present, overrides buyUrl.
            if (midlet.getAppProperty("VENDING_MACHINE") != null) {
                buyUrl = midlet.getAppProperty("VENDING_MACHINE");
            }
            prefixMessage = "The trial version stops working after ";
            expiredMessage = "The trial period has ended. Click \"Buy\" to purchase the application.";
            // Both values are parsed in one try, so a non-numeric LIFESPAN also leaves sessionMins
            // at 0.
            try {
                if (sLifespan != null) {
                    sLifespan.trim();
                    lifeDays = Integer.parseInt(sLifespan);
                }
                if (sSessionMins != null) {
                    sSessionMins.trim();
                    sessionMins = Integer.parseInt(sSessionMins);
                }
            } catch (Exception e) {
            }
            lifespanMillis = lifeDays * 24L * 60 * 60 * 1000;
            sessionMillis = sessionMins * 60 * 1000;
        } catch (Throwable e) {
        }
    }

    /**
     * Updates various settings on the fly. A null string or -1 number leaves that setting unchanged. A first argument
     * of 1 sets the {@code unlocked} flag; any other value leaves it as it is.
     */
    public final void update(int unlockCode, String newExpiredMessage, String newBuyUrl, int newLifeDays, String newPrefixMessage, int newSessionMins) {
        // A value of -1 (or null) leaves the setting unchanged. The derived millisecond limits are
        // recomputed at the end.
        if (unlockCode == 1) {
            unlocked = true;
        }
        if (newBuyUrl != null) {
            buyUrl = newBuyUrl;
        }
        if (newLifeDays != -1) {
            lifeDays = newLifeDays;
        }
        if (newExpiredMessage != null) {
            expiredMessage = newExpiredMessage;
        }
        if (newPrefixMessage != null) {
            prefixMessage = newPrefixMessage;
        }
        if (newSessionMins != -1) {
            sessionMins = newSessionMins;
        }
        lifespanMillis = lifeDays * 24L * 60 * 60 * 1000;
        sessionMillis = sessionMins * 60 * 1000;
    }

    /**
     * Checks the trial. It returns <code>true</code> if the user may proceed (starting the session timer when a session
     * length is set); otherwise it shows the expiry dialog and returns <code>false</code>.
     */
    public final boolean checkTrial() {
        if (unlocked || (lifeDays > 0 && (startTime - lastChecked) >= lifespanMillis)) {
            String url = buyUrl;
            // With a buy URL the dialog offers "Buy" and an error state is posted; without one a
            // quit notice is shown.
            if (url != null) {
                url.trim();
                GameCanvas.navigateTo(new ConfirmDialog("Trial Expired", expiredMessage, url, "Buy", true));
                GameCanvas.postErrorState();
            } else {
                GameCanvas.navigateTo(new QuitConfirm("Trial Expired", "Your Trial Has Expired"));
            }

            return false;
        }

        // The session timer starts only when the check passes and a session length is set.
        if (sessionMins > 0) {
            scheduleSession();
        }

        return true;
    }

    /**
     * Starts the timer for the session length.
     */
    private void scheduleSession() {
        ExpiryWarner.getInstance(this, midlet, sessionMillis);
    }
}
