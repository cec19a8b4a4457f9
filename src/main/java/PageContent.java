import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What a page shows: a list of items (EventData) laid out in content coordinates, the focused
 * link among them and the scroll position. BrowserMenu builds menus into it through the draw
 * calls; a web page fills it through load().
 *
 * The web page here is a plain stand-in for the renderer and the proxy server, which are not part
 * of this program: load() fetches the address over HTTP through Core.openConnection and shows the
 * page's title, its text as lines and its links as entries that can be focused and followed.
 */
public class PageContent {
	static final int TEXT = 0;
	static final int RULE = 1;
	static final int CHECK = 2;
	static final int MARK = 3;
	static final int LINK = 4;
	static final int CELL = 5;

	public static PageContent instance;
	/** True while a page fetch runs; clearing it ends fetches in progress. */
	public static boolean active;

	public String url;
	public String titleText;
	public int itemId = -1;
	public String params;
	public Vector frames;
	public Object[] extraData = new Object[11];
	public boolean saved;
	public Object savedPage;
	public boolean fromCache;
	public boolean withIds;
	public boolean showFirst;
	public boolean showSecond;
	public boolean ready;
	public boolean editable;
	public boolean pending;
	public boolean loading;
	public boolean inputFocused;
	public BrowserPage ownerPage;
	public PlayerCanvas viewer;
	/** The document's own address and title, once it is loaded. */
	public UrlInfo info;
	/** The text the server sent. */
	public String content;

	public int columns;
	public int spacing;
	public int yPos;
	public int startY;
	public int indent;
	public int leftMargin;
	public int padding;
	public int maxWidth;
	public int lineCounter;
	public boolean expanded;
	public boolean measuring;
	public boolean showInteractive;
	public boolean menuShown;
	public Vector items;
	/**
	 * On the bookmarks page: the FolderModel shown and the folder in view, "/" or "/a/b/"; null on
	 * other pages. The page's address is "bookmark:" (text 49) and the folder, "bookmark:/a/"; a
	 * row's target is "bookmark:" and the index of its entry.
	 */
	public FolderModel folderModel;
	public String folderPath;

	final Vector elements = new Vector();
	final Vector links = new Vector();
	public int focusedLink = -1;
	public int scrollX;
	public int scrollY;
	public int contentHeight;
	int contentWidth;
	long loadTime = -1L;

	/** Text runs of a fetched page, {text, link target or null, Boolean line break before}. */
	private Vector runs;
	private EventData pendingLink;
	private boolean running;

	public static void prepareDocument(boolean forDocument) {
		// The menus read Core.currentDoc right after this call for the document variant.
		if (forDocument) {
			BrowserPage page = LayerStack.findWithFlag(1, LayerStack.currentIndex);
			if (page != null) {
				page.prepare(true);
			}
		}
	}

	public static boolean hasPageData(PageContent page) {
		return page != null && page.isLoaded();
	}

	BrowserPage getActiveState() {
		return ownerPage;
	}

	/** A content page builds no menu. */
	public void handleAction(int menuId, BrowserPage page, int extraId, boolean flag, FolderModel folder) {
	}

	public int getAvailableWidth() {
		return ownerPage != null ? ownerPage.labelWidth : MainCanvas.screenWidth;
	}

	public void newRow() {
		flushLine();
	}

	public Image getIcon(int id, int x, int y, int flags) {
		int index = id < 0 ? -id : id;
		return MainCanvas.icons != null && index < MainCanvas.icons.length ? MainCanvas.icons[index] : null;
	}

	public void addItemCell(Object owner, String command, String text, int icon, int x, int y, int w, int h,
			int focusStyle, int pad, int color, int color2, int iconTransform, boolean checked, boolean dimmed,
			int lines, boolean wrap, boolean centered, boolean isMenu) {
		EventData item = add(CELL, Cp1251Text.truncateToWidth(0, text, w), x, y, w, h, color);
		item.icon = icon < 0 ? -icon : icon;
		item.checked = checked;
		item.dimmed = dimmed;
		if (!dimmed && Cp1251Text.isNotEmpty(command)) {
			item.key = command;
			links.addElement(item);
		}
	}

	/** A check box of the menu icons' size; the entry beside it starts after it (layoutMenu takes the room back). */
	public void drawCheckbox(String label, String value, int state, int x, boolean dimmed, boolean enabled) {
		Image icon = getIcon(-39, 0, 0, -1);
		int size = icon != null ? icon.getHeight() : Core.fontHeight(0, 0);
		EventData item = add(CHECK, label, indent + x, yPos, size, size, ImageUtils.palette[42]);
		item.checked = state == 2;
		item.dimmed = dimmed;
		indent += size + 1;
	}

	public void drawRule(boolean thick) {
		add(RULE, null, leftMargin, yPos, (maxWidth > 0 ? maxWidth : getAvailableWidth()) - leftMargin, thick ? 2 : 1, ImageUtils.palette[43]);
	}

	public void drawItemText(String text, int font, int color, int x, int y) {
		add(TEXT, text, x, y, Core.stringWidth(font, text, 0), Core.fontHeight(font, 0), color).font = font;
	}

	public void drawBackdrop(int width, int height, int lines, int color) {
		add(MARK, null, width - height, yPos, height, height, color);
	}

	public void drawCaption(int type, String title, String target, boolean wrap) {
		flushLine();
		pendingLink = new EventData();
		pendingLink.type = LINK;
		pendingLink.key = target;
		pendingLink.text = Cp1251Text.isEmpty(title) ? null : title;
	}

	public void drawBar(int x, int y, int w, int h) {
		if (pendingLink != null) {
			pendingLink.x = x;
			pendingLink.y = y;
			pendingLink.width = w;
			pendingLink.height = h;
		}
	}

	public void flushLine() {
		if (pendingLink != null) {
			elements.addElement(pendingLink);
			links.addElement(pendingLink);
			extend(pendingLink);
			pendingLink = null;
		}
	}

	public void setTitle(String title) {
		titleText = title;
	}

	private EventData add(int type, String text, int x, int y, int w, int h, int color) {
		EventData item = new EventData();
		item.type = type;
		item.text = text;
		item.x = x;
		item.y = y;
		item.width = w;
		item.height = h;
		item.color = color;
		elements.addElement(item);
		extend(item);
		return item;
	}

	/** Empties the page before it is laid out again. */
	private void clear() {
		elements.removeAllElements();
		links.removeAllElements();
		contentHeight = 0;
		contentWidth = 0;
	}

	private void extend(EventData item) {
		contentHeight = Core.max(contentHeight, item.y + item.height);
		contentWidth = Core.max(contentWidth, item.x + item.width);
	}

	/** The focused item's target, an address or a command key; null with nothing focused. */
	public String getFocusedKey() {
		EventData item = focused();
		return item != null ? item.key : null;
	}

	public String getUrl() {
		return url;
	}

	/** The focused link as an address; null when nothing is focused or the target is a command or a list row. */
	public String getLinkUrl() {
		EventData item = focused();
		if (item == null || item.key == null || isCommand(item.key) || item.key.startsWith("listentry:")) {
			return null;
		}
		return Core.resolveUrl(item.key, false);
	}

	/** The user name and password the address carries, "user:password", or null. */
	public String getAuthData() {
		if (url == null) {
			return null;
		}
		Url parsed = new Url(url);
		return parsed.username == null ? null : Cp1251Text.concat3(parsed.username, ":", Cp1251Text.nullToEmpty(parsed.password));
	}

	public boolean isInternal() {
		return itemId != -1;
	}

	public boolean hasChildren() {
		return frames != null && !frames.isEmpty();
	}

	public boolean isLoaded() {
		return url != null && ready && !loading;
	}

	public Object snapshot() {
		return new Object[]{url, titleText, new Integer(scrollY), new Integer(focusedLink)};
	}

	public void close(int reason) {
		setRunning(false);
		elements.removeAllElements();
		links.removeAllElements();
		runs = null;
		focusedLink = -1;
		ready = false;
	}

	public void cancel() {
		setRunning(false);
	}

	public void setRunning(boolean run) {
		running = run;
		if (!run) {
			loading = false;
		}
	}

	private EventData focused() {
		return focusedLink >= 0 && focusedLink < links.size() ? (EventData) links.elementAt(focusedLink) : null;
	}

	private static boolean isCommand(String key) {
		return Core.keyCode(Core.decodeLabel(key)) >= 0;
	}

	/** The command of an entry's key, -1 for none; in a menu a key without a text is its bare id. */
	private int commandOf(String key) {
		String label = Core.decodeLabel(key);
		int id = Core.keyCode(label);
		if (id < 0 && ownerPage != null && ownerPage.hasFlag(8) && label.equals(String.valueOf(Cp1251Text.parseIntOrNegOne(label)))) {
			id = Cp1251Text.parseIntOrNegOne(label);
		}
		return id;
	}

	/** Wraps the fetched text to the page width again; returns the focused link. */
	public int layoutContents() {
		if (folderModel != null) {
			return buildFolder();
		}
		if (runs != null) {
			int width = getAvailableWidth() - 4;
			clear();
			int lineHeight = Core.fontHeight(0, 0) + 1;
			int y = 2;
			if (Cp1251Text.isNotEmpty(titleText)) {
				String[] lines = Cp1251Text.splitLines(0, titleText, width);
				for (int i = 0; i < lines.length; i++) {
					add(TEXT, lines[i], 2, y, width, lineHeight, ImageUtils.palette[42]).font = 1;
					y += Core.fontHeight(1, 0) + 1;
				}
				add(RULE, null, 2, y, width, 1, ImageUtils.palette[43]);
				y += 3;
			}
			int x = 2;
			for (int r = 0; r < runs.size(); r++) {
				Object[] run = (Object[]) runs.elementAt(r);
				String text = (String) run[0];
				String target = (String) run[1];
				if (((Boolean) run[2]).booleanValue() && x > 2) {
					x = 2;
					y += lineHeight;
				}
				if (target != null) {
					String label = Cp1251Text.truncateToWidth(0, text, width);
					int w = Core.stringWidth(0, label, 0);
					if (x > 2 && x + w > width) {
						x = 2;
						y += lineHeight;
					}
					EventData link = add(LINK, label, x, y, w, lineHeight, ImageUtils.palette[42]);
					link.key = target;
					links.addElement(link);
					x += w + Core.stringWidth(0, " ", 0);
					continue;
				}
				int start = 0;
				while (start < text.length()) {
					int end = text.indexOf(' ', start);
					end = end < 0 ? text.length() : end + 1;
					String word = text.substring(start, end);
					int w = Core.stringWidth(0, word, 0);
					if (x > 2 && x + w > width) {
						x = 2;
						y += lineHeight;
					}
					add(TEXT, word, x, y, w, lineHeight, ImageUtils.palette[42]);
					x += w;
					start = end;
				}
			}
			contentHeight = y + lineHeight + 2;
			if (focusedLink >= links.size()) {
				focusedLink = links.size() - 1;
			}
		}
		return focusedLink;
	}

	/**
	 * The rows of a list page: one link per item of the SelectionList kept in extraData[10], its
	 * target "listentry:" and the row (ten characters before the row, as
	 * Cp1251Text.parseIntAfterPrefix reads it); marked rows are checked.
	 */
	void buildList() {
		SelectionList list = (SelectionList) ((Hashtable) extraData[10]).get("list");
		clear();
		int width = getAvailableWidth() - 4;
		int lineHeight = Core.fontHeight(0, 0) + 4;
		for (int i = 0; list.items != null && i < list.items.size(); i++) {
			String text = Cp1251Text.nullToEmpty((String) list.items.elementAt(i));
			EventData row = add(LINK, Cp1251Text.truncateToWidth(0, text, width - lineHeight), 2 + lineHeight, 2 + i * lineHeight, width - lineHeight, lineHeight, ImageUtils.palette[42]);
			row.key = Cp1251Text.concat2("listentry:", String.valueOf(i));
			row.checked = list.findSelection(i) != -1;
			links.addElement(row);
		}
		editable = !list.readOnly;
		focusedLink = Core.min(list.selectedIndex, links.size() - 1);
	}

	/** "bookmark:", the start of the bookmarks page's addresses. */
	public static String bookmarkPrefix() {
		return Core.getText(49);
	}

	/**
	 * Loads a "bookmark:" address into the page: a folder's path shows that folder, an entry's
	 * index opens its folder or loads its link, and the bare prefix shows the folder last in view.
	 * False for any other address.
	 */
	public static boolean openBookmark(BrowserPage page, String address) {
		if (!address.startsWith(bookmarkPrefix())) {
			return false;
		}
		FolderModel model = Core.bookmarks;
		String rest = address.substring(bookmarkPrefix().length());
		String path = rest.startsWith("/") ? rest : model.getPath(model.rootIndex);
		int index = Cp1251Text.parseIntOrNegOne(rest);
		if (index >= 0 && model.getRecordAt(index) != null) {
			Object[] entry = model.getRecordAt(index);
			if (Core.typeOf(entry) != 12 && Core.typeOf(entry) != 10) {
				page.loadUrl((String) entry[0], null, (String) entry[1]);
				return true;
			}
			path = Cp1251Text.concat2((String) entry[9], (String) entry[1]);
		}
		PageContent view = new PageContent();
		view.folderModel = model;
		view.folderPath = path;
		view.url = Cp1251Text.concat2(bookmarkPrefix(), path);
		page.show(view);
		return true;
	}

	/**
	 * The rows of the bookmarks page: the entries whose parent is the folder shown, in the model's
	 * order; those marked deleted are left out. The model keeps the folder in view under its
	 * rootIndex (FolderModel.getPath): the page sets its currentFolder to that key, which
	 * BookmarkImporter reads, and UiContext.ui.shownModel to the model, whose rootIndex
	 * FolderModel.getSelectedEntries reads. A command's thread and the paint may lay them out at
	 * once, so one waits.
	 */
	synchronized int buildFolder() {
		FolderModel model = folderModel;
		UiContext.ui.shownModel = model;
		if (ownerPage != null) {
			ownerPage.currentFolder = model.rootIndex;
		}
		model.putPending(folderPath, false, model.rootIndex);
		titleText = model.pathOf(model.rootIndex);
		clear();
		int width = getAvailableWidth() - 4;
		int lineHeight = Core.fontHeight(0, 0) + 4;
		Vector rows = new Vector();
		yPos = 2;
		for (int i = 0; i < model.entries.size(); i++) {
			Object[] entry = model.getRecordAt(i);
			if (entry == null || Core.statusOf(entry, 5) == 82 || !folderPath.equals(entry[9])) {
				continue;
			}
			rows.addElement(new Integer(i));
			String label = Cp1251Text.isEmpty((String) entry[1]) ? (String) entry[0] : (String) entry[1];
			drawItemText(Cp1251Text.truncateToWidth(0, label, width - 4), 0, ImageUtils.palette[42], 4, yPos + 2);
			drawCaption(76, "", Cp1251Text.concat2(bookmarkPrefix(), String.valueOf(i)), false);
			drawBar(2, yPos, width, lineHeight);
			flushLine();
			yPos += lineHeight;
		}
		contentHeight = yPos + 2;
		model.indexList = rows;
		model.cachedPath = folderPath;
		model.markChanged(false);
		if (focusedLink >= links.size()) {
			focusedLink = links.size() - 1;
		}
		return focusedLink;
	}

	/** On the bookmarks page, the index in the model of the focused row's entry; -1 for none. */
	int focusedBookmark() {
		String key = getFocusedKey();
		return key != null && key.startsWith(bookmarkPrefix()) ? Cp1251Text.parseIntOrNegOne(key.substring(bookmarkPrefix().length())) : -1;
	}

	/** The links with their numbers: {x, y, width, height, link index, number}. */
	public Vector numberedLinks() {
		Vector result = new Vector();
		for (int i = 0; i < links.size(); i++) {
			EventData item = (EventData) links.elementAt(i);
			result.addElement(new int[]{item.x, item.y, item.width, item.height, i, i + 1});
		}
		return result;
	}

	/** Keeps the focused link in view and makes it the page's active item and the menus' current item. */
	public void updateFocus(boolean keepScroll, boolean show) {
		EventData item = focused();
		String link = getLinkUrl();
		// A menu's entries are not the page's items, which the menus read as Core.currentItem().
		if (ownerPage == null || !ownerPage.hasFlag(8)) {
			UrlInfo.current = link != null ? new UrlInfo(link, item.text, 1) : null;
		}
		if (ownerPage != null) {
			ownerPage.activeItem = item;
			if (item != null && show && !keepScroll) {
				int view = ownerPage.height;
				if (item.y < scrollY) {
					scrollTo(scrollX, item.y);
				} else if (item.y + item.height > scrollY + view) {
					scrollTo(scrollX, item.y + item.height - view);
				}
			}
		}
		inputFocused = false;
		MainCanvas.refresh();
	}

	/**
	 * Acts on the focused item: a list page's row is picked, a command key runs its command and an
	 * address is loaded in the page.
	 */
	public void activateFocused(boolean longPress, Object data) {
		EventData item = focused();
		if (item == null || ownerPage == null) {
			return;
		}
		int command = commandOf(item.key);
		if (extraData[10] != null && !ownerPage.hasFlag(8)) {
			SelectionList.onItemSelected(ownerPage);
		} else if (command >= 0) {
			MainCanvas.executeCommand(command);
		} else if (ownerPage.hasFlag(2) && ownerPage.parent != null) {
			// An address in a menu is loaded in the page the menu was opened over.
			String link = getLinkUrl();
			BrowserPage target = ownerPage.parent;
			while (target != null && target.hasFlag(2)) {
				target = target.parent;
			}
			if (ownerPage.hasFlag(8)) {
				// With the menus it was opened from.
				MainCanvas.instance.showMenu(false, ownerPage);
			} else {
				MainCanvas.instance.closePage(ownerPage);
			}
			if (link != null && target != null) {
				target.loadUrl(link, target.currentContent.url, null);
			}
		} else {
			MainCanvas.instance.followLink(ownerPage, false, false, false);
		}
	}

	/** Moves the focus to the next (1) or the previous (-1) link, or scrolls when none is in view. */
	public boolean moveFocus(int direction) {
		int view = ownerPage != null ? ownerPage.height : MainCanvas.screenHeight;
		int next = focusedLink + direction;
		if (focusedLink < 0 && direction < 0) {
			next = links.size() - 1;
		}
		if (next >= 0 && next < links.size()) {
			EventData item = (EventData) links.elementAt(next);
			// A link further away than one screen is reached by scrolling first.
			if (item.y + item.height > scrollY - view && item.y < scrollY + 2 * view) {
				focusedLink = next;
				updateFocus(false, true);
				return true;
			}
		}
		int step = Core.max(Core.fontHeight(0, 0), view - Core.fontHeight(0, 0) * 2);
		int old = scrollY;
		scrollTo(scrollX, scrollY + direction * step);
		MainCanvas.refresh();
		return old != scrollY;
	}

	/** The index of the link at a point of the page's view, or -1. */
	public int linkAt(int x, int y) {
		for (int i = 0; i < links.size(); i++) {
			EventData item = (EventData) links.elementAt(i);
			if (x >= item.x && x < item.x + item.width && y >= item.y && y < item.y + item.height) {
				return i;
			}
		}
		return -1;
	}

	public void scrollTo(int x, int y) {
		int view = ownerPage != null ? ownerPage.height : MainCanvas.screenHeight;
		scrollX = Core.max(0, x);
		scrollY = Core.clamp(y, 0, Core.max(0, contentHeight - view));
	}

	/** A bar whose colour runs from top through middle to bottom. */
	public void drawGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int middle,
			boolean vertical, boolean rounded, boolean exact) {
		int half = h >> 1;
		ImageUtils.drawGradient(g, null, x, y, w, half, top, middle, 0);
		ImageUtils.drawGradient(g, null, x, y + half, w, h - half, middle, bottom, 0);
	}

	/**
	 * Paints the items inside the page's rectangle, the focused link highlighted. The bookmarks page
	 * lays its rows out again first when the model changed under it.
	 */
	public synchronized void paint(Graphics g, int left, int top, int width, int height) {
		if (folderModel != null && (folderModel.changed || !folderPath.equals(folderModel.cachedPath))) {
			buildFolder();
		}
		ImageUtils.pushClip(g, left, top, width, height);
		int dx = left - scrollX;
		int dy = top - scrollY;
		EventData focus = focused();
		if (focus != null) {
			drawGradient(g, dx + focus.x - 1, dy + focus.y, focus.width + 2, focus.height,
					0x29000000 | (0xFFFFFF & ImageUtils.palette[61]), 0x29000000 | (0xFFFFFF & ImageUtils.palette[61]),
					0xFF000000 | ImageUtils.palette[61], false, false, false);
		}
		for (int i = 0; i < elements.size(); i++) {
			EventData item = (EventData) elements.elementAt(i);
			int x = dx + item.x;
			int y = dy + item.y;
			if (y > top + height || y + item.height < top) {
				continue;
			}
			g.setColor(item.color);
			switch (item.type) {
			case TEXT:
				ImageUtils.drawText(g, item.font, item.text, x, y, Graphics.TOP | Graphics.LEFT, 0);
				break;
			case RULE:
				g.drawLine(x, y + (item.height >> 1), x + item.width, y + (item.height >> 1));
				break;
			case CHECK:
				g.drawRect(x, y, item.width - 1, item.height - 1);
				if (item.checked) {
					g.fillRect(x + 2, y + 2, item.width - 4, item.height - 4);
				}
				break;
			case MARK:
				int m = item.height >> 1;
				g.fillTriangle(x + m - 2, y + 2, x + m - 2, y + item.height - 2, x + m + 2, y + m);
				break;
			case LINK:
				if (item.checked) {
					g.fillRect(x - item.height + 3, y + 3, item.height - 6, item.height - 6);
				}
				if (item.text != null) {
					ImageUtils.drawText(g, 0, item.text, x, y, Graphics.TOP | Graphics.LEFT, 0);
					g.drawLine(x, y + item.height - 1, x + item.width - 1, y + item.height - 1);
				}
				break;
			case CELL:
				Image icon = getIcon(item.icon, 0, 0, 0);
				if (icon != null) {
					g.drawImage(icon, x + (item.width >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
				}
				if (item.checked) {
					g.drawRect(x, y, item.width - 1, item.height - 1);
				}
				ImageUtils.drawText(g, 0, item.text, x + (item.width >> 1), y + item.height - Core.fontHeight(0, 0), Graphics.TOP | Graphics.HCENTER, 0);
				break;
			}
		}
		ImageUtils.popClip(g);
	}

	/**
	 * Fetches the address and turns the answer into this page's text and links. A response that
	 * is not text is saved as a file through DownloadTask.download.
	 */
	void load(BrowserPage page, String address, String referer) {
		url = address;
		ownerPage = page;
		loading = true;
		running = true;
		active = true;
		HttpConnection connection = null;
		InputStream in = null;
		try {
			String target = address;
			for (int redirects = 0; ; redirects++) {
				connection = Core.openConnection(target, (byte) 0);
				if (referer != null) {
					connection.setRequestProperty("Referer", referer);
				}
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				if (code >= 300 && code < 400 && location != null && redirects < 5) {
					target = Url.buildString(new Url(new Url(target), location), true);
					Core.closeQuietly(connection);
					connection = null;
					continue;
				}
				url = target;
				UrlInfo.record(target, connection);
				if (code >= 400) {
					throw new IOException(Cp1251Text.concat3(String.valueOf(code), " ", Cp1251Text.nullToEmpty(connection.getResponseMessage())));
				}
				break;
			}
			String type = Cp1251Text.nullToEmpty(connection.getType()).toLowerCase();
			if (type.length() > 0 && !type.startsWith("text/") && type.indexOf("xml") < 0) {
				page.connection = connection;
				String name = Cp1251Text.lastSegment(Url.stripQuery(target));
				DownloadTask.download(page, name, Thread.currentThread());
				page.connection = null;
				titleText = Url.decodeUrl(name);
				runs = new Vector();
			} else {
				in = connection.openInputStream();
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int n;
				while (running && active && body.size() < 262144 && (n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
					Core.checkLimit(n);
				}
				String text = decode(body.toByteArray(), type);
				content = text;
				if (type.indexOf("html") >= 0 || type.length() == 0 || text.indexOf("<html") >= 0 || text.indexOf("<HTML") >= 0) {
					parseHtml(text);
				} else {
					runs = new Vector();
					addText(text, true, true);
				}
			}
			if (Cp1251Text.isEmpty(titleText)) {
				titleText = target;
			}
			info = new UrlInfo(url, titleText, 0);
			ready = true;
		} catch (Throwable t) {
			page.errorMessage = t.toString();
			titleText = address;
			runs = new Vector();
			addText(page.errorMessage, true, true);
			ready = true;
		} finally {
			Core.closeQuietly(in);
			Core.closeQuietly(connection);
			loading = false;
			active = false;
			running = false;
			loadTime = System.currentTimeMillis();
		}
		layoutContents();
	}

	private static String decode(byte[] data, String type) {
		String charset = "UTF-8";
		int i = type.indexOf("charset=");
		if (i >= 0) {
			charset = type.substring(i + 8).trim();
		}
		try {
			return new String(data, charset);
		} catch (Exception e) {
			return new String(data);
		}
	}

	/** Title, text and links of an HTML page; scripts, styles and other tags are dropped. */
	private void parseHtml(String html) {
		runs = new Vector();
		String link = null;
		StringBuffer linkText = new StringBuffer();
		boolean lineBreak = true;
		String lower = html.toLowerCase();
		int i = 0;
		int length = html.length();
		while (i < length) {
			int open = html.indexOf('<', i);
			String text = html.substring(i, open < 0 ? length : open);
			if (link != null) {
				linkText.append(text);
			} else if (addText(text, lineBreak, false)) {
				lineBreak = false;
			}
			if (open < 0) {
				break;
			}
			int close = html.indexOf('>', open);
			if (close < 0) {
				break;
			}
			String tag = html.substring(open + 1, close);
			String name = tagName(tag);
			i = close + 1;
			if (name.equals("title")) {
				int end = lower.indexOf("</title", i);
				if (end >= 0) {
					titleText = entities(html.substring(i, end)).trim();
					i = html.indexOf('>', end) + 1;
				}
			} else if (name.equals("script") || name.equals("style")) {
				int end = lower.indexOf(Cp1251Text.concat2("</", name), i);
				i = end < 0 ? length : html.indexOf('>', end) + 1;
				if (i <= 0) {
					break;
				}
			} else if (name.equals("a")) {
				link = attribute(tag, "href");
				linkText.setLength(0);
			} else if (name.equals("/a")) {
				if (link != null) {
					String label = entities(linkText.toString()).trim();
					runs.addElement(new Object[]{label.length() > 0 ? label : link, link, new Boolean(lineBreak)});
					lineBreak = false;
				}
				link = null;
			} else if (name.equals("br") || name.equals("p") || name.equals("/p") || name.equals("div") || name.equals("/div")
					|| name.equals("li") || name.equals("tr") || name.startsWith("h") && name.length() == 2
					|| name.startsWith("/h") && name.length() == 3) {
				lineBreak = true;
			}
		}
	}

	/**
	 * Adds text to the runs; false when it holds only white space. Plain text keeps its line breaks,
	 * while in HTML they are white space.
	 */
	private boolean addText(String text, boolean lineBreak, boolean plain) {
		if (!plain) {
			String clean = collapse(entities(text));
			if (clean.trim().length() == 0) {
				return false;
			}
			runs.addElement(new Object[]{clean, null, new Boolean(lineBreak)});
			return true;
		}
		String[] lines = Cp1251Text.splitOnChar(Cp1251Text.nullToEmpty(text).replace('\r', '\n'), 0, '\n');
		for (int i = 0; lines != null && i < lines.length; i++) {
			runs.addElement(new Object[]{collapse(lines[i]), null, Boolean.TRUE});
		}
		return lines != null;
	}

	private static String collapse(String s) {
		StringBuffer out = new StringBuffer(s.length());
		boolean space = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c <= ' ') {
				space = true;
			} else {
				if (space && out.length() > 0) {
					out.append(' ');
				}
				space = false;
				out.append(c);
			}
		}
		if (space) {
			out.append(' ');
		}
		return out.toString();
	}

	private static String tagName(String tag) {
		int end = 0;
		while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '>') {
			end++;
		}
		String name = tag.substring(0, end).toLowerCase();
		return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
	}

	private static String attribute(String tag, String name) {
		String lower = tag.toLowerCase();
		int i = lower.indexOf(Cp1251Text.concat2(name, "="));
		if (i < 0) {
			return null;
		}
		i += name.length() + 1;
		char quote = i < tag.length() ? tag.charAt(i) : ' ';
		int end;
		if (quote == '"' || quote == '\'') {
			end = tag.indexOf(quote, ++i);
		} else {
			end = i;
			while (end < tag.length() && tag.charAt(end) > ' ') {
				end++;
			}
		}
		return entities(tag.substring(i, end < 0 ? tag.length() : end));
	}

	static String entities(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			if (end > i && end - i < 10) {
				String name = s.substring(i + 1, end);
				char value = 0;
				if (name.equals("amp")) {
					value = '&';
				} else if (name.equals("lt")) {
					value = '<';
				} else if (name.equals("gt")) {
					value = '>';
				} else if (name.equals("quot")) {
					value = '"';
				} else if (name.equals("nbsp")) {
					value = ' ';
				} else if (name.startsWith("#")) {
					value = (char) Cp1251Text.parseIntOrDefault(name.substring(1), 63);
				}
				if (value != 0) {
					out.append(value);
					i = end;
					continue;
				}
			}
			out.append(c);
		}
		return out.toString();
	}
}
