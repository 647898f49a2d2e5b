/**
 * A configured download server (JAD server.n.name / server.n.url).
 */
public class ServerEntry {
	public String name;
	public String url;

	public ServerEntry(String name, String url) {
		this.name = name;
		this.url = url;
	}
}
