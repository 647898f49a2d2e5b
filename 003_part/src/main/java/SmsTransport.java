import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;

/**
 * The session's link to the IM server. Requests queued by ImSession are encoded in the protocol
 * Cfg120 names (encode's encType: 0 compact, 1 XML, 2 WBXML), and POSTed one at a time to the server URL (Cfg103) on the
 * transport's own thread; each reply is parsed and handed to ImSession.onMessage. A timer drives
 * ImSession.checkKeepAlive and reports tracked requests left unanswered past the transaction
 * timeout (Cfg22). Short messages arriving on the suite's "sms://" push connections go to
 * onMessage as well. The transport stops once OzCommunicator drops it.
 */
public final class SmsTransport implements Runnable {
	/** Set while the application runs in the background; the transport keeps the session alive. */
	public static boolean inBackground;
	private static SmsTransport running;

	public Dispatcher dispatcher = new Dispatcher();
	// one message at a time into the session, whatever thread it comes from
	private final Object deliveryLock = new Object();
	private final OzCommunicator ui;
	private final Vector queue = new Vector();
	// sent requests the session tracks, until answered or timed out
	private final Vector waiting = new Vector();
	private PendingRequest current;
	private Thread thread;
	private Timer timer;
	private boolean smsStarted;

	public SmsTransport(OzCommunicator ui) {
		this.ui = ui;
	}

	/** True while a transport's thread is running. */
	public static boolean isAvailable() {
		return running != null;
	}

	/** Starts the thread, the timer and the short-message listeners if not yet running. */
	public final synchronized boolean connect() {
		if(Config.isEmpty(Config.getString((short) 103)))
			return false;
		if(thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			running = this;
			thread.start();
		}
		if(timer == null) {
			timer = new Timer();
			int period = Math.max(Config.getInt((short) 27), 1000);
			timer.schedule(new TimerTask() {
				public void run() {
					tick();
				}
			}, period, period);
		}
		if(!smsStarted) {
			smsStarted = true;
			listenSms();
		}
		notify();
		return true;
	}

	/** Marks the application as gone to the background. */
	public final void moveToBackground() {
		inBackground = true;
	}

	public final synchronized void clearQueues() {
		queue.removeAllElements();
		waiting.removeAllElements();
	}

	public final synchronized void enqueue(PendingRequest request) {
		queue.addElement(request);
		notify();
	}

	/** Whether a request of the type is queued, being sent or sent and unanswered. */
	public final synchronized boolean hasPendingType(short type) {
		if(current != null && current.message.type == type)
			return true;
		for(int i = 0; i < queue.size(); i++) {
			if(((PendingRequest) queue.elementAt(i)).message.type == type)
				return true;
		}
		for(int i = 0; i < waiting.size(); i++) {
			if(((PendingRequest) waiting.elementAt(i)).message.type == type)
				return true;
		}
		return false;
	}

	/** Sends what is queued now. */
	public final synchronized void flushQueue() {
		notify();
	}

	public final void run() {
		try {
			while(ui.transport == this) {
				PendingRequest request = null;
				synchronized(this) {
					if(queue.isEmpty()) {
						try {
							wait(Math.max(Config.getInt((short) 27), 1000));
						} catch(InterruptedException e) {
						}
						continue;
					}
					request = (PendingRequest) queue.elementAt(0);
					queue.removeElementAt(0);
					current = request;
				}
				ImSession session = ui.session;
				if(session == null)
					break;
				send(request, session);
				synchronized(this) {
					current = null;
				}
			}
		} finally {
			if(running == this)
				running = null;
			synchronized(this) {
				if(timer != null)
					timer.cancel();
			}
		}
	}

	/** Timer tick: time-outs of tracked requests (Cfg22 ms), then the session's keep-alive check. */
	private void tick() {
		ImSession session = ui.session;
		if(ui.transport != this || session == null)
			return;
		Vector expired = prune(session);
		for(int i = 0; i < expired.size(); i++)
			fail((PendingRequest) expired.elementAt(i), session);
		synchronized(deliveryLock) {
			session.checkKeepAlive();
		}
	}

	private void send(PendingRequest request, ImSession session) {
		short encType = (short) Config.getInt((short) 120);
		byte[] data = request.message.encode(encType);
		if(data == null) {
			fail(request, session);
			return;
		}
		session.trackRequest(request);
		request.timestamp = System.currentTimeMillis();
		boolean tracked = session.pending.get(request.message.requestId) == request;
		if(tracked) {
			synchronized(this) {
				waiting.addElement(request);
			}
		}
		String url = Config.getString((short) 103);
		if(request.secure && url.startsWith("http:"))
			url = "https:" + url.substring(5);
		byte[] reply = null;
		// HttpRetryBeforeFallbackMax (Cfg30) further tries after a failed one, REBusySleep
		// (Cfg28) apart
		while(reply == null && request.attempts <= Config.getInt((short) 30)) {
			if(request.attempts++ > 0) {
				try {
					Thread.sleep(Config.getInt((short) 28));
				} catch(InterruptedException e) {
				}
			}
			try {
				reply = post(url, data, encType);
			} catch(IOException e) {
			} catch(SecurityException e) {
			}
		}
		Document document = null;
		try {
			if(reply != null && reply.length >= 6)
				document = Document.parse(reply);
		} catch(Exception e) {
		}
		if(document == null) {
			// a tracked request the timer has already reported is not reported again
			if(tracked ? isWaiting(request) : reply == null)
				fail(request, session);
			return;
		}
		deliver(session, document);
		prune(session);
	}

	/** Drops answered requests from the waiting list; returns those past the time-out. */
	private synchronized Vector prune(ImSession session) {
		long now = System.currentTimeMillis();
		Vector expired = new Vector();
		for(int i = waiting.size() - 1; i >= 0; i--) {
			PendingRequest request = (PendingRequest) waiting.elementAt(i);
			if(session.pending.get(request.message.requestId) != request)
				waiting.removeElementAt(i);
			else if(now - request.timestamp > Config.getInt((short) 22))
				expired.addElement(request);
		}
		return expired;
	}

	private static byte[] post(String url, byte[] data, short encType) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
		try {
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", encType == 2 ? "application/vnd.wv.csp.wbxml"
				: encType == 1 ? "application/vnd.wv.csp.xml" : "text/plain");
			connection.setRequestProperty("Content-Length", Integer.toString(data.length));
			OutputStream out = connection.openOutputStream();
			out.write(data);
			out.close();
			int code = connection.getResponseCode();
			if(code != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + code);
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			in.close();
			return bytes.toByteArray();
		} finally {
			connection.close();
		}
	}

	private void deliver(ImSession session, Object message) {
		synchronized(deliveryLock) {
			session.onMessage(message);
		}
	}

	private synchronized boolean isWaiting(PendingRequest request) {
		return waiting.contains(request);
	}

	/** Reports the request as failed to its listener. */
	private void fail(PendingRequest request, ImSession session) {
		synchronized(this) {
			waiting.removeElement(request);
		}
		session.pending.remove(request.message.requestId);
		if(request.listener != null) {
			synchronized(deliveryLock) {
				request.listener.showScreen(false, null, request.requestId);
			}
		}
	}

	/** Listens on each "sms://" push connection the suite declares, on a thread each. */
	private void listenSms() {
		String[] addresses;
		try {
			addresses = PushRegistry.listConnections(false);
		} catch(Throwable t) {
			return;
		}
		for(int i = 0; addresses != null && i < addresses.length; i++) {
			if(!addresses[i].startsWith("sms://"))
				continue;
			final String address = addresses[i];
			new Thread() {
				public void run() {
					receiveSms(address);
				}
			}.start();
		}
	}

	private void receiveSms(String address) {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(address);
			while(ui.transport == this) {
				Object message = connection.receive();
				ImSession session = ui.session;
				if(session != null)
					deliver(session, message);
			}
		} catch(Exception e) {
		} finally {
			try {
				if(connection != null)
					connection.close();
			} catch(IOException e) {
			}
		}
	}
}
