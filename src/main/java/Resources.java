import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bundled resources as bytes, and the icon that stands for a command label.
 */
public final class Resources {
	/**
	 * The whole resource, or null when there is none.
	 */
	public static byte[] loadBytes(String name) throws IOException {
		InputStream in=Core.openResource(name);
		if(in==null) return null;
		try {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			byte[] buf=new byte[4096];
			int n;
			while((n=in.read(buf))>0) bytes.write(buf, 0, n);
			return bytes.toByteArray();
		} finally {
			Core.closeQuietly(in);
		}
	}

	/**
	 * The index in MainCanvas.icons of the icon for a label, as BrowserMenu picks it for its grid:
	 * 87 for a submenu, otherwise the icon of the label's key.
	 */
	public static int iconIndex(String label, boolean menu) {
		return menu?87:Core.iconForKey(Core.keyCode(label));
	}
}
