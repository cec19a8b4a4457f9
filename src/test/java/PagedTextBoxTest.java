import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The page rules the editor's selection and paste rest on: offsets on a later page once an
 * earlier page holds fewer characters, and a paste after typing past the end of a page.
 */
public class PagedTextBoxTest {
	private static final int PAGE = InputBox.EDITOR_PAGE;

	@Test
	public void selectionOnALaterPageAfterAnEarlierPageShrank() throws Exception {
		Emulator.start();
		String clipboard = PagedTextBox.clipboard;
		java.util.Vector history = TextFields.saveHistory();
		try {
			PagedTextBox box = TextFields.openEditor();
			TextFields.type(box, TextFields.words('a', PAGE + 100));
			TextFields.command(50);
			// Ten characters deleted on the first page; the second page keeps its text.
			TextFields.command(48);
			box.delete(0, 10);
			TextFields.command(50);
			String second = box.getString();
			TextFields.caret(box, 5);
			TextFields.command(39);
			TextFields.caret(box, 15);
			TextFields.command(41);
			assertEquals(second.substring(5, 15), PagedTextBox.clipboard);
		} finally {
			TextFields.close();
			TextFields.restoreHistory(history);
			PagedTextBox.clipboard = clipboard;
		}
	}

	@Test
	public void pasteAtTheCaretAfterTypingPastThePage() throws Exception {
		Emulator.start();
		String clipboard = PagedTextBox.clipboard;
		try {
			PagedTextBox box = TextFields.openEditor();
			String text = TextFields.words('a', PAGE + 80);
			TextFields.type(box, text);
			PagedTextBox.clipboard = "<pasted>";
			TextFields.command(42);
			// The caret was 80 characters into the next page: the text shown is that page.
			assertEquals(2, box.getPageIndex());
			assertEquals(text.substring(PAGE) + "<pasted>", box.getString());
			TextFields.command(9);
			assertEquals(text + "<pasted>", MainCanvas.instance.currentPage.canvasView.getText());
		} finally {
			TextFields.close();
			PagedTextBox.clipboard = clipboard;
		}
	}
}
