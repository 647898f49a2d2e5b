/**
 * The client's CIR channels: the capability fragment it announces and the channels the server
 * confirmed. Bits of the mask (Cfg123): STCP 1, SSMS 2, SUDP 4, WAPUDP 8, WAPSMS 16.
 */
public final class Dispatcher {
	/** CIR channels the server confirmed in its ClientCapability-Response, same bits. */
	public int scopes;

	/**
	 * The CIR part of a capability list for the mask: with xml, one SupportedCIRMethod element per
	 * bit; without, the short codes in a list for the compact binding, e.g. "(ST SS)".
	 */
	public static String getCapability(int cirMask, boolean xml) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < ProtocolTables.cirMethods.length / 2; i++) {
			if((cirMask & (1 << i)) == 0)
				continue;
			if(xml) {
				sb.append("<SupportedCIRMethod>").append(ProtocolTables.cirMethods[2 * i + 1]).append("</SupportedCIRMethod>");
			} else {
				sb.append(sb.length() == 0 ? "(" : " ").append(ProtocolTables.cirMethods[2 * i]);
			}
		}
		if(!xml && sb.length() > 0)
			sb.append(")");
		return sb.toString();
	}

	public void setScopes(int scopes) {
		this.scopes = scopes;
	}

	// ---- the jukebox's (001) members: posted messages reach their target one at a time, in order ----
	private static Dispatcher jukebox;
	private final java.util.Vector queue = new java.util.Vector();
	private Thread worker;

	public static synchronized Dispatcher getInstance() {
		if (jukebox == null)
			jukebox = new Dispatcher();
		return jukebox;
	}

	public synchronized void dispatch(Object message, MessageTarget target) {
		queue.addElement(new Object[] { message, target });
		if (worker == null) {
			worker = new Thread() {
				public void run() {
					while (true) {
						Object[] next;
						synchronized (Dispatcher.this) {
							if (queue.isEmpty()) {
								worker = null;
								return;
							}
							next = (Object[]) queue.elementAt(0);
							queue.removeElementAt(0);
						}
						try {
							((MessageTarget) next[1]).handleCommand(next[0]);
						} catch (Throwable e) {
							AppContext.log(880, e);
						}
					}
				}
			};
			worker.start();
		}
	}
}
