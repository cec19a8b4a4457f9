import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The text history opened from the editor as a list page; two rows marked by a tap on
 * their mark boxes and deleted from the list menu after the question, then the list cleared; the
 * history sorted by Save keeps its order after the program is stopped without Exit.
 */
public class ListPageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void historyRowsMarkedDeletedAndCleared() throws Exception {
		Emulator.start();
		Vector saved = TextFields.saveHistory();
		try {
			TextFields.restoreHistory(new Vector(Arrays.asList("one", "two", "three", "four")));
			TextFields.openEditor();
			TextFields.command(44);
			assertEquals("[one, two, three, four]", TextFields.rows());
			tapMark(1);
			tapMark(2);
			Emulator.menu("overlay:" + MainCanvas.LIST_DELETE);
			answerYes("[one, four]");
			Emulator.menu("overlay:" + MainCanvas.LIST_CLEAR);
			answerYes("[]");
			assertEquals(0, PagedTextBox.history.size());
		} finally {
			TextFields.close();
			TextFields.restoreHistory(saved);
		}
	}

	@Test
	public void historySortedBySaveKeptAfterRestart() throws Exception {
		java.io.File home = folder.newFolder();
		Emulator.runInNewProgram(ListPageTest.class, "sortHistory", home);
		Emulator.runInNewProgram(ListPageTest.class, "historySorted", home);
	}

	/** First run: the history list page sorted by its Save entry; the program then stops. */
	static void sortHistory() throws Exception {
		TextFields.restoreHistory(new Vector(Arrays.asList("pear", "apple", "fig")));
		TextFields.openEditor();
		TextFields.command(44);
		Emulator.menu(String.valueOf(MainCanvas.LIST_SORT));
		assertEquals("[apple, fig, pear]", TextFields.rows());
	}

	static void historySorted() throws Exception {
		TextFields.openEditor();
		TextFields.command(44);
		assertEquals("[apple, fig, pear]", TextFields.rows());
	}

	/** With no row marked, delete takes the highlighted row. */
	@Test
	public void deleteWithoutMarksTakesTheHighlightedRow() throws Exception {
		Emulator.start();
		Vector saved = TextFields.saveHistory();
		try {
			TextFields.restoreHistory(new Vector(Arrays.asList("one", "two", "three")));
			TextFields.openEditor();
			TextFields.command(44);
			Emulator.key(Emulator.DOWN);
			Emulator.menu("overlay:" + MainCanvas.LIST_DELETE);
			answerYes("[one, three]");
		} finally {
			TextFields.close();
			TextFields.restoreHistory(saved);
		}
	}

	/** The first two rows of the server list are kept: marked for delete with a later row, only the later row goes, in the list and where it is saved. */
	@Test
	public void serverListKeepsItsFirstRowsWhenMarked() throws Exception {
		Emulator.start();
		Vector saved = (Vector) Core.serverList.clone();
		try {
			Core.serverList = new Vector(Arrays.asList("a", "b", "c", "d"));
			SelectionList.show(553, Core.serverList, null, null, "srv", false, 0, false, false, 0);
			tapMark(0);
			tapMark(3);
			Emulator.menu("overlay:" + MainCanvas.LIST_DELETE);
			answerYes("[a, b, c]");
			assertEquals("[a, b, c]", Core.loadServerList().toString());
		} finally {
			TextFields.close();
			Core.saveList("srv", saved);
			Core.serverList = Core.loadServerList();
		}
	}

	/** Taps the mark box left of a row. */
	private static void tapMark(int row) throws Exception {
		BrowserPage page = MainCanvas.instance.currentPage;
		EventData item = (EventData) page.currentContent.links.elementAt(row);
		Emulator.tap(page.left + 4, page.top - page.currentContent.scrollY + item.y + item.height / 2);
	}

	/** Answers the question yes and waits for the rows the list page then shows. */
	private static void answerYes(final String rows) throws Exception {
		Emulator.confirm();
		Emulator.waitFor("the rows " + rows, new Emulator.Condition() {
			public boolean holds() {
				return rows.equals(TextFields.rows());
			}
		});
	}
}
