import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The starts of TaskThread's background page tasks: the page reloaded (type 11), the other tabs
 * closed (type 8, LayerStack.closeMarkedLayers; marked tabs stay), the titles of the bookmarks
 * fetched (type 10), the settings read back after an import (type 7), and a file uploaded when a
 * page asks for one (type -1, or type 1 when no file is given).
 *
 * A page asks for a file with a link to "server:upload?u=<address the file is posted to>&e=<the
 * page's endpoint, told of the upload>", which the page stand-in answers here.
 */
final class PageTasks implements CommandListener {
	/** The page menus' reload (text 5, as the search menu's 53345 runs a search again). */
	static final int RELOAD = 45078;
	/** The tabs menu's close of the other tabs. */
	static final int CLOSE_OTHERS = 45086;
	/** The speed dial menus' update (text 706): the titles. */
	static final int UPDATE_TITLES = 53414;
	/** The settings submenu's export and import (texts 259 and 260), to and from a file. */
	static final int EXPORT_SETTINGS = 12376;
	static final int IMPORT_SETTINGS = 12377;
	static final String UPLOAD = "server:upload";

	private final int command;
	private final PageHandler handler;
	private final TextBox box;

	/** Asks for the path of a file of the phone's file system. */
	private PageTasks(int command, PageHandler handler, String title) {
		this.command = command;
		this.handler = handler;
		box = new TextBox(title, Bookmarks.rootDir, 256, TextField.ANY);
		box.addCommand(MainCanvas.commands[MainCanvas.SELECT]);
		box.addCommand(MainCanvas.commands[MainCanvas.BACK]);
		box.setCommandListener(this);
		Core.show(box);
	}

	/** Runs a command that starts a task; false when it is none of them. */
	static boolean command(int id, BrowserPage page) {
		switch (id) {
		case RELOAD:
			Core.startThread(new TaskThread(11, page));
			return true;
		case CLOSE_OTHERS:
			closeOthers();
			return true;
		case UPDATE_TITLES:
			if (page != null && !PageHandler.fetchingTitles) {
				Core.startThread(new TaskThread(10, page));
			}
			return true;
		case EXPORT_SETTINGS:
			new PageTasks(id, null, Core.getText(259));
			return true;
		case IMPORT_SETTINGS:
			new PageTasks(id, null, Core.getText(260));
			return true;
		}
		return false;
	}

	/** Flags every tab but the current one for closing; the task thread closes them from the last. */
	static void closeOthers() {
		if (LayerStack.stacks == null || LayerStack.stacks.length < 2 || LayerStack.switchThread != null) {
			return;
		}
		LayerStack.pendingClose = new boolean[LayerStack.stacks.length];
		for (int i = 0; i < LayerStack.pendingClose.length; i++) {
			LayerStack.pendingClose[i] = i != LayerStack.currentIndex;
		}
		LayerStack.pendingIndex = LayerStack.pendingClose.length;
		TaskThread thread = new TaskThread(8, false, false, false, false, false);
		LayerStack.switchThread = thread;
		Core.startThread(thread);
	}

	/** A page asks for a file to upload: its handler keeps the two addresses, and the file's path is asked for. */
	static void upload(BrowserPage page, String address) {
		String query = address.substring(address.indexOf('?') + 1);
		PageHandler handler = new NullTask();
		handler.uploadData = Url.decodeUrl(Cp1251Text.nullToEmpty(Core.findParam(query, "u")));
		handler.endpoint = Url.decodeUrl(Cp1251Text.nullToEmpty(Core.findParam(query, "e")));
		handler.uploading = true;
		new PageTasks(-1, handler, handler.uploadData);
	}

	/** Select runs the command on the path typed; back drops it (an upload then tells the endpoint). */
	public void commandAction(Command c, Displayable d) {
		MainCanvas.instance.activate();
		String path = box.getString().trim();
		boolean ok = c == MainCanvas.commands[MainCanvas.SELECT] && path.length() > 0;
		if (command == -1) {
			Core.startThread(ok ? new TaskThread(handler, path) : new TaskThread(1, handler));
		} else if (ok) {
			try {
				if (command == EXPORT_SETTINGS) {
					exportSettings(path);
				} else {
					importSettings(path);
				}
			} catch (Exception e) {
				MainCanvas.showMessage(null, e.toString(), 1);
			}
		}
	}

	/** Writes the stored settings as "name=value" lines, the form of the settings record. */
	private static void exportSettings(String path) throws Exception {
		Core.saveSettings();
		StringBuffer text = new StringBuffer();
		Hashtable settings = Core.readSettings();
		for (Enumeration e = settings.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			text.append(name).append('=').append(settings.get(name)).append('\n');
		}
		FileConnection2 file = FileManager.open(path, 3);
		OutputStream out = null;
		try {
			if (file.exists()) {
				file.truncate(0L);
			} else {
				file.create();
			}
			out = file.openOutputStream();
			out.write(text.toString().getBytes("UTF-8"));
		} finally {
			Core.closeQuietly(out);
			Core.closeQuietly(file);
		}
		MainCanvas.showMessage(null, Core.getText(999), 0);
	}

	/** Stores the settings of the file over the current ones, then reads all of them back on a task thread. */
	private static void importSettings(String path) throws Exception {
		FileConnection2 file = FileManager.open(path, 1);
		InputStream in = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			in = file.openInputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			Core.closeQuietly(in);
			Core.closeQuietly(file);
		}
		Hashtable settings = new Hashtable();
		String[] lines = Cp1251Text.splitOnChar(new String(bytes.toByteArray(), "UTF-8"), 0, '\n');
		for (int i = 0; lines != null && i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			String value = eq > 0 ? lines[i].substring(eq + 1) : null;
			if (value != null) {
				settings.put(lines[i].substring(0, eq), value.endsWith("\r") ? value.substring(0, value.length() - 1) : value);
			}
		}
		Core.applySettings(settings);
		Core.saveSettings();
		Core.setBusy(true);
		Core.startThread(new TaskThread(7, false, false, false, false, true));
	}
}
