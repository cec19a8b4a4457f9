import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Steps a user takes with the address field, its editor and the text history, in the running
 * program: the field is opened from the menus (menu key, the first submenu, its first entry), the
 * editor by the fire key on the field, and the editor's commands as the phone gives them.
 */
final class TextFields {
	/** Opens the address field over the page shown. */
	static InputBox openField() throws Exception {
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		return MainCanvas.instance.currentPage.inputBox;
	}

	/** Opens the address field and its editor. */
	static PagedTextBox openEditor() throws Exception {
		openField();
		Emulator.key(Emulator.FIRE);
		return (PagedTextBox) Emulator.display().getCurrent();
	}

	/** Types text at the caret, as the phone's input does. */
	static void type(TextBox box, String text) {
		box.insert(text, box.getCaretPosition());
	}

	/** Moves the caret, as the phone's cursor keys do. */
	static void caret(TextBox box, int position) throws Exception {
		Method set = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
		set.setAccessible(true);
		set.invoke(box, position);
	}

	/** Runs one of MainCanvas.commands on the screen shown. */
	static void command(int index) throws Exception {
		Displayable shown = Emulator.display().getCurrent();
		Emulator.display().commandAction(MainCanvas.commands[index], shown);
		Emulator.settle();
	}

	/** Text of count characters: "w001 w002 ..." (five characters a word), each word with its own number. */
	static String words(char letter, int count) {
		StringBuilder text = new StringBuilder();
		for (int i = 1; text.length() < count; i++) {
			text.append(letter).append(String.format("%03d ", i));
		}
		return text.substring(0, count);
	}

	/** The history list page's rows, "" when none is shown. */
	static String rows() {
		BrowserPage page = MainCanvas.instance.currentPage;
		SelectionList list = MainCanvas.listOf(page);
		return list == null ? "" : list.items.toString();
	}

	/** Leaves the editor without change and closes the pages opened over the first one. */
	static void close() throws Exception {
		if (Emulator.display().getCurrent() instanceof PagedTextBox) {
			command(10);
		}
		while (MainCanvas.instance.currentPage.inputBox != null || MainCanvas.listOf(MainCanvas.instance.currentPage) != null) {
			Emulator.key(Emulator.SOFT_RIGHT);
		}
	}

	/** A copy of the text history, and putting it back. */
	static Vector saveHistory() {
		return (Vector) PagedTextBox.history.clone();
	}

	static void restoreHistory(Vector saved) {
		PagedTextBox.history.removeAllElements();
		for (int i = 0; i < saved.size(); i++) {
			PagedTextBox.history.addElement(saved.elementAt(i));
		}
		Core.saveHistory();
	}
}
