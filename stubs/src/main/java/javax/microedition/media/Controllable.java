/*
 * Stand-in for the device's JSR-135 (MMAPI) media engine: javax.microedition.media.Controllable.
 */
package javax.microedition.media;

public interface Controllable {

    Control getControl(String controlType);
}
