import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * One page of a tab. A tab (LayerStack.stacks[i]) is a stack of pages; the flags say what a page
 * is: 1 a document, 2 drawn over the page beneath it (parent), 4 a content page, 8 a menu,
 * 16 a modal input. What the page shows is its PageContent (currentContent); a page that shows a ListPanel
 * (the download list or a job panel) or plain text (charBuffer) paints those over it.
 *
 * The view is left..width (width is the right edge, as ListPanel uses it), top..top+height.
 */
public class BrowserPage {
	public final int flags;
	/** The tab's id. */
	public int layerId;
	/** The index of the tab the page is in. */
	public int layer;
	public boolean marked;
	/** The tab's history is kept when it closes (LayerStack.keepsHistory). */
	public boolean keepHistory;
	public BrowserPage parent;
	public PageContent currentContent;
	/** The content being loaded, which replaces currentContent when it is ready. */
	public PageContent loadingContent;
	/** Visited contents, oldest first: {title, address, snapshot, ..., [8] the PageContent}. */
	public Vector history = new Vector();
	public int viewOffset;
	public int historyPos = -1;
	public boolean autoRefresh;
	public InputBox inputBox;
	public NumberJumpPanel overlay;
	public int kindCode;
	public String bufferTitle;
	public char[] charBuffer;
	public boolean contentChanged;
	public boolean ready;
	/** Set by the panel shown on the page: 2 its list is selected (ListPanel), 1 a job runs on it (DownloadTask). */
	public int state;
	public int left;
	public int top;
	public int width;
	public int height;
	public int labelWidth;
	public int[] lineStarts;
	public int firstLine;
	public int lineCount;
	public int visibleLines;
	public EventData activeItem;
	public String errorMessage;
	public boolean active;
	public boolean hasHeader;
	/** How many images the page shows; CachedImage keeps the image of a page that shows one. */
	public int byteCount;
	/** The key of the bookmark folder the page shows (FolderModel.getPath). */
	public int currentFolder;
	public long animationTime;
	HttpConnection connection;
	private InputStream input;
	private long bytesSent = -1L;
	private long contentLength = -1L;
	private boolean stopped;
	private long loadStart;

	public BrowserPage(int flags, BrowserPage header, int id, int layer, boolean blank, boolean keepHeader) {
		this.flags = flags;
		this.parent = header;
		this.layerId = id;
		this.layer = layer;
		currentContent = new PageContent();
		currentContent.ownerPage = this;
		currentContent.ready = blank;
		layout(true, false);
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public PageContent getLoadingContent() {
		return loadingContent;
	}

	/** The address of the document shown in the current tab, or of its focused link. */
	public static String currentUrl(boolean link) {
		BrowserPage page = LayerStack.stacks == null ? null : LayerStack.findWithFlag(1, LayerStack.currentIndex);
		if (page == null || page.currentContent == null) {
			return null;
		}
		return link ? page.currentContent.getLinkUrl() : page.currentContent.url;
	}

	/** Asks the exit question; the answer decides whether TaskThread's exit check shuts down. */
	public static void showPrompt(String question) {
		int answer = MainCanvas.instance.ask(question, false, false, true, true, null, null);
		if (TaskThread.current != null) {
			TaskThread.current.exitConfirmed = answer == 1;
		}
		Core.pendingFlags = 0;
	}

	/** Sets the view from the screen: the area between the bars, or a box over the page beneath. */
	public void layout(boolean relayout, boolean keepScroll) {
		int bottom = MainCanvas.screenHeight - (MainCanvas.isFullScreen() ? 0 : Core.getBottomBarHeight());
		int tabs = MainCanvas.tabBarWidth();
		if (hasFlag(2) && parent != null) {
			int w = Core.min(MainCanvas.screenWidth - tabs - 8, Core.max(Core.max(currentContent.maxWidth, currentContent.contentWidth) + 4, MainCanvas.screenWidth >> 1));
			int h = Core.min(bottom - Core.getTopBarHeight() - 8, currentContent.contentHeight + 4);
			left = 4;
			top = bottom - 4 - h;
			width = left + w;
			height = h;
		} else {
			left = 0;
			top = MainCanvas.isFullScreen() ? 0 : Core.getTopBarHeight();
			width = MainCanvas.screenWidth - tabs;
			height = bottom - top;
		}
		labelWidth = width - left;
		if (relayout && currentContent != null) {
			currentContent.layoutContents();
			if (TaskQueue.navigator != null && TaskQueue.navigator.owner == this && TaskQueue.tasks != null) {
				currentContent.contentHeight = Core.max(currentContent.contentHeight,
						8 + TaskQueue.tasks.size() * ListPanel.computeRowHeight() + (ListPanel.lineHeight() << 2) + 4);
			}
			if (!keepScroll) {
				currentContent.scrollTo(currentContent.scrollX, currentContent.scrollY);
			}
		}
	}

	public int layoutContents() {
		return currentContent == null ? -1 : currentContent.layoutContents();
	}

	public void paint(Graphics g) {
		if (hasFlag(2) && parent != null) {
			parent.paint(g);
			MainCanvas.instance.dimBackground(g);
			ImageUtils.drawFrame(g, left - 2, top - 2, width - left + 4, height + 4, false);
		} else {
			g.setColor(ImageUtils.palette[44] | 0xFF000000);
			g.fillRect(left, top, width - left, height);
		}
		if (currentContent != null) {
			currentContent.paint(g, left, top, width - left, height);
		}
		if (MainCanvas.showsDownloads(this)) {
			TaskQueue.navigator.paintRows(g);
		} else if (Core.job != null && Core.job.panel != null && Core.job.panel.owner == this) {
			Core.job.panel.paintRows(g);
		} else if (charBuffer != null && lineCount > 0) {
			g.setColor(ImageUtils.palette[42]);
			paintLines(g, firstLine);
		}
		if (currentContent != null && currentContent.contentHeight > height) {
			paintScrollBar(g, top, height, false);
		}
		if (overlay != null) {
			overlay.paintLinkNumbers(g);
		}
		if (inputBox != null) {
			inputBox.paint(g);
		}
	}

	/** Title and text of the page; the text is laid out as lines. */
	public void setTitle(String title, String address, String text) {
		currentContent.titleText = title;
		if (address != null) {
			currentContent.url = address;
		}
		if (text != null) {
			// A download task's log separates its lines with '\0'.
			charBuffer = text.replace('\0', '\n').toCharArray();
			initTextLayout();
			wrapText();
		}
		currentContent.ready = true;
		ready = true;
		if (MainCanvas.instance.currentPage == this) {
			MainCanvas.refresh();
		}
	}

	public void initTextLayout() {
		lineCount = 0;
		firstLine = 0;
		if (lineStarts == null || lineStarts.length < 16) {
			lineStarts = new int[16];
		}
	}

	/** Breaks charBuffer into lines that fit the view; lineStarts gets each line's start. */
	public void wrapText() {
		int lineWidth = Core.max(8, width - left - 2);
		int lineHeight = Core.fontHeight(0, 0);
		visibleLines = Core.max(1, height / lineHeight);
		int length = charBuffer == null ? 0 : charBuffer.length;
		int start = 0;
		while (start < length) {
			if (lineCount == lineStarts.length) {
				int[] grown = new int[lineStarts.length << 1];
				System.arraycopy(lineStarts, 0, grown, 0, lineCount);
				lineStarts = grown;
			}
			lineStarts[lineCount++] = start;
			int end = start;
			int lastSpace = -1;
			int w = 0;
			while (end < length && charBuffer[end] != '\n') {
				w += Core.charsWidth(0, charBuffer, end, 1, 0);
				if (w > lineWidth && end > start) {
					break;
				}
				if (charBuffer[end] == ' ') {
					lastSpace = end;
				}
				end++;
			}
			if (end < length && charBuffer[end] != '\n' && lastSpace > start) {
				end = lastSpace + 1;
			} else if (end < length && charBuffer[end] == '\n') {
				end++;
			}
			start = end;
		}
	}

	public void paintLines(Graphics g, int first) {
		int lineHeight = Core.fontHeight(0, 0);
		int y = top;
		for (int i = first; i < lineCount && y < top + height; i++) {
			int start = lineStarts[i];
			int end = i + 1 < lineCount ? lineStarts[i + 1] : charBuffer.length;
			while (end > start && (charBuffer[end - 1] == '\n' || charBuffer[end - 1] == ' ')) {
				end--;
			}
			ImageUtils.drawChars(g, 0, charBuffer, start, end - start, left, y, 0);
			y += lineHeight;
		}
	}

	public void paintScrollBar(Graphics g, int y, int h, boolean pressed) {
		PageContent page = currentContent;
		int barWidth = Core.max(2, Core.scrollBarWidth);
		int x = Core.scrollBarLeft ? left : width - barWidth;
		int total = Core.max(h, page.contentHeight);
		int thumb = Core.max(4, h * h / total);
		int thumbY = y + (h - thumb) * page.scrollY / Core.max(1, total - h);
		g.setColor(ImageUtils.palette[43]);
		g.drawLine(x + (barWidth >> 1), y, x + (barWidth >> 1), y + h - 1);
		g.setColor(pressed ? ImageUtils.palette[61] : ImageUtils.palette[42]);
		g.fillRect(x, thumbY, barWidth, thumb);
	}

	/** Lays out again and repaints when the page's content changed. */
	public void flushPaint(Graphics g) {
		layout(true, true);
		contentChanged = false;
		if (g != null) {
			paint(g);
		}
	}

	/** Focuses an item (-1 none) and scrolls to y (-1 keeps the scroll). */
	public void select(int item, int y) {
		if (currentContent != null) {
			currentContent.focusedLink = item;
			if (y >= 0) {
				currentContent.scrollTo(currentContent.scrollX, y);
			}
			currentContent.updateFocus(y >= 0, y < 0);
		}
	}

	public int getFocusIndex() {
		return currentContent == null ? -1 : currentContent.focusedLink;
	}

	/** Loads an address into this page on a thread of its own. */
	public void loadUrl(final String address, final String referer, String title) {
		if (Cp1251Text.isEmpty(address)) {
			return;
		}
		// The bookmarks page and its rows ("bookmark:...") are shown from the bookmark folders.
		if (PageContent.openBookmark(this, address)) {
			return;
		}
		// A page's request for a file to upload.
		if (address.startsWith(MainCanvas.UPLOAD)) {
			MainCanvas.upload(address);
			return;
		}
		if (loadingContent != null) {
			loadingContent.cancel();
		}
		final PageContent page = new PageContent();
		page.ownerPage = this;
		page.titleText = title;
		page.loading = true;
		loadingContent = page;
		errorMessage = null;
		stopped = false;
		loadStart = System.currentTimeMillis();
		MainCanvas.refresh();
		Core.startThread(new Runnable() {
			public void run() {
				if (address.startsWith("server:gettitle")) {
					String target = Url.decodeUrl(address.substring(address.indexOf("?u=") + 3));
					page.load(BrowserPage.this, target, null);
					// A page that did not load gives no title.
					if (errorMessage == null) {
						PageHandler.titleResult = new Object[]{target, page.titleText, null};
					}
				} else {
					page.load(BrowserPage.this, address, referer);
				}
				if (loadingContent == page) {
					loadingContent = null;
					if (!address.startsWith("server:")) {
						show(page);
					}
				}
				MainCanvas.refresh();
			}
		});
	}

	/** Makes the content current and records it in the history after the current position. */
	void show(PageContent page) {
		page.ownerPage = this;
		// Laid out before it is shown, so that paint never meets it half built.
		layout(false, false);
		page.layoutContents();
		if (currentContent != null && currentContent != page) {
			currentContent.cancel();
		}
		currentContent = page;
		overlay = null;
		if (hasFlag(1)) {
			while (history.size() > historyPos + 1) {
				history.removeElementAt(history.size() - 1);
			}
			Object[] entry = new Object[9];
			entry[0] = page.titleText;
			entry[1] = page.url;
			entry[2] = page.snapshot();
			entry[8] = page;
			history.addElement(entry);
			historyPos = history.size() - 1;
		}
		ready = true;
		page.ready = true;
		if (MainCanvas.instance.selectedPage == this) {
			Core.currentDoc = page;
		}
		if (MainCanvas.instance.currentPage == this) {
			MainCanvas.refresh();
		}
	}

	/** Shows the internal page of an id: 53343 blank, 45056 home, 8201 start. */
	public void showInternal(int id) {
		if (id == 45056 && Cp1251Text.isNotEmpty(Core.homeUrl) && !Cp1251Text.isCommand(Core.homeUrl)) {
			loadUrl(Core.homeUrl, null, null);
			return;
		}
		PageContent page = new PageContent();
		page.itemId = id;
		page.url = Core.lookupText(id);
		page.titleText = page.url;
		show(page);
	}

	/** Loads the content shown again. */
	public void reload(boolean fromNetwork, boolean keepScroll) {
		PageContent page = currentContent;
		if (page == null) {
			return;
		}
		if (page.extraData[10] != null) {
			page.buildList();
			layout(true, true);
			MainCanvas.refresh();
		} else if (page.itemId != -1) {
			showInternal(page.itemId);
		} else if (page.url != null) {
			if (historyPos >= 0 && historyPos < history.size()) {
				history.removeElementAt(historyPos--);
			}
			loadUrl(page.url, null, page.titleText);
		}
	}

	/** Switches the page's automatic refresh. */
	public void setAutoRefresh(boolean on) {
		autoRefresh = on;
	}

	public void refreshTab(boolean repaint) {
		ready = loadingContent == null;
		if (repaint && MainCanvas.isShowingLayer(layer)) {
			MainCanvas.refresh();
		}
	}

	/** Whether the history can go back (-1) or forward (1). */
	public boolean canMove(int direction) {
		int pos = historyPos + direction;
		return pos >= 0 && pos < history.size();
	}

	/** Goes back (-1) or forward (1) in the history. */
	void move(int direction) {
		historyPos += direction;
		Object[] entry = (Object[]) history.elementAt(historyPos);
		PageContent page = (PageContent) entry[8];
		if (page != null) {
			currentContent = page;
			overlay = null;
			layout(true, true);
			MainCanvas.refresh();
		} else {
			history.removeElementAt(historyPos--);
			loadUrl((String) entry[1], null, (String) entry[0]);
		}
	}

	/** Makes this page's document the menus' current document. */
	public void prepare(boolean forMenu) {
		if (forMenu) {
			Core.currentDoc = currentContent;
		}
	}

	/** A page keeps no text selection, so it is always idle and never has a selection started. */
	public boolean isIdle() {
		return true;
	}

	public boolean isSelecting() {
		return false;
	}

	public boolean canStop() {
		return loadingContent != null;
	}

	public long getTimestamp() {
		return currentContent == null ? -1L : currentContent.loadTime;
	}

	public HttpConnection getConnection() {
		return connection;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public void setBytesSent(long count) {
		bytesSent = count;
	}

	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long length) {
		contentLength = length;
	}

	/** Set when the user stopped the load. */
	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stop) {
		stopped = stop;
	}

	/** Ends the load for the stream (reason as ChecksumInputStream gives it). */
	public void abortLoad(int streamId, int reason) {
		stopped = true;
		if (loadingContent != null) {
			loadingContent.cancel();
			loadingContent = null;
		}
		Core.closeQuietly(input);
		input = null;
		Core.closeQuietly(connection);
	}

	/** A stream that waited longer than the timeout is marked timed out and closing. */
	public void checkTimeout(ChecksumInputStream stream) {
		if (stopped || System.currentTimeMillis() - loadStart > Core.timeout) {
			stream.timedOut = true;
			stream.closing = true;
		}
	}

	/**
	 * Fills a loader stream's request from the body of the page's connection: the bytes go to
	 * stream.pendingBuffer at bufferPos, bytesRead gets their count (-1 at the end) and the
	 * request is cleared. A failed read leaves it and closes the stream, which then throws.
	 */
	public void fillRequest(ChecksumInputStream stream) {
		try {
			if (input == null) {
				input = connection.openInputStream();
			}
			stream.bytesRead = input.read(stream.pendingBuffer, stream.bufferPos, stream.bytesRead);
			stream.pendingBuffer = null;
		} catch (Exception e) {
			errorMessage = e.toString();
			stream.closing = true;
		}
		synchronized (stream) {
			stream.notifyAll();
		}
	}

	/** The content changed; it is laid out and painted again. */
	public void markChanged() {
		contentChanged = true;
		MainCanvas.refresh();
	}
}
