/*
 * Opens Settings and picks the second language entry. It then calls itemStateChanged directly,
 * because a setSelectedIndex call made in code does not notify the listener. Finally it checks the
 * saved setting and the German root list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Choosing another language saves it and shows the pages in it. */
public class JukeboxLanguageTest {
    @Test
    public void switchesToGerman() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.command("Settings");
        JukeboxPhone.await("settings", 5000, () -> JukeboxPhone.page() instanceof SettingsPage);
        SettingsPage settings = (SettingsPage) JukeboxPhone.page();
        settings.language.setSelectedIndex(1, true);
        settings.itemStateChanged(settings.language);
        JukeboxPhone.await("German labels", 5000, () -> settings.language.getLabel().equals("Sprache"));
        assertEquals("de", AppContext.getInstance().settings.values.get("language"));
        // Back now carries its German label.
        JukeboxPhone.command("Zurück");
        JukeboxPhone.list("Musik");
        assertEquals("Alle Titel, Neue Titel, Interpreten, Alben, Genres, Musikshop", JukeboxPhone.rows());
    }
}
