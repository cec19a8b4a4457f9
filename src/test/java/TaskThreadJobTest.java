import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Each background page task started by the action that implies it, against an HTTP server
 * on this machine: the page reloaded from its menu, the other tabs closed from the tabs menu (the
 * marked one stays), the bookmarks' titles fetched through server:gettitle, the settings exported
 * and imported again from the settings menu, and a file uploaded where a page asks for one.
 */
public class TaskThreadJobTest {
	private final Map<String, byte[]> posts = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private int count;

	@Test
	public void tasksStartedByTheirActions() throws Exception {
		Emulator.start();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				String title = path.equals("/count") ? "n" + ++count : path.substring(1);
				String body = "<html><head><title>" + title + "</title></head><body>";
				if ("POST".equals(exchange.getRequestMethod())) {
					posts.put(path, Emulator.readAll(exchange.getRequestBody()));
				} else if (path.equals("/form")) {
					body += "<a href=\"server:upload?u=" + base + "/up&e=" + base + "/status\">Upload</a>";
				}
				byte[] data = (body + "</body></html>").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
				exchange.close();
			}
		});
		server.start();
		int start = LayerStack.currentIndex;
		BrowserPage page = MainCanvas.instance.currentPage;
		Vector bookmarks = (Vector) Core.bookmarks.entries.clone();
		File settings = BookmarkSteps.file("settings.txt");
		File upload = BookmarkSteps.file("up.bin");
		int order = Core.historyOrder;
		try {
			// Reload: the page menu's entry loads the page again.
			load(page, base + "/count", "n1");
			Emulator.menu("menu:41475", String.valueOf(MainCanvas.RELOAD));
			waitForTitle(page, "n2");

			// Closing the other tabs: the marked tab and the current one stay.
			Emulator.tapTab(LayerStack.stacks.length);
			BrowserPage marked = LayerStack.getLayerHead(LayerStack.currentIndex);
			LayerStack.toggleMarked(LayerStack.currentIndex);
			Emulator.tapTab(LayerStack.stacks.length);
			int tabs = LayerStack.stacks.length;
			Emulator.tapTab(start);
			Emulator.tapTab(start);
			Emulator.pick(String.valueOf(MainCanvas.CLOSE_OTHERS));
			Emulator.waitFor("the tabs closed", () -> LayerStack.switchThread == null && LayerStack.stacks.length == tabs - 1);
			assertTrue(LayerStack.isMarked(LayerStack.stacks.length - 1));
			assertEquals(marked, LayerStack.getLayerHead(LayerStack.stacks.length - 1));
			marked.marked = false;
			LayerStack.switchTo(LayerStack.stacks.length - 1, false);
			LayerStack.removeCurrent(false);
			LayerStack.switchTo(start, false);

			// Titles: each bookmark gets the title of its page; a folder and an unreachable address keep theirs.
			Object[] first = {base + "/First", "1", null, new Integer(10), null, null, null, null, null, "/"};
			Object[] second = {base + "/Second", "2", null, new Integer(10), null, null, null, null, null, "/"};
			Object[] gone = {"http://127.0.0.1:1/x", "3", null, new Integer(10), null, null, null, null, null, "/"};
			Core.bookmarks.entries.addElement(first);
			Core.bookmarks.entries.addElement(second);
			Core.bookmarks.entries.addElement(gone);
			MainCanvas.executeCommand(MainCanvas.UPDATE_TITLES);
			Emulator.waitFor("the titles", () -> PageHandler.fetchingTitles);
			Emulator.waitFor("the titles", () -> !PageHandler.fetchingTitles);
			assertEquals("First", first[1]);
			assertEquals("Second", second[1]);
			assertEquals("3", gone[1]);

			// Settings: exported to a file, changed there, imported: the task reads them back.
			Emulator.menu("menu:41473", "menu:41728", String.valueOf(MainCanvas.EXPORT_SETTINGS));
			Emulator.answer("c/settings.txt");
			String text = new String(Files.readAllBytes(settings.toPath()), "UTF-8");
			assertTrue(text.contains("historyOrder=" + order + "\n"));
			Files.write(settings.toPath(), text.replace("historyOrder=" + order + "\n", "historyOrder=" + (order + 1) + "\n").getBytes("UTF-8"));
			Emulator.key(Emulator.FIRE);
			importSettings("c/settings.txt");
			assertEquals(order + 1, Core.historyOrder);
			assertEquals(String.valueOf(order + 1), Core.readSettings().get("historyOrder"));

			// Upload: the page's link asks for a file; it is posted, then the endpoint is told.
			byte[] data = new byte[3000];
			new java.util.Random(3).nextBytes(data);
			Files.write(upload.toPath(), data);
			load(page, base + "/form", "form");
			Emulator.key(Emulator.DOWN);
			Emulator.key(Emulator.FIRE);
			Emulator.answer("c/up.bin");
			Emulator.waitFor("the upload", () -> posts.containsKey("/status"));
			assertArrayEquals(data, posts.get("/up"));
			assertEquals("s=1&u=up.bin", new String(posts.get("/status"), "ISO-8859-1"));
			posts.clear();
			Emulator.key(Emulator.FIRE);
			Emulator.display().commandAction(MainCanvas.commands[MainCanvas.BACK], Emulator.display().getCurrent());
			Emulator.waitFor("no upload", () -> posts.containsKey("/status"));
			assertFalse(posts.containsKey("/up"));
			assertEquals("s=0", new String(posts.get("/status"), "ISO-8859-1"));
		} finally {
			Core.bookmarks.entries.removeAllElements();
			for (int i = 0; i < bookmarks.size(); i++) {
				Core.bookmarks.entries.addElement(bookmarks.elementAt(i));
			}
			Core.historyOrder = order;
			Core.saveSettings();
			settings.delete();
			upload.delete();
			page.showInternal(8201);
			server.stop(0);
		}
	}

	private static void load(final BrowserPage page, String url, final String title) throws Exception {
		page.loadUrl(url, null, null);
		waitForTitle(page, title);
	}

	private static void waitForTitle(final BrowserPage page, final String title) throws Exception {
		Emulator.waitFor(title, () -> page.loadingContent == null && title.equals(page.currentContent.titleText));
	}

	/** Imports the settings file from the settings menu and waits until the task that reloads them has ended. */
	static void importSettings(String path) throws Exception {
		Emulator.menu("menu:41473", "menu:41728", String.valueOf(MainCanvas.IMPORT_SETTINGS));
		Emulator.answer(path);
		Emulator.waitFor("the settings", () -> !Core.busy && MainCanvas.panelSize() > 0);
		Emulator.key(Emulator.FIRE);
	}
}
