/**
 * Progress sink: FileTransfer sets totals and progress, advances, sets status text, then calls
 * refresh.
 */
public interface ProgressListener {
	public long getTotal();

	public void setStatus(String status, String message);

	public void setIndeterminate(boolean b);

	public void advance(int value);

	public void setTotal(long value);

	public String getMessage();

	public void refresh();

	public boolean isCancelled();

	public void setProgress(long value);
}
