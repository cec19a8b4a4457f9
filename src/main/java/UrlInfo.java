import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

/**
 * An item the menus work on (the focused link of the page shown, as Core.currentItem gives it, or
 * a document's own address and title), and what the page loads learned about addresses.
 */
public final class UrlInfo {
	/** The focused item of the page shown, or null. */
	public static UrlInfo current;
	/** Items with other than http addresses may be acted on. */
	public static boolean allowEdit;
	/** Address to {Long size, Boolean certificate seen}, for the addresses fetched. */
	private static final Hashtable fetched = new Hashtable();

	public final String url;
	public final String title;
	private final int type;

	public UrlInfo(String url, String title, int type) {
		this.url = url;
		this.title = title;
		this.type = type;
	}

	/** The file name at the end of the address, "" when there is none. */
	public String getFileName() {
		return Cp1251Text.lastSegment(Url.stripQuery(Cp1251Text.nullToEmpty(url)));
	}

	/** The kind of item: 1 a link, 0 anything else. */
	public int getType() {
		return type;
	}

	public static boolean isHttp(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean isSecure(String url) {
		return url != null && url.startsWith("https://");
	}

	/** A secure address whose server showed a certificate when it was fetched. */
	public static boolean hasCertificate(String url) {
		Object[] info = (Object[]) fetched.get(Cp1251Text.nullToEmpty(url));
		return info != null && ((Boolean) info[1]).booleanValue();
	}

	/** The length the server gave for the address, -1 when unknown. */
	public static long getSize(String url) {
		Object[] info = (Object[]) fetched.get(Cp1251Text.nullToEmpty(url));
		return info == null ? -1L : ((Long) info[0]).longValue();
	}

	/**
	 * The kind of the current item's address: 1 http, 2 https, 3 an internal address, 4 a local
	 * file, 5 a file inside an archive; 0 without an item.
	 */
	public static int getMode() {
		String url = current == null ? null : current.url;
		if (url == null) {
			return 0;
		}
		String lower = url.toLowerCase();
		if (lower.startsWith("file:")) {
			return lower.indexOf(".zip/") >= 0 ? 5 : 4;
		}
		return isSecure(lower) ? 2 : isHttp(lower) ? 1 : 3;
	}

	static void record(String url, HttpConnection connection) {
		boolean certificate = false;
		if (connection instanceof HttpsConnection) {
			try {
				certificate = ((HttpsConnection) connection).getSecurityInfo().getServerCertificate() != null;
			} catch (Exception e) {
			}
		}
		fetched.put(url, new Object[]{new Long(connection.getLength()), new Boolean(certificate)});
	}
}
