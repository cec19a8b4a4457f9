import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/**
 * In the file browser a folder of the emulated phone's file system is listed, a file is
 * written (copied) and reads back equal, renamed and deleted, and a folder is made; temp files.
 */
public class FileAccessTest {
	@Test
	public void folderListedFileWrittenRenamedAndDeleted() throws Exception {
		File dir = FileBrowsing.folder("files");
		byte[] data = new byte[30000];
		new Random(10).nextBytes(data);
		Files.write(new File(dir, "a.bin").toPath(), data);
		new File(dir, "sub").mkdir();
		try {
			FileBrowsing.open("e", "files");
			assertEquals("[sub/, a.bin]", FileBrowsing.rows());
			FileBrowsing.focus("a.bin");
			FileBrowsing.command(FileBrowser.COPY, "e/files/b.bin");
			assertArrayEquals(data, Files.readAllBytes(new File(dir, "b.bin").toPath()));
			FileBrowsing.focus("b.bin");
			FileBrowsing.command(FileBrowser.RENAME, "c.bin");
			assertEquals("[sub/, a.bin, c.bin]", FileBrowsing.rows());
			FileBrowsing.command(FileBrowser.DELETE, null);
			FileBrowsing.command(FileBrowser.NEW_FOLDER, "new");
			assertEquals("[new/, sub/, a.bin]", FileBrowsing.rows());
		} finally {
			FileBrowsing.close();
		}
		assertFalse(new File(dir, "c.bin").exists());
		assertTrue(new File(dir, "new").isDirectory());
	}

	/** An archive edit makes a working copy and then a packed copy at once: their temp names must differ. */
	@Test
	public void tempFilesMadeTogetherGetTheirOwnNames() {
		String first = FileManager.createTempFile("e/t.zip", false);
		String second = FileManager.createTempFile("e/t.zip", false);
		FileManager.removeTempFile(first);
		FileManager.removeTempFile(second);
		assertFalse(first.equals(second));
	}
}
