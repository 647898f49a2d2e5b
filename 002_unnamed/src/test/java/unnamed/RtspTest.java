package unnamed;

import org.junit.Test;

/** An RTSP station: the player opens the rtsp URL, the info URL is polled for the now-playing data. */
public class RtspTest {

    @Test
    public void rtspPlayerAndInfoPoll() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.key(RadioPhone.FIRE);
        RadioPhone.menu("Stations");
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.FIRE);
        phone.request("/radio/info?st=talk&v=2&in=400000&sn=0&tk=-1", 10000);
        phone.request("rtsp://127.0.0.1:" + phone.port + "/radio/live/talk?foo.mp4", 10000);
        RadioPhone.await("now playing", 10000, () -> "Morning Voices".equals(RadioPhone.item("title").trackTitle));
        RadioPhone.await("playing", 5000, () -> GameCanvas.isPlaying());
        phone.stop();
    }
}
