import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Requests a page handler sends: form posts to its endpoint, and the load of an address into a
 * page.
 */
public final class Net {
	/**
	 * Posts a form body to an address; true on a 2xx answer. The first argument names the request
	 * (its text is hidden).
	 */
	public boolean post(String request, String address, String body) {
		HttpConnection connection = null;
		OutputStream out = null;
		try {
			connection = Core.openConnection(address, (byte) 0);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] data = Cp1251Text.nullToEmpty(body).getBytes("ISO-8859-1");
			connection.setRequestProperty("Content-Length", String.valueOf(data.length));
			out = connection.openOutputStream();
			out.write(data);
			out.close();
			out = null;
			int code = connection.getResponseCode();
			return code >= 200 && code < 300;
		} catch (Exception e) {
			return false;
		} finally {
			Core.closeQuietly(out);
			Core.closeQuietly(connection);
		}
	}

	/** Loads the address into the page on behalf of the task; false without a page or address. */
	public static boolean loadPage(BrowserPage page, String url, TaskThread task) {
		if (page == null || Cp1251Text.isEmpty(url)) {
			return false;
		}
		page.loadUrl(url, page.currentContent == null ? null : page.currentContent.url, null);
		return true;
	}
}
