import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 11: a zip made by the system's zip tool, mounted over an in-memory file, is read entry by
 * entry; an entry added by ZipFileArchive.createItem passes unzip -t.
 */
public class ZipArchiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] text;
	private byte[] random;

	/** stored.bin is stored (zip -0), text.txt is deflated (zip -9). */
	private File makeZip() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 4000; i++) sb.append("line ").append(i).append(" of a text entry\n");
		text = sb.toString().getBytes("UTF-8");
		random = new byte[20000];
		new java.util.Random(7).nextBytes(random);
		File dir = tmp.getRoot();
		Files.write(new File(dir, "text.txt").toPath(), text);
		Files.write(new File(dir, "stored.bin").toPath(), random);
		run(dir, "zip", "-q", "-0", "t.zip", "stored.bin");
		run(dir, "zip", "-q", "-9", "t.zip", "text.txt");
		return new File(dir, "t.zip");
	}

	private static void run(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(readAll(p.getInputStream()));
		assertEquals(String.join(" ", command) + ": " + out, 0, p.waitFor());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** The archive as the program mounts it, over a memory file instead of a file connection. */
	private static ZipFileArchive mount(byte[] zip) throws IOException {
		MemoryFileConnection file = new MemoryFileConnection("t.zip", zip.length, 0);
		OutputStream out = file.openOutputStream();
		out.write(zip);
		out.close();
		ZipFileArchive archive = new ZipFileArchive();
		archive.rootEntry = file;
		archive.sourceStream = new ConnectionInputStream(file);
		archive.directoryTree = new Hashtable();
		archive.upToDate = true;
		return archive;
	}

	private static byte[] entry(ZipFileArchive archive, String name) throws IOException {
		return readAll(archive.openStream(archive.findItem(name)));
	}

	@Test
	public void zipToolEntriesReadBackEqual() throws Exception {
		ZipFileArchive archive = mount(Files.readAllBytes(makeZip().toPath()));
		assertEquals(2, archive.size());
		assertEquals(0, ((ZipFileEntry) archive.findItem("stored.bin")).getMethod());
		assertEquals(8, ((ZipFileEntry) archive.findItem("text.txt")).getMethod());
		assertArrayEquals(random, entry(archive, "stored.bin"));
		assertArrayEquals(text, entry(archive, "text.txt"));
	}

	@Test
	public void addedEntryPassesUnzip() throws Exception {
		ZipFileArchive archive = mount(Files.readAllBytes(makeZip().toPath()));
		ArchiveContainer.bufferingMode = 1;
		byte[] added = new byte[50000];
		for (int i = 0; i < added.length; i++) added[i] = (byte) ("abcab".charAt(i % 5) + i / 1000);
		MemoryFileConnection source = new MemoryFileConnection("added.txt", added.length, 0);
		OutputStream out = source.openOutputStream();
		out.write(added);
		out.close();
		archive.enumerateEntries();
		archive.entries.put("dir/added.txt", archive.createItem(new ConnectionInputStream(source), "dir/added.txt", System.currentTimeMillis(), null));

		// what save() writes: the data up to the central directory, then a new directory and end record
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		archive.sourceStream.seek(0);
		byte[] data = new byte[archive.counters.centralDirOffset];
		int n = 0;
		for (int k; n < data.length && (k = archive.sourceStream.read(data, n, data.length - n)) > 0; ) n += k;
		assertEquals(data.length, n);
		zip.write(data);
		int size = 0, count = 0;
		for (Enumeration e = archive.enumerateEntries(); e.hasMoreElements(); count++) {
			size += ((ZipFileEntry) e.nextElement()).writeCentralHeader(zip);
		}
		FileTransfer.writeInt(zip, 101010256);
		FileTransfer.writeShort(zip, 0);
		FileTransfer.writeShort(zip, 0);
		FileTransfer.writeShort(zip, count);
		FileTransfer.writeShort(zip, count);
		FileTransfer.writeInt(zip, size);
		FileTransfer.writeInt(zip, archive.counters.centralDirOffset);
		FileTransfer.writeShort(zip, 0);
		File result = tmp.newFile("result.zip");
		Files.write(result.toPath(), zip.toByteArray());

		run(tmp.getRoot(), "unzip", "-t", "result.zip");
		ZipFile check = new ZipFile(result);
		ZipEntry e = check.getEntry("dir/added.txt");
		assertEquals(ZipEntry.DEFLATED, e.getMethod());
		assertArrayEquals(added, readAll(check.getInputStream(e)));
		assertArrayEquals(text, readAll(check.getInputStream(check.getEntry("text.txt"))));
		check.close();
	}

	@Test
	public void damagedDeflatedEntryFailsToRead() throws Exception {
		byte[] zip = Files.readAllBytes(makeZip().toPath());
		ZipFileArchive archive = mount(zip);
		ZipFileEntry entry = (ZipFileEntry) archive.findItem("text.txt");
		// the first byte of the deflate data: final block of the reserved type 3
		int data = entry.offset + 30 + "text.txt".length() + (zip[entry.offset + 28] & 0xFF) + ((zip[entry.offset + 29] & 0xFF) << 8);
		zip[data] = (byte) 0xFF;
		archive = mount(zip);
		try {
			entry(archive, "text.txt");
			fail("damaged data read without an error");
		} catch (IOException expected) {
		}
	}
}
