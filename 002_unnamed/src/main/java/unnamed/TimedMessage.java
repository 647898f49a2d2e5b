/*
 * A Message with an int type code and a timestamp, each left zero when a constructor omits it.
 */
package unnamed;

public final class TimedMessage extends Message {
    public int type;
    public long timestamp;

    public TimedMessage() {
    }

    public TimedMessage(int type) {
        this.type = type;
    }

    public TimedMessage(int type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }
}
