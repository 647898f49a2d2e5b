/**
 * Receives the commands of a page (soft keys, message buttons, prompts).
 */
public interface CommandListener {
	void handleCommand(Object command) throws Throwable;
}
