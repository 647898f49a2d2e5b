package com.lanbedex.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppInfo;
import unnamed.AppStrings;
import unnamed.GameCanvas;
import unnamed.PlaybackStats;
import unnamed.TrialManager;

/**
 * The MIDlet class for the MSpot application.
 */
public class MSpotMIDlet extends MIDlet {

    public GameCanvas canvas ;

    private Display display;

	/**
	 * true until the canvas has been created on the first start
	 */
	public static boolean firstStart = true;
	public boolean paused;

    public static MSpotMIDlet appMIDlet = null;
    public static long startTime = System.currentTimeMillis();

    /**
     * Creates a new MSpotMIDlet MIDlet
     */
    public MSpotMIDlet() {
        appMIDlet = this;
        paused = false;
    }

    /**
     * Starts the MIDlet execution
     */
    public void startApp() throws MIDletStateChangeException {
		Runtime.getRuntime();

        if (System.getProperty("microedition.locale") != null) {
            //the JVM supports the microedition.locale property
            //get its value and cross check it with the supported locales
            String localeProp = System.getProperty("microedition.locale");
            // Only "en-US" and "fr-FR" are mapped; any other or absent locale keeps whatever
            // AppStrings.locale already holds.
            if (localeProp.equals("en-US"))
                AppStrings.locale = "en";
            else if (localeProp.equals("fr-FR"))
                AppStrings.locale = "fr";
        }

        //now set the app strings to the correct locale
        AppStrings.setLocale(AppStrings.locale);

        //check the JAD property "link" to get the app url
        if (getAppProperty("link") != null)
            AppStrings.homeUrl = this.getAppProperty("link").trim();
        AppInfo appInfo = new AppInfo(this);
        AppStrings.startupState = appInfo.checkState();
        AppStrings.modelName = AppStrings.startupState + "";

        String url = AppStrings.homeUrl;

        display = Display.getDisplay(this);
        // firstStart is static, so the canvas is built only on the first start; later startApp
        // calls reuse it.
        if(firstStart){
            try{//instantiate the canvas
                canvas = new GameCanvas(false, url);

                if (canvas.trialMode) {
                    new TrialManager(this);
                }
            }catch (Exception e){}

			firstStart = false;

        }
        // paused is set only by pauseApp, so the page is resumed only when the app is coming back
        // from a pause.
        if(paused){
            canvas.resumePage();
            paused = false;
        }

		display.setCurrent(canvas);
    }

    public void quitApp(){

        // Goes through the static instance so any class can quit; destroyApp runs before
        // notifyDestroyed so playback records are saved first, and appMIDlet is null afterwards.
        appMIDlet.destroyApp(true);
        appMIDlet.notifyDestroyed();
        appMIDlet = null;

    }

    /**
     * Pauses the MIDlet execution
     */
    public void pauseApp() {
        paused = true;
        canvas.pausePage();
    }

    /**
     * Destroys this MIDlet and saves the playback records.
     *
     * @param unconditional   a flag to indicate whether the invoking of this method is unconditional
     */
    public void destroyApp(boolean unconditional) {
        if (PlaybackStats.getCounter() > 0L)
            PlaybackStats.saveRecords();
        PlaybackStats.saveRecords();
    }

}
