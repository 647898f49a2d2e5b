import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Steps of the messenger's jobs for the tests, as a user takes them on the phone of MessengerPhone:
 * commands of the MIDlet's own menus by label, text typed into its prompts, rows of its lists, and
 * a second user speaking to the stand-in server as another client.
 */
final class ImJobs {

    /** Signs in from the start (language list, stored account, auto sign-in) up to the contact list. */
    static void signIn(String user, String password) throws Exception {
        TransportFailureTest.autoSignIn(user, password);
        MessengerPhone.await("contact list", 20000, () -> MessengerPhone.is(MessengerPhone.screen(), "GroupedList")
                && GroupToggleTest.rows().startsWith("Chats"));
    }

    static Object app() throws Exception {
        return MessengerPhone.get("OzCommunicator", "instance");
    }

    /** Runs the command of this label from the menu of the canvas screen shown, as its menu list does. */
    static void menu(String label) throws Exception {
        Object screen = MessengerPhone.screen();
        Object menu = MessengerPhone.get(MessengerPhone.type("FramedScreen").getField("menu"), screen);
        Vector<Object> commands = new Vector<Object>();
        for (String name : new String[] {"conditionalCommands", "simpleCommands"}) {
            commands.addAll((Vector<?>) field(menu, name));
        }
        commands.add(MessengerPhone.get(menu.getClass().getField("defaultCommand"), menu));
        for (Object c : commands) {
            if (c != null && label.equals(((Command) c).getLabel())) {
                TransportFailureTest.invoke(method(menu.getClass(), "onCommand"), menu, c, screen);
                Thread.sleep(100);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Runs the command of this label on the form shown, once its menu offers it. */
    static void command(String label) throws Exception {
        for (int i = 0; ; i++) {
            try {
                MessengerPhone.command(label);
                return;
            } catch (AssertionError e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Types the text into the prompt form shown and runs its command of this label. */
    static void form(String text, String label) throws Exception {
        MessengerPhone.await("prompt", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
        Form form = (Form) MessengerPhone.display().getCurrent();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(text);
            }
        }
        command(label);
    }

    /** The rows of the list shown, one a line; "" while no list is shown. */
    static String rows() throws Exception {
        return MessengerPhone.is(MessengerPhone.screen(), "ScrollList") ? GroupToggleTest.rows() : "";
    }

    /** Moves the list's selection to its first row that starts with the text. */
    static void row(String text) throws Exception {
        MessengerPhone.await("row " + text, 5000, () -> rows().contains(text));
        for (int i = 0; i < 40 && GroupToggleTest.selected() > 0; i++) {
            MessengerPhone.key(MessengerPhone.UP);
        }
        for (int i = 0; i < 40 && !GroupToggleTest.label(GroupToggleTest.selected()).startsWith(text); i++) {
            MessengerPhone.key(MessengerPhone.DOWN);
        }
    }

    /** The text of the panel or alert shown. */
    static String panel() throws Exception {
        return TransportFailureTest.text(MessengerPhone.screen());
    }

    /** Waits for a panel or alert whose text contains the words. */
    static void awaitPanel(String words) throws Exception {
        MessengerPhone.await("panel with " + words, 10000,
                () -> MessengerPhone.is(MessengerPhone.screen(), "TextPanel") && panel().contains(words));
    }

    /** Signs another user in as a second client; the session id. */
    static String other(MessengerPhone phone, String user, String password) throws Exception {
        String login = TransportBackgroundTest.post(phone.port, null, "<Login-Request><UserID>wv:" + user
                + "</UserID><ClientID><URL>wv:test</URL></ClientID><Password>" + password + "</Password></Login-Request>");
        Matcher id = Pattern.compile("<SessionID>([^<]+)</SessionID>").matcher(login);
        if (!id.find()) {
            throw new AssertionError(login);
        }
        return id.group(1);
    }

    /** A message from the other client's user to wv:to. */
    static void say(MessengerPhone phone, String session, String from, String to, String text) throws Exception {
        TransportBackgroundTest.post(phone.port, session, "<SendMessage-Request><DeliveryReport>F</DeliveryReport><MessageInfo>"
                + "<ContentType>text/plain</ContentType><ContentSize>" + text.length() + "</ContentSize>"
                + "<Recipient><User><UserID>wv:" + to + "</UserID></User></Recipient>"
                + "<Sender><User><UserID>wv:" + from + "</UserID></User></Sender></MessageInfo>"
                + "<ContentData>" + text + "</ContentData></SendMessage-Request>");
    }

    static Method method(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        try {
            return MethodHandles.lookup().unreflectGetter(f).invoke(object);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }
}
