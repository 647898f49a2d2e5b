/**
 * Page timer callback: 0 idle, 1 notify the page, -1 remove the task.
 */
public interface TimerCallback {
	int onTimer(int code);
}
