import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tabs opened from the tab strip's new-tab slot, switched by the '*' and '#' keys and by a
 * tap on the strip, and moved, marked and closed from the tabs menu that a tap on the current tab
 * opens; the keys go round the ends.
 */
public class TabsTest {
	@Test
	public void threeTabsSwitchedMovedMarkedAndClosed() throws Exception {
		Emulator.start();
		int n = LayerStack.stacks.length;
		int start = LayerStack.currentIndex;
		Emulator.tapTab(LayerStack.stacks.length);
		Emulator.tapTab(LayerStack.stacks.length);
		assertEquals(n + 2, LayerStack.stacks.length);
		assertEquals(n + 1, LayerStack.currentIndex);
		Emulator.key('*');
		assertEquals(n, LayerStack.currentIndex);
		Emulator.tapTab(start);
		assertEquals(start, LayerStack.currentIndex);
		Emulator.tapTab(n);
		BrowserPage moved = LayerStack.getLayerHead(n);
		Emulator.tapTab(n);
		Emulator.pick(String.valueOf(MainCanvas.MOVE_TAB_DOWN));
		assertSame(moved, LayerStack.getLayerHead(n + 1));
		assertEquals(n + 1, LayerStack.currentIndex);
		Emulator.tapTab(n + 1);
		Emulator.pick(String.valueOf(MainCanvas.MARK_TAB));
		assertTrue(LayerStack.isMarked(n + 1));
		Emulator.key('*');
		Emulator.tapTab(n);
		Emulator.pick(String.valueOf(MainCanvas.CLOSE_TAB));
		assertEquals(n + 1, LayerStack.stacks.length);
		assertSame(moved, LayerStack.getLayerHead(n));
		LayerStack.toggleMarked(n);
		LayerStack.switchTo(n, false);
		LayerStack.removeCurrent(false);
		LayerStack.switchTo(start, false);
		assertEquals(n, LayerStack.stacks.length);
	}

	@Test
	public void keysGoRoundTheEnds() throws Exception {
		Emulator.start();
		int start = LayerStack.currentIndex;
		Emulator.tapTab(LayerStack.stacks.length);
		int last = LayerStack.currentIndex;
		Emulator.key('#');
		assertEquals(0, LayerStack.currentIndex);
		Emulator.key('*');
		assertEquals(last, LayerStack.currentIndex);
		LayerStack.removeCurrent(false);
		LayerStack.switchTo(start, false);
		assertFalse(LayerStack.isMarked(start));
	}

	/** The new-tab slot reaches down to the soft key bar: a tap low in it opens a tab too. */
	@Test
	public void newTabSlotTakesTheRestOfTheStrip() throws Exception {
		Emulator.start();
		int n = LayerStack.stacks.length;
		int start = LayerStack.currentIndex;
		Emulator.tap(MainCanvas.screenWidth - 2, MainCanvas.screenHeight - Core.getBottomBarHeight() - 3);
		assertEquals(n + 1, LayerStack.stacks.length);
		LayerStack.removeCurrent(false);
		LayerStack.switchTo(start, false);
	}
}
