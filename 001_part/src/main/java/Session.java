/**
 * A download or preview session shown by a DownloadPage.
 */
public interface Session {
	boolean canContinue();
}
