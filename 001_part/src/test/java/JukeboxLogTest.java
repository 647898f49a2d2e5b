import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The log shows what was logged (here a command nothing handles, code 936) and can be cleared. */
public class JukeboxLogTest {
    @Test
    public void showsAndClearsLog() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        PlaylistScreen.getInstance().post(AppCommand.CONTINUE);
        JukeboxPhone.await("logged", 5000, () -> AppContext.getInstance().getLog().contains("936 cmd.continue"));
        JukeboxPhone.command("Log");
        assertTrue(JukeboxPhone.message("Logging").contains("936 cmd.continue Continue"));
        JukeboxPhone.command("Clear log");
        JukeboxPhone.list("Music");
        assertEquals("", AppContext.getInstance().getLog());
    }
}
