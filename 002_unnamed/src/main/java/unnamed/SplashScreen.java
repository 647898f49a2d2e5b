/*
 * Shows a splash picture centred across the screen, with loading cells drawn below it. The
 * constructor loads the picture once into a static field, choosing the French file when the locale
 * is "fr", and sets the repaint deadline. paintContent draws the picture and then calls drawCells,
 * while onShow places the cells through setupCells.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen: shows the splash image (a French variant for the "fr" locale) above the loading cells.
 */
public final class SplashScreen extends Screen {

    public static Image splashImage = null;
    public int lineHeight;
    public int cellSpacing;
    public String loadingLabel;

    public SplashScreen() throws IOException {

        super("SPLASH");
        super.title  = AppStrings.appName;
        super.height =  GameCanvas.getCanvasHeight();
        super.y = 0;
        super.visible = false;

        this.loadingLabel     = AppStrings.truncateToWidth(AppStrings.infoFont, "Loading...", super.width);
        this.lineHeight  = AppStrings.infoFont.getHeight() + 4;
        this.cellSpacing = 4;
        AppStrings.infoFont.stringWidth(loadingLabel);
        GameCanvas.getCanvasHeight();
        super.deadline = AppStrings.animationPeriod;
        // Image.createImage throws IOException when the resource is absent, and the constructor
        // passes that exception on to its caller.
        splashImage = Image.createImage(AppStrings.locale.equals("fr") ? "/splash-FR.png" : "/splash.png");

    }


    public final void paintContent(Graphics g) {

        GameCanvas.getCanvasWidth();
        GameCanvas.getCanvasHeight();
        GameCanvas.getCanvasWidth();

        if (splashImage != null) {
            int pictureX = (GameCanvas.getCanvasWidth() - splashImage.getWidth()) / 2;

            int imageY;
            // Centres the picture above the space for two text rows, two gaps and 10 px. For
            // example, height 320, image 200 and lineHeight 16 give (320-200-16-4-16-4-10)/2 = 35.
            // A picture too tall for this gets Y = 0, so its top stays on screen.
            if ((imageY = (GameCanvas.getCanvasHeight() - splashImage.getHeight() - this.lineHeight - this.cellSpacing - (this.lineHeight) - this.cellSpacing - 10) / 2) < 0) {
                imageY = 0;
            }
            g.drawImage(splashImage, pictureX, imageY, 20);
        }
        drawCells(g);

    }

    @Override
    public final void onShow() {

        if (!AppStrings.licensed) {

        }

        setupCells(5, GameCanvas.getCanvasHeight() - 30 - GameCanvas.getRowHeight() - 0, 30000L);

    }

    @Override
    public final void onHide() {

    }


    public final void commandAction(Command command, Displayable displayable) {
    }
}
