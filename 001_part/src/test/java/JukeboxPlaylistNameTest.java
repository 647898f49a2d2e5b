/*
 * Checks the name prompt's refusals for a new playlist, then a rename that keeps the playlist's
 * own name. The Mix.m3u entry matches no file, so the root row reads "Mix (0)".
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Naming rules: a playlist name may not be empty, used by another playlist or a list's name; a rename may keep its own. */
public class JukeboxPlaylistNameTest {
    /**
     * Waits for the text prompt, types into it directly and presses Save. The caller then reads
     * the refusal message or the list that follows.
     */
    static void name(String name) throws Exception {
        JukeboxPhone.await("prompt", 5000, () -> JukeboxPhone.page() instanceof TextEditPage);
        ((TextEditPage) JukeboxPhone.page()).setText(name);
        JukeboxPhone.command("Save");
    }

    @Test
    public void refusesEmptyUsedAndReservedNames() throws Exception {
        new JukeboxPhone(true, new String[] { "music/jukebox/Mix.m3u", "//music/Pop/none.wav\n" }, new String[0]);
        JukeboxPhone.list("Music");
        assertEquals("All tracks, New tracks, Artists, Albums, Genres, Mix (0), Music shop", JukeboxPhone.rows());
        JukeboxPhone.select("All tracks");
        JukeboxPhone.command("New playlist");
        JukeboxPhone.command("OK");
        name("");
        assertEquals("Please enter a name.", JukeboxPhone.message("New playlist"));
        // Back from each refusal message returns to the prompt, so the next name() call finds it
        // again.
        JukeboxPhone.command("Back");
        name("Mix");
        assertEquals("A playlist of this name exists already.", JukeboxPhone.message("New playlist"));
        JukeboxPhone.command("Back");
        name("All tracks");
        assertEquals("This name is reserved.", JukeboxPhone.message("New playlist"));
        JukeboxPhone.command("Back");
        JukeboxPhone.command("Back");
        JukeboxPhone.command("Back");
        JukeboxPhone.command("Back");
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Mix (0)");
        JukeboxPhone.command("Back");
        // With Mix selected, its own name "Mix" is accepted here, unlike the new-playlist case
        // above, where the same name was refused as already used.
        JukeboxPhone.command("Rename playlist");
        name("Mix");
        JukeboxPhone.list("Music");
        assertEquals("Mix (0)", JukeboxPhone.list().getSelected().getTitle());
    }
}
