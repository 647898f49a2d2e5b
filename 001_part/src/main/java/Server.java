/**
 * A download server offered to the user; choosing it starts a download from its URL.
 */
public class Server extends DownloadRequest {
	public final String name;

	public Server(String name, boolean secure, String url) {
		super(name, secure, url);
		this.name = name;
	}
}
