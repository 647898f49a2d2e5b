/**
 * Runs a loop that waits while pending is 0. After each wake, unless stopped, it decrements
 * pending and calls target.handleEvent. stop sets the flag and wakes the loop so it exits.
 */
public final class TickWorker implements Runnable {
	private int pending;
	private boolean stopped;
	private EventListener target;

	public final void run() {
		do {
			if(stopped) {
				break;
			}
			synchronized(this) {
				if(pending == 0) {
					try {
						wait();
					} catch(Exception exception) {
						continue;
					}
				}
			}
			if(stopped) {
				break;
			}
			pending--;
			target.handleEvent();
		} while(true);
	}

	public final synchronized void stop() {
		stopped = true;
		notify();
	}

}
