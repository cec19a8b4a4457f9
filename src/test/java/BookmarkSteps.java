import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Steps a user takes with the bookmarks: the main menu's entry opens the bookmarks page, rows are
 * focused with the arrow keys and opened with fire, the bookmark menu's commands are picked from the
 * menu key, and the form they open is filled in and answered with OK.
 */
final class BookmarkSteps {
	/** Opens the bookmarks page from the main menu (its first submenu, entry 45073). */
	static PageContent open() throws Exception {
		Emulator.start();
		Emulator.menu("menu:41472", String.valueOf(MainCanvas.BOOKMARKS));
		return page();
	}

	/** The bookmarks page shown. */
	static PageContent page() {
		PageContent page = MainCanvas.instance.currentPage.currentContent;
		if (page.folderModel == null) {
			throw new AssertionError("no bookmarks page: " + page.url);
		}
		return page;
	}

	/** Types the texts into the form shown, field by field, and answers OK. */
	static void form(String... texts) throws Exception {
		Form form = (Form) Emulator.display().getCurrent();
		for (int i = 0; i < form.size(); i++) {
			((TextField) form.get(i)).setString(texts[i]);
		}
		Emulator.display().commandAction(MainCanvas.commands[MainCanvas.SELECT], form);
		Emulator.settle();
	}

	/** Adds a bookmark from the menu: title, address and folder typed in its form. */
	static void add(String title, String address, String folder) throws Exception {
		Emulator.menu(String.valueOf(MainCanvas.BOOKMARK_ADD));
		form(title, address, folder);
	}

	/** The labels of the rows shown, as "[a/, b]". */
	static String rows() {
		Vector labels = new Vector();
		PageContent page = page();
		for (int i = 0; i < page.links.size(); i++) {
			String key = ((EventData) page.links.elementAt(i)).key;
			Object[] entry = page.folderModel.getRecordAt(Integer.parseInt(key.substring(PageContent.bookmarkPrefix().length())));
			labels.addElement(entry[1]);
		}
		return labels.toString();
	}

	/** Moves the focus to the row labelled label and opens it with fire. */
	static void openRow(String label) throws Exception {
		focus(label);
		Emulator.key(Emulator.FIRE);
	}

	static void focus(String label) throws Exception {
		int index = -1;
		PageContent page = page();
		for (int i = 0; i < page.links.size(); i++) {
			String key = ((EventData) page.links.elementAt(i)).key;
			if (label.equals(page.folderModel.getRecordAt(Integer.parseInt(key.substring(PageContent.bookmarkPrefix().length())))[1])) {
				index = i;
			}
		}
		if (index < 0) {
			throw new AssertionError("no row " + label + " in " + rows());
		}
		while (page.focusedLink != index) {
			Emulator.key(page.focusedLink < index ? Emulator.DOWN : Emulator.UP);
		}
	}

	/** Deletes a row through the menu, answering yes, and waits until it is gone. */
	static void delete(final String label) throws Exception {
		focus(label);
		Emulator.menu("menu:41477", "dialog:" + MainCanvas.BOOKMARK_DELETE);
		Emulator.confirm();
		Emulator.waitFor("the row gone", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.question() == null && rows().indexOf(label) < 0;
			}
		});
	}

	/**
	 * Runs an import or export entry of the import and export submenu on a file and waits for it to
	 * end; returns the message it shows (the import's summary or an error), closed with a key.
	 */
	static String transfer(String entry, String file) throws Exception {
		Emulator.menu("menu:41487", entry);
		form(file);
		Emulator.waitFor("the bookmark file", new Emulator.Condition() {
			public boolean holds() {
				return Core.importer.worker == null && Core.importer.pendingAction == 0;
			}
		});
		Emulator.settle();
		String message = Emulator.message();
		if (message != null) {
			Emulator.key(Emulator.FIRE);
		}
		return message;
	}

	/** A file of root c of the emulated file system. */
	static File file(String name) {
		File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		root.mkdirs();
		return new File(root, name);
	}

	/** Every bookmark as "folder title address", sorted. */
	static String all() {
		java.util.List<String> lines = new java.util.ArrayList<String>();
		Vector entries = Core.bookmarks.entries;
		for (int i = 0; i < entries.size(); i++) {
			Object[] entry = (Object[]) entries.elementAt(i);
			if (Core.statusOf(entry, 5) != 82) {
				lines.add(entry[9] + " " + entry[1] + (Core.typeOf(entry) == 12 ? "" : " " + entry[0]));
			}
		}
		java.util.Collections.sort(lines);
		return lines.toString();
	}

	/** Back to the page under the bookmarks, with no bookmark kept. */
	static void close() throws Exception {
		while (Emulator.message() != null) {
			Emulator.key(Emulator.FIRE);
		}
		while (MainCanvas.instance.currentPage.currentContent.folderModel != null) {
			Emulator.key(Emulator.SOFT_RIGHT);
		}
		Core.bookmarks.entries.removeAllElements();
		Core.saveEntries(Core.bookmarks.entries, true);
	}
}
