/**
 * Marks the object a page is loaded for; the connection manager is handed it with each request.
 */
public interface PageOwner {
}
