import java.io.IOException;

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
		return Cp1251Text.endsWithAny(AUDIO, Cp1251Text.toLowerCyrillicString(name));
	}

	public static boolean isVideo(String name) {
		return Cp1251Text.endsWithAny(VIDEO, Cp1251Text.toLowerCyrillicString(name));
	}

	/**
	 * The bytes of a .jts file, a raw ToneControl sequence.
	 */
	public static byte[] readToneSequence(String path) throws IOException {
		return Resources.loadBytes(path);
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
