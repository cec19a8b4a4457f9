import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A colour setting (a colour of ImageUtils.palette) is picked on the colour settings page of
 * the settings submenu; its ColorField opens the colour editor, where the arrows change hex digits
 * and a tap on a slider sets a channel; OK gives the setting the colour. Then the editor's digit
 * rule: a digit wraps within itself and the cursor skips the alpha digits of an opaque colour.
 */
public class ColourEditorTest {
	private static final int ROW = 16;

	@Test
	public void colourChangedByDigitsAndPointerIsKept() throws Exception {
		Emulator.start();
		int original = ImageUtils.palette[ROW];
		Emulator.menu("menu:41473", "menu:41728", String.valueOf(MainCanvas.COLOURS));
		BrowserPage page = MainCanvas.instance.currentPage;
		try {
			while (page.currentContent.focusedLink < ROW) {
				Emulator.key(Emulator.DOWN);
			}
			Emulator.key(Emulator.FIRE);
			PlayerCanvas editor = ColorField.active.editor;
			// The cursor starts on the red high digit: 5A becomes 6A; then the green low digit, 8F to 8E.
			Emulator.key(Emulator.UP);
			for (int i = 0; i < 3; i++) {
				Emulator.key(Emulator.RIGHT);
			}
			Emulator.key(Emulator.DOWN);
			assertEquals(0xFF6A8ED8, editor.color);
			// A tap at the left end of the blue slider sets blue to 0.
			int[] blue = (int[]) editor.sliderAreas[3];
			Emulator.tap(blue[0], blue[1] + 1);
			assertEquals(0xFF6A8E00, editor.color);
			Emulator.key(Emulator.SOFT_LEFT);
			assertNull(ColorField.active);
			assertEquals(0xFF6A8E00, ImageUtils.palette[ROW]);
			// Opened again, the editor starts on the kept colour; Back leaves it as it is.
			Emulator.key(Emulator.FIRE);
			assertEquals(0xFF6A8E00, ColorField.active.editor.originalColor);
			Emulator.key(Emulator.DOWN);
			Emulator.key(Emulator.SOFT_RIGHT);
			assertEquals(0xFF6A8E00, ImageUtils.palette[ROW]);
		} finally {
			ImageUtils.palette[ROW] = original;
			ColorField.active = null;
			MainCanvas.instance.closePage(page);
		}
	}

	@Test
	public void digitsWrapWithinThemselvesAndTheCursorSkipsAlpha() throws Exception {
		Emulator.start();
		ColorField field = new ColorField(new Url("set?n=3&c=0"), 0, 0, 160);
		PlayerCanvas editor = new PlayerCanvas(0xFF12F456, "", field, 160, true);
		editor.cursor = 4;
		editor.colorKey(1);
		assertEquals(0xFF120456, editor.color);
		assertEquals("n=3&c=" + 0xFF120456, field.link.query);
		editor.colorKey(6);
		assertEquals(0xFF12F456, editor.color);

		editor = new PlayerCanvas(0x80FFFFFF, "", field, 160, false);
		assertEquals(2, editor.cursor);
		editor.colorKey(1);
		assertEquals(0x800FFFFF, editor.color);
		editor.colorKey(2);
		assertEquals(7, editor.cursor);
		editor.colorKey(5);
		assertEquals(2, editor.cursor);
	}
}
