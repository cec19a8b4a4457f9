import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.microedition.ImplFactory;

/**
 * Files and zip archives on the vendor file APIs, over their stand-ins in stubs/: with Core.fileApi set as
 * Bootstrap sets it on such a phone, FileManager (through FileSystemFactory and the vendor wrapper)
 * lists the roots and a folder, writes a file and reads it back, renames and deletes it, and opens a
 * zip made by the zip tool as a folder whose entry reads back and from which one is deleted.
 */
public class VendorFileAccessTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		FileMountTable.mountedDirs.clear();
		FileMountTable.mountCounts.clear();
		// Connector's file: scheme back to MicroEmulator's JSR-75 connection
		ImplFactory.unregistedGCF("file", com.motorola.io.file.FileSystemRegistry.connector);
		ImplFactory.unregistedGCF("file", com.motorola.io.FileSystemRegistry.connector);
		ImplFactory.unregistedGCF("file", com.siemens.mp.io.file.FileSystemRegistry.connector);
	}

	@Test
	public void motorola() throws Exception {
		files(5, true);
	}

	/** The older API writes no file at an offset, so an archive is only read there. */
	@Test
	public void motorolaLegacy() throws Exception {
		files(1, false);
	}

	@Test
	public void siemens() throws Exception {
		files(2, true);
	}

	private void files(int fileApi, boolean editZip) throws Exception {
		File root = folder.newFolder("a");
		System.setProperty("stubs.fileroot", folder.getRoot().getPath());
		Core.fileApi = fileApi;
		FileManager.setFactory(new FileSystemFactory());
		assertEquals("a/", FileManager.listRootNames()[0]);

		byte[] data = new byte[20000];
		new Random(fileApi).nextBytes(data);
		FileConnection2 file = (FileConnection2) FileManager.openFile(null, "a/m.bin");
		file.create();
		OutputStream out = file.openOutputStream();
		out.write(data);
		out.close();
		assertEquals(data.length, file.fileSize());
		file.close();
		assertEquals("[m.bin]", list("a/").toString());
		file = (FileConnection2) FileManager.openFile(null, "a/m.bin", 1);
		assertArrayEquals(data, Emulator.readAll(file.openInputStream()));
		file.close();
		file = (FileConnection2) FileManager.openFile(null, "a/m.bin");
		assertTrue(file.rename("n.bin"));
		file.close();
		assertArrayEquals(data, Files.readAllBytes(new File(root, "n.bin").toPath()));
		file = (FileConnection2) FileManager.openFile(null, "a/n.bin");
		file.delete();
		assertFalse(file.exists());
		file.close();

		ZipArchiveTest.makeZip(root);
		assertEquals("[stored.bin, text.txt]", list("a/t.zip/").toString());
		FileConnection2 entry = (FileConnection2) FileManager.openFile(null, "a/t.zip/text.txt", 1);
		assertArrayEquals(Files.readAllBytes(new File(root, "text.txt").toPath()), Emulator.readAll(entry.openInputStream()));
		entry.close();
		if (editZip) {
			entry = (FileConnection2) FileManager.openFile(null, "a/t.zip/stored.bin");
			entry.delete();
			FileMountTable.closeAll();
			ZipArchiveTest.run(root, "unzip", "-t", "t.zip");
			ZipFile zip = new ZipFile(new File(root, "t.zip"));
			assertEquals(1, zip.size());
			zip.close();
		}
	}

	private static Vector list(String path) throws Exception {
		FileConnection2 dir = (FileConnection2) FileManager.openFile(null, path, 1);
		Vector names = new Vector();
		for (Enumeration e = dir.list(); e.hasMoreElements(); ) {
			String name = (String) e.nextElement();
			int i = 0;
			while (i < names.size() && ((String) names.elementAt(i)).compareTo(name) < 0) {
				i++;
			}
			names.insertElementAt(name, i);
		}
		dir.close();
		return names;
	}
}
