import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The media side of the file browser: which files are sounds or videos (the extensions PlayerCanvas
 * knows a content type for), tone sequence files, and the viewer and player in use.
 */
public class MediaFiles {
	private static final String[] AUDIO = {".wav", ".wave", ".mp3", ".mid", ".midi", ".kar", ".amr", ".mmf", ".imy",
			".bas", ".m4a", ".aac", ".jts", ".wma"};
	private static final String[] VIDEO = {".3gp", ".mpg", ".mpeg", ".mp4", ".wmv"};

	/**
	 * The image viewer on show, if any.
	 */
	public static PlayerCanvas viewer;
	/**
	 * True while an interactive player runs.
	 */
	public static boolean playing;

	public static boolean isAudio(String name) {
		return endsWithAny(name, AUDIO);
	}

	public static boolean isVideo(String name) {
		return endsWithAny(name, VIDEO);
	}

	private static boolean endsWithAny(String name, String[] extensions) {
		String lower = Cp1251Text.toLowerCyrillicString(name);
		for (int i = 0; i < extensions.length; i++) {
			if (lower.endsWith(extensions[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The bytes of a .jts file, a raw ToneControl sequence.
	 */
	public static byte[] readToneSequence(String path) throws IOException {
		FileConnection2 file = null;
		InputStream stream = null;
		try {
			file = (FileConnection2) FileManager.openFile(null, path, 1);
			stream = file.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			Core.closeQuietly(stream);
			Core.closeQuietly(file);
		}
	}

	public static void setPlaying(boolean value) {
		playing = value;
	}

	/** The viewer is gone: the canvas gets back the soft keys of its page, which the viewer took. */
	public static void closeViewer() {
		viewer = null;
		MainCanvas.instance.resetMenu();
	}
}
