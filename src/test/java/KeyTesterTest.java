import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The key tester, opened from the extras submenu of the main menu, shows the code, the name
 * and the game action of each key pressed; 0 leaves it.
 */
public class KeyTesterTest {
	@Test
	public void keysPressedShowTheirCodesAndNames() throws Exception {
		Emulator.start();
		Emulator.menu("menu:41473", String.valueOf(MainCanvas.KEY_TESTER));
		PlayerCanvas tester = (PlayerCanvas) Emulator.display().getCurrent();
		try {
			Emulator.key('5');
			assertEquals(53, tester.keyCode);
			assertEquals("5", tester.keyLabel);
			Emulator.key(Emulator.UP);
			assertEquals(Emulator.UP, tester.keyCode);
			assertEquals("UP", tester.keyLabel);
			assertEquals(javax.microedition.lcdui.Canvas.UP, tester.gameAction);
		} finally {
			Emulator.key('0');
		}
		assertSame(MainCanvas.instance, Emulator.display().getCurrent());
	}
}
