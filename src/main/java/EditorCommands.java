import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The commands of the long-text editor (PagedTextBox) that edits an input field's text, and of its
 * edit and insert menus (SelectionList): each runs the editor's own code. Also the list page's
 * marking and the question before its rows are deleted or cleared.
 */
public final class EditorCommands implements CommandListener {
	/** Characters per page, and what the text box holds: room to type on past the end of a page. */
	static final int PAGE_SIZE = 500;
	static final int CAPACITY = 1000;
	/** The navigation menu's first entry (41472): the address. */
	static final int ADDRESS = 45058;
	/** The input field's menu (41236, 41495): go, history, saved text, paste, clear. */
	static final int FIELD_GO = 113;
	static final int FIELD_HISTORY = 53404;
	static final int FIELD_SAVED_TEXT = 53430;
	static final int FIELD_PASTE = 53380;
	static final int FIELD_CLEAR = 53381;
	/** The list page's menu (41235): pick, mark, delete marked, clear, sort, export as text. */
	static final int LIST_PICK = 53395;
	static final int LIST_MARK = 53397;
	static final int LIST_DELETE = 53465;
	static final int LIST_CLEAR = 53466;
	static final int LIST_SORT = 53433;
	static final int LIST_EXPORT = 53434;

	public final InputBox field;

	EditorCommands(InputBox field) {
		this.field = field;
	}

	/** Shows the field's editor with the field's text; the editor is made once per field. */
	public static PagedTextBox open(InputBox field) {
		PagedTextBox box = field.textBox;
		if (box == null) {
			int type = field.getInputType();
			box = new PagedTextBox(field.owner.currentPage2.titleText, field.getText(), CAPACITY, PAGE_SIZE,
					type == 3 ? TextField.PHONENUMBER : type == 9 ? TextField.URL : TextField.ANY, false);
			box.inputMode = type;
			// The box pages its text: the page commands are offered.
			box.numericField = true;
			box.setCommandListener(new EditorCommands(field));
			field.textBox = box;
			PagedTextBox.addCommands(box);
		} else {
			box.setText(field.getText());
		}
		if (!Core.returnToCanvas) {
			Core.show(box);
		}
		return box;
	}

	public void commandAction(Command c, Displayable d) {
		int id = indexOf(c);
		if (d instanceof SelectionList) {
			// The edit and insert menus: a row runs its command on the editor, Back returns to it.
			SelectionList menu = (SelectionList) d;
			Core.show(menu.textBox);
			int row = menu.getSelectedIndex();
			if (id == MainCanvas.SELECT && row >= 0 && row < menu.items.size()) {
				run(indexOf((Command) menu.items.elementAt(row)), menu.textBox);
			}
			return;
		}
		run(id, (PagedTextBox) d);
	}

	private static int indexOf(Command c) {
		for (int i = 0; i < MainCanvas.commands.length; i++) {
			if (MainCanvas.commands[i] == c) {
				return i;
			}
		}
		return -1;
	}

	void run(int id, PagedTextBox box) {
		switch (id) {
		case 9:
		case 10:
			// Leaving the editor keeps its text as the saved text; OK puts it into the field.
			box.storeSavedText();
			if (id == 9) {
				field.setText(box.getFilteredText());
			}
			Core.saveHistory();
			MainCanvas.instance.activate();
			return;
		case 11:
			box.clearText();
			break;
		case 39:
			box.startSelection();
			break;
		case 40:
			box.clearSelection();
			break;
		case 41:
			box.cutSelection(false, true);
			break;
		case 79:
			box.cutSelection(true, true);
			break;
		case 42:
			box.insertLastText(true);
			break;
		case 43:
			PagedTextBox.clearLastText();
			break;
		case 44:
			MainCanvas.instance.historyPage = MainCanvas.instance.currentPage;
			SelectionList.show(553, PagedTextBox.history, box, null, null, true, 0, false, false, -1);
			return;
		case 46:
		case 47:
			box.transliterateText(id == 47);
			break;
		case 48:
			box.setPage(1);
			break;
		case 49:
			box.previousPage();
			break;
		case 50:
			box.nextPage();
			break;
		case 51:
			box.setPage(box.getPageCount());
			break;
		case 63:
			PagedTextBox.showEditMenu(box, this);
			return;
		case 64:
			PagedTextBox.showAddMenu(box, this);
			return;
		case 68:
			box.storeCurrentText(true);
			break;
		case 75:
			box.restoreSavedText();
			break;
		default:
			return;
		}
		PagedTextBox.updateCommands(box, false);
		box.updateTitle();
	}

	/** An entry of the input field's menu, on the field of the page shown. */
	static void runOnField(int id, BrowserPage page) {
		InputBox field = page == null ? null : page.canvasView;
		if (field == null) {
			return;
		}
		switch (id) {
		case FIELD_GO:
			field.sendKey(-5, 0, null, true);
			break;
		case FIELD_HISTORY:
			MainCanvas.instance.showHistory(page, 0);
			break;
		case FIELD_SAVED_TEXT:
			field.setText(PagedTextBox.getSavedText());
			break;
		case FIELD_PASTE:
			field.appendText(PagedTextBox.clipboard);
			break;
		case FIELD_CLEAR:
			field.setText("");
			break;
		}
	}

	// ---- List pages ----

	/** The list a list page shows, or null. */
	static SelectionList listOf(BrowserPage page) {
		Hashtable data = page == null || page.currentPage2 == null ? null : (Hashtable) page.currentPage2.extraData[10];
		return data == null ? null : (SelectionList) data.get("list");
	}

	/** Marks the row or takes its mark away; the row stays highlighted. */
	static void toggleMark(BrowserPage page, int row) {
		SelectionList list = listOf(page);
		if (list == null || row < 0 || list.items == null || row >= list.items.size()) {
			return;
		}
		list.toggleSelection(row);
		list.selectedIndex = row;
		page.currentPage2.buildList();
		MainCanvas.refresh();
	}

	/** A tap on the mark box left of a list page's row marks it; false when the tap is elsewhere. */
	static boolean markAt(BrowserPage page, int x, int y) {
		int box = Core.fontHeight(0, 0) + 4;
		if (listOf(page) == null || x - page.left >= 2 + box) {
			return false;
		}
		int row = page.currentPage2.linkAt(2 + box, y - page.top + page.currentPage2.scrollY);
		toggleMark(page, row);
		return row >= 0;
	}

	/** Asks the question of text id; on yes the command runs on the list page shown. */
	static void confirm(final int command, final int textId) {
		Core.startThread(new Runnable() {
			public void run() {
				if (MainCanvas.instance.ask(Core.getText(textId), false, false, false, false, null, null) == 1) {
					MainCanvas.display.callSerially(new Runnable() {
						public void run() {
							MainCanvas.executeCommand(command);
						}
					});
				}
			}
		});
	}
}
