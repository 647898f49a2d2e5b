/*
 * Starts the radio under the fr-FR locale and checks that the home menu title, the first request's
 * language header, the menu rows and the Quit command all come out in French.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** With microedition.locale fr-FR the radio speaks French and asks the server for French pages. */
public class FrenchTest {

    @Test
    public void frenchStringsAndPages() throws Exception {
        // Set before the phone is built, because building it starts the MIDlet.
        System.setProperty("microedition.locale", "fr-FR");
        RadioPhone phone = new RadioPhone("suite.jad");
        MenuScreen home = RadioPhone.menu("Northwind radio sans fil");
        assertEquals("fr", phone.headers.get(0).getFirst("X_MSPOT_LANG"));
        assertFalse(RadioPhone.rows(home), RadioPhone.rows(home).matches(".*(Charts|Help).*"));
        RadioPhone.command("Quitter");
        RadioPhone.await("exit", 5000, () -> RadioPhone.midlet() == null);
        phone.stop();
    }
}
