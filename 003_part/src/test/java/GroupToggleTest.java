/*
 * Checks the contact list's group headers and ScrollList's selection rules. It also holds static
 * helpers, used by other tests, that read the list shown through the MIDlet's class loader: the
 * selected index, a row's label and all labels as text. The first test signs in through the real
 * screens; the second builds a bare list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Select on an open group header of the contact list closes the group, Select on
 * the closed header opens it again with its contacts.
 */
public class GroupToggleTest {

    @Test
    public void closesAndOpensAGroup() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
        // FIRE on the language list leads on to the sign-in screen.
        MessengerPhone.key(MessengerPhone.FIRE);
        MessengerPhone.await("sign-in screen", 5000,
                () -> MessengerPhone.is(MessengerPhone.display().getCurrent(), "SignInScreen"));
        MessengerPhone.autoSignIn("alice", "alice1");
        MessengerPhone.await("contact list", 20000, () -> MessengerPhone.is(MessengerPhone.screen(), "GroupedList")
                && rows().contains("Bob"));
        // Down walks the selection to the Offline header; Bob is in that group, as the close step
        // shows.
        while (!label(selected()).startsWith("Offline")) {
            MessengerPhone.key(MessengerPhone.DOWN);
        }
        // The open list is kept so that reopening can be checked to restore the same rows in the
        // same order.
        String open = rows();
        MessengerPhone.key(MessengerPhone.FIRE);
        MessengerPhone.await("group closed", 5000, () -> !rows().contains("Bob"));
        // Closing leaves the selection on the header, so the next FIRE reopens the same group.
        assertTrue(label(selected()).startsWith("Offline"));
        MessengerPhone.key(MessengerPhone.FIRE);
        MessengerPhone.await("group open", 5000, () -> rows().contains("Bob"));
        assertEquals(open, rows());
        phone.stop();
    }

    static int selected() throws Exception {
        Object list = MessengerPhone.screen();
        // -1 means no row is selected.
        return (Integer) MessengerPhone.invoke(list, "getSelectedIndex");
    }

    static String label(int row) throws Exception {
        Object list = MessengerPhone.screen();
        return (String) MessengerPhone.invoke(list, "getLabel", row);
    }

    /** The list's rows, one a line. */
    static String rows() throws Exception {
        Object list = MessengerPhone.screen();
        // count is a public field of the list; rows Bob and Carol give "Bob\nCarol\n", and an
        // empty list gives "".
        int count = (Integer) MessengerPhone.get(list.getClass().getField("count"), list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(label(i)).append('\n');
        }
        return s.toString();
    }

    /** -1 clears the selection with the flag set too; Down on an empty list selects no row. */
    @Test
    public void keepsTheSelectionOnARow() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
            Object list = ChatJobsTest.create("ScrollList", new Class<?>[] {String.class}, "contacts");
            TransportFailureTest.invoke(ImJobs.method(list.getClass(), "append"), list, "Bob", null);
            // The second argument is the flag; -1 must clear the selection even with it set.
            TransportFailureTest.invoke(ImJobs.method(list.getClass(), "setSelectedIndex"), list, -1, true);
            assertEquals(-1, MessengerPhone.invoke(list, "getSelectedIndex"));
            MessengerPhone.invoke(list, "removeItem", 0);
            // Once the only row is removed, Down has no row to move to, so the index must stay -1.
            MessengerPhone.invoke(list, "onKeyPressed", MessengerPhone.DOWN);
            assertEquals(-1, MessengerPhone.invoke(list, "getSelectedIndex"));
        } finally {
            phone.stop();
        }
    }
}
