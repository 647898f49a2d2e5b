/*
 * Stand-in for the device's JSR-135 (MMAPI) media engine: javax.microedition.media.control.VideoControl,
 * which MicroEmulator 2.0.4 lacks.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);
}
