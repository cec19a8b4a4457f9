import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Started as a MIDlet in a new program, the canvas shows the loading screen while the
 * program starts, then the start page (8201) as the first page of tab 1.
 */
public class StartTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static volatile boolean loadingPainted;

	@Test
	public void loadingScreenThenFirstPageOfTab1() throws Exception {
		Emulator.runInNewProgram(StartTest.class, "started", folder.newFolder());
	}

	/** Runs in the new program, after Emulator.start(); the watch on the loading screen is set up first. */
	static void started() throws Exception {
		assertTrue("the loading screen was painted", loadingPainted);
		MainCanvas canvas = MainCanvas.instance;
		assertSame(canvas, Emulator.display().getCurrent());
		assertEquals(1, LayerStack.stacks.length);
		assertSame(LayerStack.getLayerHead(0), canvas.currentPage);
		assertEquals(8201, canvas.currentPage.currentContent.itemId);
	}

	static {
		// Loaded before the new program starts (Emulator.main): until the first page is shown it
		// paints the canvas into an image, as the emulator would, and looks for the loading
		// screen's marks on the white. In a program already started it ends at once.
		Thread watch = new Thread() {
			public void run() {
				long end = System.currentTimeMillis() + 30000;
				boolean warm = false;
				while (!loadingPainted && !shown() && System.currentTimeMillis() < end) {
					try {
						if (!warm) {
							// The first text drawn sets up the fonts, which takes longer than what is left of the
							// start; done ahead, the first paint of the canvas comes while it still loads.
							Image.createImage(8, 8).getGraphics().drawString("0", 0, 0, 0);
							warm = true;
						}
						if (MainCanvas.instance != null) {
							int[] pixels = Emulator.screen();
							for (int i = 0; i < pixels.length && !loadingPainted; i++) {
								loadingPainted = !shown() && (pixels[i] & 0xFFFFFF) != 0xFFFFFF;
							}
						}
						Thread.sleep(2);
					} catch (Exception e) {
						// the start moved on under the paint: try again
					}
				}
			}
		};
		watch.setDaemon(true);
		watch.start();
	}

	/** Until then the canvas paints the loading screen. */
	private static boolean shown() {
		return MainCanvas.ready && MainCanvas.instance.currentPage != null;
	}
}
