/*
 * A first-in, first-out queue of Message objects backed by a Vector. dequeue removes the head and
 * peek only reads it. Both return null when the queue is empty instead of throwing.
 */
package unnamed;

import java.util.Vector;

public final class MessageQueue {
    public Vector queue = new Vector();

    public synchronized final void enqueue(Message message) {
        queue.addElement(message);
    }

    public synchronized final Message dequeue() {
        if (!queue.isEmpty()) {
            Message message = (Message) queue.elementAt(0);
            queue.removeElementAt(0);
            return message;
        }
        return null;
    }

    public synchronized final Message peek() {
        if (!queue.isEmpty()) {
            return (Message) queue.elementAt(0);
        }
        return null;
    }

    public final int size() {
        return queue.size();
    }

    public synchronized final void clear() {
        queue.removeAllElements();
    }
}
