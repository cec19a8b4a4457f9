import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/**
 * In the file browser a file is copied into a zip archive (packed, and the archive saved
 * through FileTransfer, with the progress popup) and back out; the copy is byte-equal and the saved
 * archive passes unzip -t.
 */
public class FileTransferTest {
	@Test
	public void fileCopiedIntoAZipAndBackOutIsEqual() throws Exception {
		File dir = FileBrowsing.folder("transfer");
		ZipArchiveTest.makeZip(dir);
		byte[] data = new byte[70000];
		new Random(12).nextBytes(data);
		Files.write(new File(dir, "data.bin").toPath(), data);
		try {
			FileBrowsing.open("e", "transfer");
			FileBrowsing.focus("data.bin");
			FileBrowsing.command(FileBrowser.COPY, "e/transfer/t.zip/data.bin");
			FileBrowsing.focus("t.zip");
			Emulator.key(Emulator.FIRE);
			assertEquals("[data.bin, stored.bin, text.txt]", FileBrowsing.rows());
			FileBrowsing.focus("data.bin");
			FileBrowsing.command(FileBrowser.COPY, "e/transfer/back.bin");
		} finally {
			FileBrowsing.close();
		}
		ZipArchiveTest.run(dir, "unzip", "-t", "t.zip");
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "back.bin").toPath()));
	}
}
