import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * An image opened in the file browser is shown in the viewer, the next and the previous image
 * shown (other files skipped), one panned, one zoomed to the screen, and a double tap closes it.
 */
public class ImageViewerTest {
	static void png(File file, int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < w * h; i++) {
			image.setRGB(i % w, i / w, (i % w) << 16 | (i / w) << 8 | 0x40);
		}
		ImageIO.write(image, "png", file);
	}

	@Test
	public void imagePannedZoomedSteppedAndClosedByDoubleTap() throws Exception {
		File dir = FileBrowsing.folder("viewer");
		png(new File(dir, "a.png"), 160, 400);
		png(new File(dir, "b.png"), 40, 30);
		Files.write(new File(dir, "c.txt").toPath(), new byte[] {1});
		try {
			FileBrowsing.open("e", "viewer", "b.png");
			final PlayerCanvas viewer = MediaFiles.viewer;
			Emulator.waitFor("the viewer", new Emulator.Condition() {
				public boolean holds() {
					return Emulator.display().getCurrent() == viewer;
				}
			});
			assertEquals(40, viewer.image.getWidth());
			// It fits the screen's width: right shows the next image, round past c.txt.
			Emulator.key(Emulator.RIGHT);
			assertEquals("e/viewer/a.png", viewer.url);
			assertEquals(400, viewer.image.getHeight());
			// Taller than the screen: down pans.
			int y = viewer.imageY;
			Emulator.key(Emulator.DOWN);
			assertEquals(y - viewer.stepY, viewer.imageY);
			// The next image is shown centred, and it is zoomed to the screen at the first press.
			Emulator.key(Emulator.RIGHT);
			assertEquals("e/viewer/b.png", viewer.url);
			assertEquals(viewer.getHeight() / 2, viewer.imageY);
			Emulator.key(Emulator.SOFT_LEFT);
			assertEquals(viewer.getWidth(), viewer.image.getWidth());
			assertEquals(viewer.getWidth() * 3 / 4, viewer.image.getHeight());
			// Left shows the image before.
			Emulator.key(Emulator.LEFT);
			assertEquals("e/viewer/a.png", viewer.url);
			Emulator.display().pointerPressed(60, 60);
			Emulator.display().pointerReleased(60, 60);
			Emulator.display().pointerPressed(60, 60);
			Emulator.display().pointerReleased(60, 60);
			Emulator.settle();
			assertNull(MediaFiles.viewer);
			assertSame(MainCanvas.instance, Emulator.display().getCurrent());
			assertEquals(MainCanvas.MENU, MainCanvas.leftSlot);
		} finally {
			if (MediaFiles.viewer != null) {
				Emulator.key(Emulator.SOFT_RIGHT);
			}
			FileBrowsing.close();
		}
	}
}
