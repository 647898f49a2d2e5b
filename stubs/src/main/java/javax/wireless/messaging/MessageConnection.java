/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which MicroEmulator
 * 2.0.4 lacks: only the members the messenger calls. A connection opened on an "sms://:port"
 * address; receive blocks until a message arrives.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message receive() throws IOException;
}
