import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Paused by the phone the program suspends (its settings saved) and resumed it goes on where
 * it was; the exit command saves the settings and ends it, and the next start reads them back.
 * Then the rules these rest on: the exit question while a tab is marked, and the settings record.
 */
public class PauseExitTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pauseAndResumeKeepItRunning() throws Exception {
		Emulator.start();
		MainCanvas canvas = MainCanvas.instance;
		BrowserPage page = canvas.currentPage;
		Object tabs = LayerStack.stacks;
		int order = Core.historyOrder;
		Core.historyOrder = order + 1;
		try {
			Emulator.pause();
			assertTrue(Bootstrap.suspended);
			assertEquals(String.valueOf(order + 1), Core.readSettings().get("historyOrder"));
			Emulator.resume();
			assertFalse(Bootstrap.suspended);
			assertSame(canvas, MainCanvas.instance);
			assertSame(canvas, Emulator.display().getCurrent());
			assertSame(tabs, LayerStack.stacks);
			assertSame(page, canvas.currentPage);
			Emulator.key(Emulator.SOFT_LEFT);
			assertTrue(canvas.currentPage.hasFlag(8));
			Emulator.key(Emulator.SOFT_RIGHT);
			assertSame(page, canvas.currentPage);
		} finally {
			Core.historyOrder = order;
			Core.saveSettings();
		}
	}

	@Test
	public void exitSavesTheSettingsAndTheNextStartReadsThem() throws Exception {
		java.io.File home = folder.newFolder();
		Emulator.runInNewProgram(PauseExitTest.class, "changeSettingAndExit", home);
		Emulator.runInNewProgram(PauseExitTest.class, "settingIsBack", home);
	}

	static void changeSettingAndExit() throws Exception {
		assertFalse(Core.startWithHome);
		Core.startWithHome = true;
		Emulator.tapTab(LayerStack.stacks.length);
		Emulator.menu("overlay:" + MainCanvas.EXIT);
		Emulator.waitFor("the end", () -> !Bootstrap.running);
	}

	/** With the setting the first page is the home page. */
	static void settingIsBack() {
		assertTrue(Core.startWithHome);
		assertEquals(45056, MainCanvas.instance.currentPage.currentContent.itemId);
	}

	/** A marked tab makes the exit command ask first; No keeps the program running. */
	@Test
	public void exitAsksWhileATabIsMarked() throws Exception {
		Emulator.start();
		int tab = LayerStack.currentIndex;
		LayerStack.toggleMarked(tab);
		try {
			MainCanvas.executeCommand(MainCanvas.EXIT);
			// The exit check waits in MainCanvas.ask for the answer.
			Emulator.waitFor("the question", () -> Core.pendingFlags != 0 && TaskThread.current.getState() == Thread.State.TIMED_WAITING);
			Emulator.key(Emulator.SOFT_RIGHT);
			Emulator.waitFor("the answer", () -> !TaskThread.current.isAlive());
			assertTrue(Bootstrap.running);
			assertTrue(MainCanvas.ready);
		} finally {
			LayerStack.toggleMarked(tab);
		}
	}

	/** Each kind of value comes back from the record; a value that does not parse leaves the setting as it is. */
	@Test
	public void settingsRecordReadBack() throws Exception {
		Emulator.start();
		String url = Core.homeUrl;
		long limit = Core.speedLimit;
		boolean swap = Core.swapSoftKeys;
		int order = Core.historyOrder;
		try {
			Core.homeUrl = "http://127.0.0.1/a?b=c&d=\u00e9\u0436";
			Core.speedLimit = 5000000000L;
			Core.swapSoftKeys = true;
			Core.historyOrder = 2;
			Core.saveSettings();
			Core.homeUrl = "";
			Core.speedLimit = 0L;
			Core.swapSoftKeys = false;
			Core.historyOrder = 0;
			Core.applySettings(Core.readSettings());
			assertEquals("http://127.0.0.1/a?b=c&d=\u00e9\u0436", Core.homeUrl);
			assertEquals(5000000000L, Core.speedLimit);
			assertTrue(Core.swapSoftKeys);
			assertEquals(2, Core.historyOrder);

			// Core keeps the store open; closing it here would close Core's too.
			byte[] bad = "historyOrder=two\nno value\n".getBytes("UTF-8");
			RecordStore.openRecordStore("core", false).setRecord(1, bad, 0, bad.length);
			Core.applySettings(Core.readSettings());
			assertEquals(2, Core.historyOrder);
		} finally {
			Core.homeUrl = url;
			Core.speedLimit = limit;
			Core.swapSoftKeys = swap;
			Core.historyOrder = order;
			Core.saveSettings();
		}
	}
}
