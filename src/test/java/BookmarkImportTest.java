import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Bookmarks exported to an HTML file on the phone's file system, deleted and imported back
 * from it are the same. Then the rules the import rests on: a file without bookmarks, a line it
 * cannot read, and a file written by hand merged twice.
 */
public class BookmarkImportTest {
	/** A file as a user writes it: two folders, five links, tags in either case. */
	static final String HAND = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><P>\n"
			+ "<DT><H3><A HREF=\"op:bkmfolder\">Travel/</A><PARAM NAME=\"fav\" VALUE=\"4:/\"></H3>\n<DL><P>\n"
			+ "<dt><a href=\"http://trains.example/\">Trains</a><param name=\"fav\" value=\"0:/Travel/\">\n"
			+ "<DT><A HREF=\"http://maps.example/?q=x\">Maps</A><PARAM NAME=\"fav\" VALUE=\"0:/Travel/\">\n</DL><P>\n"
			+ "<DT><H3><A HREF=\"op:bkmfolder\">Recipes/</A><PARAM NAME=\"fav\" VALUE=\"4:/\"></H3>\n<DL><P>\n"
			+ "<DT><A HREF=\"http://soup.example/tomato\">Tomato soup</A><PARAM NAME=\"fav\" VALUE=\"0:/Recipes/\">\n"
			+ "<DT><A HREF=\"http://bread.example/\">Bread</A><PARAM NAME=\"fav\" VALUE=\"0:/Recipes/\">\n</DL><P>\n"
			+ "<DT><A HREF=\"http://news.example/\">Daily news</A><PARAM NAME=\"fav\" VALUE=\"0:/\">\n</DL><P>\n";
	static final String HAND_BOOKMARKS = "[/ Daily news http://news.example/, / Recipes/, / Travel/, /Recipes/ Bread http://bread.example/, "
			+ "/Recipes/ Tomato soup http://soup.example/tomato, /Travel/ Maps http://maps.example/?q=x, /Travel/ Trains http://trains.example/]";

	@Test
	public void exportedBookmarksDeletedAndImportedBackAreTheSame() throws Exception {
		BookmarkSteps.open();
		try {
			BookmarkSteps.add("Zeta", "http://zeta.example/z", "/news/");
			BookmarkSteps.add("Mail", "http://mail.example/?a=1&b=2", "/work/");
			BookmarkSteps.add("Misc", "http://misc.example/", "/");
			String before = BookmarkSteps.all();
			BookmarkSteps.transfer(String.valueOf(MainCanvas.BOOKMARK_EXPORT), "c/saved.htm");
			assertTrue(BookmarkSteps.file("saved.htm").length() > 0);
			BookmarkSteps.delete("news/");
			BookmarkSteps.delete("work/");
			BookmarkSteps.delete("Misc");
			assertEquals("[]", BookmarkSteps.all());
			BookmarkSteps.transfer(String.valueOf(MainCanvas.BOOKMARK_IMPORT), "file:///c/saved.htm");
			assertEquals(before, BookmarkSteps.all());
			assertEquals("[news/, work/, Misc]", BookmarkSteps.rows());
		} finally {
			BookmarkSteps.file("saved.htm").delete();
			BookmarkSteps.close();
		}
	}

	/** A file with no bookmark line ends the import with none imported, whatever its last line, and the bookmarks stay. */
	@Test
	public void fileWithoutBookmarksImportsNone() throws Exception {
		File file = write("notes.htm", "Shopping list\nmilk, bread\n");
		BookmarkSteps.open();
		try {
			BookmarkSteps.add("Misc", "http://misc.example/", "/");
			String summary = BookmarkSteps.transfer(String.valueOf(MainCanvas.BOOKMARK_IMPORT), "c/notes.htm");
			assertTrue(summary, summary.startsWith(Core.getText(7) + ":\n " + Core.getText(932) + "0\n"));
			assertEquals("[/ Misc http://misc.example/]", BookmarkSteps.all());
		} finally {
			file.delete();
			BookmarkSteps.close();
		}
	}

	/** A link line cut short stops the import with the error shown, and the bookmarks stay. */
	@Test
	public void lineCutShortShowsTheErrorAndChangesNothing() throws Exception {
		File file = write("cut.htm", "<DL><P>\n<DT><A HREF=\"http://a.example/\">A</A>\n<DT><A >\n");
		BookmarkSteps.open();
		try {
			BookmarkSteps.add("Misc", "http://misc.example/", "/");
			String message = BookmarkSteps.transfer(String.valueOf(MainCanvas.BOOKMARK_IMPORT), "c/cut.htm");
			assertTrue(message, message.indexOf("Exception") >= 0);
			assertEquals("[/ Misc http://misc.example/]", BookmarkSteps.all());
		} finally {
			file.delete();
			BookmarkSteps.close();
		}
	}

	/** A file written by hand merged into the folder shown gives its bookmarks; merged again, those already there are skipped. */
	@Test
	public void mergingAFileAgainSkipsWhatIsThere() throws Exception {
		File file = write("hand.htm", HAND);
		BookmarkSteps.open();
		try {
			BookmarkSteps.transfer(String.valueOf(MainCanvas.BOOKMARK_IMPORT_HERE), "c/hand.htm");
			String summary = BookmarkSteps.transfer(String.valueOf(MainCanvas.BOOKMARK_IMPORT_HERE), "c/hand.htm");
			assertTrue(summary, summary.startsWith(Core.getText(7) + ":\n " + Core.getText(932) + "0\n " + Core.getText(933) + "7"));
			assertEquals(HAND_BOOKMARKS, BookmarkSteps.all());
		} finally {
			file.delete();
			BookmarkSteps.close();
		}
	}

	static File write(String name, String text) throws Exception {
		File file = BookmarkSteps.file(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
