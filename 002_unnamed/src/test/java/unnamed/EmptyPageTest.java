package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A home page of length 0 brings the network-error dialog instead of a menu, and the load ends normally. */
public class EmptyPageTest {

    @Test
    public void networkErrorOnAnEmptyPage() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        }, null);
        RadioPhone.await("error dialog", 5000, () -> RadioPhone.page() instanceof QuitConfirm);
        assertEquals("Network Error", RadioPhone.page().title);
        RadioPhone.canvas().loadData(); // as the start-up timer runs it: no exception escapes
        phone.stop();
    }
}
