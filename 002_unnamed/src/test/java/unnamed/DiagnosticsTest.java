/*
 * Checks the hidden key sequence on the canvas: GAME_C alone leaves the diagnostics level at 0,
 * while eight GAME_D presses followed by GAME_C raise it to 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** GAME_D eight times, then GAME_C, turns on the hidden diagnostics level ("*" after titles). */
public class DiagnosticsTest {

    @Test
    public void eightGameDThenGameC() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        GameCanvas canvas = RadioPhone.canvas();
        // Key codes come from the canvas's own game-action mapping.
        RadioPhone.key(canvas.getKeyCode(Canvas.GAME_C));
        assertEquals(0, canvas.diagnosticsLevel);
        for (int i = 0; i < 8; i++) {
            RadioPhone.key(canvas.getKeyCode(Canvas.GAME_D));
        }
        RadioPhone.key(canvas.getKeyCode(Canvas.GAME_C));
        assertEquals(1, canvas.diagnosticsLevel);
        phone.stop();
    }
}
