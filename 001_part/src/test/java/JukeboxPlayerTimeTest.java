/*
 * Plays Rolling, stops it and plays it again, then compares two captures of the emulator's screen
 * pixels to see the shown time redrawn.
 */
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** After Stop and Play the player screen's time moves on while the track plays. */
public class JukeboxPlayerTimeTest {
    @Test
    public void timeMovesAfterStopAndPlay() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.list("All tracks");
        JukeboxPhone.select("Rolling");
        JukeboxPhone.player("Rolling");
        JukeboxPhone.command("Stop");
        JukeboxPhone.await("stopped", 5000, () -> MediaPlayerBase.getInstance().getState() == 4);
        JukeboxPhone.command("Play");
        JukeboxPhone.player("Rolling");
        // A full second of media time must pass before the first capture, so the picture is taken
        // during playback. Any pixel change within three seconds then counts as the time moving.
        JukeboxPhone.await("a second played", 5000, () -> MediaPlayerBase.getInstance().getMediaTime() >= 1);
        int[] shown = screen();
        JukeboxPhone.await("the time redrawn", 3000, () -> !Arrays.equals(shown, screen()));
    }

    /** The pixels of the phone's screen. */
    private static int[] screen() {
        // Reads the whole display image as ARGB ints with the scan width equal to the image width,
        // so Arrays.equals compares every pixel.
        BufferedImage s = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return s.getRGB(0, 0, s.getWidth(), s.getHeight(), null, 0, s.getWidth());
    }
}
