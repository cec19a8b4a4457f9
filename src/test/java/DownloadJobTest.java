import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * As a user does it against an HTTP server on this machine: a link of a page is downloaded
 * from its menu, another URL is added from the download list's download menu; the first comes
 * through a redirect that sets a cookie, the second needs that cookie, one is stopped halfway and resumed with a Range
 * request, and all are byte-equal to the server's in the download folder; a 404 shows as an error
 * in the list and in its properties. After a restart the queue is back.
 */
public class DownloadJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadsFromTheMenus() throws Exception {
		Emulator.start();
		DownloadServer server = new DownloadServer();
		byte[] a = server.add("a.bin", 40000);
		byte[] b = server.add("b.bin", 30000);
		byte[] big = server.add("big.bin", 300000);
		server.files.put("links.html", ("<html><head><title>Files</title></head><body><a href=\"/go/a.bin\">a</a></body></html>").getBytes("UTF-8"));
		Emulator.tapTab(LayerStack.stacks.length);
		try {
			// A link's download entry in its menu (main menu, page, link) queues its address.
			final BrowserPage page = MainCanvas.instance.currentPage;
			page.loadUrl(server.url("/files/links.html"), null, null);
			Emulator.waitFor("the page", () -> page.loadingContent == null && page.currentContent.links.size() == 1);
			Emulator.key(Emulator.DOWN);
			Emulator.menu("menu:41476", "menu:41490", String.valueOf(MainCanvas.DOWNLOAD_LINK));
			Emulator.waitFor("the task", () -> TaskQueue.tasks != null && TaskQueue.tasks.size() == 1);
			assertTrue(MainCanvas.showsDownloads(MainCanvas.instance.currentPage));
			DownloadTask redirected = (DownloadTask) TaskQueue.tasks.elementAt(0);
			assertEquals(server.url("/files/links.html"), redirected.referer);
			finish(redirected, 12);
			assertArrayEquals(a, saved(redirected));
			DownloadTask cookie = add(server.url("/private/b.bin"));
			finish(cookie, 12);
			assertArrayEquals(b, saved(cookie));

			final DownloadTask slow = add(server.url("/slow/big.bin"));
			Emulator.waitFor("half of it", () -> slow.bytesDone > 100000);
			Emulator.menu(String.valueOf(MainCanvas.TASK_TOGGLE));
			finish(slow, 5);
			long part = file(slow).length();
			assertTrue(part < big.length);
			server.delay = 0;
			Emulator.menu(String.valueOf(MainCanvas.TASK_TOGGLE));
			finish(slow, 12);
			assertArrayEquals(big, saved(slow));
			assertTrue(server.log.toString(), server.log.toString().contains("GET /slow/big.bin bytes=" + part + "- "));

			DownloadTask missing = add(server.url("/files/none.bin"));
			finish(missing, 4);
			assertTrue(errorColourShown());
			Emulator.menu("dialog:" + MainCanvas.TASK_PROPERTIES);
			final BrowserPage list = MainCanvas.instance.currentPage;
			Emulator.waitFor("the properties", () -> MainCanvas.showsProperties(list) && new String(list.charBuffer).contains("404"));
			// The error comes up as a message too; a key closes it, then back shows the list again.
			Emulator.waitFor("the message", () -> MainCanvas.panelSize() > 0);
			Emulator.key(Emulator.SOFT_RIGHT);
			Emulator.key(Emulator.SOFT_RIGHT);
			assertTrue(MainCanvas.showsDownloads(MainCanvas.instance.currentPage));
		} finally {
			closeList();
			LayerStack.removeCurrent(false);
			LayerStack.switchTo(0, false);
			server.stop();
		}
	}

	@Test
	public void queueIsBackAfterARestart() throws Exception {
		File home = folder.newFolder();
		Emulator.runInNewProgram(DownloadJobTest.class, "downloadAndExit", home);
		Emulator.runInNewProgram(DownloadJobTest.class, "queueIsBack", home);
	}

	/** The empty list selects no row; a panel without an owner paints on the page shown. */
	@Test
	public void emptyListSelectsNoRowAndPanelWithoutOwnerPaints() throws Exception {
		Emulator.start();
		openList();
		try {
			assertEquals(0, TaskQueue.tasks.size());
			assertEquals(-1, TaskQueue.navigator.selected);
			new ListPanel(null).paintRows(javax.microedition.lcdui.Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics());
		} finally {
			Emulator.key(Emulator.SOFT_RIGHT);
		}
	}

	static void downloadAndExit() throws Exception {
		DownloadServer server = new DownloadServer();
		byte[] a = server.add("a.bin", 20000);
		openList();
		DownloadTask task = add(server.url("/files/a.bin"));
		finish(task, 12);
		assertArrayEquals(a, saved(task));
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.menu("overlay:" + MainCanvas.EXIT);
		Emulator.waitFor("the end", () -> !Bootstrap.running);
	}

	static void queueIsBack() throws Exception {
		openList();
		assertEquals(1, TaskQueue.tasks.size());
		DownloadTask task = (DownloadTask) TaskQueue.tasks.elementAt(0);
		assertTrue(task.url, task.url.endsWith("/files/a.bin"));
		assertEquals("a.bin", task.targetPath);
		assertEquals(12, task.status);
		assertEquals(20000L, task.getBytesDone());
		assertEquals(20000L, file(task).length());
	}

	/** The main menu's go-to submenu lists the downloads. */
	static void openList() throws Exception {
		Emulator.menu("menu:41472", String.valueOf(MainCanvas.DOWNLOADS));
		assertTrue(MainCanvas.showsDownloads(MainCanvas.instance.currentPage));
	}

	/** The list's menu removes every task (their files are deleted first); back closes the list. */
	static void closeList() throws Exception {
		BrowserPage page = MainCanvas.instance.currentPage;
		for (int i = 0; TaskQueue.tasks != null && i < TaskQueue.tasks.size(); i++) {
			file((DownloadTask) TaskQueue.tasks.elementAt(i)).delete();
		}
		if (MainCanvas.showsDownloads(page)) {
			Emulator.menu("dialog:" + MainCanvas.TASKS_REMOVE);
			Emulator.key(Emulator.SOFT_RIGHT);
		}
		CookieJar.clearCookies();
	}

	/** Select on the list opens the download menu; its add entry asks for the address. */
	static DownloadTask add(String url) throws Exception {
		final int count = TaskQueue.tasks.size();
		Emulator.key(Emulator.FIRE);
		Emulator.pick(String.valueOf(MainCanvas.DOWNLOAD_ADD));
		Emulator.answer(url);
		Emulator.waitFor("the new task", () -> TaskQueue.tasks.size() == count + 1);
		return (DownloadTask) TaskQueue.tasks.lastElement();
	}

	static void finish(final DownloadTask task, final int status) throws Exception {
		Emulator.waitFor("status " + status, () -> task.status == status && !task.isRunning() && !task.pending);
		Emulator.settle();
	}

	/** The task's file in the download folder of the emulated phone's file system. */
	static File file(DownloadTask task) {
		return new File(System.getProperty("user.home"), ".microemulator/filesystem/" + Core.downloadDir + task.targetPath);
	}

	static byte[] saved(DownloadTask task) throws Exception {
		assertEquals(Core.downloadDir, task.folder);
		return Files.readAllBytes(file(task).toPath());
	}

	/** The list paints the selected task's row and details in the error colour. */
	static boolean errorColourShown() {
		int[] rgb = Emulator.screen();
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == (ImageUtils.palette[54] & 0xFFFFFF)) {
				n++;
			}
		}
		return n > 20;
	}
}
