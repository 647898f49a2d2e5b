/**
 * What the Dispatcher delivers posted messages to.
 */
public interface MessageTarget {
	void handleCommand(Object message) throws Throwable;
}
