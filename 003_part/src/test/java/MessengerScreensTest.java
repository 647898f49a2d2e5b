/*
 * Builds the MIDlet's screens and a command menu directly through its class loader and drives them
 * without the user flow. The first test paints a list before and after the shared images are
 * released. It checks the top pixel of a list without header, paints two screens whose image is
 * missing, and steps through an ImageFrames. The second test binds a CommandMenu to a Form with a
 * proxy handler and checks which commands the form carries as the handler's answers change.
 * Helpers paint onto an offscreen image and read a Displayable's commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The messenger's own screens and menus on the phone of MessengerPhone, called directly: canvas
 * screens paint after the shared images are released, without their header, and with an image
 * that does not load; a command menu bound to a form runs the menu's handling for a command
 * picked on the form, and follows its commands after they are cleared.
 */
public class MessengerScreensTest {

    @Test
    public void screensPaint() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            // The language list shows that the MIDlet and its canvas are up before its classes are
            // used.
            MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
            Object list = ChatJobsTest.create("ScrollList", new Class<?>[] {String.class}, "Title");
            // The first paint is kept as a frame for the ImageFrames check below.
            Image shot = paint(list);
            MessengerPhone.call("FramedScreen", "releaseImages");
            // Painting again after releaseImages must still succeed.
            paint(list);

            // without the header, the title strip starts at the top
            Object plain = ChatJobsTest.create("ScrollList", new Class<?>[] {String.class}, "Title");
            MessengerPhone.invoke(plain, "hideDecorations");
            int[] pixel = new int[1];
            // getRGB with offset 0 and scan length 1, at x 0, y 0 and size 1 by 1, reads only the
            // top-left pixel.
            paint(plain).getRGB(pixel, 0, 1, 0, 1, 1, 1);
            // Both sides are masked to 24 bits, because getRGB returns ARGB with alpha in the top
            // byte.
            assertEquals((Integer) MessengerPhone.get("TextUtils", "panelColor") & 0xffffff, pixel[0] & 0xffffff);

            // Built with a null controller and an image that does not load, each screen must still
            // paint.
            paint(MethodHandles.publicLookup().findConstructor(MessengerPhone.type("ImageCanvas"),
                    MethodType.methodType(void.class, MessengerPhone.type("ScreenController"), String.class)).invoke(null, "/none.png"));
            paint(MethodHandles.publicLookup().findConstructor(MessengerPhone.type("AboutScreen"),
                    MethodType.methodType(void.class, MessengerPhone.type("ScreenController"), boolean.class, String.class))
                    .invoke(null, true, "/none.png"));

            // Two frames: the canvas-sized shot, then a 3 by 2 image.
            Object frames = ChatJobsTest.create("ImageFrames", new Class<?>[] {Image[].class}, (Object) new Image[] {shot, Image.createImage(3, 2)});
            // One step moves to the second frame, so the frame width is 3.
            MessengerPhone.invoke(frames, "nextFrame");
            assertEquals(3, MessengerPhone.invoke(frames, "getFrameWidth"));
            // A second step wraps back to the first frame, checked by identity.
            MessengerPhone.invoke(frames, "nextFrame");
            assertTrue(shot == MessengerPhone.invoke(frames, "getCurrentFrame"));
        } catch (Throwable t) {
            throw new Exception(t);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void formMenuFollowsItsCommands() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
            Command open = new Command("Open", Command.SCREEN, 1), more = new Command("More", Command.SCREEN, 2);
            // An array, so that the lambda can record that Open was handled.
            boolean[] opened = {false};
            // a handler that offers More once Open has been handled
            Class<?> handlerType = MessengerPhone.type("CommandHandler");
            // The proxy implements CommandHandler and Navigator. handleCommand answers false only
            // for More while Open is unhandled, equals is identity, hashCode is 0, and every other
            // method returns null.
            Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(),
                    new Class<?>[] {handlerType, MessengerPhone.type("Navigator")}, (p, m, args) -> {
                        if (m.getName().equals("onCommand")) {
                            opened[0] |= args[0] == open;
                        }
                        return m.getName().equals("handleCommand") ? (Boolean) (args[0] != more || opened[0])
                                : m.getName().equals("equals") ? (Boolean) (p == args[0]) : m.getName().equals("hashCode") ? 0 : null;
                    });
            Object menu = ChatJobsTest.create("CommandMenu", new Class<?>[] {MessengerPhone.type("CommandHandler")}, handler);
            Form form = new Form("Form");
            call(menu, "setDisplayable", form);
            call(menu, "addCommand", open);
            call(menu, "addConditionalCommand", more);
            call(menu, "setDefaultCommand", new Command("Back", Command.BACK, 1));
            call(menu, "refresh");
            // refresh asks the handler, which refuses More at this point, so the form lacks it.
            assertFalse(commands(form).contains(more));
            // This is the pick as the form reports it; the menu passes Open to onCommand and, as
            // the asserts show, offers More afterwards.
            call(menu, "commandAction", open, form);
            assertTrue(opened[0]);
            assertTrue(commands(form).contains(more));

            // After clearCommands the menu still serves the same form, so a new conditional
            // command reaches it on refresh.
            call(menu, "clearCommands");
            Command again = new Command("Again", Command.SCREEN, 3);
            call(menu, "addConditionalCommand", again);
            call(menu, "refresh");
            assertTrue(commands(form).contains(again));
        } finally {
            phone.stop();
        }
    }

    /** Paints the canvas screen on an image of the canvas's size. */
    static Image paint(Object screen) throws Exception {
        // The canvas shown gives the size; the screen paints into the image's Graphics, not onto
        // the display.
        Displayable canvas = MessengerPhone.display().getCurrent();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        call(screen, "paint", image.getGraphics());
        return image;
    }

    /**
     * ImJobs.method takes the first public method with the name, so the name alone, not the
     * argument types, chooses it.
     */
    static Object call(Object object, String method, Object... args) throws Exception {
        return TransportFailureTest.invoke(ImJobs.method(object.getClass(), method), object, args);
    }

    /**
     * getCommands is looked up as a declared method of Displayable with access forced, so the
     * form's commands can be read directly.
     */
    static Vector<?> commands(Displayable d) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(d);
    }
}
