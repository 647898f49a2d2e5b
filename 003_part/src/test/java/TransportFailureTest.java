import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * A request the server does not answer: with the stand-in server down, SmsTransport reports the
 * Login-Request as failed (showScreen(false, null, 667)), and the sign-in ends in its error.
 */
public class TransportFailureTest {

    @Test
    public void reportsSignInFailureWhenServerIsDown() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        phone.stop();
        autoSignIn("alice", "alice1");
        MessengerPhone.await("error alert", 20000, () -> MessengerPhone.is(MessengerPhone.screen(), "TimedAlert"));
        assertTrue(text(MessengerPhone.screen()).contains((String) MessengerPhone.call("LangStrings", "getString", 8)));
        assertEquals(1, MessengerPhone.get("OzCommunicator", "state"));
        assertEquals("", config("getString", 3));
    }

    /** From the sign-in screen: stores the account for auto sign-in and lets the MIDlet proceed. */
    static void autoSignIn(String user, String password) throws Exception {
        MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
        MessengerPhone.key(MessengerPhone.FIRE);
        MessengerPhone.await("sign-in screen", 5000,
                () -> MessengerPhone.is(MessengerPhone.display().getCurrent(), "SignInScreen"));
        config("setString", 101, user);
        config("setString", 102, password);
        config("setBoolean", 118, true);
        config("setBoolean", 124, true);
        Object app = MessengerPhone.get("OzCommunicator", "instance");
        invoke(app.getClass().getMethod("updateState"), app);
    }

    /** The MIDlet's method on the object (null: static), through a method handle. */
    static Object invoke(Method m, Object target, Object... args) throws Exception {
        try {
            return target == null ? MethodHandles.publicLookup().unreflect(m).invokeWithArguments(args)
                    : MethodHandles.publicLookup().unreflect(m).bindTo(target).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    /** Config's method of this name on the key (short) and the value, if any. */
    static Object config(String method, int key, Object... value) throws Exception {
        for (Method m : MessengerPhone.type("Config").getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == 1 + value.length
                    && m.getParameterTypes()[0] == short.class) {
                return value.length == 0 ? invoke(m, null, (short) key) : invoke(m, null, (short) key, value[0]);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The texts of a TextPanel panel. */
    static String text(Object panel) throws Exception {
        Field f = MessengerPhone.type("TextPanel").getDeclaredField("entries");
        f.setAccessible(true);
        Vector<?> entries;
        try {
            entries = (Vector<?>) MethodHandles.lookup().unreflectGetter(f).invoke(panel);
        } catch (Throwable t) {
            throw new Exception(t);
        }
        StringBuilder sb = new StringBuilder();
        for (Object entry : entries) {
            sb.append(((Object[]) entry)[1]).append('\n');
        }
        return sb.toString();
    }
}
