/*
 * A single repeating timer task that, each period, shows a purchase warning built from a
 * TrialManager's buy URL, prefix message and remaining days. getInstance creates it once, and the
 * constructor starts its own Timer at once. Later getInstance calls return the same instance and
 * ignore their arguments.
 */
package unnamed;

import com.lanbedex.ui.MSpotMIDlet;

import java.util.Timer;
import java.util.TimerTask;

public final class ExpiryWarner extends TimerTask {
    public long period = 0;
    public static ExpiryWarner instance = null;
    public TrialManager owner;

    private ExpiryWarner(TrialManager tm, MSpotMIDlet parent, long period) {
      this.period = period;
      owner = tm;
      Timer t = new Timer();
      // The first run comes after one period and then repeats every period. Timer rejects a period
      // that is not positive.
      t.schedule(this, this.period, this.period);
    }

    public static synchronized ExpiryWarner getInstance(TrialManager tm, MSpotMIDlet parent, long period) {
      if (instance == null) {
         instance = new ExpiryWarner(tm, parent, period);
      }
      return instance;
    }

    public final void run() {
        String buyUrl;
        if ((buyUrl = owner.buyUrl) != null) {
            ConfirmDialog dialog;
            buyUrl = buyUrl.trim();
            String days;
            // The singular form covers any count of 1 or less, so 0 days reads "0 Day."
            days = (( owner.lifeDays > 1 ) ?
                      new StringBuffer().append(owner.lifeDays).append(" ").append("Days.").toString() :
                      new StringBuffer().append(owner.lifeDays).append(" ").append("Day.").toString());

            days = new StringBuffer().append(owner.prefixMessage).append(days).toString();
            GameCanvas.navigateTo(dialog = new ConfirmDialog("Warning", days, buyUrl, "Buy", false));
            GameCanvas.postErrorState();
        }
    }
}
