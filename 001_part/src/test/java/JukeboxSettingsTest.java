import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings: leaving out the new tracks list takes effect on the way back and is kept. */
public class JukeboxSettingsTest {
    @Test
    public void hidesNewTracksList() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.command("Settings");
        JukeboxPhone.await("settings", 5000, () -> JukeboxPhone.page() instanceof SettingsPage);
        SettingsPage settings = (SettingsPage) JukeboxPhone.page();
        settings.lists.setSelectedIndex(1, false);
        JukeboxPhone.command("Back");
        JukeboxPhone.list("Music");
        assertEquals("All tracks, Artists, Albums, Genres, Music shop", JukeboxPhone.rows());
        assertEquals("false", AppContext.getInstance().settings.getValue("showNewTracksList"));
    }
}
