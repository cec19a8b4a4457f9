import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15: a PNG from ImageEncoder (its zlib IDAT from DeflateStream) is read back by javax.imageio
 * with the same pixels.
 */
public class PngEncoderTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	/** Smooth gradients with noise, so that matching and all Huffman block kinds are used. */
	private static int[] pixels(int w, int h, boolean alpha) {
		Random random = new Random(11);
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = alpha ? (x * 255 / w) : 255;
				argb[y * w + x] = (a << 24) | ((x * 2) & 0xFF) << 16 | ((y * 3) & 0xFF) << 8 | (random.nextInt(4) == 0 ? random.nextInt(256) : 128);
			}
		}
		return argb;
	}

	private static void assertSamePixels(int[] expected, byte[] png, int w, int h, int mask) throws Exception {
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(w, read.getWidth());
		assertEquals(h, read.getHeight());
		for (int i = 0; i < expected.length; i++) {
			assertEquals("pixel " + i, Integer.toHexString(expected[i] & mask), Integer.toHexString(read.getRGB(i % w, i / w) & mask));
		}
	}

	@Test
	public void rgbPngAsImageUtilsEncodesItReadsBackEqual() throws Exception {
		int w = 300, h = 120;
		int[] argb = pixels(w, h, false);
		byte[] png = ImageEncoder.encodePng(Image.createRGBImage(argb, w, h, false), false);
		assertSamePixels(argb, png, w, h, 0xFFFFFF);
	}

	@Test
	public void alphaPngWithAdaptiveFiltersReadsBackEqual() throws Exception {
		int w = 97, h = 64;
		int[] argb = pixels(w, h, true);
		byte[] png = ImageEncoder.encodePng(Image.createRGBImage(argb, w, h, true), 6, -1, 9, false);
		assertSamePixels(argb, png, w, h, 0xFFFFFFFF);
	}
}
