/*
 * Plays the second station, pauses the MIDlet through the emulator bridge and waits for playback
 * to stop. It then resumes and checks that the stream is asked for again from token -1 and that
 * Blue Hour plays once more.
 */
package unnamed;

import org.junit.Test;

/** Pausing the MIDlet stops the stream; resuming starts it again from the station's start. */
public class PauseResumeTest {

    @Test
    public void pauseStopsResumeRestarts() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.play(1, "Blue Hour");
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        RadioPhone.await("stopped", 5000, () -> !GameCanvas.isPlaying());
        int before = phone.requests.size();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        int again = phone.request("stream?st=jazz&lt=l&v=2&in=400000&sn=0&tk=-1", 5000);
        // request() may return the first start's index, so lastIndexOf at or past before proves
        // the URL was sent again after the pause.
        RadioPhone.await("restarted", 5000, () -> phone.requests.lastIndexOf(phone.requests.get(again)) >= before);
        RadioPhone.await("playing again", 10000, () -> GameCanvas.isPlaying()
                && "Blue Hour".equals(RadioPhone.item("title").trackTitle));
        phone.stop();
    }
}
