import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on this machine whose page "/" holds 25 links, "l1" to "l25", each to a page of
 * its own; open() shows it in a new tab of the running program, close() closes that tab.
 */
final class LinksPage {
	private static String base;

	/** The server's address, "http://127.0.0.1:port"; the server runs until the JVM ends. */
	static synchronized String base() throws Exception {
		if (base == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws java.io.IOException {
					String path = exchange.getRequestURI().getPath();
					StringBuilder html = new StringBuilder("<html><head><title>").append(path).append("</title></head><body>");
					for (int i = 1; path.equals("/") && i <= 25; i++) {
						html.append("<a href=\"l").append(i).append("\">Link ").append(i).append("</a><br>");
					}
					byte[] body = html.append("</body></html>").toString().getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
			});
			server.setExecutor(null);
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		return base;
	}

	/** A new tab from the strip's new-tab slot, showing the page of 25 links. */
	static void open() throws Exception {
		Emulator.start();
		final String url = base() + "/";
		Emulator.tapTab(LayerStack.stacks.length);
		MainCanvas.instance.currentPage.loadUrl(url, null, null);
		Emulator.waitFor("the links", new Emulator.Condition() {
			public boolean holds() {
				return url.equals(page().url) && page().links.size() == 25;
			}
		});
	}

	/** Waits until the tab shows the page at path, loaded. */
	static void waitFor(final String path) throws Exception {
		final String url = base() + path;
		Emulator.waitFor(path, new Emulator.Condition() {
			public boolean holds() {
				return url.equals(page().url) && MainCanvas.instance.currentPage.loadingContent == null;
			}
		});
	}

	static PageContent page() {
		return MainCanvas.instance.currentPage.currentContent;
	}

	/** Closes the tab open() opened and goes back to the first. */
	static void close() {
		LayerStack.removeCurrent(false);
		LayerStack.switchTo(0, false);
	}
}
