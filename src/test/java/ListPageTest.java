import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 7: the text history opened from the editor as a list page; two rows marked by a tap on
 * their mark boxes and deleted from the list menu after the question, then the list cleared.
 */
public class ListPageTest {
	@Test
	public void historyRowsMarkedDeletedAndCleared() throws Exception {
		Emulator.start();
		Vector saved = TextFields.saveHistory();
		try {
			fill("one", "two", "three", "four");
			TextFields.openEditor();
			TextFields.command(44);
			assertEquals("[one, two, three, four]", TextFields.rows());
			tapMark(1);
			tapMark(2);
			menuEntry(MainCanvas.LIST_DELETE);
			answerYes("[one, four]");
			menuEntry(MainCanvas.LIST_CLEAR);
			answerYes("[]");
			assertEquals(0, PagedTextBox.history.size());
		} finally {
			TextFields.close();
			TextFields.restoreHistory(saved);
		}
	}

	/** With no row marked, delete takes the highlighted row. */
	@Test
	public void deleteWithoutMarksTakesTheHighlightedRow() throws Exception {
		Emulator.start();
		Vector saved = TextFields.saveHistory();
		try {
			fill("one", "two", "three");
			TextFields.openEditor();
			TextFields.command(44);
			Emulator.key(Emulator.DOWN);
			menuEntry(MainCanvas.LIST_DELETE);
			answerYes("[one, three]");
		} finally {
			TextFields.close();
			TextFields.restoreHistory(saved);
		}
	}

	private static void fill(String... rows) {
		PagedTextBox.history.removeAllElements();
		for (int i = 0; i < rows.length; i++) {
			PagedTextBox.history.addElement(rows[i]);
		}
	}

	/** Taps the mark box left of a row. */
	private static void tapMark(int row) throws Exception {
		BrowserPage page = MainCanvas.instance.currentPage;
		EventData item = (EventData) page.currentPage2.links.elementAt(row);
		Emulator.tap(page.left + 4, page.top - page.currentPage2.scrollY + item.y + item.height / 2);
	}

	/** Opens the list page's menu and picks the entry of a command. */
	private static void menuEntry(int command) throws Exception {
		Emulator.key(Emulator.SOFT_LEFT);
		for (int i = 0; i < 12 && !String.valueOf(command).equals(focusedKey()); i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals(String.valueOf(command), focusedKey());
		Emulator.key(Emulator.FIRE);
	}

	private static String focusedKey() {
		Page2 menu = MainCanvas.instance.currentPage.currentPage2;
		return menu.focusedLink < 0 ? null : Core.decodeLabel(((EventData) menu.links.elementAt(menu.focusedLink)).key);
	}

	/** Answers the question yes and waits for the rows the list page then shows. */
	private static void answerYes(final String rows) throws Exception {
		final java.lang.reflect.Field question = MainCanvas.class.getDeclaredField("question");
		question.setAccessible(true);
		Emulator.waitFor("the question", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return question.get(MainCanvas.instance) != null;
			}
		});
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the rows " + rows, new Emulator.Condition() {
			public boolean holds() {
				return rows.equals(TextFields.rows());
			}
		});
	}
}
