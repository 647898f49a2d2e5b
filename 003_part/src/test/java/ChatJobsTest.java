/*
 * Runs the messenger MIDlet under JUnit: `MessengerPhone` starts the phone and exposes keys,
 * screens, waits and reflective calls, while `ImJobs` supplies sign-in, list-row, menu and form
 * steps. Each test creates its own phone and stops it in finally. Steps wait on predicates with
 * timeouts, because screens and polled messages change on other threads. The second test builds
 * `ChatLog` and `RecordCache` objects directly through reflection and method handles to check
 * their limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * For alice, with bob as a second client of the stand-in server: bob's message
 * lists him under Chats while alice is on the contact list; alice opens the chat, puts an
 * emoticon and a quick text into her answer and sends it (bob's next poll gets it); bob's second
 * message shows in the open chat, whose log gives back the clip it is painted with (the text field
 * below is painted with it on some hosts); the chat is saved, then closed from the list; the saved log is opened,
 * renamed and deleted; a chat with an address typed in opens.
 */
public class ChatJobsTest {

    @Test
    public void chatsWithAnotherAccount() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            ImJobs.signIn("alice", "alice1");
            // (?s) lets .* span line breaks, so this checks the order of the list sections.
            assertTrue(ImJobs.rows(), ImJobs.rows().matches("(?s)Chats \\(0\\).*Online.*Offline.*Bob.*Carol.*"));
            // The returned string is the second account's handle, passed to `say` and to the raw
            // polling request.
            String bob = ImJobs.other(phone, "bob", "bob1");
            ImJobs.say(phone, bob, "bob", "alice", "hi alice");
            // The long wait covers the polling delay before the incoming message reaches the list.
            MessengerPhone.await("bob under Chats", 40000, () -> ImJobs.rows().startsWith("Chats (1)\nBob"));

            ImJobs.row("Bob");
            MessengerPhone.key(MessengerPhone.FIRE);
            MessengerPhone.await("chat", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
            ImJobs.command("Emoticon");
            MessengerPhone.await("emoticons", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "IconGrid"));
            // FIRE picks the highlighted (first) entry of each chooser, which then returns to the
            // chat form.
            MessengerPhone.key(MessengerPhone.FIRE);
            MessengerPhone.await("chat", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
            ImJobs.command("Quick text");
            MessengerPhone.await("quick texts", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
            MessengerPhone.key(MessengerPhone.FIRE);
            MessengerPhone.await("chat", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
            // Form item 1 is the input field. Item 0 is the chat log painted further down.
            TextField input = (TextField) ((Form) MessengerPhone.display().getCurrent()).get(1);
            String emoticon = ((String[]) MessengerPhone.get("TextUtils", "emoticonCodes"))[0];
            // The emoticon code is read from `TextUtils`'s static array, so this shows each
            // chooser's pick was inserted in order.
            assertEquals(emoticon + "Hello! ", input.getString());
            input.insert("bob", input.size());
            ImJobs.command("Send");
            // Retried until a raw polling request from the second account returns content ending
            // in the sent text.
            MessengerPhone.await("sent", 5000, () -> TransportBackgroundTest.post(phone.port, bob, "<Polling-Request/>")
                    .contains("Hello! bob</ContentData>"));

            ImJobs.say(phone, bob, "bob", "alice", "bye");
            // Incoming lines are stored with a "> " prefix in the channel named after the sender.
            MessengerPhone.await("bye in the chat", 40000, () -> Arrays.asList(lines("bob")).contains("> bye"));
            assertTrue(MessengerPhone.display().getCurrent() instanceof Form);
            Object chat = ((Form) MessengerPhone.display().getCurrent()).get(0);
            // Paints the log at its minimum size into an off-screen image, then checks the
            // Graphics clip is left at the full height.
            int w = (Integer) ImJobs.method(chat.getClass(), "getMinContentWidth").invoke(chat);
            int h = (Integer) ImJobs.method(chat.getClass(), "getMinContentHeight").invoke(chat);
            Graphics g = Image.createImage(w, h).getGraphics();
            chat.getClass().getMethod("paint", Graphics.class, int.class, int.class).invoke(chat, g, w, h);
            assertEquals("the clip handed in, as the host may paint the text field with it", h, g.getClipHeight());

            ImJobs.command("Save");
            // Save asks for a name, and "talk" is the name the later steps look for.
            ImJobs.form("talk", "OK");
            ImJobs.awaitPanel("Chat saved");
            MessengerPhone.await("chat", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
            ImJobs.command("Back");
            MessengerPhone.await("list", 5000, () -> ImJobs.rows().startsWith("Chats (1)\nBob"));
            ImJobs.row("Bob");
            // Closing goes through a confirmation panel, after which the Chats count drops back to
            // 0.
            ImJobs.menu("Close chat");
            ImJobs.awaitPanel("Close this chat?");
            ImJobs.menu("OK");
            MessengerPhone.await("no chats", 5000, () -> ImJobs.rows().startsWith("Chats (0)"));

            ImJobs.menu("Saved chats");
            MessengerPhone.await("saved chats", 5000, () -> ImJobs.rows().equals("talk\n"));
            ImJobs.menu("Open");
            MessengerPhone.await("saved chat", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "ChatLog"));
            // The right soft key leaves the saved log and returns to the saved-chat list.
            MessengerPhone.key(MessengerPhone.RIGHT_SOFT);
            MessengerPhone.await("saved chats", 5000, () -> ImJobs.rows().equals("talk\n"));
            ImJobs.menu("Rename");
            ImJobs.form("bob talk", "OK");
            MessengerPhone.await("renamed", 5000, () -> ImJobs.rows().equals("bob talk\n"));
            ImJobs.menu("Delete");
            ImJobs.menu("OK");
            MessengerPhone.await("deleted", 5000, () -> !ImJobs.rows().contains("bob talk"));
        } finally {
            phone.stop();
        }
    }

    static String[] lines(String channel) throws Exception {
        // Reads the stored lines of a channel through a reflective static call.
        return (String[]) MessengerPhone.call("ChannelManager", "getMessages", channel);
    }

    /**
     * The chat log trims its oldest rows with their emoticon tokens, and paints while another
     * thread adds text; the history store keeps to its maximum size when eviction is off.
     */
    @Test
    public void keepsChatLogAndStoreWithinTheirLimits() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            // Waiting for the first screen ensures the MIDlet has loaded its classes before they
            // are built directly.
            MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
            // null fills the `RecordEditor` slot of the constructor.
            Object log = create("ChatLog", new Class<?>[] {MessengerPhone.type("RecordEditor"), String.class}, null, "chat");
            Method append = ImJobs.method(log.getClass(), "appendText");
            for (int i = 0; i < 40; i++) {
                TransportFailureTest.invoke(append, log, "> line " + i + " of the chat with bob");
            }
            // After 40 appends the trimmed log must still pair each row with its emoticon parts.
            assertEquals(((Vector<?>) ImJobs.field(log, "lines")).size(), ((Vector<?>) ImJobs.field(log, "lineParts")).size());

            Method draw = ImJobs.method(log.getClass(), "drawLog");
            Graphics g = Image.createImage(176, 100).getGraphics();
            long end = System.currentTimeMillis() + 3000;
            // A writer thread appends for 3 seconds while this thread keeps painting the same log;
            // an exception from drawing fails the test.
            Thread writer = new Thread(() -> {
                try {
                    while (System.currentTimeMillis() < end) {
                        TransportFailureTest.invoke(append, log, "< hello again, bob");
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            writer.start();
            while (System.currentTimeMillis() < end) {
                TransportFailureTest.invoke(draw, log, g, 176, 100);
            }
            writer.join();

            Object store = create("RecordCache", new Class<?>[] {String.class, int.class, int.class, boolean.class}, "quota", 1000, -1, false);
            char[] text = new char[2000];
            Arrays.fill(text, 'a');
            // A 2000-character value is larger than the 1000 given to the cache, and `putValue`
            // must refuse it by returning false.
            assertFalse((Boolean) TransportFailureTest.invoke(ImJobs.method(store.getClass(), "putValue"), store, "log", new String(text)));
        } finally {
            phone.stop();
        }
    }

    /** A new object of the MIDlet's class, through a method handle. */
    static Object create(String cls, Class<?>[] types, Object... args) throws Exception {
        // `invokeWithArguments` throws Throwable, so Exceptions and Errors are rethrown unchanged
        // and any other Throwable is wrapped. A null vararg is passed as a null constructor
        // argument.
        try {
            return MethodHandles.publicLookup().unreflectConstructor(MessengerPhone.type(cls).getConstructor(types)).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }
}
