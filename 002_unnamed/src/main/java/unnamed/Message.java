package unnamed;

/**
 * Base of everything passed between the threads through a MessageQueue.
 */
public class Message {

    public Message() {
    }
}
