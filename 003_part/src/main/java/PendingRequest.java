/**
 * Holds one outgoing request together with the Navigator to notify, its request id and its secure
 * flag; retryCount, timestamp and attempts start at zero for callers to update.
 */
public final class PendingRequest {

    public NetRequest message;
    public Navigator listener;
    public int requestId;
    public short retryCount;
    public long timestamp;
    public int attempts;
    public boolean secure;

    public PendingRequest(NetRequest msg, Navigator listener, int requestId, boolean requestRetry, boolean secure) {
        this.retryCount = 0;
        this.timestamp = 0;
        this.attempts = 0;
        this.message = msg;
        this.listener = listener;
        this.requestId = requestId;
        this.secure = secure;

    }
}
