import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help shows the text of the page it is asked on: the root list, then the player. */
public class JukeboxHelpTest {
    @Test
    public void helpOfRootListAndPlayer() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.command("Help");
        assertEquals(AppContext.getText("pageHelp.rootList"), JukeboxPhone.message("Help"));
        JukeboxPhone.command("Back");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.select("Rolling");
        JukeboxPhone.player("Rolling");
        JukeboxPhone.command("Help");
        assertEquals(AppContext.getText("pageHelp.player"), JukeboxPhone.message("Help"));
        JukeboxPhone.command("Back");
        JukeboxPhone.player("Rolling");
    }
}
