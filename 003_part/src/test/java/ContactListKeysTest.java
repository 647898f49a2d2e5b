import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The contact list (a GroupedList, so a ScrollList) takes a key while the network thread updates
 * a row; it signs in, so it has its own class (after a signed-in phone the next phone's list may
 * start with no selection).
 */
public class ContactListKeysTest {

    /** A digit key that selects a contact while another thread relabels the contact's row. */
    @Test
    public void selectsByLetterWhileARowChanges() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            ImJobs.signIn("alice", "alice1");
            MessengerPhone.await("contacts", 5000, () -> GroupToggleTest.rows().contains("Bob"));
            Object list = MessengerPhone.screen();
            int row = GroupToggleTest.rows().split("\\n").length - 1;
            Method setItem = ImJobs.method(list.getClass(), "setItem");
            TransportFailureTest.invoke(setItem, list, row, "Annie", null, null);
            Thread update = new Thread(() -> {
                synchronized (list) {
                    try {
                        Thread.sleep(500);
                        TransportFailureTest.invoke(setItem, list, row, "Annie", null, null);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            Thread keys = new Thread(() -> {
                try {
                    MessengerPhone.invoke(list, "onKeyPressed", (int) '2');
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            update.start();
            Thread.sleep(100);
            keys.start();
            update.join(5000);
            keys.join(5000);
            assertTrue("deadlock", !update.isAlive() && !keys.isAlive());
            assertEquals(row, GroupToggleTest.selected());
        } finally {
            phone.stop();
        }
    }
}
