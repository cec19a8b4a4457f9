import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A zip made by the system's zip tool opens in the file browser as a folder, its stored and
 * deflated entries read back equal, and an entry deleted from the menu leaves an archive that
 * unzip -t passes with nothing of the entry left; folders inside an archive; a damaged entry.
 */
public class ZipArchiveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** stored.bin (20000 random bytes) stored with zip -0, text.txt deflated with zip -9, as t.zip in dir. */
	static void makeZip(File dir) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 4000; i++) sb.append("line ").append(i).append(" of a text entry\n");
		byte[] random = new byte[20000];
		new java.util.Random(7).nextBytes(random);
		Files.write(new File(dir, "text.txt").toPath(), sb.toString().getBytes("UTF-8"));
		Files.write(new File(dir, "stored.bin").toPath(), random);
		run(dir, "zip", "-q", "-0", "t.zip", "stored.bin");
		run(dir, "zip", "-q", "-9", "t.zip", "text.txt");
	}

	static void run(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(Emulator.readAll(p.getInputStream()));
		assertEquals(String.join(" ", command) + ": " + out, 0, p.waitFor());
	}

	/** A folder d holding a.txt, zipped as zip (with -D, no entry of its own for d) in a new folder of root e. */
	static File zipFolder(String name, String zip, boolean withoutFolderEntries) throws Exception {
		File dir = FileBrowsing.folder(name);
		new File(dir, "d").mkdir();
		Files.write(new File(dir, "d/a.txt").toPath(), "a text".getBytes());
		run(dir, "zip", "-q", withoutFolderEntries ? "-rD" : "-r", zip, "d");
		return dir;
	}

	/** An entry read as the viewer and the player read files, through FileManager. */
	private static byte[] read(String path) throws IOException {
		FileConnection2 file = (FileConnection2) FileManager.openFile(null, path, 1);
		try {
			return Emulator.readAll(file.openInputStream());
		} finally {
			file.close();
		}
	}

	private static int littleEndian(byte[] b, int at, int bytes) {
		int v = 0;
		for (int i = bytes - 1; i >= 0; i--) v = v << 8 | b[at + i] & 0xFF;
		return v;
	}

	@Test
	public void zipOpensAsAFolderAndAnEntryIsDeleted() throws Exception {
		File dir = FileBrowsing.folder("zips");
		makeZip(dir);
		Files.write(new File(dir, "x.txt").toPath(), "the last entry".getBytes());
		run(dir, "zip", "-q", "t.zip", "x.txt");
		byte[] stored = Files.readAllBytes(new File(dir, "stored.bin").toPath());
		try {
			FileBrowsing.open("e", "zips", "t.zip");
			assertEquals("[stored.bin, text.txt, x.txt]", FileBrowsing.rows());
			assertArrayEquals(stored, read("e/zips/t.zip/stored.bin"));
			assertArrayEquals(Files.readAllBytes(new File(dir, "text.txt").toPath()), read("e/zips/t.zip/text.txt"));
			// the tail after it is short: the file is rewritten in place where the file API allows it
			FileBrowsing.focus("text.txt");
			FileBrowsing.command(FileBrowser.DELETE, null);
			assertEquals("[stored.bin, x.txt]", FileBrowsing.rows());
		} finally {
			FileBrowsing.close();
		}
		run(dir, "unzip", "-t", "t.zip");
		byte[] zip = Files.readAllBytes(new File(dir, "t.zip").toPath());
		// x.txt's record follows stored.bin's (the local extra fields are longer than the central ones)
		assertEquals("x.txt", new String(zip, 30 + littleEndian(zip, 26, 2) + littleEndian(zip, 28, 2) + stored.length + 30, 5));
	}

	/** A folder (zip -r writes its own entry) renamed and deleted in an archive leaves nothing of it behind. */
	@Test
	public void folderInAnArchiveIsRenamedAndDeleted() throws Exception {
		File dir = zipFolder("zipdir", "r.zip", false);
		try {
			FileBrowsing.open("e", "zipdir", "r.zip");
			FileBrowsing.focus("d");
			FileBrowsing.command(FileBrowser.RENAME, "d2");
			assertEquals("[d2/]", FileBrowsing.rows());
			ZipFile check = new ZipFile(new File(dir, "r.zip"));
			assertEquals("a text", new String(Emulator.readAll(check.getInputStream(check.getEntry("d2/a.txt")))));
			check.close();
			FileBrowsing.command(FileBrowser.DELETE, null);
			assertEquals("[]", FileBrowsing.rows());
		} finally {
			FileBrowsing.close();
		}
		// only the end record is left
		assertEquals(22, new File(dir, "r.zip").length());
	}

	/** The archive as the program mounts it, over a memory file instead of a file connection. */
	private static ZipFileArchive mount(byte[] zip) throws IOException {
		MemoryFileConnection file = new MemoryFileConnection("t.zip", zip.length, 0);
		OutputStream out = file.openOutputStream();
		out.write(zip);
		out.close();
		ZipFileArchive archive = new ZipFileArchive();
		archive.archiveFile = file;
		archive.sourceStream = new ConnectionInputStream(file);
		archive.directoryTree = new Hashtable();
		archive.upToDate = true;
		return archive;
	}

	@Test
	public void damagedDeflatedEntryFailsToRead() throws Exception {
		File dir = folder.newFolder();
		makeZip(dir);
		byte[] zip = Files.readAllBytes(new File(dir, "t.zip").toPath());
		ZipFileArchive archive = mount(zip);
		ZipFileEntry entry = (ZipFileEntry) archive.findItem("text.txt");
		// the first byte of the deflate data: final block of the reserved type 3
		int data = entry.offset + 30 + "text.txt".length() + (zip[entry.offset + 28] & 0xFF) + ((zip[entry.offset + 29] & 0xFF) << 8);
		zip[data] = (byte) 0xFF;
		archive = mount(zip);
		try {
			Emulator.readAll(archive.openStream(archive.findItem("text.txt")));
			fail("damaged data read without an error");
		} catch (IOException expected) {
		}
	}

	/** The archive read from a file whose stream gives at most 1000 bytes a read lists and reads the same. */
	@Test
	public void zipReadInPiecesIsTheSame() throws Exception {
		File dir = folder.newFolder();
		makeZip(dir);
		ZipFileArchive archive = mount(Files.readAllBytes(new File(dir, "t.zip").toPath()));
		FileConnection2 file = archive.archiveFile;
		archive.sourceStream = new ConnectionInputStream((FileConnection2) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { FileConnection2.class }, (proxy, method, args) -> {
			Object result = method.invoke(file, args);
			return !method.getName().equals("openInputStream") ? result : new FilterInputStream((InputStream) result) {
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 1000));
				}
			};
		}));
		assertArrayEquals(Files.readAllBytes(new File(dir, "stored.bin").toPath()), Emulator.readAll(archive.openStream(archive.findItem("stored.bin"))));
		assertArrayEquals(Files.readAllBytes(new File(dir, "text.txt").toPath()), Emulator.readAll(archive.openStream(archive.findItem("text.txt"))));
	}

	/** The streams under the archive: signature search, an empty last string, a padded window. */
	@Test
	public void zipStreamsKeepToTheirData() throws Exception {
		byte[] end = { 80, 75, 5, 6 };
		assertEquals(2, new MemoryStream("xPPK\5\6".getBytes()).findSignature(end, 0, 4, 0, -1, null));
		assertEquals(-1, new MemoryStream("xyPK\5".getBytes()).findSignature(end, 0, 4, 0, -1, null));
		// one begun before the limit (an end record with a short comment) is read to its end
		assertEquals(1, new MemoryStream("xPK\5\6".getBytes()).findSignature(end, 0, 4, 0, 3, null));
		assertEquals("", new PagedDataInput(new MemoryStream(new byte[2])).readUTF());
		byte[] b = new byte[8];
		// a window before the end of its source, and one that runs to the end: the data, then one zero
		BoundedInputStream window = new BoundedInputStream(new MemoryStream("abcdef".getBytes()), 1, 3);
		window.enablePadding();
		assertEquals(4, window.read(b, 0, 8));
		assertEquals("bcd\0", new String(b, 0, 4));
		assertEquals(-1, window.read(b, 0, 8));
		assertEquals(3, window.getPosition());
		window = new BoundedInputStream(new MemoryStream("abc".getBytes()), 1, -1);
		window.enablePadding();
		assertEquals(2, window.read(b, 0, 2));
		assertEquals(1, window.read(b, 2, 6));
		assertEquals("bc\0", new String(b, 0, 3));
	}

	/** A folder that has no entry of its own in the archive (zip -D) is deleted with its file. */
	@Test
	public void folderWithoutItsOwnEntryIsDeleted() throws Exception {
		File dir = zipFolder("zipnodir", "n.zip", true);
		try {
			FileBrowsing.open("e", "zipnodir", "n.zip");
			FileBrowsing.focus("d");
			FileBrowsing.command(FileBrowser.DELETE, null);
			assertNull(Emulator.message());
			assertEquals("[]", FileBrowsing.rows());
		} finally {
			FileBrowsing.close();
		}
	}

	/** A folder listed and sized without its trailing slash; an archive opened and released before its entries are read. */
	@Test
	public void folderSizedWithoutSlashAndArchiveReleasedUnread() throws Exception {
		File dir = zipFolder("zipunread", "u.zip", false);
		ZipFileArchive archive = mount(Files.readAllBytes(new File(dir, "u.zip").toPath()));
		archive.size();
		assertEquals("a.txt", archive.listKeys("d").nextElement());
		assertEquals(6, archive.sizeOf("d", false));
		archive = new ZipFileArchive();
		archive.mount("e/zipunread/u.zip", false);
		archive.release();
		assertNull(archive.archiveFile);
	}

	/** Headers read from a stream that gives at most three bytes a read, as network and inflating streams may. */
	@Test
	public void headersReadFromShortReads() throws Exception {
		File dir = folder.newFolder();
		makeZip(dir);
		byte[] zip = Files.readAllBytes(new File(dir, "t.zip").toPath());
		InputStream in = new ByteArrayInputStream(zip) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		ZipFileEntry entry = new ZipFileEntry();
		entry.readLocalHeader(in);
		assertEquals("stored.bin", entry.getName());
		assertEquals(Files.readAllBytes(new File(dir, "stored.bin").toPath())[0] & 0xFF, in.read());
		in.reset();
		in.skip(littleEndian(zip, zip.length - 6, 4));
		entry.readCentralHeader(in);
		entry = new ZipFileEntry();
		entry.readCentralHeader(in);
		assertEquals("text.txt", entry.getName());
	}
}
