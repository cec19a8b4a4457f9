import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.TextField;

/**
 * The file browser: a page of the current tab that lists the roots, a folder or a zip archive
 * (mounted as a folder by FileMountTable) through FileManager, one row per entry, folders first.
 * Its rows are addresses relative to the page's own "file:///" address, so the focused row is the
 * item the item menu (BrowserMenu 41218) works on. Fire opens the focused entry: a folder or an
 * archive is listed, an image goes to the viewer, a sound to the player. Back goes up a folder and
 * closes the page at the roots. The file commands ask for a name or a target path in a text box
 * and run on a worker thread with a progress popup (ListPanel); edited archives are saved when the
 * command ends.
 *
 * It also keeps the selected file that the image viewer and the media player step through
 * (selectFile, selectedPath, next and previous image or track).
 */
public class FileBrowser implements Runnable {
	static final String[] IMAGES = {".png", ".jpg", ".jpeg", ".gif", ".bmp"};

	/** The main menu's entry that opens the browser. */
	static final int SHOW = 45116;
	/** The entries of the item menu (41218) and its submenu 41479 that the browser runs. */
	static final int OPEN = 12289;
	static final int MOVE = 12300;
	static final int COPY = 12301;
	static final int RENAME = 12302;
	static final int NEW_FOLDER = 12303;
	static final int DELETE = 530;
	/** Each command's text, as the menu shows it. */
	private static final int[] TEXTS = {DELETE, 14, MOVE, 258, COPY, 247, RENAME, 257, NEW_FOLDER, 378};

	public static FileBrowser instance = new FileBrowser();

	/** The browser's page while it is open, and the folder it lists ("" for the roots), ending in '/'. */
	public BrowserPage page;
	public String path = "";
	/** The entries listed, in row order; folders end in '/'. */
	public String[] entries = new String[0];
	/** A file command runs on the worker thread. */
	public boolean busy;

	/**
	 * The folder of the selected file, ending in '/', its files in row order, and the index of the
	 * selected one.
	 */
	public String folder = "";
	public String[] names = new String[0];
	public int selected = -1;

	private int command;
	private String source;
	private String target;

	/** Opens the browser page over the page shown, at the roots; its files may be edited from the item menu. */
	public void show() {
		MainCanvas canvas = MainCanvas.instance;
		UrlInfo.allowEdit = true;
		page = canvas.openPage(Core.getText(238), "file:///", 1, canvas.currentPage, null, false);
		path = "";
		list();
	}

	/**
	 * Lists path on the page: the roots through FileManager.listRootNames, a folder or an archive
	 * through its connection's list.
	 */
	public void list() {
		if (page == null) {
			return;
		}
		Vector found = new Vector();
		if (path.length() == 0) {
			String[] roots = FileManager.listRootNames();
			for (int i = 0; roots != null && i < roots.length; i++) {
				found.addElement(Cp1251Text.ensureTrailingSlash(roots[i]));
			}
		} else {
			FileConnection2 dir = null;
			try {
				dir = (FileConnection2) FileManager.openFile(null, path, Connector.READ);
				for (Enumeration e = dir.list(); e.hasMoreElements(); ) {
					found.addElement(e.nextElement());
				}
			} catch (Throwable t) {
				FileUtils.reportError(t);
			} finally {
				Core.closeQuietly(dir);
			}
		}
		String[] list = new String[found.size()];
		found.copyInto(list);
		Cp1251Text.sortStrings(list, 0, list.length, true);
		int focus = page.currentContent.focusedLink;
		PageContent content = new PageContent();
		content.ownerPage = page;
		content.titleText = path.length() == 0 ? Core.getText(238) : path;
		content.url = Cp1251Text.concat2("file:///", path);
		content.itemId = page.currentContent.itemId;
		int lineHeight = Core.fontHeight(0, 0) + 4;
		int width = content.getAvailableWidth() - 4;
		for (int i = 0; i < list.length; i++) {
			content.drawCaption(0, Cp1251Text.truncateToWidth(0, list[i], width), Cp1251Text.stripTrailingSlash(list[i]), false);
			content.drawBar(2, 2 + i * lineHeight, width, lineHeight);
			content.flushLine();
		}
		content.ready = true;
		entries = list;
		page.currentContent = content;
		content.focusedLink = Core.min(Core.max(focus, 0), list.length - 1);
		if (MainCanvas.instance.currentPage == page) {
			MainCanvas.showPage(page);
			content.updateFocus(false, true);
			if (UrlInfo.current == null) {
				// An empty folder: the item menu works on the folder itself.
				UrlInfo.current = new UrlInfo(Cp1251Text.stripTrailingSlash(content.url), path, 1);
			}
		}
	}

	/** The focused entry, or null. */
	private String focused() {
		int i = page == null ? -1 : page.currentContent.focusedLink;
		return i >= 0 && i < entries.length ? entries[i] : null;
	}

	/**
	 * Runs a command of the item menu or a soft key on the browser page; false for a command the
	 * browser leaves to the canvas. At the roots only open and back act.
	 */
	public boolean command(int id) {
		String name = focused();
		if (id == MainCanvas.BACK && path.length() == 0) {
			MainCanvas.instance.closePage(page);
			page = null;
			UrlInfo.allowEdit = false;
			return true;
		}
		if (id == MainCanvas.BACK) {
			path = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
			page.currentContent.focusedLink = 0;
			list();
			return true;
		}
		if (id == MainCanvas.SELECT || id == OPEN) {
			if (name != null) {
				open(Cp1251Text.concat2(path, name));
			}
			return true;
		}
		if (path.length() == 0) {
			return id == DELETE || id == RENAME || id == COPY || id == MOVE || id == NEW_FOLDER;
		}
		switch (id) {
		case DELETE:
			if (name != null) {
				start(DELETE, Cp1251Text.concat2(path, name), null);
			}
			return true;
		case RENAME:
			if (name != null) {
				ask(RENAME, Cp1251Text.concat2(path, name), Cp1251Text.stripTrailingSlash(name));
			}
			return true;
		case COPY:
		case MOVE:
			if (name != null && !name.endsWith("/")) {
				ask(id, Cp1251Text.concat2(path, name), Cp1251Text.concat2(path, name));
			}
			return true;
		case NEW_FOLDER:
			ask(NEW_FOLDER, path, "");
			return true;
		}
		return false;
	}

	/** Lists a folder or an archive; shows an image in the viewer; plays a sound; keeps a font. */
	private void open(String file) {
		if (file.endsWith("/") || FileUtils.isMountCandidate(FileUtils.extensionWithDot(file))) {
			path = Cp1251Text.ensureTrailingSlash(file);
			page.currentContent.focusedLink = 0;
			list();
		} else if (isImage(file)) {
			selectFile(file);
			MediaFiles.viewer = new PlayerCanvas();
			Core.show(MediaFiles.viewer);
			MediaFiles.viewer.loadImage(file);
		} else if (MediaFiles.isAudio(file)) {
			selectFile(file);
			PlayerCanvas.playlist = PlayerCanvas.filterFiles(names, true);
			for (int i = 0; i < PlayerCanvas.playlist.length; i++) {
				if (PlayerCanvas.playlist[i].equals(names[selected])) {
					PlayerCanvas.playlistIndex = i;
				}
			}
			play(file);
		} else if (file.endsWith(".fnt")) {
			// A bitmap font: kept in the record store "fnt", where BitmapFont reads the custom font
			// at the next start with custom fonts on.
			try {
				Core.saveSetting(-1, Resources.loadBytes(file), "fnt", true);
				MainCanvas.showMessage(Core.getText(167));
			} catch (Throwable t) {
				FileUtils.reportError(t);
			}
		}
	}

	private static String text(int id) {
		for (int i = 0; i < TEXTS.length; i += 2) {
			if (TEXTS[i] == id) {
				return Core.getText(TEXTS[i + 1]);
			}
		}
		return Core.lookupText(id);
	}

	private static boolean isImage(String name) {
		return Cp1251Text.endsWithAny(IMAGES, Cp1251Text.toLowerCyrillicString(name));
	}

	/**
	 * Asks for the new name (rename, new folder) or the target path (copy, move) in a text box; its
	 * OK runs the command on file with the text typed (MainCanvas.answered), back drops it.
	 */
	private void ask(int id, String file, String text) {
		MainCanvas.instance.askText(text(id), text, 256, TextField.ANY, id, file);
	}

	void start(int id, String file, String text) {
		command = id;
		source = file;
		target = text;
		busy = true;
		Core.startThread(this);
	}

	/**
	 * Runs the pending file command with ProgressState.listener set to a ListPanel, so that the
	 * archive code reports to the same popup; then saves and unmounts the archives
	 * (FileMountTable.closeAll) and lists the folder again.
	 */
	public void run() {
		ListPanel panel = new ListPanel(page);
		ProgressState.listener = panel;
		try {
			panel.setStatus(text(command), source);
			panel.refresh();
			FileMountTable.closeAll();
			switch (command) {
			case DELETE:
				FileUtils.removeFile(source, true, false, false, null, null);
				break;
			case RENAME:
				rename(source, target);
				break;
			case NEW_FOLDER:
				mkdir(Cp1251Text.concat3(source, target, "/"));
				break;
			case COPY:
				copy(source, target, panel);
				break;
			case MOVE:
				copy(source, target, panel);
				FileUtils.removeFile(source, false, false, false, null, null);
				break;
			}
		} catch (Throwable t) {
			FileUtils.reportError(t);
		}
		try {
			FileMountTable.closeAll();
		} catch (Throwable t) {
			FileUtils.reportError(t);
		} finally {
			ProgressState.listener = null;
			busy = false;
			MainCanvas.closePopup();
			list();
		}
	}

	private static void rename(String file, String name) throws IOException {
		FileConnection2 fc = (FileConnection2) FileManager.openFile(null, file);
		try {
			if (!fc.rename(name)) {
				throw new IOException(file);
			}
		} finally {
			fc.close();
		}
	}

	private static void mkdir(String dir) throws IOException {
		FileConnection2 fc = (FileConnection2) FileManager.openFile(null, dir);
		try {
			fc.mkdir();
		} finally {
			fc.close();
		}
	}

	/** Copies a file to the target path, replacing it, with the bytes copied shown as progress. */
	private static void copy(String from, String to, ProgressListener progress) throws IOException {
		FileConnection2 source = (FileConnection2) FileManager.openFile(null, from, Connector.READ);
		FileConnection2 target = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			target = (FileConnection2) FileManager.openFile(null, to);
			if (target.exists()) {
				target.truncate(0L);
			} else {
				target.create();
			}
			progress.setStatus(text(COPY), to);
			progress.setProgress(0L);
			progress.setTotal(source.fileSize());
			progress.refresh();
			in = source.openInputStream();
			out = target.openOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				progress.advance(n);
				progress.refresh();
			}
			out.close();
			out = null;
		} finally {
			Core.closeQuietly(in);
			Core.closeQuietly(out);
			Core.closeQuietly(target);
			Core.closeQuietly(source);
		}
	}

	/** Lists the folder again and repaints; while a command runs, it lists when it ends. */
	public void refresh() {
		if (selected >= 0) {
			selectFile(selectedPath());
		}
		if (!busy && MainCanvas.instance != null && MainCanvas.instance.currentPage == page) {
			list();
		}
		if (MainCanvas.instance != null) {
			MainCanvas.instance.repaint();
		}
	}

	/** Selects the file at path ("root1/dir/a.png") among the files of its folder. */
	public void selectFile(String path) {
		folder = FileUtils.folderOf(path);
		String name = Cp1251Text.lastSegment(path);
		Vector files = new Vector();
		FileConnection2 dir = null;
		try {
			dir = (FileConnection2) FileManager.openFile(null, folder, Connector.READ);
			for (Enumeration e = dir.list(); e.hasMoreElements(); ) {
				String entry = (String) e.nextElement();
				if (!entry.endsWith("/")) {
					files.addElement(entry);
				}
			}
		} catch (Throwable t) {
		} finally {
			Core.closeQuietly(dir);
		}
		if (!files.contains(name)) {
			files.addElement(name);
		}
		names = new String[files.size()];
		files.copyInto(names);
		Cp1251Text.sortStrings(names, 0, names.length, true);
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				selected = i;
			}
		}
	}

	public String selectedPath() {
		return selected < 0 ? null : Cp1251Text.concat2(folder, names[selected]);
	}

	public void nextImage() {
		showImage(1);
	}

	public void previousImage() {
		showImage(-1);
	}

	/**
	 * Selects the next image file in the given direction, wrapping round, and shows it in the
	 * viewer on show.
	 */
	private void showImage(int step) {
		if (selected < 0 || MediaFiles.viewer == null) {
			return;
		}
		for (int i = 1; i < names.length; i++) {
			int k = ((selected + step * i) % names.length + names.length) % names.length;
			if (isImage(names[k])) {
				selected = k;
				// The new image is shown at its own size, centred at the next paint.
				MediaFiles.viewer.zoomed = false;
				MediaFiles.viewer.initialized = false;
				MediaFiles.viewer.loadImage(selectedPath());
				return;
			}
		}
	}

	public void nextTrack() {
		playTrack(1);
	}

	public void previousTrack() {
		playTrack(-1);
	}

	/**
	 * Stops the current track and plays the one step away in PlayerCanvas.playlist (names in the
	 * selected file's folder); nothing happens at either end of the list.
	 */
	private void playTrack(int step) {
		String[] list = PlayerCanvas.playlist;
		if (list == null) {
			return;
		}
		int i = PlayerCanvas.playlistIndex + step;
		if (i < 0 || i >= list.length) {
			return;
		}
		PlayerCanvas.playlistIndex = i;
		selectFile(Cp1251Text.concat2(folder, list[i]));
		play(selectedPath());
	}

	/**
	 * Stops the player in use and plays the file in a new one once the old one's thread has ended
	 * (that end takes the player's panel away); a thread that never ran is waited for a second.
	 */
	private void play(String file) {
		if (TaskQueue.screen != null) {
			TaskQueue.screen.stop();
		}
		for (int i = 0; MediaFiles.playing && i < 20; i++) {
			Core.waitOn(null, 50);
		}
		MediaFiles.setPlaying(true);
		TaskQueue.screen = new PlayerCanvas(Cp1251Text.concat2("file:///", file), true);
	}
}
