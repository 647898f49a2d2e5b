package unnamed;

import static org.junit.Assert.assertFalse;

import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * On a station with &sk=1, Skip (RIGHT) asks for the next track with &tk=-1&nt=<token>; once
 * the station is left, a clip that starts late puts no Skip back.
 */
public class SkipTest {

    @Test
    public void rightSkipsToTheNextTrack() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.play(0, "Morning Light");
        RadioPhone.await("Skip offered", 5000, () -> TrackScreen.skipCommandShown);
        RadioPhone.key(RadioPhone.RIGHT);
        phone.request("&tk=-1&nt=", 5000);
        RadioPhone.await("now playing Paper Planes", 10000, () -> "Paper Planes".equals(RadioPhone.item("title").trackTitle));
        RadioPhone.key(RadioPhone.LEFT);
        RadioPhone.menu("Stations");
        AudioPlayerThread player = RadioPhone.canvas().playerThread;
        RadioPhone.await("player stopped", 5000, () -> !player.playing);
        player.playerUpdate(null, PlayerListener.STARTED, null);
        RadioPhone.await("start handled", 5000, () -> player.playing);
        assertFalse(TrackScreen.skipCommandShown);
        phone.stop();
    }
}
