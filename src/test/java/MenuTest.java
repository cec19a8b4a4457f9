import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menu key opens BrowserMenu's menu over the page, a "menu:" entry opens its submenu
 * over it, and a picked entry runs its command with the menus closed; the icon grid and its back
 * entry.
 */
public class MenuTest {
	@Test
	public void menuKeyOpensTheMenuAndAnEntryRunsItsCommand() throws Exception {
		Emulator.start();
		BrowserPage page = MainCanvas.instance.currentPage;
		int tabs = LayerStack.stacks.length;
		Emulator.key(Emulator.SOFT_LEFT);
		BrowserPage menu = MainCanvas.instance.currentPage;
		assertTrue(menu.hasFlag(8) && menu.currentContent instanceof BrowserMenu);
		assertSame(page, menu.parent);
		Emulator.pick("menu:" + MainCanvas.TABS_MENU);
		assertSame(menu, MainCanvas.instance.currentPage.parent);
		Emulator.pick(String.valueOf(MainCanvas.NEW_TAB));
		assertEquals(tabs + 1, LayerStack.stacks.length);
		assertNull(MainCanvas.instance.menu);
		Emulator.key(Emulator.FIRE);
		LayerStack.removeCurrent(false);
		assertEquals(tabs, LayerStack.stacks.length);
		assertSame(page, MainCanvas.instance.currentPage);
	}

	/** A long press on a link opens the item menu; the address entry of its link submenu loads the link under the menus and closes them all. */
	@Test
	public void linkMenuAddressLoadsTheLinkAndClosesTheMenus() throws Exception {
		LinksPage.open();
		try {
			BrowserPage page = MainCanvas.instance.currentPage;
			EventData link = (EventData) LinksPage.page().links.elementAt(2);
			int x = page.left + link.x - LinksPage.page().scrollX + 2;
			int y = page.top + link.y - LinksPage.page().scrollY + 2;
			Emulator.display().pointerPressed(x, y);
			Thread.sleep(900);
			Emulator.display().pointerReleased(x, y);
			Emulator.settle();
			Emulator.pick("menu:41490");
			Emulator.pick(LinksPage.base() + "/l3");
			LinksPage.waitFor("/l3");
			assertSame(page, MainCanvas.instance.currentPage);
			assertNull(MainCanvas.instance.menu);
		} finally {
			LinksPage.close();
		}
	}

	/** The grid's cells carry the commands; its submenus end in a back entry ("81", an id without a key text) that returns to the menu. */
	@Test
	public void gridSubmenuBackEntryReturnsToTheMenu() throws Exception {
		Emulator.start();
		BrowserPage page = MainCanvas.instance.currentPage;
		Core.compactLayout = true;
		try {
			Emulator.key(Emulator.SOFT_LEFT);
			BrowserPage menu = MainCanvas.instance.currentPage;
			assertTrue(menu.currentContent.withIds);
			Emulator.pick("menu:" + MainCanvas.TABS_MENU);
			assertTrue(MainCanvas.instance.currentPage.currentContent.withIds);
			Emulator.pick(String.valueOf(MainCanvas.MENU_BACK));
			assertSame(menu, MainCanvas.instance.currentPage);
			Emulator.key(Emulator.SOFT_RIGHT);
			assertSame(page, MainCanvas.instance.currentPage);
			assertNull(MainCanvas.instance.menu);
		} finally {
			Core.compactLayout = false;
		}
	}

	/** One builder builds a list menu, a grid menu and a list menu again as the compact layout is turned on and off. */
	@Test
	public void builderFollowsTheLayoutFromMenuToMenu() throws Exception {
		Emulator.start();
		BrowserPage over = MainCanvas.instance.currentPage;
		BrowserMenu builder = new BrowserMenu();
		builder.ownerPage = new BrowserPage(10, over, over.layerId, over.layer, true, false);
		builder.ownerPage.labelWidth = MainCanvas.screenWidth - 8;
		try {
			for (int i = 0; i < 3; i++) {
				Core.compactLayout = i == 1;
				builder.handleAction(MainCanvas.MAIN_MENU, over, LayerStack.currentIndex, false, null);
				assertEquals(i == 1, builder.withIds);
				assertEquals(i != 1, builder.measuring);
			}
		} finally {
			Core.compactLayout = false;
		}
	}
}
