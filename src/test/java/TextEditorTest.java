import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The long-text editor on the address field. A text of three pages is typed, paged
 * through, a part copied and pasted on another page, and OK puts the text into the field; after a
 * restart the part is in the text history and the text is the saved text. Then the page rules the
 * selection and paste rest on: offsets on a later page once an earlier page holds fewer
 * characters, and a paste after typing past the end of a page.
 */
public class TextEditorTest {
	private static final int PAGE = InputBox.EDITOR_PAGE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void threePagesTypedPagedCopiedAndPasted() throws Exception {
		Emulator.start();
		Vector history = TextFields.saveHistory();
		String clipboard = PagedTextBox.clipboard;
		try {
			PagedTextBox box = TextFields.openEditor();
			String first = TextFields.words('a', PAGE + 100);
			String second = TextFields.words('b', PAGE);
			TextFields.type(box, first);
			// Past the end of a page: the next page shows what runs over, and typing goes on there.
			TextFields.command(50);
			assertEquals(first.substring(PAGE), box.getString());
			TextFields.type(box, second);
			TextFields.command(50);
			String text = first + second;
			assertEquals(3, box.getPageCount());
			assertEquals(text.substring(2 * PAGE), box.getString());
			TextFields.command(49);
			assertEquals(text.substring(PAGE, 2 * PAGE), box.getString());
			TextFields.command(48);
			assertEquals(text.substring(0, PAGE), box.getString());
			// Select from 10 to 25 on the first page and copy.
			TextFields.caret(box, 10);
			TextFields.command(39);
			TextFields.caret(box, 25);
			TextFields.command(41);
			String part = text.substring(10, 25);
			assertEquals(part, PagedTextBox.clipboard);
			assertEquals(part, PagedTextBox.history.lastElement());
			// Pasted at the end of the last page.
			TextFields.command(51);
			TextFields.command(42);
			assertEquals(text.substring(2 * PAGE) + part, box.getString());
			TextFields.command(MainCanvas.SELECT);
			assertSame(MainCanvas.instance, Emulator.display().getCurrent());
			assertEquals(text + part, MainCanvas.instance.currentPage.inputBox.getText());
		} finally {
			TextFields.close();
			TextFields.restoreHistory(history);
			PagedTextBox.clipboard = clipboard;
		}
	}

	@Test
	public void historyAndSavedTextAfterRestart() throws Exception {
		File home = folder.newFolder();
		Emulator.runInNewProgram(TextEditorTest.class, "copyAndLeave", home);
		Emulator.runInNewProgram(TextEditorTest.class, "historyAndSavedTextKept", home);
	}

	/** First run: a part of a typed text is copied; OK keeps the text as the saved text. */
	static void copyAndLeave() throws Exception {
		PagedTextBox box = TextFields.openEditor();
		TextFields.type(box, "kept across starts");
		// After typing, the first Select only lays the pages out again (PagedTextBox.startSelection).
		TextFields.command(39);
		TextFields.caret(box, 0);
		TextFields.command(39);
		TextFields.caret(box, 4);
		TextFields.command(41);
		TextFields.command(MainCanvas.SELECT);
	}

	/** Second run: the part is in the history shown as a list page; the saved text comes back. */
	static void historyAndSavedTextKept() throws Exception {
		PagedTextBox box = TextFields.openEditor();
		TextFields.command(75);
		assertEquals("kept across starts", box.getString());
		TextFields.command(44);
		assertEquals("[kept]", TextFields.rows());
		assertTrue(MainCanvas.instance.currentPage.currentContent.links.size() == 1);
	}

	@Test
	public void selectionOnALaterPageAfterAnEarlierPageShrank() throws Exception {
		Emulator.start();
		String clipboard = PagedTextBox.clipboard;
		Vector history = TextFields.saveHistory();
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
			TextFields.command(MainCanvas.SELECT);
			assertEquals(text + "<pasted>", MainCanvas.instance.currentPage.inputBox.getText());
		} finally {
			TextFields.close();
			PagedTextBox.clipboard = clipboard;
		}
	}
}
