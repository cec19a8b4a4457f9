import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings as they are stored, read back by group; the look-up of an address among the
 * bookmarks; local files opened in a page and uploaded.
 */
public final class Storage {
	/** Look-ups are off. */
	public static boolean disabled;
	/** The bookmark found by the last look-up, or null. */
	public static Object[] lastLookup;

	public static Hashtable readAllSettings() {
		return Core.readSettings();
	}

	public static Hashtable readHistorySettings() {
		return group(1);
	}

	public static Hashtable readCookieSettings() {
		return group(2);
	}

	/** Every stored setting that is neither a history nor a cookie setting. */
	public static Hashtable readGeneralSettings() {
		return group(0);
	}

	/** The stored settings of a group: 1 history, 2 cookie, 0 every other one. */
	private static Hashtable group(int kind) {
		Hashtable all = Core.readSettings();
		Hashtable table = new Hashtable();
		for (Enumeration e = all.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			int nameKind = name.indexOf("istory") >= 0 ? 1 : name.indexOf("ookie") >= 0 ? 2 : 0;
			if (nameKind == kind) {
				table.put(name, all.get(name));
			}
		}
		return table;
	}

	/** The bookmark whose address is url, or null. */
	public static Object[] lookup(String url) {
		Vector entries = Core.bookmarks.entries;
		for (int i = 0; entries != null && i < entries.size(); i++) {
			Object[] entry = (Object[]) entries.elementAt(i);
			if (entry != null && url.equals(entry[0])) {
				return entry;
			}
		}
		return null;
	}

	/** Shows a local file's text in the page shown. */
	public static void handleFile(String url) {
		BrowserPage page = MainCanvas.instance.currentPage;
		FileConnection2 file = null;
		InputStream in = null;
		try {
			file = FileManager.open(url, 1);
			in = file.openInputStream();
			String text = new String(new MemoryStream(in, false, false).getBuffer(), "UTF-8");
			if (page != null) {
				page.setTitle(Cp1251Text.lastSegment(url), url, text);
			}
		} catch (Exception e) {
			MainCanvas.showMessage(e.toString());
		} finally {
			Core.closeQuietly(in);
			Core.closeQuietly(file);
		}
	}

	/** Posts a local file's bytes to the address target with the client; true on success. */
	public static boolean upload(Net client, String url, String target) {
		FileConnection2 file = null;
		InputStream in = null;
		try {
			file = FileManager.open(url, 1);
			in = file.openInputStream();
			return client.post(null, target, new String(new MemoryStream(in, false, false).getBuffer(), "ISO-8859-1"));
		} catch (Exception e) {
			return false;
		} finally {
			Core.closeQuietly(in);
			Core.closeQuietly(file);
		}
	}
}
