import java.io.IOException;
import java.io.InputStream;

/**
 * Bundled resources (or files) as bytes, and the icon that stands for a command label.
 */
public final class Resources {
	/**
	 * The whole resource, or else the whole file at that path of the phone's file system (how
	 * ImageUtils.loadImageWithFallback gets the bytes of an image the platform cannot decode); an
	 * IOException when neither is there.
	 */
	public static byte[] loadBytes(String name) throws IOException {
		InputStream in=Core.openResource(name);
		FileConnection2 file=null;
		try {
			if(in==null) {
				file=(FileConnection2)FileManager.openFile(null, name, 1);
				in=file.openInputStream();
			}
			return new MemoryStream(in, false, false).getBuffer();
		} finally {
			Core.closeQuietly(in);
			Core.closeQuietly(file);
		}
	}

	/**
	 * The index in MainCanvas.icons of the icon for a label: the icon of the label's key. The only
	 * caller passes false for menu.
	 */
	public static int iconIndex(String label, boolean menu) {
		return Core.iconForKey(Core.keyCode(label));
	}
}
