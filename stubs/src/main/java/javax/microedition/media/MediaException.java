/*
 * Stand-in for the device's JSR-135 (MMAPI) media engine: javax.microedition.media.MediaException.
 */
package javax.microedition.media;

public class MediaException extends Exception {

    public MediaException() {
    }

    public MediaException(String reason) {
        super(reason);
    }
}
