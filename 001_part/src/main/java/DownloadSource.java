/**
 * A partly downloaded file.
 */
public interface DownloadSource {
	int getSize();
}
