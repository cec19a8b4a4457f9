import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * On a page with 25 links, typed digits pick a link by its number, which is focused and
 * followed; a number that one more digit could lengthen waits for it, and is taken when none comes.
 */
public class JumpTest {
	@Test
	public void typedNumberFocusesAndFollowsTheLink() throws Exception {
		LinksPage.open();
		try {
			Emulator.digits("17");
			LinksPage.waitFor("/l17");
			Emulator.key(Emulator.SOFT_RIGHT);
			LinksPage.waitFor("/");
			Emulator.digits("5");
			LinksPage.waitFor("/l5");
		} finally {
			LinksPage.close();
		}
	}

	@Test
	public void aNumberThatCouldGoOnIsTakenWhenNoDigitFollows() throws Exception {
		LinksPage.open();
		try {
			String links = LinksPage.base() + "/";
			Emulator.digits("26");
			Thread.sleep(2500);
			assertEquals(links, LinksPage.page().url);
			assertNull(MainCanvas.instance.currentPage.loadingContent);
			assertFalse(MainCanvas.instance.currentPage.overlay.hasEntries());
			Emulator.digits("1");
			Thread.sleep(1000);
			assertEquals(links, LinksPage.page().url);
			LinksPage.waitFor("/l1");
		} finally {
			LinksPage.close();
		}
	}
}
