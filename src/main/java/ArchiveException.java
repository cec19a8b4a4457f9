import java.io.IOException;

/**
 * A malformed archive. It is an IOException, so ZipFileArchive.loadEntries falls back to the
 * local headers when the central directory gives one.
 */
public class ArchiveException extends IOException {
	public ArchiveException(String message) {
		super(message);
	}
}
