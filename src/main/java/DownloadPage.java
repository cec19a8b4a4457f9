import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The download list page: a page of the current tab on which TaskQueue.navigator (a ListPanel)
 * paints the queue, and the commands of the download menus that reach TaskQueue and
 * DownloadTask. The download menu (BrowserMenu 41220) opens with select on the page; the menu key
 * opens the list's menu (41226). A properties job shows its text on the page (its title is then
 * 17462) until back.
 */
final class DownloadPage implements CommandListener {
	/** The download menu. */
	static final int MENU = 41220;
	/** The titles of the list and of a task's properties. */
	static final int LIST_TITLE = 17456;
	static final int PROPERTIES_TITLE = 17462;
	/** Anywhere: the go-to menu's downloads; the download menu's add (a URL typed in a text box). */
	static final int SHOW = 45068;
	static final int ADD = 17464;
	/** A web page's download and save entries: the link menu's (its address in Core.lastHeader), the page menu's and the image menu's (the focused link, or the page). */
	static final int DOWNLOAD_LINK = 12372;
	static final int DOWNLOAD = 45066;
	static final int SAVE = 45072;
	/** On the list: the selected task's stop or resume, restart, properties (text 331) and removal; stop all, remove all. */
	static final int TOGGLE = 53291;
	static final int STOP_ALL = 53301;
	static final int RESTART = 53300;
	static final int PROPERTIES = 53296;
	static final int REMOVE = 53292;
	static final int REMOVE_ALL = 53293;

	private final TextBox box;

	private DownloadPage() {
		box = new TextBox(Core.getText(354), "http://", 1024, TextField.URL);
		box.addCommand(MainCanvas.commands[MainCanvas.SELECT]);
		box.addCommand(MainCanvas.commands[MainCanvas.BACK]);
		box.setCommandListener(this);
	}

	/** The page shows the download list (not a task's properties). */
	static boolean isList(BrowserPage page) {
		return page != null && TaskQueue.navigator != null && TaskQueue.navigator.owner == page && !showsProperties(page);
	}

	static boolean showsProperties(BrowserPage page) {
		return page.currentPage2 != null && Core.lookupText(PROPERTIES_TITLE).equals(page.currentPage2.titleText);
	}

	/**
	 * Shows the download list: the page that has the list, or a new page over the page shown. The
	 * first time the download folder is chosen and the saved queue read back.
	 */
	static BrowserPage show() {
		prepare();
		MainCanvas canvas = MainCanvas.instance;
		BrowserPage page = TaskQueue.navigator != null ? TaskQueue.navigator.owner : null;
		if (page != null && Core.pageState(page, true) != 0) {
			MainCanvas.showPage(page);
		} else {
			canvas.openPage(Core.lookupText(LIST_TITLE), Core.lookupText(LIST_TITLE), 4, canvas.currentPage, null, false);
		}
		TaskQueue.transfer(true);
		TaskQueue.navigator.selectCurrent();
		return TaskQueue.navigator.owner;
	}

	private static void prepare() {
		if (TaskQueue.tasks == null) {
			Core.autoStart();
		}
	}

	/** Queues a download of the address (its referer is the page shown) and shows the list. */
	static void download(String url) {
		if (Cp1251Text.isEmpty(url) || Core.isInternalUrl(url)) {
			return;
		}
		prepare();
		String[] task = TaskQueue.createTask(url);
		show();
		TaskQueue.addTask(task, true, -1, false);
	}

	/** Runs a command of the download menus; false when it is none of them or not for this page. */
	static boolean command(int id, BrowserPage page) {
		switch (id) {
		case SHOW:
			show();
			return true;
		case ADD:
			Core.show(new DownloadPage().box);
			return true;
		case DOWNLOAD_LINK:
			download(Core.lastHeader);
			return true;
		case DOWNLOAD:
		case SAVE:
			if (page != null && page.currentPage2 != null && !isList(page)) {
				String link = page.currentPage2.getLinkUrl();
				download(Cp1251Text.isNotEmpty(link) ? link : page.currentPage2.url);
			}
			return true;
		}
		if (page == null || TaskQueue.navigator == null || TaskQueue.navigator.owner != page) {
			return false;
		}
		if (showsProperties(page)) {
			if (id != MainCanvas.BACK) {
				return false;
			}
			TaskQueue.navigator.selectCurrent();
			MainCanvas.refresh();
			return true;
		}
		DownloadTask task = TaskQueue.canRetry();
		switch (id) {
		case MainCanvas.SELECT:
			MainCanvas.instance.openMenu(MENU, LayerStack.currentIndex, false, null);
			return true;
		case TOGGLE:
			if (task != null) {
				task.retry();
			}
			break;
		case RESTART:
			if (task != null) {
				task.restart();
			}
			break;
		case PROPERTIES:
			if (task != null) {
				TaskQueue.addTask(TaskQueue.defaultFileName(task), false, -1, false);
			}
			break;
		case REMOVE:
			TaskQueue.removeTask(-1, false);
			break;
		case STOP_ALL:
			TaskQueue.stopAllTasks(false);
			break;
		case REMOVE_ALL:
			TaskQueue.removeAllTasks(false);
			break;
		default:
			return false;
		}
		TaskQueue.navigator.dirty = true;
		MainCanvas.refresh();
		return true;
	}

	/** Up and down move the selection of the list. */
	static boolean key(int action, BrowserPage page) {
		if (!isList(page) || action != Canvas.UP && action != Canvas.DOWN) {
			return false;
		}
		if (action == Canvas.UP) {
			TaskQueue.moveNavigatorBack();
		} else {
			TaskQueue.moveNavigatorForward();
		}
		TaskQueue.navigator.scrollToSelection();
		MainCanvas.refresh();
		return true;
	}

	/** The address box: select queues the address typed, back drops it. */
	public void commandAction(Command c, Displayable d) {
		MainCanvas.instance.activate();
		String url = box.getString().trim();
		if (c == MainCanvas.commands[MainCanvas.SELECT] && !"http://".equals(url)) {
			download(url);
		}
	}
}
