import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the export's icon mode and re-encoding set by a settings import, a bookmark's 'C' icon
 * imported from an HTML file is exported as a PNG file and as an inline PNG, both read back by
 * javax.imageio with the same pixels; the RGBA PNG with adaptive filters, the palette
 * PNG with alpha and the BMP that ImageEncoder writes read back the same way. Then the rules the
 * zlib stream rests on: Adler-32 over a long input, and the bit packing.
 */
public class ImageEncodingTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void bookmarkIconExportedAsPngReadsBackEqual() throws Exception {
		int[] nibbles = new int[16 * 16];
		for (int i = 0; i < nibbles.length; i++) {
			nibbles[i] = 0xF000 | (i * 0x0135 & 0x0FFF);
		}
		byte[] icon = ImageLoadingTest.compressed(16, 16, nibbles);
		File imported = BookmarkSteps.file("icon.htm");
		Files.write(imported.toPath(), ("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><P>\n"
				+ "<DT><img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(icon)
				+ "\" alt=\"\" width=\"12\" height=\"12\"/><A HREF=\"http://icon.example/\">Icon</A><PARAM NAME=\"fav\" VALUE=\"0:/\">\n</DL><P>\n").getBytes("UTF-8"));
		File exported = BookmarkSteps.file("icons.htm");
		try {
			// Mode 1 writes the icons as files beside the export, mode 2 inline; both re-encoded as PNG.
			for (int mode = 1; mode <= 2; mode++) {
				importSettings("exportImageMode=" + mode + "\nrecompressImages=true\n");
				BookmarkSteps.open();
				try {
					BookmarkSteps.transfer(String.valueOf(MainCanvas.BOOKMARK_IMPORT), "c/icon.htm");
					BookmarkSteps.transfer(String.valueOf(MainCanvas.BOOKMARK_EXPORT), "c/icons.htm");
				} finally {
					BookmarkSteps.close();
				}
				String html = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
				Matcher image = Pattern.compile("<img src=\"(data:image/png;base64,)?([^\"]+)\"").matcher(html);
				assertTrue(html, image.find());
				if (mode == 1) {
					assertPixels(nibbles, Files.readAllBytes(BookmarkSteps.file(image.group(2)).toPath()));
					BookmarkSteps.file(image.group(2)).delete();
				} else {
					assertPixels(nibbles, Base64.getDecoder().decode(image.group(2)));
				}
			}
		} finally {
			importSettings("exportImageMode=0\nrecompressImages=false\n");
			imported.delete();
			exported.delete();
			BookmarkSteps.file("set.txt").delete();
		}
	}

	/** Imports settings written to a file through the settings menu, as a user sets them. */
	private static void importSettings(String text) throws Exception {
		Files.write(BookmarkSteps.file("set.txt").toPath(), text.getBytes("UTF-8"));
		TaskThreadJobTest.importSettings("c/set.txt");
	}

	/** A PNG that javax.imageio reads with the pixels of the 'C' icon's nibbles, opaque. */
	private static void assertPixels(int[] nibbles, byte[] data) throws Exception {
		assertEquals((byte) 0x89, data[0]);
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(data));
		for (int i = 0; i < nibbles.length; i++) {
			int n = nibbles[i];
			int rgb = (n >> 8 & 15) * 0x110000 | (n >> 4 & 15) * 0x1100 | (n & 15) * 0x11;
			assertEquals("pixel " + i, Integer.toHexString(0xFF000000 | rgb), Integer.toHexString(png.getRGB(i % 16, i / 16)));
		}
	}

	/** Smooth gradients with noise under an alpha ramp, so that matching and all Huffman block kinds are used. */
	@Test
	public void alphaPngWithAdaptiveFiltersReadsBackEqual() throws Exception {
		int w = 97, h = 64;
		Random random = new Random(11);
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			int x = i % w, y = i / w;
			argb[i] = (x * 255 / w) << 24 | ((x * 2) & 0xFF) << 16 | ((y * 3) & 0xFF) << 8 | (random.nextInt(4) == 0 ? random.nextInt(256) : 128);
		}
		assertReadBack(argb, w, ImageEncoder.encodePng(Image.createRGBImage(argb, w, h, true), 6, -1, 9, false));
	}

	/** A few colours, one half and one fully transparent, come back exact; many come back as palette colours. */
	@Test
	public void palettePngWithAlphaReadsBackWithinTheQuantizersColours() throws Exception {
		int[] few = {0xFF000000, 0xFFFFFFFF, 0x80FF0000, 0x00000000, 0xFF123456};
		int[] argb = new int[30 * 20];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = few[i / 7 % few.length];
		}
		assertReadBack(argb, 30, ImageEncoder.encodePng(Image.createRGBImage(argb, 30, 20, true), 7, 0, -1, false));
		Random random = new Random(15);
		for (int i = 0; i < argb.length; i++) {
			argb[i] = random.nextInt();
		}
		Image image = Image.createRGBImage(argb, 30, 20, true);
		int[] palette = new PaletteMapper(image, 256, 711512, true, true, null).getPalette();
		assertTrue(palette.length <= 256);
		Set<Integer> colours = new HashSet<Integer>();
		for (int i = 0; i < palette.length; i++) {
			colours.add(palette[i]);
		}
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(ImageEncoder.encodePng(image, 7, 0, -1, false)));
		for (int i = 0; i < argb.length; i++) {
			assertTrue("pixel " + i, colours.contains(read.getRGB(i % 30, i / 30)));
		}
	}

	/** BMP rows go bottom-up, each padded to 4 bytes: a width of 1 to 4 tries every padding. */
	@Test
	public void bmpOfEveryRowPaddingReadsBackEqual() throws Exception {
		for (int w = 1; w <= 4; w++) {
			int[] argb = new int[w * 3];
			for (int i = 0; i < argb.length; i++) {
				argb[i] = 0xFF000000 | i * 0x150A03 + 0x102030;
			}
			byte[] bmp = ImageEncoder.encodeBmp(Image.createRGBImage(argb, w, 3, false), false);
			assertReadBack(argb, w, bmp);
			int[] decoded = ImageLoadingTest.pixels(ImageUtils.decodeImageFull(bmp, 0, bmp.length, 256, null));
			for (int i = 0; i < argb.length; i++) {
				assertEquals("width " + w + " pixel " + i, argb[i], decoded[i]);
			}
		}
	}

	/** Adler-32 over one long run of 0xFF in one call: the sums are reduced before they overflow. */
	@Test
	public void adler32OfALongInput() {
		byte[] big = new byte[10000];
		Arrays.fill(big, (byte) 0xFF);
		Adler32 expected = new Adler32();
		expected.update(big);
		AdlerChecksum adler = new AdlerChecksum();
		adler.update(big, 0, big.length);
		assertEquals(expected.getValue(), adler.getChecksum());
	}

	/** Bits go out least significant first; 9 to 15 pending bits are flushed as two bytes. */
	@Test
	public void bitWriterPacksLowBitsFirstAndFlushesTwoBytes() {
		BitWriter writer = new BitWriter(16);
		writer.writeBits(5, 3);
		writer.writeBits(0x1FFF, 13);
		writer.writeBits(0x101, 9);
		writer.flushBits();
		byte[] out = new byte[4];
		assertEquals(4, writer.writeToBuffer(out, 0, 4));
		assertArrayEquals(new byte[] {(byte) 0xFD, (byte) 0xFF, 1, 1}, out);
	}

	/** javax.imageio reads data back as the pixels argb, w wide. */
	private static void assertReadBack(int[] argb, int w, byte[] data) throws Exception {
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(data));
		for (int i = 0; i < argb.length; i++) {
			assertEquals("width " + w + " pixel " + i, Integer.toHexString(argb[i]), Integer.toHexString(read.getRGB(i % w, i / w)));
		}
	}
}
