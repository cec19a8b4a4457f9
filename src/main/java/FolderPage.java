import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The bookmarks page: one folder of a FolderModel shown in a tab, a row for each folder and link in
 * it, and the commands of its menu (BrowserMenu 41217 and its submenus). The page's address is
 * "bookmark:" (text 49) and the folder's path, "bookmark:/a/"; a row's target is "bookmark:" and the
 * index of its entry, which opens the folder or loads the link when it is followed. The model keeps
 * the folder in view under its rootIndex (FolderModel.getPath): the page sets its currentFolder to
 * that key, which BookmarkImporter reads, and UiContext.ui.prefs to the model, whose rootIndex
 * FolderModel.getSelectedEntries reads.
 */
public class FolderPage extends Page2 {
	/** The bookmark folder menu, which the menu key opens over the page. */
	static final int MENU = 41217;
	/** The commands, by the label ids the menus give them. */
	static final int OPEN = 45073;
	static final int ADD = 45075;
	static final int RENAME = 8193;
	static final int EDIT = 101;
	static final int DELETE = 8203;
	static final int SORT = 8199;
	static final int INFO = 12348;
	static final int EXPORT = 8196;
	static final int IMPORT_HERE = 8198;
	static final int IMPORT = 8197;
	static final int USE_BOOKMARKS = 8208;
	static final int USE_SPEED_DIAL = 8207;
	static final int USE_SEARCHERS = 8205;
	/** BookmarkImporter's actions. */
	static final int EXPORT_ACTION = 27;
	static final int IMPORT_ACTION = 28;

	public final FolderModel model;
	/** The folder shown, "/" or "/a/b/". */
	public String path;

	public FolderPage(FolderModel model, String path) {
		this.model = model;
		this.path = path;
		url = Cp1251Text.concat2(prefix(), path);
	}

	/** "bookmark:", the start of the bookmarks page's addresses. */
	public static String prefix() {
		return Core.getText(49);
	}

	/** The folder model a page shows, or null when it shows none. */
	public static FolderModel folderOf(BrowserPage page) {
		return page != null && page.currentPage2 instanceof FolderPage ? ((FolderPage) page.currentPage2).model : null;
	}

	/**
	 * Loads a "bookmark:" address into the page: a folder's path shows that folder, an entry's
	 * index opens its folder or loads its link, and the bare prefix shows the folder last in view.
	 * False for any other address.
	 */
	public static boolean open(BrowserPage page, String address) {
		if (!address.startsWith(prefix())) {
			return false;
		}
		FolderModel model = Core.bookmarks;
		String rest = address.substring(prefix().length());
		String path = rest.startsWith("/") ? rest : model.getPath(model.rootIndex);
		int index = Cp1251Text.parseIntOrNegOne(rest);
		if (index >= 0 && model.getRecordAt(index) != null) {
			Object[] entry = model.getRecordAt(index);
			if (Core.typeOf(entry) != 12 && Core.typeOf(entry) != 10) {
				page.loadUrl((String) entry[0], null, (String) entry[1]);
				return true;
			}
			path = Cp1251Text.concat2((String) entry[9], (String) entry[1]);
		}
		page.show(new FolderPage(model, path));
		return true;
	}

	/**
	 * The rows: the entries whose parent is the folder shown, in the model's order; those marked
	 * deleted are left out. A command's thread and the paint may lay them out at once, so one waits.
	 */
	public synchronized int layoutContents() {
		UiContext.ui.prefs = model;
		if (ownerPage != null) {
			ownerPage.currentFolder = model.rootIndex;
		}
		model.putPending(path, false, model.rootIndex);
		titleText = model.pathOf(model.rootIndex);
		elements.removeAllElements();
		links.removeAllElements();
		contentHeight = 0;
		contentWidth = 0;
		int width = (ownerPage != null ? ownerPage.width - ownerPage.left : MainCanvas.screenWidth) - 4;
		int lineHeight = Core.fontHeight(0, 0) + 4;
		Vector rows = new Vector();
		yPos = 2;
		for (int i = 0; i < model.entries.size(); i++) {
			Object[] entry = model.getRecordAt(i);
			if (entry == null || Core.statusOf(entry, 5) == 82 || !path.equals(entry[9])) {
				continue;
			}
			rows.addElement(new Integer(i));
			String label = Cp1251Text.isEmpty((String) entry[1]) ? (String) entry[0] : (String) entry[1];
			drawItemText(Cp1251Text.truncateToWidth(0, label, width - 4), 0, ImageUtils.palette[42], 4, yPos + 2);
			drawCaption(76, "", Cp1251Text.concat2(prefix(), String.valueOf(i)), false);
			drawBar(2, yPos, width, lineHeight);
			flushLine();
			yPos += lineHeight;
		}
		contentHeight = yPos + 2;
		model.indexList = rows;
		model.cachedPath = path;
		model.markChanged(false);
		if (focusedLink >= links.size()) {
			focusedLink = links.size() - 1;
		}
		return focusedLink;
	}

	/** Lays the rows out again first when the model changed under the page. */
	public synchronized void paint(Graphics g, int left, int top, int width, int height) {
		if (model.changed || !path.equals(model.cachedPath)) {
			layoutContents();
		}
		super.paint(g, left, top, width, height);
	}

	/** The index in the model of the focused row's entry, or -1. */
	int focusedIndex() {
		String key = getTitle();
		return key != null && key.startsWith(prefix()) ? Cp1251Text.parseIntOrNegOne(key.substring(prefix().length())) : -1;
	}

	/** Runs a command of the bookmark menus for the page shown (the page the menus were opened over). */
	public static void command(int id, final BrowserPage page) {
		if (page == null) {
			return;
		}
		final FolderPage view = page.currentPage2 instanceof FolderPage ? (FolderPage) page.currentPage2 : null;
		final FolderModel model = view != null ? view.model : Core.bookmarks;
		String path = view != null ? view.path : model.getPath(model.rootIndex);
		final int index = view != null ? view.focusedIndex() : -1;
		final Object[] entry = model.getRecordAt(index);
		boolean folder = Core.typeOf(entry) == 12;
		switch (id) {
		case OPEN:
			page.loadUrl(prefix(), null, null);
			break;
		case ADD:
			// From another page the form holds that page's title and address.
			new Editor(id, model, path, -1, Core.getText(44), view != null ? "" : Cp1251Text.nullToEmpty(page.currentPage2.titleText),
					view != null ? "" : Cp1251Text.nullToEmpty(page.currentPage2.url), path);
			break;
		case EDIT:
		case RENAME:
			if (entry != null) {
				String name = folder ? Cp1251Text.stripTrailingSlash((String) entry[1]) : (String) entry[1];
				boolean all = id == EDIT && !folder;
				new Editor(id, model, path, index, Core.getText(id == EDIT ? 15 : 257), name, all ? (String) entry[0] : null,
						all ? (String) entry[9] : null);
			}
			break;
		case DELETE:
			if (entry != null) {
				// The question waits for its answer, so it is asked off the event thread.
				Core.startThread(new Runnable() {
					public void run() {
						if (MainCanvas.instance.ask(Cp1251Text.concat3(Core.getText(14), " ", (String) entry[1]), false, false, true, true, null, null) == 1) {
							model.deleteSelected(index, model.rootIndex, false);
							saved(model, page);
						}
					}
				});
			}
			break;
		case SORT:
			// Sorting takes the model back to its root folder, and the page with it.
			model.resetToRoot();
			if (view != null) {
				view.path = model.getPath(model.rootIndex);
				view.url = Cp1251Text.concat2(prefix(), view.path);
			}
			saved(model, page);
			break;
		case INFO:
			MainCanvas.showMessage(model.buildSummary());
			break;
		case EXPORT:
		case IMPORT:
		case IMPORT_HERE:
			new Editor(id, model, path, -1, Core.getText(id == EXPORT ? 259 : id == IMPORT ? 522 : 521), null,
					Cp1251Text.concat2(Bookmarks.rootDir, "bookmarks.htm"), null);
			break;
		case USE_BOOKMARKS:
			Core.useBookmarks = !Core.useBookmarks;
			break;
		case USE_SPEED_DIAL:
			Core.useSpeedDial = !Core.useSpeedDial;
			break;
		case USE_SEARCHERS:
			Core.useSearchers = !Core.useSearchers;
			break;
		}
	}

	/** Keeps the model in its record store and shows the page's rows again. */
	static void saved(FolderModel model, BrowserPage page) {
		Core.saveEntries(model.entries, true);
		page.layout(true, true);
		MainCanvas.refresh();
	}

	/**
	 * Starts BookmarkImporter on a file: export (27) writes the lists to it, import (28) reads them
	 * from it, into the folder shown when merge is set. The file is "root/dir/name.htm", with or
	 * without "file:///".
	 */
	static void transfer(int action, String file, boolean merge) {
		if (file.startsWith("file:///")) {
			file = file.substring(8);
		}
		if (Core.importer == null) {
			Core.importer = new BookmarkImporter(new Bookmarks());
		}
		Bookmarks context = Core.importer.importContext;
		context.folder = Bookmarks.folderOf(file);
		context.importPath = Cp1251Text.lastSegment(file);
		context.exportPath = context.importPath;
		Core.bookmarks.mergeMode = merge;
		Core.importer.start(action);
	}

	/** The form a command asks its texts in: a name or title, an address or a file, a folder. */
	static final class Editor extends Form implements CommandListener {
		final int command;
		final FolderModel model;
		final String path;
		final int index;
		final TextField[] fields = new TextField[3];

		/** A field for each text given; null leaves that field out. */
		Editor(int command, FolderModel model, String path, int index, String title, String name, String address, String folder) {
			super(title);
			this.command = command;
			this.model = model;
			this.path = path;
			this.index = index;
			String[] texts = {name, address, folder};
			String[] labels = {null, Core.getText(command == ADD || command == EDIT ? 354 : 449), null};
			for (int i = 0; i < fields.length; i++) {
				if (texts[i] != null) {
					fields[i] = new TextField(labels[i], texts[i], 1024, TextField.ANY);
					append(fields[i]);
				}
			}
			addCommand(MainCanvas.commands[MainCanvas.SELECT]);
			addCommand(MainCanvas.commands[MainCanvas.BACK]);
			setCommandListener(this);
			Core.show(this);
		}

		public void commandAction(Command c, Displayable d) {
			MainCanvas.instance.activate();
			if (c == MainCanvas.commands[MainCanvas.SELECT]) {
				String[] texts = new String[fields.length];
				for (int i = 0; i < fields.length; i++) {
					texts[i] = fields[i] == null ? null : fields[i].getString().trim();
				}
				apply(texts[0], texts[1], texts[2]);
			}
		}

		/** What OK does with the texts typed. */
		void apply(String name, String address, String folder) {
			BrowserPage page = MainCanvas.instance.currentPage;
			Object[] entry = model.getRecordAt(index);
			if (command == EXPORT || command == IMPORT || command == IMPORT_HERE) {
				if (address.length() > 0) {
					transfer(command == EXPORT ? EXPORT_ACTION : IMPORT_ACTION, address, command == IMPORT_HERE);
				}
				return;
			}
			if (name.length() == 0 && address == null || address != null && address.length() == 0) {
				return;
			}
			if (command == ADD) {
				entry = Core.newEntry(true);
				entry[3] = new Integer(8);
				model.addEntry(entry);
			} else if (entry == null) {
				return;
			}
			if (address == null && Core.typeOf(entry) == 12) {
				// A folder: its contents move with it to the new name.
				String renamed = Cp1251Text.ensureTrailingSlash(name);
				model.replaceAllPrefix(model.entries, Cp1251Text.concat2(path, (String) entry[1]), Cp1251Text.concat2(path, renamed));
				entry[1] = renamed;
			} else {
				entry[1] = name.length() == 0 ? address : name;
			}
			if (address != null) {
				entry[0] = address;
				// A folder typed that is not there yet is made by normalizeEntries.
				entry[9] = folder;
				FolderModel.normalizeEntries(model.entries, false, false);
			}
			model.markChanged(true);
			saved(model, page);
		}
	}
}
