import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The address field opened by pointer on the phone, which has one, brings up the
 * on-screen keyboard (the built-in layouts); its keys type into the field in the Latin and the
 * Cyrillic layout, space and backspace once a tap. Then the reader of layout and text files.
 */
public class KeyboardTest {
	private static final char LANGUAGE_TO_CYRILLIC = 0x0E;
	private static final char LANGUAGE_TO_LATIN = 0x0F;
	private static final char BACKSPACE = 0x08;

	@Test
	public void keysTypeIntoTheFieldInTwoLayouts() throws Exception {
		Emulator.start();
		try {
			// The menus by pointer: the menu soft key, the first submenu, its first entry.
			tapCommand(0);
			tapFocused();
			tapFocused();
			final InputBox field = MainCanvas.instance.currentPage.inputBox;
			assertNotNull(field.keyboard);
			Emulator.waitFor("the keyboard in place", new Emulator.Condition() {
				public boolean holds() {
					return field.keyboard.scrollY == 0 && field.keyboard.keys != null;
				}
			});
			tapKey("h");
			tapKey("i");
			tapKey(" ");
			assertEquals("hi ", field.getText());
			tapKey("x");
			tapKey(String.valueOf(BACKSPACE));
			assertEquals("hi ", field.getText());
			tapKey(String.valueOf(LANGUAGE_TO_CYRILLIC));
			tapKey("\u0439");
			tapKey("\u0446");
			assertEquals("hi \u0439\u0446", field.getText());
			tapKey(String.valueOf(LANGUAGE_TO_LATIN));
			tapKey("q");
			assertEquals("hi \u0439\u0446q", field.getText());
		} finally {
			TextFields.close();
		}
	}

	/**
	 * UTF-8 lines longer than the reader's buffer, with chars of two to four bytes (an emoji's pair
	 * across the end of the buffer), each kind of line end, and a last line without one.
	 */
	@Test
	public void readsUtf8LinesWithEveryLineEnd() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 3000; ++i) {
			text.append("\u0430\ud83d\ude00b\u20ac");
		}
		String line = text.toString();
		byte[] data = (line + "\r\nx\ry\n\nz").getBytes("UTF-8");
		BufferedLineReader reader = new BufferedLineReader(new Utf8InputStreamReader(new ByteArrayInputStream(data)));
		assertEquals(line, reader.readLine());
		assertEquals("x", reader.readLine());
		assertEquals("y", reader.readLine());
		assertEquals("", reader.readLine());
		assertEquals("z", reader.readLine());
		assertNull(reader.readLine());
	}

	private static void tapCommand(int third) throws Exception {
		int w = MainCanvas.screenWidth / 3;
		Emulator.tap(third * w + w / 2, MainCanvas.screenHeight - MainCanvas.commandBarHeight / 2);
	}

	/** Taps the focused entry of the menu shown. */
	private static void tapFocused() throws Exception {
		BrowserPage page = MainCanvas.instance.currentPage;
		EventData item = (EventData) page.currentContent.links.elementAt(page.currentContent.focusedLink);
		Emulator.tap(page.left + item.x + item.width / 2, page.top - page.currentContent.scrollY + item.y + item.height / 2);
	}

	/** Taps the keyboard's key whose label is label. */
	private static void tapKey(String label) throws Exception {
		VirtualKeyboard keyboard = MainCanvas.instance.currentPage.inputBox.keyboard;
		for (int i = 0; i < keyboard.keys.size(); i++) {
			Object[] key = (Object[]) keyboard.keys.elementAt(i);
			if (((String[]) key[1])[0].equals(label)) {
				int[] r = (int[]) key[0];
				Emulator.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
				return;
			}
		}
		throw new AssertionError("no key " + label);
	}
}
