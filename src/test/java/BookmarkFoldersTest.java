/*
 * Each test drives the emulated program, mostly through BookmarkSteps. The restart test runs two
 * programs in turn on one home folder: the first adds five bookmarks to two folders and the root,
 * sorts the root and renames a folder, and the second checks the rows after starting again. The
 * other test fills a FolderModel by hand and checks the order its entries are in after
 * resetToRoot.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Bookmarks added in two folders from the bookmark menu, sorted and a folder renamed, are
 * there after a restart. Then the sort rule the menu's sort rests on.
 */
public class BookmarkFoldersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void foldersAddedSortedAndRenamedAreKeptAcrossARestart() throws Exception {
		// Both programs share this home folder, so the second one sees what the first stored.
		java.io.File home = folder.newFolder();
		Emulator.runInNewProgram(BookmarkFoldersTest.class, "addSortAndRename", home);
		Emulator.runInNewProgram(BookmarkFoldersTest.class, "stillThere", home);
	}

	static void addSortAndRename() throws Exception {
		BookmarkSteps.open();
		BookmarkSteps.add("Zeta news", "http://zeta.example/", "/news/");
		BookmarkSteps.add("Mail", "http://mail.example/", "/work/");
		BookmarkSteps.add("Alpha news", "http://alpha.example/", "/news/");
		BookmarkSteps.add("Misc", "http://misc.example/", "/");
		BookmarkSteps.add("Calendar", "http://calendar.example/", "/");
		// Folders are already listed first; Misc and Calendar stay in the order they were added
		// until the sort.
		assertEquals("[news/, work/, Misc, Calendar]", BookmarkSteps.rows());
		Emulator.menu("menu:41477", String.valueOf(MainCanvas.BOOKMARK_SORT));
		assertEquals("[news/, work/, Calendar, Misc]", BookmarkSteps.rows());
		BookmarkSteps.focus("work/");
		Emulator.menu("dialog:" + MainCanvas.BOOKMARK_RENAME);
		BookmarkSteps.form("office");
		// Only "office" is typed, yet the row reads "office/": the folder keeps its trailing '/'.
		assertEquals("[news/, office/, Calendar, Misc]", BookmarkSteps.rows());
	}

	static void stillThere() throws Exception {
		BookmarkSteps.open();
		assertEquals("[news/, office/, Calendar, Misc]", BookmarkSteps.rows());
		BookmarkSteps.openRow("office/");
		assertEquals("[Mail]", BookmarkSteps.rows());
		// Soft right goes back from the folder to the root rows, so that news/ can be opened next.
		Emulator.key(Emulator.SOFT_RIGHT);
		BookmarkSteps.openRow("news/");
		assertEquals("[Alpha news, Zeta news]", BookmarkSteps.rows());
	}

	/** Folders come first, then names without regard to case, with 'ё' sorted as 'е'. */
	@Test
	public void sortPutsFoldersFirstThenNamesWithoutCase() throws Exception {
		Emulator.start();
		FolderModel model = new FolderModel(9, 7, false);
		model.entries = new Vector();
		// The expected order is "A/ c/ a b еда ёж Жук": case is ignored, so "A/" comes before "c/"
		// and "a" before "b". 'ё' counts as 'е', so "ёж" follows "еда" because 'ж' comes after
		// 'д'.
		String[] names = {"b", "Жук", "c/", "ёж", "A/", "еда", "a"};
		for (int i = 0; i < names.length; i++) {
			Object[] entry = Core.newEntry(true);
			entry[1] = names[i];
			model.entries.addElement(entry);
		}
		model.resetToRoot();
		StringBuffer sorted = new StringBuffer();
		for (int i = 0; i < model.entries.size(); i++) {
			sorted.append(((Object[]) model.entries.elementAt(i))[1]).append(' ');
		}
		assertEquals("A/ c/ a b еда ёж Жук ", sorted.toString());
	}
}
