import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.Test;

/**
 * The rules the downloads rest on: the cookie jar's merge, the file name rules, the detail popup's
 * text split, a relative redirect resolved against the request, the task record read back, the
 * names of saved files, a range past the end of its file, resuming against a server that does not
 * resume, and the end of the page loader's stream.
 */
public class DownloadRulesTest {
	/** A later Set-Cookie replaces a cookie of the same name and keeps the others; a value may hold '='. */
	@Test
	public void cookiesMergeByName() {
		String host = "cookies.test";
		try {
			CookieJar.setCookie(host, "sid=c2Vzc2lvbg==; lang=en");
			CookieJar.setCookie(host, "lang=ru");
			assertEquals(new HashSet<String>(Arrays.asList("sid=c2Vzc2lvbg==", "lang=ru")), pairs(CookieJar.getCookie(host)));
			CookieJar.setCookie(host, "sid=bmV3; Domain=cookies.test; Secure; HttpOnly");
			assertEquals(new HashSet<String>(Arrays.asList("sid=bmV3", "lang=ru")), pairs(CookieJar.getCookie(host)));
			assertNull(CookieJar.getCookie("other.test"));
		} finally {
			CookieJar.cookies.remove(host);
		}
	}

	private static HashSet<String> pairs(String cookie) {
		return new HashSet<String>(Arrays.asList(cookie.split("; ")));
	}

	/** The name rules for a download's file: an empty rule between two is skipped, and an empty rule list changes nothing. */
	@Test
	public void emptyNameRulesAreSkipped() throws Exception {
		Emulator.start();
		boolean enabled = Core.primaryRulesForwardEnabled;
		String rules = Core.primaryRulesForward;
		try {
			Core.primaryRulesForwardEnabled = true;
			Core.primaryRulesForward = "a.txt/b.txt;;c.txt/d.txt";
			assertEquals("b.txt", Cp1251Text.applyReplacementRules("a.txt", true));
			Core.primaryRulesForward = "";
			assertEquals("a.txt", Cp1251Text.applyReplacementRules("a.txt", true));
		} finally {
			Core.primaryRulesForwardEnabled = enabled;
			Core.primaryRulesForward = rules;
		}
	}

	/** The detail popup's text split to a width narrower than a char still ends, with every char kept. */
	@Test(timeout = 20000)
	public void textSplitNarrowerThanAChar() throws Exception {
		Emulator.start();
		String[] lines = Cp1251Text.splitByWidth(0, "abc", 0, 0, -1);
		assertEquals("abc", String.join("", lines));
	}

	/** Location headers as DownloadTask resolves them against the address it asked for. */
	@Test
	public void relativeRedirectsResolve() {
		String request = "http://127.0.0.1:8080/go/a.bin";
		assertEquals("http://127.0.0.1:8080/files/a.bin", resolve(request, "../files/a.bin"));
		assertEquals("http://127.0.0.1:8080/x/y.bin?z=1", resolve(request, "/x/y.bin?z=1"));
		assertEquals("http://127.0.0.1:8080/go/b.bin", resolve(request, "b.bin"));
		assertEquals("http://other/p", resolve(request, "//other/p"));
		assertEquals("http://u:p@h/a/c", resolve("http://u:p@h/a/b", "c"));
		assertEquals("http://other#/p", resolve(request, "http://other#/p"));
	}

	private static String resolve(String base, String location) {
		return Url.buildString(new Url(new Url(base), location), true);
	}

	/** Every field of a task comes back from its record, longs past 32 bits too; null strings come back empty. */
	@Test
	public void taskRecordReadBack() throws Exception {
		DownloadTask task = new DownloadTask();
		task.url = "http://127.0.0.1/\u0436.bin";
		task.referer = "http://127.0.0.1/";
		task.fileName = "\u0436.bin";
		task.targetPath = "\u0436(1).bin";
		task.folder = "c/d/";
		task.rangeStart = 5000000000L;
		task.rangeStop = 6000000000L;
		task.resumable = true;
		task.flagBits = 3;
		task.resume = true;
		task.retryable = true;
		task.heldSince = 1234567890123L;
		task.elapsedMillis = 4000L;
		task.bytesDone = 5500000000L;
		task.totalSize = 7000000000L;
		task.status = 5;
		task.step = 34;
		task.scheduledStart = -1L;
		task.urlEncoding = 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TaskQueue.writeTask(new DataOutputStream(bytes), task);
		DownloadTask back = TaskQueue.readTask(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (short) 4);
		assertEquals(task.url, back.url);
		assertEquals(task.referer, back.referer);
		assertEquals("", back.cookies);
		assertEquals(task.fileName, back.fileName);
		assertEquals(task.targetPath, back.targetPath);
		assertEquals(task.folder, back.folder);
		assertEquals(task.rangeStart, back.rangeStart);
		assertEquals(task.rangeStop, back.rangeStop);
		assertTrue(back.resumable && back.resume && back.retryable && !back.uniqueName);
		assertEquals(3, back.flagBits);
		assertEquals(task.heldSince, back.heldSince);
		assertEquals(task.elapsedMillis, back.elapsedMillis);
		assertEquals(task.bytesDone, back.bytesDone);
		assertEquals(task.totalSize, back.totalSize);
		assertEquals(5, back.status);
		assertEquals(34, back.step);
		assertEquals(-1L, back.scheduledStart);
		assertEquals(1, back.urlEncoding);
		assertEquals(4, back.number);
	}

	/**
	 * A name already numbered is numbered on when it is taken: three downloads of "n(1).bin" give
	 * (1), (2) and (3); a number inside the name is kept, so "m(1)x.bin" taken gives "m(1)x(1).bin".
	 * A server's name without quotes, plain or encoded, ends at the header's next parameter and is
	 * cut to its base name, escaped separators too.
	 */
	@Test
	public void takenNamesAreNumberedOn() throws Exception {
		Emulator.start();
		DownloadServer server = new DownloadServer();
		server.add("n(1).bin", 5000);
		server.add("m(1)x.bin", 5000);
		try {
			DownloadJobTest.openList();
			String names = "";
			for (int i = 0; i < 8; i++) {
				server.disposition = i == 5 ? "attachment; filename=../x/d.bin; filename*=UTF-8''d.bin" : i == 6 ? "attachment; filename*=UTF-8''e.bin; size=5000"
						: i == 7 ? "attachment; filename=..%2Fg.bin" : null;
				DownloadTask task = DownloadJobTest.add(server.url(i < 3 ? "/files/n(1).bin" : "/files/m(1)x.bin"));
				DownloadJobTest.finish(task, 12);
				names += task.targetPath + " ";
			}
			assertEquals("n(1).bin n(2).bin n(3).bin m(1)x.bin m(1)x(1).bin d.bin e.bin g.bin ", names);
		} finally {
			DownloadJobTest.closeList();
			server.stop();
		}
	}

	/** A range past the end of the file it goes into keeps the file's bytes and fills the gap with zeros. */
	@Test
	public void rangePastTheEndOfItsFile() throws Exception {
		Emulator.start();
		DownloadServer server = new DownloadServer();
		byte[] data = server.add("r.bin", 3000);
		try {
			DownloadJobTest.openList();
			File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + Core.downloadDir + "r.bin");
			Files.write(file.toPath(), Arrays.copyOf(data, 500));
			TaskQueue.addTask(new String[] {server.url("/files/r.bin"), "", null, Core.downloadDir + "r.bin", "1", "false", "false", "1000-1999", "true", "0", "2"}, true, -1, false);
			DownloadJobTest.finish((DownloadTask) TaskQueue.tasks.lastElement(), 13);
			byte[] expected = Arrays.copyOf(data, 2000);
			Arrays.fill(expected, 500, 1000, (byte) 0);
			assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		} finally {
			DownloadJobTest.closeList();
			server.stop();
		}
	}

	/**
	 * A download stopped halfway and resumed against a server that ignores Range starts again from
	 * the first byte, in a new file that ends byte-equal.
	 */
	@Test
	public void resumeWithoutRangeSupport() throws Exception {
		Emulator.start();
		DownloadServer server = new DownloadServer();
		byte[] data = server.add("p.bin", 200000);
		try {
			DownloadJobTest.openList();
			final DownloadTask task = DownloadJobTest.add(server.url("/plain/slow/p.bin"));
			Emulator.waitFor("part of it", () -> task.bytesDone > 50000);
			Emulator.menu(String.valueOf(MainCanvas.TASK_TOGGLE));
			DownloadJobTest.finish(task, 5);
			File part = DownloadJobTest.file(task);
			long length = part.length();
			server.delay = 0;
			Emulator.menu(String.valueOf(MainCanvas.TASK_TOGGLE));
			DownloadJobTest.finish(task, 12);
			assertTrue(server.log.toString().contains("GET /plain/slow/p.bin bytes=" + length + "- "));
			assertFalse(part.equals(DownloadJobTest.file(task)));
			assertEquals(length, part.length());
			assertArrayEquals(data, DownloadJobTest.saved(task));
		} finally {
			DownloadJobTest.closeList();
			server.stop();
		}
	}

	/** The page loader's stream, read byte by byte, gives -1 after the body's last byte. */
	@Test
	public void loaderStreamEnds() throws Exception {
		Emulator.start();
		DownloadServer server = new DownloadServer();
		byte[] data = server.add("s.bin", 2);
		ChecksumInputStream in = new ChecksumInputStream();
		in.owner = new BrowserPage(1, null, 0, 0, true, false);
		try {
			in.owner.connection = (HttpConnection) Connector.open(server.url("/files/s.bin"));
			assertEquals(data[0] & 255, in.read());
			assertEquals(data[1] & 255, in.read());
			assertEquals(-1, in.read());
		} finally {
			in.close();
			server.stop();
		}
	}
}
