package unnamed;

import org.junit.Test;

/** Skip while a track's last clip plays (the next track's first body already fetched) moves past the track heard. */
public class SkipLastClipTest {

    @Test
    public void skipInTheLastClipMovesOn() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.play(0, "Morning Light");
        phone.request("&tk=2", 10000);
        RadioPhone.await("body 2 read", 5000, () -> RadioPhone.canvas().dataThread.token == 3);
        RadioPhone.key(RadioPhone.RIGHT);
        phone.request("&tk=-1&nt=3", 5000);
        RadioPhone.await("now playing Paper Planes", 5000, () -> "Paper Planes".equals(RadioPhone.item("title").trackTitle));
        phone.stop();
    }
}
