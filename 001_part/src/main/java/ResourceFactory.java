/*
 * Supplies the runtime's connections and scanners. Connection requests become HttpConnection
 * objects, and createScanner returns a VideoScanner under low memory and a TextScanner otherwise.
 * Construction also disables SkipInputStream.
 */
import java.util.Hashtable;

public final class ResourceFactory extends BaseFactory {
	public ResourceFactory(AppService aRuntime) {
		super(aRuntime);
		
		SkipInputStream.setEnabled(false);
	}

	public final DataTask createConnection(String url,
			String postData, Hashtable headers, boolean useQueue) {
		return new HttpConnection(url, postData, headers, useQueue);
	}
	
	public final DataTask createConnection(String url,
			String postData, Hashtable headers) {
		return new HttpConnection(url, postData, headers);
	}

	public final FileNameGenerator createScanner() {
		if (isLowMemory()) {
			return new VideoScanner();
		} else {
			return new TextScanner();
		}
	}

}
