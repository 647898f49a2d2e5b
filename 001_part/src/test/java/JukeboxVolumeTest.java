/*
 * Checks that RIGHT and LEFT on the player step the volume, both in the stored level and on the
 * playing player's VolumeControl.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** Right and left on the player change the volume by 7, within 0..100, on the playing player too. */
public class JukeboxVolumeTest {
    @Test
    public void leftAndRightChangeTheVolume() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.select("Rolling");
        JukeboxPhone.player("Rolling");
        JukeboxPhone.key(JukeboxPhone.RIGHT);
        assertEquals(57, MediaPlayerBase.getVolume());
        VolumeControl control = (VolumeControl) MediaPlayerBase.getInstance().player.getControl("VolumeControl");
        assertEquals(57, control.getLevel());
        for (int i = 0; i < 10; i++) {
            JukeboxPhone.key(JukeboxPhone.LEFT);
        }
        // Ten steps of 7 down from 57 would reach -13, but the level stops at 0, the bottom of its
        // range.
        assertEquals(0, MediaPlayerBase.getVolume());
    }
}
