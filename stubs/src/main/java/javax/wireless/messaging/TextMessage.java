/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which MicroEmulator
 * 2.0.4 lacks: only the members the messenger calls. A short message holding text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();
}
