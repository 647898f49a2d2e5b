/**
 * Progress sink of a long library operation.
 */
public interface ProgressTask {
	void setProgress(int done, int total);
}
