import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A font file opened in the file browser is kept as the custom font; with custom fonts on,
 * after a restart the text on the screen is drawn with its glyphs.
 */
public class BitmapFontTest {
	/** Each glyph of the test font is a solid block 6 wide and 12 high, with a blank column after it. */
	static final int GLYPHS = 224, ADVANCE = 7, HEIGHT = 12;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A font file in the format BitmapFont reads: two blocks (bold, regular) of a header int, the
	 * glyph count in two bytes, line height, glyph height, spacing, colour pages and the advances;
	 * then each block's glyph strip as a length and a PNG.
	 */
	static byte[] blockFont() throws Exception {
		BufferedImage strip = new BufferedImage(GLYPHS * ADVANCE + 1, HEIGHT, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < strip.getWidth(); x++) {
			for (int y = 0; y < HEIGHT; y++) {
				strip.setRGB(x, y, x % ADVANCE == ADVANCE - 1 ? 0xFFFFFF : 0);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(strip, "png", png);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int block = 0; block < 2; block++) {
			out.writeInt(0);
			out.writeShort(GLYPHS);
			out.write(new byte[] {HEIGHT + 2, HEIGHT, 0, 2});
			for (int i = 0; i < GLYPHS; i++) {
				out.write(ADVANCE);
			}
		}
		for (int block = 0; block < 2; block++) {
			out.writeInt(png.size());
			png.writeTo(out);
		}
		return bytes.toByteArray();
	}

	@Test
	public void fontFileKeptFromTheFileBrowserDrawsTheTextAfterARestart() throws Exception {
		File home = folder.newFolder();
		File dir = new File(home, ".microemulator/filesystem/e/fonts");
		dir.mkdirs();
		Files.write(new File(dir, "block.fnt").toPath(), blockFont());
		Emulator.runInNewProgram(BitmapFontTest.class, "keepFont", home);
		Emulator.runInNewProgram(BitmapFontTest.class, "titleDrawnInBlocks", home);
	}

	/** The first program: fire on the font file in the file browser; custom fonts on. */
	public static void keepFont() throws Exception {
		FileBrowsing.open("e", "fonts", "block.fnt");
		assertTrue(Core.hasRecord("fnt"));
		// Custom fonts have no settings page in this build.
		Core.customFonts = true;
		Core.saveSettings();
	}

	/** The next: the first character of the title bar is a block of the text colour, then a gap. */
	public static void titleDrawnInBlocks() {
		assertTrue(Core.isBitmapFont(Core.fontIndex(0, 0)));
		int[] screen = Emulator.screen();
		int text = 0xFF000000 | ImageUtils.palette[42];
		for (int y = 0; y < HEIGHT; y++) {
			int row = (2 + Core.fontOffsets[0] + y) * MainCanvas.screenWidth + 2;
			for (int x = 0; x < ADVANCE - 1; x++) {
				assertEquals("x " + x + " y " + y, Integer.toHexString(text), Integer.toHexString(screen[row + x]));
			}
			assertTrue(screen[row + ADVANCE - 1] != text);
		}
	}
}
