/*
 * Opens the home menu, runs Quit and waits for the MIDlet to be gone. It then reads RMS records 12
 * and 13 to check that the saved start time equals PlaybackStats.startTime and that the failure
 * count is 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quit saves the playback statistics (RMS 12: start time, 13: failures) and ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitSavesStatsAndExits() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        long start = PlaybackStats.startTime;
        assertTrue(start > 0);
        RadioPhone.command("Quit");
        RadioPhone.await("exit", 5000, () -> RadioPhone.midlet() == null);
        assertEquals(String.valueOf(start), new String(RadioPhone.record(12)));
        assertEquals("0", new String(RadioPhone.record(13)));
        phone.stop();
    }
}
