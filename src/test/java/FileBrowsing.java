import java.io.File;
import java.util.Arrays;

/**
 * Drives the file browser as a user does: the main menu's entry opens it, rows are focused with the
 * arrow keys and opened with fire, the item menu's commands are picked from the menu key, and the
 * text box they open is answered with OK. The files are in root "e" of the emulated file system.
 */
final class FileBrowsing {
	/** A new, empty folder e/name of the emulated file system. */
	static File folder(String name) throws Exception {
		File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/" + name);
		dir.getParentFile().mkdirs();
		ZipArchiveTest.run(dir.getParentFile(), "rm", "-rf", name);
		dir.mkdir();
		Emulator.start();
		return dir;
	}

	/** Opens the browser from the main menu, then each folder or archive of the path in turn. */
	static void open(String... path) throws Exception {
		Emulator.menu(String.valueOf(FileBrowser.SHOW));
		for (int i = 0; i < path.length; i++) {
			focus(path[i]);
			Emulator.key(Emulator.FIRE);
		}
	}

	/** The rows listed, folders ending in '/'. */
	static String rows() {
		return Arrays.toString(FileBrowser.instance.entries);
	}

	/** Moves the focus to the row of the file or folder name. */
	static void focus(String name) throws Exception {
		int index = Arrays.asList(FileBrowser.instance.entries).indexOf(name);
		if (index < 0) {
			index = Arrays.asList(FileBrowser.instance.entries).indexOf(name + "/");
		}
		if (index < 0) {
			throw new AssertionError("no row " + name + " in " + rows());
		}
		PageContent list = FileBrowser.instance.page.currentContent;
		while (list.focusedLink != index) {
			Emulator.key(list.focusedLink < index ? Emulator.DOWN : Emulator.UP);
		}
	}

	/**
	 * Picks the command from the item menu of the focused row (from its submenu 41479 where it is
	 * there), answers its text box with text, and waits until it is done.
	 */
	static void command(int id, String text) throws Exception {
		Emulator.key(Emulator.SOFT_LEFT);
		if (id != FileBrowser.OPEN) {
			Emulator.pick("menu:41479");
		}
		Emulator.pick(String.valueOf(id));
		if (text != null) {
			Emulator.answer(text);
		}
		Emulator.waitFor("the file command", new Emulator.Condition() {
			public boolean holds() {
				return !FileBrowser.instance.busy;
			}
		});
		Emulator.settle();
	}

	/** Back up to the roots and out of the browser. */
	static void close() throws Exception {
		while (FileBrowser.instance.page != null && MainCanvas.instance.currentPage == FileBrowser.instance.page) {
			Emulator.key(Emulator.SOFT_RIGHT);
		}
	}
}
