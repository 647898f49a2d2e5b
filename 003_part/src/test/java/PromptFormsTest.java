/*
 * Tests the messenger's prompt screen, its text wrapping and a stored chat by calling their
 * classes through reflection on one phone. The phone is started once for the whole class and left
 * on the language list, so every test shares it. prompt() builds a PromptScreen whose Navigator is
 * a proxy, and that proxy writes each showAlert call into the static `reported` vector. Tests that
 * set config key 106 put it back to 1 in finally, so the tests after them find the usual value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The messenger's prompts, settings form, text wrapping and stored chats, driven through their own
 * classes on the phone of MessengerPhone (before sign-in), with a recording listener for prompts.
 */
public class PromptFormsTest {

    /**
     * Started in start() and stopped in stop(). Every test reads and changes the same MIDlet and
     * Config through it.
     */
    static MessengerPhone phone;
    /** What the prompt reported to its listener: text, index, action and ok, one a row. */
    static final Vector<String> reported = new Vector<String>();

    @BeforeClass
    public static void start() throws Exception {
        phone = new MessengerPhone();
        MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /** A PromptScreen whose listener records showAlert. */
    static Object prompt() throws Exception {
        Class<?> navigator = MessengerPhone.type("Navigator");
        // The proxy answers every Navigator call. A boolean method gets true and any other method
        // gets null. Only showAlert is recorded.
        Object listener = Proxy.newProxyInstance(navigator.getClassLoader(), new Class<?>[] { navigator }, (p, m, a) -> {
            if (m.getName().equals("showAlert")) {
                // The four arguments are joined with spaces into one row, for example "bob 0 2
                // true". The Vector then prints as "[bob 0 2 true]".
                reported.add(a[0] + " " + a[1] + " " + a[2] + " " + a[3]);
            }
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        // The constructor is found by its parameter types (OzCommunicator, Navigator). It is given
        // the running app and the recording proxy.
        return ChatJobsTest.create("PromptScreen", new Class<?>[] {MessengerPhone.type("OzCommunicator"), MessengerPhone.type("Navigator")}, ImJobs.app(), listener);
    }

    /** Runs the prompt's command held in its field of this name. */
    static void command(Object prompt, String field) throws Exception {
        // The command object is read from the named field. It is passed with a null second
        // argument.
        TransportFailureTest.invoke(ImJobs.method(prompt.getClass(), "onCommand"), prompt, ImJobs.field(prompt, field), null);
    }

    static Object showInput(Object prompt, int action, String hint) throws Exception {
        // Every input is shown under the title "Add contact". Only the action and the hint change
        // between tests.
        return TransportFailureTest.invoke(ImJobs.method(prompt.getClass(), "showInput"), prompt, action, "Add contact", hint);
    }

    @Test
    public void choiceListPreselectsStoredSetting() throws Exception {
        // Stores 2 under key 105. showChoice is given 0 and names key 105 as its last argument,
        // yet the index expected is 2, the stored value.
        TransportFailureTest.config("setInt", 105, 2);
        Object prompt = prompt();
        TransportFailureTest.invoke(ImJobs.method(prompt.getClass(), "showChoice"), prompt, "Encoding",
                new String[] { "a", "b", "c" }, 0, false, 1, true, (short) 105);
        // The list is read from the prompt's public screen field.
        assertEquals(2, MessengerPhone.invoke(MessengerPhone.get(prompt.getClass().getField("screen"), prompt), "getSelectedIndex"));
    }

    @Test
    public void mode3InputShowsOptionsWhileNoneIsStored() throws Exception {
        TransportFailureTest.config("setInt", 106, 3);
        // Key 125 is -1 here and 0 in the next test, which is the "none stored" of this test's
        // name.
        TransportFailureTest.config("setInt", 125, -1);
        try {
            Object prompt = prompt();
            showInput(prompt, 2, "bob");
            assertTrue(ImJobs.field(prompt, "optionGroup") != null);
        } finally {
            // Done in finally so a failed assert still restores the shared phone.
            TransportFailureTest.config("setInt", 106, 1);
        }
    }

    @Test
    public void mode3InputKeepsHintAndAction() throws Exception {
        TransportFailureTest.config("setInt", 106, 3);
        TransportFailureTest.config("setInt", 125, 0);
        try {
            Object prompt = prompt();
            showInput(prompt, 2, "bob");
            // The first press of the command keeps the hint "bob" in the field. The second press
            // reports text bob, index 0, action 2 (the one given to showInput) and ok true.
            command(prompt, "primaryCommand2");
            assertEquals("bob", ((TextField) ImJobs.field(prompt, "inputField")).getString());
            // `reported` is static and shared across tests, so it is cleared here; only the second
            // press is checked.
            reported.clear();
            command(prompt, "primaryCommand2");
            assertEquals("[bob 0 2 true]", reported.toString());
        } finally {
            TransportFailureTest.config("setInt", 106, 1);
        }
    }

    @Test
    public void mode2EditsTheNumericField() throws Exception {
        TransportFailureTest.config("setInt", 106, 2);
        try {
            Object prompt = prompt();
            showInput(prompt, 0, "12");
            TextField field = (TextField) ImJobs.field(prompt, "inputField");
            // Fires the field's state change with the field itself. The numeric text "12" must
            // come through unchanged.
            TransportFailureTest.invoke(ImJobs.method(prompt.getClass(), "itemStateChanged"), prompt, field);
            assertEquals("12", field.getString());
        } finally {
            TransportFailureTest.config("setInt", 106, 1);
        }
    }

    @Test
    public void wrapsLongWordsAndKeepsTheLines() throws Exception {
        Font font = Font.getDefaultFont();
        String word = "iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // The word is 30 narrow then 30 wide letters with no space. Every line must fit in 60
        // pixels of the default font, so wrapText has to break inside the word.
        for (String line : (String[]) MessengerPhone.call("TextUtils", "wrapText", word, font, 60)) {
            assertTrue(line, font.stringWidth(line) <= 60);
        }
        String text = "Contact already in the list";
        String[] lines = (String[]) MessengerPhone.call("TextUtils", "wrapText", text, font, 60);
        // At 60 pixels the sentence needs more than one line. wrapToString must equal those same
        // lines joined with newlines.
        assertTrue(lines.length > 1);
        assertEquals(String.join("\n", lines), MessengerPhone.call("TextUtils", "wrapToString", text, font, 60));
    }

    @Test
    public void readOnlyChatWithoutHistoryShowsItsPane() throws Exception {
        // The app is passed both as OzCommunicator and as Navigator. The test's name calls this a
        // read-only chat that has no history.
        Object editor = ChatJobsTest.create("RecordEditor", new Class<?>[] {MessengerPhone.type("OzCommunicator"), MessengerPhone.type("Navigator"), String.class, String.class, boolean.class, boolean.class},
                ImJobs.app(), ImJobs.app(), "wv:carol", "carol", true, true);
        // After refresh the current screen must be the ChatLog pane.
        MessengerPhone.invoke(editor, "refresh");
        assertTrue(MessengerPhone.is(MessengerPhone.screen(), "ChatLog"));
    }
}
