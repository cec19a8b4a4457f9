/**
 * The progress of the file operation now running (archive load, save, copy), or null.
 */
public final class ProgressState {
	public static ProgressListener listener;
}
