import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.siemens.mp.game.Light;

/**
 * With the backlight setting on, the light is switched on through the phone's light API
 * (the Siemens game light stand-in, the first one the program probes for) when the canvas is
 * shown, each key press keeps it on, it goes off once the set time passes with no key, and a
 * pause stops the controller.
 */
public class VendorBacklightTest {
	@Test
	public void lightKeptOnUntilTheTimeout() throws Exception {
		Emulator.start();
		Core.lightTimeout = 3;
		try {
			// Another screen, then the canvas is shown again.
			Emulator.display().setCurrent(new Form(""));
			Emulator.display().setCurrent(MainCanvas.instance);
			Emulator.settle();
			long start = System.currentTimeMillis();
			assertEquals(1, Light.light.level);
			Thread.sleep(2500 - (System.currentTimeMillis() - start));
			final long pressed = System.currentTimeMillis();
			Emulator.key(Emulator.DOWN);
			Thread.sleep(4500 - (System.currentTimeMillis() - start));
			assertEquals("on 3 s after the start, 2 s after the key", 1, Light.light.level);
			Emulator.waitFor("the light off", new Emulator.Condition() {
				public boolean holds() {
					return Light.light.level == 0;
				}
			});
			assertTrue("off " + (Light.light.setAt - pressed) + " ms after the key", Light.light.setAt - pressed >= 3000);
			Emulator.key(Emulator.UP);
			assertEquals(1, Light.light.level);
			MIDletBridge.getMIDletAccess().pauseApp();
			assertEquals(0, Light.light.level);
			assertNull(BacklightController.instance);
			MIDletBridge.getMIDletAccess().startApp();
		} finally {
			Core.lightTimeout = 0;
			Core.stopLight();
		}
	}
}
