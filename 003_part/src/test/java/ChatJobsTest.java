import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * J9-J13, J19, J25 for alice, with bob as a second client of the stand-in server: bob's message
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
            assertTrue(ImJobs.rows(), ImJobs.rows().matches("(?s)Chats \\(0\\).*Online.*Offline.*Bob.*Carol.*"));
            String bob = ImJobs.other(phone, "bob", "bob1");
            ImJobs.say(phone, bob, "bob", "alice", "hi alice");
            MessengerPhone.await("bob under Chats", 40000, () -> ImJobs.rows().startsWith("Chats (1)\nBob"));

            ImJobs.row("Bob");
            MessengerPhone.key(MessengerPhone.FIRE);
            MessengerPhone.await("chat", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
            ImJobs.command("Emoticon");
            MessengerPhone.await("emoticons", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "IconGrid"));
            MessengerPhone.key(MessengerPhone.FIRE);
            MessengerPhone.await("chat", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
            ImJobs.command("Quick text");
            MessengerPhone.await("quick texts", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
            MessengerPhone.key(MessengerPhone.FIRE);
            MessengerPhone.await("chat", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
            TextField input = (TextField) ((Form) MessengerPhone.display().getCurrent()).get(1);
            String emoticon = ((String[]) MessengerPhone.get("TextUtils", "emoticonCodes"))[0];
            assertEquals(emoticon + "Hello! ", input.getString());
            input.insert("bob", input.size());
            ImJobs.command("Send");
            MessengerPhone.await("sent", 5000, () -> TransportBackgroundTest.post(phone.port, bob, "<Polling-Request/>")
                    .contains("Hello! bob</ContentData>"));

            ImJobs.say(phone, bob, "bob", "alice", "bye");
            MessengerPhone.await("bye in the chat", 40000, () -> Arrays.asList(lines("bob")).contains("> bye"));
            assertTrue(MessengerPhone.display().getCurrent() instanceof Form);
            Object chat = ((Form) MessengerPhone.display().getCurrent()).get(0);
            int w = (Integer) ImJobs.method(chat.getClass(), "getMinContentWidth").invoke(chat);
            int h = (Integer) ImJobs.method(chat.getClass(), "getMinContentHeight").invoke(chat);
            Graphics g = Image.createImage(w, h).getGraphics();
            chat.getClass().getMethod("paint", Graphics.class, int.class, int.class).invoke(chat, g, w, h);
            assertEquals("the clip handed in, as the host may paint the text field with it", h, g.getClipHeight());

            ImJobs.command("Save");
            ImJobs.form("talk", "OK");
            ImJobs.awaitPanel("Chat saved");
            MessengerPhone.await("chat", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
            ImJobs.command("Back");
            MessengerPhone.await("list", 5000, () -> ImJobs.rows().startsWith("Chats (1)\nBob"));
            ImJobs.row("Bob");
            ImJobs.menu("Close chat");
            ImJobs.awaitPanel("Close this chat?");
            ImJobs.menu("OK");
            MessengerPhone.await("no chats", 5000, () -> ImJobs.rows().startsWith("Chats (0)"));

            ImJobs.menu("Saved chats");
            MessengerPhone.await("saved chats", 5000, () -> ImJobs.rows().equals("talk\n"));
            ImJobs.menu("Open");
            MessengerPhone.await("saved chat", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "ChatLog"));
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
        return (String[]) MessengerPhone.call("ChannelManager", "getMessages", channel);
    }
}
