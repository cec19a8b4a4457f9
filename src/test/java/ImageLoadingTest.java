import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A PNG, a JPEG and the program's own raw 'R' (ARGB) and deflated 'C' (ARGB4444) images on
 * the phone's file system are each shown in the viewer with their pixels; icons of each format are
 * scaled to the icon size.
 */
public class ImageLoadingTest {
	/** 'R': the tag, width, height, then A, R, G, B bytes per pixel. */
	static byte[] raw(int w, int h, int[] argb) {
		byte[] data = new byte[3 + 4 * w * h];
		data[0] = 'R';
		data[1] = (byte) w;
		data[2] = (byte) h;
		for (int i = 0; i < w * h; i++) {
			for (int k = 0; k < 4; k++) {
				data[3 + 4 * i + k] = (byte) (argb[i] >>> (24 - 8 * k));
			}
		}
		return data;
	}

	/** 'C': the tag, width, height, then a zlib stream of two bytes a pixel, nibbles A R and G B. */
	static byte[] compressed(int w, int h, int[] argb4444) {
		byte[] pixels = new byte[2 * w * h];
		for (int i = 0; i < w * h; i++) {
			pixels[2 * i] = (byte) (argb4444[i] >> 8);
			pixels[2 * i + 1] = (byte) argb4444[i];
		}
		Deflater deflater = new Deflater();
		deflater.setInput(pixels);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('C');
		out.write(w);
		out.write(h);
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		return out.toByteArray();
	}

	static int[] pixels(Image image) {
		int[] argb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return argb;
	}

	@Test
	public void pngJpegRawAndCompressedImagesShowInTheViewer() throws Exception {
		File dir = FileBrowsing.folder("images");
		int[] nibbles = new int[12 * 8];
		int[] widened = new int[nibbles.length];
		int[] argb = new int[10 * 6];
		for (int i = 0; i < nibbles.length; i++) {
			nibbles[i] = (i * 0x1357 + 0xF000) & 0xFFFF;
			for (int k = 0; k < 16; k += 4) {
				widened[i] |= ((nibbles[i] >> k) & 15) * 17 << (2 * k);
			}
		}
		for (int i = 0; i < argb.length; i++) {
			argb[i] = (0x80 + i) << 24 | i * 4 << 16 | 0x3300 | 255 - i;
		}
		Files.write(new File(dir, "c.png").toPath(), compressed(12, 8, nibbles));
		Files.write(new File(dir, "r.png").toPath(), raw(10, 6, argb));
		BufferedImage picture = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 32 * 16; i++) {
			picture.setRGB(i % 32, i / 32, i % 32 < 16 ? 0xC02010 : 0x1040E0);
		}
		ImageIO.write(picture, "png", new File(dir, "p.png"));
		ImageIO.write(picture, "jpg", new File(dir, "j.jpg"));
		try {
			FileBrowsing.open("e", "images", "c.png");
			PlayerCanvas viewer = MediaFiles.viewer;
			assertArrayEquals(widened, pixels(viewer.image));
			Emulator.key(Emulator.RIGHT);
			BufferedImage jpeg = ImageIO.read(new File(dir, "j.jpg"));
			int[] shown = pixels(viewer.image);
			assertEquals(32 * 16, shown.length);
			for (int i = 0; i < shown.length; i++) {
				for (int k = 0; k < 24; k += 8) {
					assertTrue("jpeg pixel " + i, Math.abs((shown[i] >> k & 255) - (jpeg.getRGB(i % 32, i / 32) >> k & 255)) <= 2);
				}
			}
			Emulator.key(Emulator.RIGHT);
			shown = pixels(viewer.image);
			for (int i = 0; i < shown.length; i++) {
				assertEquals(picture.getRGB(i % 32, i / 32), shown[i]);
			}
			Emulator.key(Emulator.RIGHT);
			assertEquals("e/images/r.png", viewer.url);
			assertArrayEquals(argb, pixels(viewer.image));
		} finally {
			if (MediaFiles.viewer != null) {
				Emulator.key(Emulator.SOFT_RIGHT);
			}
			FileBrowsing.close();
		}
	}
	/**
	 * A folder's icon sheet (FolderModel): four icons of four formats, each scaled to the icon size
	 * keeping its shape (a wide one shrunk, a small one enlarged) in its cell of a 2x2 PNG.
	 */
	@Test
	public void folderSheetHoldsFourIconsOfFourFormatsInTheirCells() throws Exception {
		Emulator.start();
		int size = MainCanvas.iconSize;
		int[] red = new int[60 * 30];
		Arrays.fill(red, 0xFFFF0000);
		int[] green = new int[8 * 8];
		Arrays.fill(green, 0xF0F0);
		int[] blue = new int[40 * 40];
		Arrays.fill(blue, 0xFF0000FF);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		BufferedImage picture = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(0, 0, 40, 40, blue, 0, 40);
		ImageIO.write(picture, "png", png);
		byte[] bmp = ImageEncoder.encodeBmp(Image.createRGBImage(red, 3, 3, false), false);
		byte[] sheet = ImageUtils.composeImageSheet(new Object[] {raw(60, 30, red), compressed(8, 8, green), png.toByteArray(), bmp});
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(sheet));
		assertEquals(6 + 2 * size, read.getWidth());
		int far = 2 + size + 2 + size - 1;
		assertEquals(0xFFFF0000, read.getRGB(2 + size - 1, 2));
		assertTrue(read.getRGB(2, 2 + size / 2 + 1) != 0xFFFF0000);
		assertEquals(0xFF00FF00, read.getRGB(far, 2 + size - 1));
		assertEquals(0xFF0000FF, read.getRGB(2, far));
		assertEquals(0xFFFF0000, read.getRGB(far, far));
	}

	/**
	 * A raw image taller than the icon size, on a phone without alpha: its pixels are scaled to the
	 * icon height keeping their shape, and flattened onto white.
	 */
	@Test
	public void tallRawIconScaledKeepingItsShapeWithoutAlpha() throws Exception {
		Emulator.start();
		int size = MainCanvas.iconSize;
		int[] red = new int[10 * 40];
		Arrays.fill(red, 0xFFFF0000);
		boolean alpha = Core.alphaSupported;
		Core.alphaSupported = false;
		try {
			Image icon = ImageUtils.decodeImage(raw(10, 40, red), -1);
			assertEquals(size, icon.getHeight());
			assertEquals(Math.max(1, size / 4), icon.getWidth());
			assertEquals(0xFFFF0000, pixels(icon)[0]);
		} finally {
			Core.alphaSupported = alpha;
		}
	}

	/** A rounded translucent panel drawn after a square one of the same colour: its corners are of that colour. */
	@Test
	public void roundedPanelAfterASquareOneOfItsColourHasCornersOfIt() throws Exception {
		Emulator.start();
		Image image = Image.createImage(20, 20);
		Graphics g = image.getGraphics();
		ImageUtils.drawPanel(g, 0, 0, 20, 20, 0x8000FF00, 5, true);
		ImageUtils.drawPanel(g, 0, 0, 20, 20, 0x80FF0000, 0, true);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 20, 20);
		ImageUtils.drawPanel(g, 0, 0, 20, 20, 0x80FF0000, 5, true);
		int[] drawn = pixels(image);
		// (4, 4) is the top left corner's innermost pixel, of the panel's full alpha.
		assertEquals(Integer.toHexString(drawn[10 * 20 + 10]), Integer.toHexString(drawn[4 * 20 + 4]));
	}
}
