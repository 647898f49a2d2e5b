package unnamed;

/**
 * A record store failure, carrying the RMS exception's message.
 */
public final class StoreException extends Exception {

    public StoreException(String message) {
        super(message);
    }
}
