/**
 * Called by TickWorker once per pending tick.
 */
public interface EventListener {
	public abstract void handleEvent();
}
