/*
 * Stand-in for the device's JSR-135 (MMAPI) media engine: javax.microedition.media.Control.
 * MicroEmulator 2.0.4's media classes lack what the radio calls; this package comes before its jar.
 */
package javax.microedition.media;

public interface Control {
}
