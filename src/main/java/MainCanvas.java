import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main canvas. While the program starts it shows the loading screen; then it paints the page
 * shown (currentPage, the top of the current tab) with the tab strip, the status bar, the soft
 * keys and, over them, the popup, the message and the question. Keys and the pointer go to the
 * question or message first, then to the soft keys, the tab strip, the page's input field, its
 * link numbers and its items. Every command, from a soft key, a menu entry or an item, runs
 * through executeCommand; those of the other screens (the long-text editor and its menus, the
 * text boxes and forms asked in) through commandAction.
 */
public final class MainCanvas extends Canvas implements ItemCommandListener, CommandListener {
	/** Command ids that executeCommand runs. */
	static final int BACK = 4;
	static final int SELECT = 9;
	static final int MENU = 58;
	static final int EXIT = 522;
	static final int DELETE_MARKED = 0xd096;
	static final int CLEAR = 0xd097;
	/** Send by SMS: the link menu's entry (the link's address) and the page item menu's (the item's or the page's address). */
	static final int SMS_LINK = 53389;
	static final int SMS_ITEM = 53402;
	/** Menus by context (BrowserMenu.handleAction): a page, a list page, the download list, an input field, a page's item, the tabs. */
	static final int MAIN_MENU = 41216;
	static final int LIST_MENU = 41235;
	static final int DOWNLOAD_MENU = 41226;
	static final int INPUT_MENU = 41236;
	static final int ITEM_MENU = 41239;
	/** The item menu of a file in the file browser. */
	static final int FILE_MENU = 41218;
	static final int TABS_MENU = 41474;
	/** The back entry of a submenu in the icon grid. */
	static final int MENU_BACK = 81;
	/** The tabs menu's entries (41474): new tab, mark, move up, move down, close. */
	static final int NEW_TAB = 45082;
	static final int MARK_TAB = 53341;
	static final int MOVE_TAB_UP = 45087;
	static final int MOVE_TAB_DOWN = 45088;
	static final int CLOSE_TAB = 45090;
	/** The extras submenu's entries (41473): the key tester and the game; the settings submenu's colour settings (41728). */
	static final int KEY_TESTER = 45113;
	static final int GAME = 74;
	static final int COLOURS = 4101;
	/** The media submenu's entries (41486): show the player playing in the background, next and previous track, stop. */
	static final int SHOW_PLAYER = 53324;
	static final int NEXT_TRACK = 53325;
	static final int PREVIOUS_TRACK = 53326;
	static final int STOP_PLAYER = 53327;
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
	/**
	 * The download list: a page of the current tab on which TaskQueue.navigator (a ListPanel) paints
	 * the queue. Select on it opens the download menu (TASK_MENU), the menu key the list's menu
	 * (DOWNLOAD_MENU); a properties job shows its text on the page (its title is then
	 * PROPERTIES_TITLE) until back.
	 */
	static final int TASK_MENU = 41220;
	static final int DOWNLOADS_TITLE = 17456;
	static final int PROPERTIES_TITLE = 17462;
	/** Anywhere: the go-to menu's downloads; the download menu's add (a URL typed in a text box). */
	static final int DOWNLOADS = 45068;
	static final int DOWNLOAD_ADD = 17464;
	/** A web page's download and save entries: the link menu's (its address in Core.lastHeader), the page menu's and the image menu's (the focused link, or the page). */
	static final int DOWNLOAD_LINK = 12372;
	static final int DOWNLOAD = 45066;
	static final int DOWNLOAD_SAVE = 45072;
	/** On the download list: the selected task's stop or resume, restart, properties (text 331) and removal; stop all, remove all. */
	static final int TASK_TOGGLE = 53291;
	static final int TASKS_STOP = 53301;
	static final int TASK_RESTART = 53300;
	static final int TASK_PROPERTIES = 53296;
	static final int TASK_REMOVE = 53292;
	static final int TASKS_REMOVE = 53293;
	/**
	 * TaskThread's page tasks: the page menus' reload (text 5), the tabs menu's close of the other
	 * tabs, the speed dial menus' update of the titles (text 706), the settings submenu's export and
	 * import (texts 259 and 260), to and from a file.
	 */
	static final int RELOAD = 45078;
	static final int CLOSE_OTHERS = 45086;
	static final int UPDATE_TITLES = 53414;
	static final int EXPORT_SETTINGS = 12376;
	static final int IMPORT_SETTINGS = 12377;
	/**
	 * A page asks for a file to upload with a link to "server:upload?u=<address the file is posted
	 * to>&e=<the page's endpoint, told of the upload>", which the page stand-in answers here; the
	 * path is then asked for with the command UPLOAD_FILE.
	 */
	static final String UPLOAD = "server:upload";
	static final int UPLOAD_FILE = -1;
	/** The bookmark menu, which the menu key opens over the bookmarks page, and its entries and submenus' (the main menu's first submenu has BOOKMARKS). */
	static final int BOOKMARK_MENU = 41217;
	static final int BOOKMARKS = 45073;
	static final int BOOKMARK_ADD = 45075;
	static final int BOOKMARK_RENAME = 8193;
	static final int BOOKMARK_EDIT = 101;
	static final int BOOKMARK_DELETE = 8203;
	static final int BOOKMARK_SORT = 8199;
	static final int BOOKMARK_INFO = 12348;
	static final int BOOKMARK_EXPORT = 8196;
	static final int BOOKMARK_IMPORT_HERE = 8198;
	static final int BOOKMARK_IMPORT = 8197;
	static final int USE_BOOKMARKS = 8208;
	static final int USE_SPEED_DIAL = 8207;
	static final int USE_SEARCHERS = 8205;

	/** Command index and the text it is labelled with, where the code tells it. */
	private static final int[] COMMAND_TEXTS = {11, 19, 39, 206, 40, 207, 41, 208, 42, 209, 43, 210, 44, 553, 45, 211,
			46, 518, 47, 517, 48, 213, 49, 214, 50, 215, 51, 216, 68, 820, 69, 272, 75, 998, 79, 291};

	private static final int[] PALETTE = {
		0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
		0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
		0xFF5A8FD8, 0xFF2B5EA8, 0xFFF4F4F4, 0xFFD0D0D0, 0xFF1E3F73, 0xFF808080, 0xFFFFFFFF, 0xFF000000,
		0xFF000000, 0xFF000000, 0xFF6F8FB8, 0xFFB8C8E0, 0xFF405070, 0xFFFFFFFF, 0xFFA0A0A0, 0xFF606060,
		0xFF202020, 0xFF404040, 0xFF707070, 0xFFA0A0A0, 0xFF4A6A9A, 0xFFFDFDFD, 0xFFE4EAF2, 0xFF000000,
		0xFF000000, 0xFF000000, 0xFF000000, 0xFF8A8A8A, 0xFFFFFFFF, 0xFFF0F0F0, 0xFF000000, 0xFF4A4A4A,
		0xFF000000, 0xFF000000, 0xFF000000, 0xFFDDE6F2, 0xFFB7C7DE, 0xFF2E7D32, 0xFFC62828, 0xFFEF6C00,
		0xFF202020, 0xFF000000, 0xFF000000, 0xFF303030, 0xFF000000, 0xFF3D7BD9, 0xFF000000, 0xFF000000,
		0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
		0xFF000000, 0xFFB0B0B0, 0xFFC8D2E0, 0xFF000000, 0xFF000000, 0xFFFFFFFF, 0xFFDADADA, 0xFF3D7BD9,
		0xFF000000, 0xFF000000, 0xFF3A3A3A, 0xFF1E1E1E, 0xFF000000, 0xFFF0F0F0, 0xFFC8C8C8, 0xFFB0C4DE,
		0xFF8CA6C8, 0xFF000000, 0xFF000000, 0xFF606060, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
		0xFF4A6A9A, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
		0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF1C1C1C, 0xFF000000, 0xFFFFFFFF,
		0x80000000
	};

	public static MainCanvas instance;
	public static Display display;
	public static boolean ready;
	public static boolean hidden;
	public static boolean paused;
	public static Image[] icons;
	public static int screenWidth;
	public static int screenHeight;
	public static int iconSize = 16;
	public static int commandBarHeight;
	public static int loadProgress;
	public static int[] highlightColors;
	public static int[] normalColors;
	public static String footerInfo;
	public static Command[] commands;
	public static int leftSlot = -1;
	public static int middleSlot = -1;
	public static int rightSlot = -1;
	public static boolean hasExtraSlot;
	public static boolean loggedIn;
	public static String userName;
	public static boolean overview;
	public static boolean previousOverview;
	public static boolean playerActive;
	public static TetrisGame currentGame;
	public static int activeMode;
	public static int defaultMode;
	public static boolean repaintRequested;
	public static boolean repaintScheduled;

	/** The page shown. */
	public BrowserPage currentPage;
	/** The content page of the current tab, under any menu or list. */
	public BrowserPage selectedPage;
	public BrowserPage historyPage;
	/** A page that became ready while another screen was shown. */
	public BrowserPage pendingPage;
	/** The page shown when it is a menu, else null: showPage keeps it. */
	public BrowserPage menu;
	public Core.Settings settings = new Core.Settings();
	public final Timer timer = new Timer();
	public long lastPaintTime = -1L;
	public long lastKeyTime = -1L;
	public int jumpNumber;
	public Object pressedCommand;
	public ActionTask tapTask;
	/** The page is shown over the whole screen, without the status and soft key bars. */
	public boolean fullScreen;
	public int progressSteps;

	private final View startupView;
	private Displayable returnScreen;
	private String messageTitle;
	private String messageText;
	private int messageKind;
	private int messageCommand = -1;
	private String question;
	private volatile int answer = -1;
	private String popupTitle;
	private String popupText;
	private long popupValue;
	private long popupMax;
	private int popupCurrent;
	private int popupTotal;
	private boolean keysBlocked;
	private boolean controlsEnabled = true;
	private boolean busy;
	private boolean pointerDown;
	private boolean dragged;
	private int pointerX;
	private int pointerY;
	private long digitTime = -1L;
	/** The wait for a further digit has ended: the number typed so far is taken. */
	private boolean digitsEnded;
	private long pressTime;
	/** The player that has ended and given the page its soft keys back. */
	private PlayerCanvas endedPlayer;
	/** The text box or form asked in (askText, askTexts): the command its texts go to, its data, the form's fields. */
	private int promptCommand;
	private Object promptData;
	private TextField[] promptFields;

	public MainCanvas() {
		instance = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		System.arraycopy(PALETTE, 0, ImageUtils.palette, 0, PALETTE.length);
		highlightColors = new int[]{ImageUtils.palette[61]};
		normalColors = new int[]{ImageUtils.palette[36]};
		// The art is not shipped: every icon is a blank image of the size the code draws it at;
		// 106 is the 4x4 corner of the keyboard's key frame.
		icons = new Image[107];
		for (int i = 0; i < icons.length; i++) {
			int size = i == 106 ? 4 : iconSize;
			icons[i] = Image.createRGBImage(new int[size * size], size, size, true);
		}
		commandBarHeight = Core.fontHeight(0, 0) + 4;
		display.setCurrent(this);
		timer.schedule(new TimerTask() {
			public void run() {
				tick();
			}
		}, 100L, 100L);
		startupView = new View(screenWidth, screenHeight);
		Bootstrap.attach(startupView);
	}

	/** Makes the commands once the texts are loaded. */
	static void initCommands() {
		commands = new Command[92];
		for (int i = 0; i < commands.length; i++) {
			int text = i;
			for (int j = 0; j < COMMAND_TEXTS.length; j += 2) {
				if (COMMAND_TEXTS[j] == i) {
					text = COMMAND_TEXTS[j + 1];
				}
			}
			int type = i == BACK ? Command.BACK : i == 10 ? Command.CANCEL : i == SELECT ? Command.OK : Command.SCREEN;
			commands[i] = new Command(Core.getText(text), type, i);
		}
		hasExtraSlot = Core.hasPointerEvents;
		commandBarHeight = Core.fontHeight(0, 0) + 4;
	}

	/** Back to the loading screen, as at the start. */
	public void reset() {
		ready = false;
		loadProgress = 1;
		currentPage = null;
		messageText = null;
		question = null;
		popupTitle = null;
		repaint();
	}

	public void stop() {
		timer.cancel();
		ready = false;
		if (Core.lightActive) {
			Core.stopLight();
		}
	}

	private void tick() {
		BrowserPage page = currentPage;
		if (page != null && page.overlay != null) {
			page.overlay.tick();
			if (digitTime != -1L && System.currentTimeMillis() - digitTime > 2000L) {
				digitTime = -1L;
				display.callSerially(new Runnable() {
					public void run() {
						endDigits();
					}
				});
			}
		}
		if (repaintRequested || !ready || page != null && page.loadingContent != null) {
			repaintRequested = false;
			repaint();
		}
		// A player that ended by itself (its sound ended, or it could not play) gives the page its soft keys back.
		PlayerCanvas player = TaskQueue.screen;
		if (playerActive) {
			endedPlayer = null;
		} else if (player != null && player.interactive && player.done && player != endedPlayer) {
			endedPlayer = player;
			resetMenu();
		}
	}

	// ---- Commands ----

	/**
	 * Runs a command: a soft key's command index or a menu entry's id. Commands whose work is done
	 * by existing code are joined to it here.
	 */
	public static void executeCommand(int id) {
		MainCanvas canvas = instance;
		// A submenu opens over its menu; any other entry runs on the page the menus were opened over.
		if (isMenuId(id)) {
			canvas.openMenu(id);
			return;
		}
		if (canvas.menu != null && id != MENU && id != SELECT && id != BACK && id != MENU_BACK) {
			canvas.showMenu(false, canvas.menu);
		}
		BrowserPage page = canvas.currentPage;
		// The file browser's page runs its own entries, select and back.
		if (page != null && page == FileBrowser.instance.page && FileBrowser.instance.command(id)) {
			return;
		}
		// The download list runs its own entries, select and back.
		if (downloadListCommand(id, page)) {
			return;
		}
		switch (id) {
		case FileBrowser.SHOW:
			FileBrowser.instance.show();
			break;
		case DOWNLOADS:
			showDownloads();
			break;
		case DOWNLOAD_ADD:
			canvas.askText(Core.getText(354), "http://", 1024, TextField.URL, id, null);
			break;
		case DOWNLOAD_LINK:
			download(Core.lastHeader);
			break;
		case DOWNLOAD:
		case DOWNLOAD_SAVE:
			if (page != null && page.currentContent != null && !showsDownloads(page)) {
				download(focusedAddress(page.currentContent));
			}
			break;
		case RELOAD:
			Core.startThread(new TaskThread(11, page));
			break;
		case CLOSE_OTHERS:
			closeOthers();
			break;
		case UPDATE_TITLES:
			if (page != null && !PageHandler.fetchingTitles) {
				Core.startThread(new TaskThread(10, page));
			}
			break;
		case EXPORT_SETTINGS:
		case IMPORT_SETTINGS:
			canvas.askText(Core.getText(id == EXPORT_SETTINGS ? 259 : 260), FileUtils.rootDir, 256, TextField.ANY, id, null);
			break;
		case MENU:
			if (page != null && page.hasFlag(8)) {
				canvas.showMenu(false, page);
			} else if (page != null) {
				canvas.openMenu(menuFor(page));
			}
			break;
		case MENU_BACK:
			if (page != null && page.hasFlag(8)) {
				canvas.closePage(page);
			}
			break;
		case NEW_TAB:
			LayerStack.addLayer(true, true, true);
			break;
		case MARK_TAB:
			LayerStack.toggleMarked(LayerStack.currentIndex);
			break;
		case MOVE_TAB_UP:
			LayerStack.moveLayer(-1);
			break;
		case MOVE_TAB_DOWN:
			LayerStack.moveLayer(1);
			break;
		case CLOSE_TAB:
			LayerStack.removeCurrent(false);
			break;
		case SMS_LINK:
			canvas.sendBySms(Core.lastHeader);
			break;
		case SMS_ITEM:
			if (page != null && page.currentContent != null) {
				canvas.sendBySms(focusedAddress(page.currentContent));
			}
			break;
		case ADDRESS:
			InputBox.open(Core.getText(354), "", 9, 0, LayerStack.findWithFlag(1, LayerStack.currentIndex));
			break;
		case FIELD_GO:
		case FIELD_HISTORY:
		case FIELD_SAVED_TEXT:
		case FIELD_PASTE:
		case FIELD_CLEAR:
			fieldCommand(id, page);
			break;
		case LIST_PICK:
			SelectionList.onItemSelected(page);
			break;
		case LIST_MARK:
			toggleMark(page, page != null ? page.getFocusIndex() : -1);
			break;
		case LIST_DELETE:
			confirm(DELETE_MARKED, 14);
			break;
		case LIST_CLEAR:
			confirm(CLEAR, 19);
			break;
		case LIST_SORT:
			SelectionList.saveItems(page);
			break;
		case LIST_EXPORT:
			SelectionList.copyItemsToBuffer(page);
			break;
		case DELETE_MARKED:
		case CLEAR:
			SelectionList.onCommand(page, id);
			break;
		case BOOKMARKS:
		case BOOKMARK_ADD:
		case BOOKMARK_RENAME:
		case BOOKMARK_EDIT:
		case BOOKMARK_DELETE:
		case BOOKMARK_SORT:
		case BOOKMARK_INFO:
		case BOOKMARK_EXPORT:
		case BOOKMARK_IMPORT_HERE:
		case BOOKMARK_IMPORT:
		case USE_BOOKMARKS:
		case USE_SPEED_DIAL:
		case USE_SEARCHERS:
			if (page != null) {
				bookmarkCommand(id, page);
			}
			break;
		case KEY_TESTER:
			Core.show(new PlayerCanvas(true));
			break;
		case GAME:
			// A saved game resumes; otherwise a new one starts.
			PlayerCanvas host = new PlayerCanvas(0, 0, 0, 0, false);
			currentGame = host.game;
			Core.show(host);
			break;
		case COLOURS:
			ColorField.showSettings(Core.lookupText(COLOURS));
			break;
		case SHOW_PLAYER:
			PlayerCanvas.playingInBackground = false;
			TaskQueue.screen.showing = true;
			playerActive = true;
			canvas.setCommands(null, TaskQueue.screen.leftCommand, TaskQueue.screen.middleCommand, TaskQueue.screen.rightCommand);
			break;
		case NEXT_TRACK:
			Core.browser().nextTrack();
			break;
		case PREVIOUS_TRACK:
			Core.browser().previousTrack();
			break;
		case STOP_PLAYER:
			// As the player's right soft key: the playlist goes with it.
			PlayerCanvas.stopped = true;
			PlayerCanvas.playlist = null;
			PlayerCanvas.playingInBackground = false;
			TaskQueue.screen.stop();
			break;
		case SELECT:
			if (ColorField.edit(page)) {
				break;
			}
			if (page != null && page.inputBox != null) {
				page.inputBox.edit();
			} else if (page != null && page.currentContent != null) {
				page.currentContent.activateFocused(false, null);
			}
			break;
		case BACK:
			if (canvas.returnScreen != null && display.getCurrent() == canvas && page == canvas.selectedPage) {
				Displayable screen = canvas.returnScreen;
				canvas.returnScreen = null;
				Core.show(screen);
			} else if (page != null && (page.hasFlag(2) || page != LayerStack.getLayerHead(page.layer))) {
				canvas.closePage(page);
			} else if (page != null && page.canMove(-1)) {
				page.move(-1);
			} else {
				executeCommand(EXIT);
			}
			break;
		case EXIT:
			// The exit check asks when transfers run or tabs are marked, and ends in Core.shutdown.
			Core.startThread(new TaskThread(page));
			break;
		}
	}

	/** The ids BrowserMenu builds menus for: the top-level menus and the submenus of "menu:" entries. */
	static boolean isMenuId(int id) {
		return id >= 41216 && id <= 41246 || id >= 41472 && id <= 41503 || id >= 41728 && id <= 41733;
	}

	/** The menu the menu key opens over a page: the download list's, a list page's, an input field's or the main menu. */
	static int menuFor(BrowserPage page) {
		if (TaskQueue.navigator != null && TaskQueue.navigator.owner == page) {
			return DOWNLOAD_MENU;
		}
		if (page.currentContent != null && page.currentContent.extraData[10] != null) {
			return LIST_MENU;
		}
		if (page.hasFlag(16)) {
			return INPUT_MENU;
		}
		if (page == FileBrowser.instance.page) {
			return FILE_MENU;
		}
		if (folderOf(page) != null) {
			return BOOKMARK_MENU;
		}
		return MAIN_MENU;
	}

	/**
	 * Opens a menu as a page over the page shown (a submenu over its menu): BrowserMenu builds it
	 * for the page at the full width, and the page then fits the box to it.
	 */
	public void openMenu(int menuId) {
		BrowserPage over = currentPage;
		if (over == null) {
			return;
		}
		BrowserPage page = new BrowserPage(10, over, over.layerId, over.layer, true, false);
		BrowserMenu builder = new BrowserMenu();
		builder.ownerPage = page;
		page.currentContent = builder;
		page.labelWidth = screenWidth - tabBarWidth() - 8;
		// The bookmark menus work on the folder shown by the page under the menus.
		BrowserPage under = over;
		while (under.hasFlag(8) && under.parent != null) {
			under = under.parent;
		}
		builder.handleAction(menuId, over, LayerStack.currentIndex, false, folderOf(under));
		builder.flushLine();
		builder.focusedLink = builder.links.isEmpty() ? -1 : 0;
		builder.ready = true;
		page.ready = true;
		showMenu(true, page);
	}

	/** The address of the content's focused link, or the content's own when no link is focused. */
	private static String focusedAddress(PageContent content) {
		String link = content.getLinkUrl();
		return Cp1251Text.isNotEmpty(link) ? link : content.url;
	}

	/** Asks for the number to send text to by SMS; the message goes on a thread of its own. */
	public void sendBySms(String text) {
		askText("SMS", "", 32, TextField.PHONENUMBER, SMS_LINK, text);
	}

	public void commandAction(Command c, Item item) {
		int id = indexOf(c);
		if (id >= 0) {
			executeCommand(id);
		}
	}

	private static int indexOf(Command c) {
		for (int i = 0; i < commands.length; i++) {
			if (commands[i] == c) {
				return i;
			}
		}
		return -1;
	}

	// ---- Other screens: the long-text editor, its menus, and the text boxes and forms asked in ----

	/** Asks for a text in a text box; select or back gives it to answered with command and data. */
	public void askText(String title, String text, int size, int constraints, int command, Object data) {
		prompt(new TextBox(title, text, size, constraints), null, command, data);
	}

	/** Asks for texts in a form, a field for each text given (null leaves that field out). */
	public void askTexts(String title, String[] labels, String[] texts, int command, Object data) {
		Form form = new Form(title);
		TextField[] fields = new TextField[texts.length];
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null) {
				fields[i] = new TextField(labels[i], texts[i], 1024, TextField.ANY);
				form.append(fields[i]);
			}
		}
		prompt(form, fields, command, data);
	}

	private void prompt(Displayable screen, TextField[] fields, int command, Object data) {
		screen.addCommand(commands[SELECT]);
		screen.addCommand(commands[BACK]);
		screen.setCommandListener(this);
		promptCommand = command;
		promptData = data;
		promptFields = fields;
		Core.show(screen);
	}

	/**
	 * The editor (PagedTextBox) and its edit and insert menus (SelectionList) run the editor's
	 * commands; a text box or form asked in gives its texts (a form's trimmed, null when back was
	 * chosen) to answered.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d instanceof SelectionList) {
			// A menu's row runs its command on the editor; back returns to it.
			SelectionList menu = (SelectionList) d;
			Core.show(menu.textBox);
			int row = menu.getSelectedIndex();
			if (c == commands[SELECT] && row >= 0 && row < menu.items.size()) {
				editorCommand(indexOf((Command) menu.items.elementAt(row)), menu.textBox);
			}
		} else if (d instanceof PagedTextBox) {
			editorCommand(indexOf(c), (PagedTextBox) d);
		} else {
			activate();
			String[] texts = null;
			if (c == commands[SELECT]) {
				texts = new String[promptFields == null ? 1 : promptFields.length];
				for (int i = 0; i < texts.length; i++) {
					texts[i] = promptFields == null ? ((TextBox) d).getString() : promptFields[i] == null ? null : promptFields[i].getString().trim();
				}
			}
			answered(promptCommand, promptData, texts);
		}
	}

	/** What the command that asked does with the texts typed (null: back). */
	private static void answered(int command, Object data, String[] texts) {
		String text = texts == null ? null : texts[0];
		String path = text == null ? "" : text.trim();
		switch (command) {
		case SMS_LINK:
			if (text != null) {
				Core.startThread(new SmsSender(text, (String) data));
			}
			break;
		case DOWNLOAD_ADD:
			if (text != null && !"http://".equals(path)) {
				download(path);
			}
			break;
		case UPLOAD_FILE:
			// Back tells the endpoint that no file comes.
			Core.startThread(path.length() > 0 ? new TaskThread((PageHandler) data, path) : new TaskThread(1, (PageHandler) data));
			break;
		case EXPORT_SETTINGS:
		case IMPORT_SETTINGS:
			if (path.length() > 0) {
				try {
					if (command == EXPORT_SETTINGS) {
						exportSettings(path);
					} else {
						importSettings(path);
					}
				} catch (Exception e) {
					showMessage(null, e.toString(), 1);
				}
			}
			break;
		case FileBrowser.MOVE:
		case FileBrowser.COPY:
		case FileBrowser.RENAME:
		case FileBrowser.NEW_FOLDER:
			if (text != null && text.length() > 0) {
				FileBrowser.instance.start(command, (String) data, text);
			}
			break;
		default:
			// The bookmark forms.
			if (texts != null) {
				bookmarkForm(command, (Object[]) data, texts[0], texts[1], texts[2]);
			}
		}
	}

	/** A command of the editor, or of its menus, on its box. */
	private void editorCommand(int id, PagedTextBox box) {
		switch (id) {
		case SELECT:
		case 10:
			// Leaving the editor keeps its text as the saved text; OK puts it into the field.
			box.storeSavedText();
			if (id == SELECT) {
				InputBox field = fieldOf(box);
				if (field != null) {
					field.setText(box.getFilteredText());
				}
			}
			Core.saveHistory();
			activate();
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
			box.insertClipboard(true);
			break;
		case 43:
			PagedTextBox.clearClipboard();
			break;
		case 44:
			historyPage = currentPage;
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

	/** The field whose editor the box is: the input field of a page in one of the tabs. */
	private static InputBox fieldOf(PagedTextBox box) {
		for (int i = 0; LayerStack.stacks != null && i < LayerStack.stacks.length; i++) {
			for (int j = 0; LayerStack.stacks[i] != null && j < LayerStack.stacks[i].size(); j++) {
				InputBox field = ((BrowserPage) LayerStack.stacks[i].elementAt(j)).inputBox;
				if (field != null && field.textBox == box) {
					return field;
				}
			}
		}
		return null;
	}

	/** An entry of the input field's menu, on the field of the page shown. */
	private static void fieldCommand(int id, BrowserPage page) {
		InputBox field = page == null ? null : page.inputBox;
		if (field == null) {
			return;
		}
		switch (id) {
		case FIELD_GO:
			field.sendKey(-5, 0, null, true);
			break;
		case FIELD_HISTORY:
			instance.showHistory(page, 0);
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
		Hashtable data = page == null || page.currentContent == null ? null : (Hashtable) page.currentContent.extraData[10];
		return data == null ? null : (SelectionList) data.get("list");
	}

	/** Marks the row or takes its mark away; the row stays highlighted. */
	private static void toggleMark(BrowserPage page, int row) {
		SelectionList list = listOf(page);
		if (list == null || row < 0 || list.items == null || row >= list.items.size()) {
			return;
		}
		list.toggleSelection(row);
		list.selectedIndex = row;
		page.currentContent.buildList();
		refresh();
	}

	/** A tap on the mark box left of a list page's row marks it; false when the tap is elsewhere. */
	private static boolean markAt(BrowserPage page, int x, int y) {
		int box = Core.fontHeight(0, 0) + 4;
		if (listOf(page) == null || x - page.left >= 2 + box) {
			return false;
		}
		int row = page.currentContent.linkAt(2 + box, y - page.top + page.currentContent.scrollY);
		toggleMark(page, row);
		return row >= 0;
	}

	/** Asks the question of text id; on yes the command runs on the list page shown. */
	private static void confirm(final int command, final int textId) {
		Core.startThread(new Runnable() {
			public void run() {
				if (instance.ask(Core.getText(textId), false, false, false, false, null, null) == 1) {
					display.callSerially(new Runnable() {
						public void run() {
							executeCommand(command);
						}
					});
				}
			}
		});
	}

	// ---- Downloads ----

	/** The page shows the download list (not a task's properties). */
	static boolean showsDownloads(BrowserPage page) {
		return page != null && TaskQueue.navigator != null && TaskQueue.navigator.owner == page && !showsProperties(page);
	}

	static boolean showsProperties(BrowserPage page) {
		return page.currentContent != null && Core.lookupText(PROPERTIES_TITLE).equals(page.currentContent.titleText);
	}

	/**
	 * Shows the download list: the page that has the list, or a new page over the page shown. The
	 * first time the download folder is chosen and the saved queue read back.
	 */
	static void showDownloads() {
		if (TaskQueue.tasks == null) {
			Core.autoStart();
		}
		BrowserPage page = TaskQueue.navigator != null ? TaskQueue.navigator.owner : null;
		if (page != null && Core.pageState(page, true) != 0) {
			showPage(page);
		} else {
			instance.openPage(Core.lookupText(DOWNLOADS_TITLE), Core.lookupText(DOWNLOADS_TITLE), 4, instance.currentPage, null, false);
		}
		TaskQueue.attachNavigator(true);
		TaskQueue.navigator.selectCurrent();
	}

	/** Queues a download of the address (its referer is the page shown) and shows the list. */
	static void download(String url) {
		if (Cp1251Text.isEmpty(url) || Core.isInternalUrl(url)) {
			return;
		}
		if (TaskQueue.tasks == null) {
			Core.autoStart();
		}
		String[] task = TaskQueue.createTask(url);
		showDownloads();
		TaskQueue.addTask(task, true, -1, false);
	}

	/** The download list's own commands; false when it is none of them or the page is not the list. */
	private static boolean downloadListCommand(int id, BrowserPage page) {
		if (page == null || TaskQueue.navigator == null || TaskQueue.navigator.owner != page) {
			return false;
		}
		if (showsProperties(page)) {
			if (id != BACK) {
				return false;
			}
			TaskQueue.navigator.selectCurrent();
			refresh();
			return true;
		}
		DownloadTask task = TaskQueue.selectedTask();
		switch (id) {
		case SELECT:
			instance.openMenu(TASK_MENU);
			return true;
		case TASK_TOGGLE:
			if (task != null) {
				task.retry();
			}
			break;
		case TASK_RESTART:
			if (task != null) {
				task.restart();
			}
			break;
		case TASK_PROPERTIES:
			if (task != null) {
				TaskQueue.addTask(TaskQueue.snapshot(task), false, -1, false);
			}
			break;
		case TASK_REMOVE:
			TaskQueue.removeTask(-1, false);
			break;
		case TASKS_STOP:
			TaskQueue.stopAllTasks(false);
			break;
		case TASKS_REMOVE:
			TaskQueue.removeAllTasks(false);
			break;
		default:
			return false;
		}
		TaskQueue.navigator.dirty = true;
		refresh();
		return true;
	}

	// ---- Page tasks ----

	/** Flags every tab but the current one for closing; the task thread closes them from the last (marked tabs stay). */
	private static void closeOthers() {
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
	static void upload(String address) {
		String query = address.substring(address.indexOf('?') + 1);
		PageHandler handler = new NullTask();
		handler.uploadTarget = Url.decodeUrl(Cp1251Text.nullToEmpty(Core.findParam(query, "u")));
		handler.endpoint = Url.decodeUrl(Cp1251Text.nullToEmpty(Core.findParam(query, "e")));
		handler.uploading = true;
		instance.askText(handler.uploadTarget, FileUtils.rootDir, 256, TextField.ANY, UPLOAD_FILE, handler);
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
		FileUtils.writeFile(path, Core.toBytes(text.toString()));
		showMessage(null, Core.getText(999), 0);
	}

	/** Stores the settings of the file over the current ones, then reads all of them back on a task thread. */
	private static void importSettings(String path) throws Exception {
		byte[] data = FileUtils.readFile(path);
		if (data == null) {
			throw new IOException(path);
		}
		Hashtable settings = new Hashtable();
		String[] lines = Cp1251Text.splitOnChar(new String(data, "UTF-8"), 0, '\n');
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

	// ---- Bookmarks ----

	/** The folder model a page shows (the bookmarks page, PageContent.folderModel), or null. */
	private static FolderModel folderOf(BrowserPage page) {
		return page != null && page.currentContent != null ? page.currentContent.folderModel : null;
	}

	/** A command of the bookmark menus for the page shown (the page the menus were opened over). */
	private static void bookmarkCommand(int id, final BrowserPage page) {
		final PageContent view = folderOf(page) != null ? page.currentContent : null;
		final FolderModel model = view != null ? view.folderModel : Core.bookmarks;
		String path = view != null ? view.folderPath : model.getPath(model.rootIndex);
		final int index = view != null ? view.focusedBookmark() : -1;
		final Object[] entry = model.getRecordAt(index);
		boolean folder = Core.typeOf(entry) == 12;
		switch (id) {
		case BOOKMARKS:
			page.loadUrl(PageContent.bookmarkPrefix(), null, null);
			break;
		case BOOKMARK_ADD:
			// From another page the form holds that page's title and address.
			askBookmark(id, model, path, -1, 44, view != null ? "" : Cp1251Text.nullToEmpty(page.currentContent.titleText),
					view != null ? "" : Cp1251Text.nullToEmpty(page.currentContent.url), path);
			break;
		case BOOKMARK_EDIT:
		case BOOKMARK_RENAME:
			if (entry != null) {
				String name = folder ? Cp1251Text.stripTrailingSlash((String) entry[1]) : (String) entry[1];
				boolean all = id == BOOKMARK_EDIT && !folder;
				askBookmark(id, model, path, index, id == BOOKMARK_EDIT ? 15 : 257, name, all ? (String) entry[0] : null, all ? (String) entry[9] : null);
			}
			break;
		case BOOKMARK_DELETE:
			if (entry != null) {
				// The question waits for its answer, so it is asked off the event thread.
				Core.startThread(new Runnable() {
					public void run() {
						if (instance.ask(Cp1251Text.concat3(Core.getText(14), " ", (String) entry[1]), false, false, true, true, null, null) == 1) {
							model.deleteSelected(index, model.rootIndex, false);
							savedBookmarks(model, page);
						}
					}
				});
			}
			break;
		case BOOKMARK_SORT:
			// Sorting takes the model back to its root folder, and the page with it.
			model.resetToRoot();
			if (view != null) {
				view.folderPath = model.getPath(model.rootIndex);
				view.url = Cp1251Text.concat2(PageContent.bookmarkPrefix(), view.folderPath);
			}
			savedBookmarks(model, page);
			break;
		case BOOKMARK_INFO:
			showMessage(model.buildSummary());
			break;
		case BOOKMARK_EXPORT:
		case BOOKMARK_IMPORT:
		case BOOKMARK_IMPORT_HERE:
			askBookmark(id, model, path, -1, id == BOOKMARK_EXPORT ? 259 : id == BOOKMARK_IMPORT ? 522 : 521, null,
					Cp1251Text.concat2(FileUtils.rootDir, "bookmarks.htm"), null);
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

	/** The form a bookmark command asks its texts in: a name or title, an address or a file, a folder (null leaves one out). */
	private static void askBookmark(int id, FolderModel model, String path, int index, int title, String name, String address, String folder) {
		instance.askTexts(Core.getText(title), new String[]{null, Core.getText(id == BOOKMARK_ADD || id == BOOKMARK_EDIT ? 354 : 449), null},
				new String[]{name, address, folder}, id, new Object[]{model, path, new Integer(index)});
	}

	/**
	 * What OK on a bookmark form does with the texts typed. Export and import start BookmarkImporter
	 * (action 27 writes the lists to the file, 28 reads them from it, into the folder shown when
	 * importing here) on "root/dir/name.htm", with or without "file:///".
	 */
	private static void bookmarkForm(int command, Object[] data, String name, String address, String folder) {
		FolderModel model = (FolderModel) data[0];
		String path = (String) data[1];
		Object[] entry = model.getRecordAt(((Integer) data[2]).intValue());
		if (command == BOOKMARK_EXPORT || command == BOOKMARK_IMPORT || command == BOOKMARK_IMPORT_HERE) {
			if (address.length() > 0) {
				String file = address.startsWith("file:///") ? address.substring(8) : address;
				if (Core.importer == null) {
					Core.importer = new BookmarkImporter(new FileUtils());
				}
				FileUtils context = Core.importer.importContext;
				context.folder = FileUtils.folderOf(file);
				context.importPath = Cp1251Text.lastSegment(file);
				context.exportPath = context.importPath;
				Core.bookmarks.mergeMode = command == BOOKMARK_IMPORT_HERE;
				Core.importer.imageMode = Core.exportImageMode;
				Core.importer.start(command == BOOKMARK_EXPORT ? 27 : 28);
			}
			return;
		}
		if (name.length() == 0 && address == null || address != null && address.length() == 0) {
			return;
		}
		if (command == BOOKMARK_ADD) {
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
		savedBookmarks(model, instance.currentPage);
	}

	/** Keeps the model in its record store and shows the page's rows again. */
	private static void savedBookmarks(FolderModel model, BrowserPage page) {
		Core.saveEntries(model.entries, true);
		page.layout(true, true);
		refresh();
	}

	public void setCommands(Object owner, int left, int middle, int right) {
		leftSlot = left;
		middleSlot = middle;
		rightSlot = right;
		repaint();
	}

	/** The soft keys of the page shown. */
	public void resetMenu() {
		BrowserPage page = currentPage;
		if (page != null && page.hasFlag(8)) {
			setCommands(page, SELECT, -1, BACK);
		} else {
			setCommands(page, MENU, SELECT, BACK);
		}
	}

	public Object commandAt(int x, int y, Object owner) {
		if (commands == null || y < screenHeight - commandBarHeight) {
			return null;
		}
		int slot = x < screenWidth / 3 ? leftSlot : x < 2 * screenWidth / 3 ? middleSlot : rightSlot;
		return slot >= 0 && slot < commands.length ? commands[slot] : null;
	}

	// ---- Pages ----

	/** Shows a page of the current tab (null: its top page). */
	public static void showPage(BrowserPage page) {
		MainCanvas canvas = instance;
		if (page == null && LayerStack.stacks != null) {
			page = LayerStack.getTopItem(LayerStack.currentIndex);
		}
		if (page == null) {
			return;
		}
		canvas.currentPage = page;
		// The menu is the one shown: a tab switch leaves another tab's menus in that tab.
		canvas.menu = page.hasFlag(8) ? page : null;
		if (!page.hasFlag(2) && !page.hasFlag(8)) {
			canvas.selectedPage = page;
			Core.currentDoc = page.currentContent;
		}
		page.layout(true, true);
		canvas.resetMenu();
		// A page shown while another screen is up waits for activate(); one shown later replaces it.
		canvas.pendingPage = display.getCurrent() != canvas ? page : null;
		canvas.repaint();
		// A tab closed by LayerStack.closeMarkedLayers is done once the next page is shown.
		LayerStack.closePending = false;
	}

	/** Opens a page over parent in the current tab and shows it; a page with data is a list page. */
	public BrowserPage openPage(String title, Object address, int flags, BrowserPage parent, Hashtable data, boolean keepHeader) {
		int layer = LayerStack.currentIndex;
		BrowserPage head = LayerStack.getLayerHead(layer);
		BrowserPage page = new BrowserPage(flags, parent, head != null ? head.layerId : LayerStack.nextUniqueId(), layer, false, keepHeader);
		PageContent content = page.currentContent;
		content.titleText = title;
		content.url = (String) address;
		content.itemId = Core.keyCode(title);
		content.extraData[10] = data;
		if (data != null) {
			content.buildList();
		}
		content.ready = true;
		page.ready = true;
		LayerStack.stacks[layer].addElement(page);
		showPage(page);
		return page;
	}

	/** Takes the page off its tab and shows the page beneath. */
	public void closePage(BrowserPage page) {
		if (page == null || LayerStack.stacks == null || page == LayerStack.getLayerHead(page.layer)) {
			return;
		}
		LayerStack.stacks[page.layer].removeElement(page);
		page.currentContent.cancel();
		if (page == menu) {
			// Full screen, which a menu may set, ends with the last menu.
			fullScreen = fullScreen && page.parent != null && page.parent.hasFlag(8);
		}
		if (page == currentPage) {
			currentPage = null;
			showPage(page.parent != null && LayerStack.stacks[page.layer].contains(page.parent)
					? page.parent : LayerStack.getTopItem(page.layer));
		}
	}

	/** Shows (show) or closes a menu page; closing it closes the menus it was opened from too. */
	public void showMenu(boolean show, Object menuPage) {
		BrowserPage page = (BrowserPage) menuPage;
		if (show && page != null) {
			LayerStack.stacks[LayerStack.currentIndex].addElement(page);
			showPage(page);
		} else if (!show) {
			while (page != null && page.hasFlag(8)) {
				BrowserPage under = page.parent;
				closePage(page);
				page = under;
			}
		}
	}

	/** Shows the text history as a list page over page, with a row highlighted. */
	public void showHistory(BrowserPage page, int index) {
		historyPage = page;
		if (page != null) {
			currentPage = page;
		}
		SelectionList.show(553, PagedTextBox.history, null, page != null ? page.inputBox : null, null, true, index, false, false, -1);
	}

	/** Follows the page's focused link; false when it has no address. */
	public boolean followLink(BrowserPage page, boolean newTab, boolean background, boolean reload) {
		// The file browser's rows are opened by the browser.
		if (page == FileBrowser.instance.page) {
			return FileBrowser.instance.command(SELECT);
		}
		String url = page.currentContent.getLinkUrl();
		if (Cp1251Text.isEmpty(url)) {
			return false;
		}
		page.loadUrl(url, page.currentContent.url, null);
		return true;
	}

	/** Links whose target is a command or a list row are acted on by the page itself. */
	public static boolean handledExternally(BrowserPage page) {
		return page.currentContent.getLinkUrl() == null;
	}

	public void reloadPage() {
		if (currentPage != null) {
			currentPage.reload(true, true);
		}
	}

	public void refreshBookmarks(Object folder) {
		LayerStack.applyToLayers(45056, false);
	}

	/** Ends the page's load, whatever it was waiting for. */
	public void finishLoad(BrowserPage page) {
		if (page != null && page.loadingContent != null) {
			page.loadingContent.cancel();
			page.loadingContent = null;
			page.refreshTab(true);
		}
	}

	/** The input box gets the keys typed and the keyboard's keys. */
	public void attachInput(InputBox host) {
		if (host.owner != null) {
			host.owner.inputBox = host;
		}
		repaint();
	}

	public void setReturnScreen(Displayable screen) {
		returnScreen = screen;
	}

	public void activate() {
		display.setCurrent(this);
		if (pendingPage != null) {
			BrowserPage page = pendingPage;
			pendingPage = null;
			showPage(page);
		}
	}

	public void setControlsEnabled(boolean enabled, BrowserPage page) {
		controlsEnabled = enabled;
		if (page == currentPage) {
			repaint();
		}
	}

	/** The busy mark in the status bar, for the page shown. */
	public void setBusy(boolean on, BrowserPage page) {
		busy = on;
		update(page);
	}

	public void update(BrowserPage page) {
		if (page != null && page == currentPage) {
			repaint();
		}
	}

	public void invalidate(boolean all) {
		if (currentPage != null) {
			currentPage.contentChanged = true;
		}
		repaint();
	}

	public void clearView() {
		currentPage = null;
		menu = null;
		popupTitle = null;
	}

	/** Lays out the pages of the current tab again. */
	public static void updateLayout() {
		// LayerStack.removeCurrent lays the strip out after the tabs shrank and before it brings
		// currentIndex back into them.
		if (LayerStack.stacks != null && LayerStack.currentIndex < LayerStack.stacks.length && LayerStack.stacks[LayerStack.currentIndex] != null) {
			for (int i = 0; i < LayerStack.stacks[LayerStack.currentIndex].size(); i++) {
				((BrowserPage) LayerStack.stacks[LayerStack.currentIndex].elementAt(i)).layout(true, true);
			}
		}
		refresh();
	}

	public static void refresh() {
		if (instance != null) {
			instance.repaint();
		}
	}

	public static boolean isFullScreen() {
		return instance != null && instance.fullScreen;
	}

	public static boolean isShowingLayer(int index) {
		return instance.currentPage != null && instance.currentPage.layer == index && index == LayerStack.currentIndex;
	}

	/** Lines of the message box shown, which the tab strip leaves room for. */
	public static int panelSize() {
		return instance.messageText == null ? 0 : Cp1251Text.splitLines(0, instance.messageText, screenWidth - 20).length + 1;
	}

	/** Width of the tab strip at the right edge; none with a single tab and no extra slot. */
	static int tabBarWidth() {
		return LayerStack.stacks != null && (LayerStack.stacks.length > 1 || hasExtraSlot) ? 6 + (iconSize >> 1) : 0;
	}

	public static boolean canReturn() {
		return instance != null && ready;
	}

	public static boolean isInBackground() {
		return hidden || display.getCurrent() != instance;
	}

	public static int statusBarHeight() {
		return Core.fontHeight(0, 0) + 4;
	}

	public static int highlightColorCount() {
		return highlightColors.length;
	}

	public static int toLogicalX(int x, int y) {
		return x;
	}

	public static int toLogicalY(int x, int y) {
		return y;
	}

	public static void vibrate(int ms) {
		display.vibrate(ms);
	}

	// ---- Messages, questions and popups ----

	public static void showMessage(String text) {
		showMessage(null, text, 0);
	}

	/** A message box; kind 1 is an error. Any key closes it. */
	public static void showMessage(String title, String text, int kind) {
		showMessage(-1, title, text, kind);
	}

	/** A message box whose left soft key runs command. */
	public static void showMessage(int command, String title, String text, int kind) {
		MainCanvas canvas = instance;
		canvas.messageTitle = title;
		canvas.messageText = Cp1251Text.nullToEmpty(text);
		canvas.messageKind = kind;
		canvas.messageCommand = command;
		canvas.repaint();
	}

	/** Asks a yes/no question and waits for the answer: 1 yes, 0 no. Not for the event thread. */
	public int ask(String text, boolean a, boolean b, boolean c, boolean d, DownloadTask task, Object owner) {
		answer = -1;
		question = text;
		display.setCurrent(this);
		repaint();
		while (answer < 0) {
			Core.waitOn(this, 200);
		}
		question = null;
		repaint();
		return answer;
	}

	public void openPopup(String title, String text, long value, long max, int current, int total) {
		popupTitle = Cp1251Text.nullToEmpty(title);
		popupText = Cp1251Text.nullToEmpty(text);
		popupValue = value;
		popupMax = max;
		popupCurrent = current;
		popupTotal = total;
		repaint();
	}

	public static void closePopup() {
		instance.popupTitle = null;
		instance.repaint();
	}

	public void showProgress(boolean show, int steps) {
		if (show) {
			openPopup("", "", 0L, steps, 0, 0);
		} else {
			closePopup();
		}
	}

	public void dimBackground(Graphics g) {
		ImageUtils.drawPanel(g, 0, 0, screenWidth, screenHeight, ImageUtils.palette[112], 0, true);
	}

	// ---- Painting ----

	protected void paint(Graphics g) {
		lastPaintTime = System.currentTimeMillis();
		repaintScheduled = false;
		BrowserPage page = currentPage;
		if (!ready || page == null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			ImageUtils.drawLoadingScreen(g);
			startupView.paint(g, screenHeight >> 2, screenWidth);
			return;
		}
		if (page.contentChanged) {
			page.flushPaint(null);
		}
		page.paint(g);
		if (ColorField.active != null) {
			ColorField.active.paint(g);
		}
		if (playerActive && TaskQueue.screen != null) {
			TaskQueue.screen.paintPlayer(g, isFullScreen());
		}
		paintTabs(g);
		if (page.inputBox != null && page.inputBox.keyboard != null) {
			// The keyboard spans the screen's width, over the tab strip.
			page.inputBox.keyboard.paint(g);
		}
		if (!isFullScreen()) {
			paintStatusBar(g);
			paintCommands(g, leftSlot, middleSlot, rightSlot);
		}
		if (popupTitle != null) {
			ListPanel.drawDetailPopup(g, popupTitle, popupText, popupValue, popupMax, popupCurrent, popupTotal);
		}
		if (question != null) {
			paintBox(g, null, question, 0);
			paintSoftKeys(g, Core.getText(11), null, Core.getText(12));
		} else if (messageText != null) {
			paintBox(g, messageTitle, messageText, messageKind);
		}
	}

	private void paintBox(Graphics g, String title, String text, int kind) {
		int w = screenWidth - 20;
		String[] lines = Cp1251Text.splitLines(0, text, w - 8);
		int lineHeight = Core.fontHeight(0, 0);
		int h = (lines.length + (title != null ? 1 : 0)) * lineHeight + 8;
		int y = Core.max(2, (screenHeight - h) >> 1);
		dimBackground(g);
		ImageUtils.drawFrame(g, 10, y, w, h, false);
		y += 4;
		if (title != null) {
			g.setColor(kind == 1 ? ImageUtils.palette[54] : ImageUtils.palette[46]);
			ImageUtils.drawText(g, 1, title, screenWidth >> 1, y, 17, 0);
			y += lineHeight;
		}
		g.setColor(ImageUtils.palette[46]);
		for (int i = 0; i < lines.length; i++) {
			ImageUtils.drawText(g, 0, lines[i], screenWidth >> 1, y, 17, 0);
			y += lineHeight;
		}
	}

	/** The vertical tab strip, one slot per tab as LayerStack lays them out. */
	private void paintTabs(Graphics g) {
		int w = tabBarWidth();
		if (w == 0 || LayerStack.ranges == null) {
			return;
		}
		int x = screenWidth - w;
		g.setColor(ImageUtils.palette[45]);
		g.fillRect(x, 0, w, screenHeight);
		for (int i = 0; i < LayerStack.ranges.length; i++) {
			int[] range = (int[]) LayerStack.ranges[i];
			boolean extra = i >= LayerStack.stacks.length;
			ImageUtils.drawTab(g, x + 1, range[0], w - 2, range[1] - range[0], true, i == LayerStack.currentIndex, i == 0);
			g.setColor(ImageUtils.palette[42]);
			if (extra) {
				ImageUtils.drawText(g, 0, "+", x + (w >> 1), range[0], 17, 0);
			} else if (LayerStack.isMarked(i)) {
				g.fillRect(x + 3, range[0] + 3, w - 6, 3);
			}
		}
	}

	public void paintStatusBar(Graphics g) {
		int h = statusBarHeight();
		ImageUtils.drawGradient(g, null, 0, 0, screenWidth, h, ImageUtils.palette[51], ImageUtils.palette[52], 0);
		g.setColor(ImageUtils.palette[42]);
		String title = Core.statusTitle();
		if (currentPage != null && currentPage.loadingContent != null || busy) {
			title = Cp1251Text.concat2("... ", title);
		}
		String tabs = LayerStack.stacks != null && LayerStack.stacks.length > 1
				? Cp1251Text.concat3(String.valueOf(LayerStack.currentIndex + 1), "/", String.valueOf(LayerStack.stacks.length)) : "";
		int tabsWidth = Core.stringWidth(0, tabs, 0);
		ImageUtils.drawText(g, 0, Cp1251Text.truncateToWidth(0, title, screenWidth - tabsWidth - 8), 2, 2, 20, 0);
		ImageUtils.drawText(g, 0, tabs, screenWidth - 2, 2, 24, 0);
	}

	/** The soft key bar with the labels of three commands (-1: none). */
	public void paintCommands(Graphics g, int left, int middle, int right) {
		paintSoftKeys(g, label(left), label(middle), label(right));
	}

	private static String label(int index) {
		return commands != null && index >= 0 && index < commands.length ? commands[index].getLabel() : null;
	}

	private void paintSoftKeys(Graphics g, String left, String middle, String right) {
		int y = screenHeight - commandBarHeight;
		ImageUtils.drawGradient(g, null, 0, y, screenWidth, commandBarHeight, ImageUtils.palette[51], ImageUtils.palette[52], 0);
		g.setColor(controlsEnabled ? ImageUtils.palette[42] : ImageUtils.palette[43]);
		if (left != null) {
			ImageUtils.drawText(g, 0, left, 2, y + 2, 20, 0);
		}
		if (middle != null) {
			ImageUtils.drawText(g, 1, middle, screenWidth >> 1, y + 2, 17, 0);
		}
		if (right != null) {
			ImageUtils.drawText(g, 0, right, screenWidth - 2, y + 2, 24, 0);
		}
	}

	// ---- Keys and the pointer ----

	/** Game actions for navigation keys, -6 and -7 for the soft keys, otherwise the key code. */
	public int mapKey(int key) {
		if (key == -6 || key == -7 || key == -8 || key >= 0) {
			return key;
		}
		int action;
		try {
			action = getGameAction(key);
		} catch (Exception e) {
			action = 0;
		}
		return action != 0 ? action : key;
	}

	/** The soft keys change sides when they are swapped. */
	public int toAction(int mapped) {
		if (Core.swapSoftKeys && (mapped == -6 || mapped == -7)) {
			return mapped == -6 ? -7 : -6;
		}
		return mapped;
	}

	public String keyLabel(int key) {
		try {
			return getKeyName(key);
		} catch (Exception e) {
			return String.valueOf(key);
		}
	}

	public void resetKeyRepeat() {
		lastKeyTime = -1L;
	}

	/** The next key press is ignored until all keys are released. */
	public void blockKeys() {
		keysBlocked = true;
	}

	/** The jump overlay waits for one more digit, for two seconds; false once that wait has ended. */
	public static boolean awaitNextDigit() {
		if (instance.digitsEnded) {
			return false;
		}
		instance.digitTime = System.currentTimeMillis();
		return true;
	}

	/** No further digit came: the overlay takes the number typed so far, or goes away. */
	private void endDigits() {
		BrowserPage page = currentPage;
		if (page == null || page.overlay == null || !page.overlay.hasEntries() || jumpNumber == 0) {
			return;
		}
		int typed = jumpNumber;
		jumpNumber = typed / 10;
		digitsEnded = true;
		page.overlay.handleDigitKey('0' + typed % 10);
		digitsEnded = false;
		// No key is held now, so no release would end a block that following the link asks for.
		keysBlocked = false;
		if (page.overlay.hasEntries()) {
			page.overlay.clearState(true);
		}
	}

	protected void keyPressed(int key) {
		lastKeyTime = System.currentTimeMillis();
		handleKey(key, true);
	}

	protected void keyRepeated(int key) {
		if (lastKeyTime != -1L) {
			handleKey(key, true);
		}
	}

	protected void keyReleased(int key) {
		keysBlocked = false;
	}

	/** Where every key goes, in order. */
	public void handleKey(int key, boolean pressed) {
		Core.setIdle(false);
		if (!pressed || keysBlocked || !ready) {
			return;
		}
		int action = toAction(mapKey(key));
		if (question != null) {
			if (action == -6 || action == Canvas.FIRE || action == -7) {
				answer = action == -7 ? 0 : 1;
			}
			return;
		}
		if (messageText != null) {
			int command = messageCommand;
			messageText = null;
			repaint();
			if (action == -6 && command >= 0) {
				executeCommand(command);
			}
			return;
		}
		BrowserPage page = currentPage;
		if (playerActive && TaskQueue.screen != null) {
			TaskQueue.screen.keyPressed(key);
			return;
		}
		if (ColorField.active != null) {
			ColorField.active.handleKey(action);
			return;
		}
		if (page == null || !controlsEnabled) {
			return;
		}
		if (page.inputBox != null && action != -6 && action != -7 && page.inputBox.handleKey(key)) {
			return;
		}
		if ((key == '*' || key == '#') && !page.hasFlag(8)) {
			// The previous and the next tab, round the ends.
			LayerStack.switchTo(LayerStack.currentIndex + (key == '#' ? 1 : -1), false);
			return;
		}
		if (key >= '0' && key <= '9' && page.currentContent != null && !page.currentContent.links.isEmpty() && !page.hasFlag(8)) {
			if (page.overlay == null || page.overlay.content != page.currentContent) {
				page.overlay = new NumberJumpPanel(page);
			}
			if (!page.overlay.hasEntries()) {
				page.overlay.initialize();
			}
			digitTime = -1L;
			page.overlay.handleDigitKey(key);
			return;
		}
		if (page.overlay != null && page.overlay.hasEntries()) {
			page.overlay.clearState(true);
		}
		if (showsDownloads(page) && (action == Canvas.UP || action == Canvas.DOWN)) {
			// Up and down move the selection of the download list.
			if (action == Canvas.UP) {
				TaskQueue.moveNavigatorBack();
			} else {
				TaskQueue.moveNavigatorForward();
			}
			TaskQueue.navigator.scrollToSelection();
			refresh();
			return;
		}
		switch (action) {
		case -6:
			executeCommand(leftSlot);
			break;
		case -7:
			executeCommand(rightSlot);
			break;
		case Canvas.FIRE:
		case -5:
			executeCommand(middleSlot >= 0 ? middleSlot : SELECT);
			break;
		case Canvas.UP:
		case Canvas.LEFT:
			page.currentContent.moveFocus(-1);
			break;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			page.currentContent.moveFocus(1);
			break;
		}
	}

	public boolean isHolding() {
		return pointerDown;
	}

	public void resetTap() {
		tapTask = null;
	}

	protected void pointerPressed(int x, int y) {
		Core.setIdle(false);
		pointerDown = true;
		pressTime = System.currentTimeMillis();
		dragged = false;
		pointerX = x;
		pointerY = y;
		pressedCommand = commandAt(x, y, null);
		BrowserPage page = currentPage;
		if (pressedCommand != null || question != null || messageText != null || page == null) {
			return;
		}
		if (ColorField.active != null) {
			ColorField.active.editor.pointerPressed(x, y);
			return;
		}
		if (page.inputBox != null && page.inputBox.keyboard != null && page.inputBox.keyboard.isInside(x, y)) {
			page.inputBox.keyboard.onPress(x, y);
		} else if (x >= screenWidth - tabBarWidth()) {
			LayerStack.targetIndex = LayerStack.findRangeIndex(y);
		} else if (page.currentContent != null) {
			int link = page.currentContent.linkAt(x - page.left + page.currentContent.scrollX, y - page.top + page.currentContent.scrollY);
			if (link >= 0) {
				page.currentContent.focusedLink = link;
				page.currentContent.updateFocus(true, false);
			}
		}
	}

	protected void pointerDragged(int x, int y) {
		BrowserPage page = currentPage;
		if (page == null || pressedCommand != null) {
			return;
		}
		if (ColorField.active != null) {
			ColorField.active.editor.pointerDragged(x, y);
			return;
		}
		if (page.inputBox != null && page.inputBox.keyboard != null && page.inputBox.keyboard.isInside(pointerX, pointerY)) {
			page.inputBox.keyboard.onTouchMove(x, y);
			return;
		}
		if (Core.abs(y - pointerY) > 4 || dragged) {
			dragged = true;
			page.currentContent.scrollTo(page.currentContent.scrollX, page.currentContent.scrollY + pointerY - y);
			pointerY = y;
			repaint();
		}
	}

	protected void pointerReleased(int x, int y) {
		pointerDown = false;
		BrowserPage page = currentPage;
		if (question != null) {
			answer = x < screenWidth >> 1 ? 1 : 0;
			return;
		}
		if (messageText != null) {
			handleKey(-6, true);
			return;
		}
		if (pressedCommand != null) {
			Object command = pressedCommand;
			pressedCommand = null;
			if (command == commandAt(x, y, null)) {
				handleKey(x < screenWidth / 3 ? -6 : x < 2 * screenWidth / 3 ? -5 : -7, true);
			}
			return;
		}
		if (ColorField.active != null) {
			ColorField.active.editor.pointerReleased(x, y);
			return;
		}
		if (page == null) {
			return;
		}
		if (page.inputBox != null && page.inputBox.keyboard != null && page.inputBox.keyboard.isInside(pointerX, pointerY)) {
			page.inputBox.keyboard.onRelease();
		} else if (x >= screenWidth - tabBarWidth()) {
			// A tap on the current tab opens the tabs menu; on another, it switches to it.
			if (LayerStack.targetIndex == LayerStack.currentIndex && LayerStack.findRangeIndex(y) == LayerStack.currentIndex) {
				executeCommand(TABS_MENU);
			} else {
				LayerStack.switchToRangeAt(y);
			}
		} else if (!dragged && markAt(page, x, y)) {
			// A list page's row was marked.
		} else if (!dragged && page.currentContent != null && page.currentContent.focusedLink >= 0
				&& page.currentContent.linkAt(x - page.left + page.currentContent.scrollX, y - page.top + page.currentContent.scrollY) == page.currentContent.focusedLink) {
			// A long press on an item opens its menu.
			executeCommand(System.currentTimeMillis() - pressTime >= 800L && !page.hasFlag(8) ? ITEM_MENU : SELECT);
		}
	}

	// ---- Showing and hiding ----

	/** Hidden by the system while the program is paused: Bootstrap suspends it. */
	protected void hideNotify() {
		hidden = true;
		if (Bootstrap.resumePending && ready) {
			Bootstrap.updateState(true, false);
		}
	}

	/** Shown again after a suspend: Bootstrap leaves the suspended state. */
	protected void showNotify() {
		hidden = false;
		if (Bootstrap.suspended) {
			Bootstrap.updateState(false, false);
		}
		if (ready) {
			Core.startLight();
		}
		// Back from a screen that set its own soft keys (the game, the image viewer): the page's come back.
		if (ready && !playerActive && ColorField.active == null) {
			resetMenu();
		}
		repaint();
	}

	public void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		if (LayerStack.stacks != null) {
			LayerStack.layoutRanges();
		}
		updateLayout();
	}

	/** The player's screen is left before the next track starts. */
	public void prepareNext() {
		playerActive = false;
		resetMenu();
	}
}
