/*
 * Builds each option menu of the browser as a flat Vector of entries, then lays that Vector out on
 * the page either as a grid of icon cells or as a vertical text list. handleAction picks a builder
 * by command id. Every builder calls beginMenu first, which resets the layout state, creates the
 * entry Vector and chooses grid mode (withIds set, measuring cleared) or list mode (the opposite).
 * The builder then appends entries through the add methods and ends with layoutMenu, which
 * consumes the Vector and sets it to null. Each entry is a key string and its displayed text,
 * followed by an Integer command id only in grid mode; a checkbox is a separate "box:" key and
 * Boolean placed just before the entry it marks. Helpers such as buildSecurityMenu and
 * buildReloadMenu add entries without starting a menu, so they must run after beginMenu.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Builds the option menus of the browser's pages and lays them out,
 * either as a text list or as a grid of icons.
 */
public final class BrowserMenu extends PageContent {
	/** Command id of entries that carry no action; also the default menu type. */
	private static final int NO_COMMAND = -200000;

	/** Creates the menu builder and registers it as the shared instance. */
	public BrowserMenu() {
		// Registers this builder in the shared instance field, so the most recently constructed
		// menu is the one reached through it.
		instance = this;
	}

	/**
	 * Builds a fixed menu of four plain entries split by separators, plus one checkbox whose mark
	 * copies Core.boxState when the menu is built.
	 */
	private void buildDisplayMenu() {
		beginMenu(false);
		addItem(12352, 17, 317);
		addSeparator();
		addItem(12353, 259, 318);
		// The box entry takes an already resolved label and text, unlike addItem, which resolves
		// both ids itself.
		addBoxItemAt(
			Core.boxState,
			Core.lookupText(12359),
			Core.getText(304),
			319
		);
		addItem(12354, 260, 320);
		addSeparator();
		addItem(12355, 262, 321);
		layoutMenu(NO_COMMAND);
	}

	/**
	 * Builds the menu for a focused input box, found on the layer that findWithFlag(16, ...)
	 * returns. When there is no such layer or box, all input entries are skipped and only the
	 * final entry can remain.
	 */
	private void buildPageMenu() {
		beginMenu(false);
		BrowserPage page = LayerStack.findWithFlag(16, LayerStack.currentIndex);

		if (page != null && page.inputBox != null) {
			// With a target, the go entry appears only when the target has no header and the input
			// type is not 5. Without a target, a submenu entry with command 244 takes its place.
			if (page.inputBox.hasTarget()) {
				if (
					(page.inputBox.target == null || !page.inputBox.target.hasHeader) &&
						page.inputBox.getInputType() != 5
				) {
					addItem(MainCanvas.FIELD_GO, 0, 245);
					addSeparator();
				}
			} else {
				addTypedItem(41496, 548, 1, false, 244);
				addSeparator();
			}

			if (Core.showExtras) {
				addTypedItem(41495, 15, 1, false, 246);
				addSeparator();
			}

			addTypedItem(41488, 938, 1, false, 258);
			addSeparator();

			// This entry is shown only while PagedTextBox reports no pending items.
			if (!PagedTextBox.hasPendingItems()) {
				addItem(53403, 211, 265);
				addSeparator();
			}

			addItem(53349, 159, 266);

			if (PagedTextBox.hasListData(page.inputBox.textBox)) {
				addSeparator();
				addItem(53416, 6, 267);
			}

			if (page.inputBox.getInputType() == 4) {
				addSeparator();
				addItem(53422, 108, 268);
			}
		}

		// The last entry is shown unless the device is offline in a non-compact layout. Its
		// leading separator depends only on showExtras, so with extras hidden it follows the
		// previous entry directly.
		if (!Core.offlineMode || Core.compactLayout) {
			if (Core.showExtras) {
				addSeparator();
			}
			addItem(129, 1, 269);
		}
		layoutMenu(NO_COMMAND);
	}

	/**
	 * Builds the image link menu from the active page's url: the url itself with command 50, the
	 * same url prefixed with "timg:" with command 51, and the save entry and the shared page
	 * entries only when the url is not empty.
	 */
	private void buildImageLinkMenu() {
		BrowserPage page = beginMenu(false);
		String link = Cp1251Text.nullToEmpty(page.currentContent.getUrl());
		addWrappedEntry(link, Core.getText(91), 50);
		String selectedLink = Cp1251Text.concat2("timg:", link);
		// The text id switches between 93 and 92 on page.active, so the second entry's text
		// follows the page's active flag.
		addWrappedEntry(selectedLink, Core.getText(page.active ? 93 : 92), 51);
		if (Cp1251Text.isNotEmpty(link) && !Core.readOnlyDevice) {
			// Saving also needs a device that is not read-only.
			addItem(MainCanvas.DOWNLOAD_SAVE, 246, 52);
		}
		if (Cp1251Text.isNotEmpty(link)) {
			buildCommonMenu();
		}
		layoutMenu(NO_COMMAND);
	}

	/**
	 * Builds the editing menu of the focused input box. A typed entry is disabled by clearing its
	 * label, here whenever the box state rules the action out; for example, entries 248 and 249
	 * need a selection and entry 256 needs text.
	 */
	private void buildLinkActionsMenu() {
		beginMenu(false);
		BrowserPage page = LayerStack.findWithFlag(16, LayerStack.currentIndex);

		if (page != null && page.inputBox != null) {
			addTypedItem(53376, 206, 0,
				page.inputBox.isSelecting() || !page.inputBox.hasText(),
				247);

			addTypedItem(53408, 291, 0, !page.inputBox.hasSelection(), 248);
			addTypedItem(53378, 208, 0, !page.inputBox.hasSelection(), 249);

			addTypedItem(53379, 820, 0, !page.inputBox.hasText(), 250);
			addTypedItem(MainCanvas.FIELD_PASTE, 209, 0,
				!page.inputBox.canInsert(PagedTextBox.clipboard), 251);

			addSeparator();

			addTypedItem(53377, 207, 0, !page.inputBox.isSelecting(), 252);

			// History is offered only when Core.hasSelection is set and the shared history is not
			// empty.
			if (Core.hasSelection && !PagedTextBox.history.isEmpty()) {
				addSeparator();
				addItem(MainCanvas.FIELD_HISTORY, 553, 253);
			}

			if (Core.hasFilter && page.inputBox.textBox != null && PagedTextBox.hasSavedText()) {
				addSeparator();
				addTypedItem(MainCanvas.FIELD_SAVED_TEXT, 998, 0, false, 254);
			}

			// Needs input type 9 and a layer with flag 1 whose content item id is -1. The result
			// of findWithFlag is dereferenced directly here, so that layer must exist whenever the
			// type is 9.
			if (page.inputBox.getInputType() == 9 && LayerStack.findWithFlag(1, LayerStack.currentIndex).currentContent.itemId == -1) {
				addSeparator();
				addItem(53421, 106, 255);
			}
			addSeparator();
			// Both entries follow the same rule: they are disabled when the box is stopped or has
			// no text.
			addTypedItem(53460, 518, 0,
				page.inputBox.isStopped() || !page.inputBox.hasText(),
				333
			);
			addTypedItem(53461, 517, 0,
				page.inputBox.isStopped() || !page.inputBox.hasText(),
				334
			);

			addSeparator();

			addTypedItem(MainCanvas.FIELD_CLEAR, 19, 0,
				!page.inputBox.hasText(),
				256
			);
		}
		// In grid mode under a flagged parent, 257 becomes the command of the closing entry.
		layoutMenu(257);
	}

	/**
	 * Starts with the media entry when a player screen exists, then adds fixed download entries.
	 * Command 6 is the same command as the downloads entry of the submenu built for 41472.
	 */
	private void buildDownloadMenu() {
		beginMenu(true);

		addItem(MainCanvas.DOWNLOAD_ADD, 245, 118);
		addTypedItem(41483, 548, 1, false, 119);
		addItem(17459, 420, 123);
		addSeparator();
		addTypedItem(41484, 555, 1, false, 124);
		addSeparator();
		addItem(MainCanvas.DOWNLOADS, 683, 6);

		layoutMenu(NO_COMMAND);
	}

	private void buildHistoryMenu() {
		beginMenu(false);

		// Both entries are disabled unless TaskQueue.pending holds at least one element and the
		// queue is not open; a null list counts as empty.
		addTypedItem(
			17467,
			708,
			0,
			!(TaskQueue.pending != null && !TaskQueue.pending.isEmpty()) || TaskQueue.queueOpen,
			128
		);

		addTypedItem(
			53304,
			705,
			0,
			!(TaskQueue.pending != null && !TaskQueue.pending.isEmpty()) || TaskQueue.queueOpen,
			129
		);

		layoutMenu(130);
	}

	private void buildTabsMenu() {
		beginMenu(false);

		// Two different labels share command 125.
		addItem(17465, 706, 125);
		addItem(53305, 878, 125);

		addSeparator();

		addItem(17466, 707, 126);

		addSeparator();

		// Uses the same pending and queueOpen rule as the history menu, this time as a submenu
		// entry.
		addTypedItem(
			41731,
			245,
			1,
			TaskQueue.pending == null || TaskQueue.pending.isEmpty() || TaskQueue.queueOpen,
			127
		);

		layoutMenu(131);
	}

	private void buildFeedsMenu() {
		BrowserPage entry = beginMenu(true);

		// The index is stored in Core.selectedFeed as well as used here. A value of -1 disables both
		// dialogs.
		Core.selectedFeed = Cp1251Text.parseIntAfterPrefix(entry.currentContent.getFocusedKey());
		// The two dialog entries keyed on the feed index are disabled when selectedFeed is -1. The
		// entries with commands 277 and 280 depend on pending tasks instead, not on the selection.
		addTypedItem(53297, 331, 2,
			Core.selectedFeed == -1, 276);
		addSeparator();
		addTypedItem(53298, 259, 0,
			!(TaskQueue.pending != null && !TaskQueue.pending.isEmpty()), 277);
		addItem(53299, 260, 278);
		addSeparator();
		addTypedItem(53294, 14, 2,
			Core.selectedFeed == -1, 279);
		addTypedItem(53295, 19, 2,
			!(TaskQueue.pending != null && !TaskQueue.pending.isEmpty()), 280);

		layoutMenu(NO_COMMAND);
	}

	/**
	 * Builds the task menu around the selected task. Its toggle entry appears only while the
	 * navigator shows a selection and that task is running, complete or finished.
	 */
	private void buildTextMenu() {
		BrowserPage page = beginMenu(true);

		boolean hasSelection = TaskQueue.navigator.isSelectionVisible();
		DownloadTask pending = TaskQueue.selectedTask();
		if (hasSelection && pending != null && (pending.isRunning() || pending.isComplete() || pending.isFinished())) {

			// A running task gets text 684 and help 133, any other task 695 and 132. Because
			// hasSelection is already true here, the disabled flag passed below is always false.
			int textId = pending.isRunning() ? 684 : 695;
			int helpId = pending.isRunning() ? 133 : 132;

			addTypedItem(MainCanvas.TASK_TOGGLE, textId, 0, !hasSelection, helpId);
		}
		// Stop-all is disabled when countRunning reports zero, independent of the selection.
		addTypedItem(MainCanvas.TASKS_STOP, 697, 0, TaskQueue.countRunning() == 0, 134);
		// Restart, and the entry with command 136, are offered only for a selected task that is
		// not running.
		if (hasSelection && pending != null && !pending.isRunning()) {
			addItem(MainCanvas.TASK_RESTART, 686, 135);
		}
		addSeparator();
		if (hasSelection && pending != null && !pending.isRunning()) {
			addItem(53303, 703, 136);
			addSeparator();
		}

		addTypedItem(MainCanvas.TASK_PROPERTIES, 331, 2,
			!hasSelection, 137);
		addSeparator();
		addTypedItem(MainCanvas.TASK_REMOVE, 14, 2,
			!hasSelection, 138);
		// Remove-all depends only on the task list being null or empty, not on the selection.
		addTypedItem(MainCanvas.TASKS_REMOVE, 19, 2,
			TaskQueue.tasks == null || TaskQueue.tasks.isEmpty(), 139);
		addSeparator();
		addItem(53317, 235, 140);
		addExtraItems(false, page);

		layoutMenu(NO_COMMAND);
	}

	/**
	 * Builds the menu for the focused item of the parent page. The prefix of the focused key
	 * selects bookmark, template, speed dial or search entries, content item id 12358 selects the
	 * clipboard-style entries, and anything else gets page options. When the parent page is not
	 * idle, only navigation entries are added.
	 */
	private void buildItemMenu() {
		beginMenu(false);

		// ownerPage.parent must be non-null here, because these reads do not go through
		// getActiveState.
		PageContent content = ownerPage.parent.currentContent;
		String url = content.getFocusedKey();
		int selectedIndex = ownerPage.parent.getFocusIndex();

		if (ownerPage.parent.isIdle()) {
			if (Cp1251Text.startsWithPrefix(url, "bookmark:")) {
				// Edit needs a focus the bookmarks allow deleting and no active selection mode;
				// delete drops the selection-mode condition. Both entries use NO_COMMAND.
				addMenuItem(MainCanvas.BOOKMARK_EDIT, 15, 2,
					!(selectedIndex != -1 && Core.bookmarks.canDelete(selectedIndex) && !Core.bookmarks.selectionActive));
				addMenuItem(MainCanvas.BOOKMARK_DELETE, 14, 2,
					!(selectedIndex != -1 && Core.bookmarks.canDelete(selectedIndex)));
				addSeparator();
				addMenuItem(41729, 230, 1, selectedIndex == -1);
				addNavigationSection();
			} else if (Cp1251Text.startsWithPrefix(url, "template:")) {
				addMenuItem(12341, 15, 2, !(selectedIndex != -1 && !Core.bookmarks.selectionActive));
				addMenuItem(MainCanvas.BOOKMARK_DELETE, 14, 2, selectedIndex == -1);
				addNavigationSection();
			} else if (Cp1251Text.startsWithPrefix(url, "speeddial:")) {
				// Only the first nine speed dials have a shortcut key.
				addMenuItem(52, 15, 2, selectedIndex == -1);
				// Example: selectedIndex 3 uses text 19, selectedIndex 12 uses text 14. The entry
				// is enabled for any focus of 9 or more, and below 9 only when that speed dial
				// slot is not blank.
				addMenuItem(50, (selectedIndex < 9) ? 19 : 14, 2,
					!(selectedIndex != -1 && (!Core.isBlank(Core.entryAt(Core.speedDials, selectedIndex)) || selectedIndex >= 9)));

				addSeparator();
				addItem(MainCanvas.UPDATE_TITLES, 706, 0);
				addSeparator();

				// Enabled only for a focused speed dial whose slot is not blank.
				addTypedItem(53436, 258, 0,
					!(selectedIndex != -1 && !Core.isBlank(Core.entryAt(Core.speedDials, selectedIndex))), 303);
				addNavigationSection();
			} else if (Cp1251Text.startsWithPrefix(url, "search:")) {
				addMenuItem(45, 15, 2, selectedIndex < 0);
				addMenuItem(43, 14, 2, selectedIndex < 0);
				addSearchItem(0, selectedIndex);
				addNavigationSection();
			} else if (content.itemId == 12358) {
				addMenuItem(41493, 529, 1, Core.clipboard.entries.isEmpty());
				addSeparator();
				addMenuItem(8206, 14, 2, selectedIndex < 0);
				addSeparator();
				addItem(12375, 961, 0);
				addSeparator();
				addMenuItem(41489, 244, 1, Core.clipboard.entries.isEmpty());
				addNavigationSection();
			} else {
				// mediaContext starts true only when addPageOptionItems added the link submenu. A
				// non-null focused key also forces it true, so page items are added only when
				// there is neither a link nor a focused key.
				boolean mediaContext = addPageOptionItems(true, content);
				addSeparator();
				if (url != null) {
					addMenuItem(41230, 95, 1, false);
					addSeparator();
					mediaContext = true;
				}
				if (mediaContext) {
					addMenuItem(41229, 231, 1, false);
				} else {
					addPageItems(content);
				}
				addExtraItems(false, ownerPage.parent);
			}
		} else {
			addNavigationItems();
		}
		layoutMenu(NO_COMMAND);
	}

	/**
	 * Each set bit of Core.sortFlags, from 1 up to 0x10, adds one checkbox, marked when
	 * Core.sortOrder equals that bit's position 0 to 4. Example: sortFlags 5 shows the first and
	 * third options, and with sortOrder 2 the second of those is marked.
	 */
	private void buildFlagsMenu() {
		beginMenu(false);

		if ((1 & Core.sortFlags) != 0) {
			addBoxItemAt(Core.sortOrder == 0, Core.lookupText(12362), Core.getText(939), 259);
		}

		if ((2 & Core.sortFlags) != 0) {
			addBoxItemAt(Core.sortOrder == 1, Core.lookupText(12363), Core.getText(940), 260);
		}

		if ((4 & Core.sortFlags) != 0) {
			addBoxItemAt(Core.sortOrder == 2, Core.lookupText(12364), Core.getText(941), 261);
		}

		if ((8 & Core.sortFlags) != 0) {
			addBoxItemAt(Core.sortOrder == 3, Core.lookupText(12365), Core.getText(942), 262);
		}

		if ((0x10 & Core.sortFlags) != 0) {
			addBoxItemAt(Core.sortOrder == 4, Core.lookupText(12366), Core.getText(943), 263);
		}

		layoutMenu(264);
	}

	private void buildWindowListMenu() {
		beginMenu(false);

		// Count how many wide characters fit into the label width.
		int maxPx = ownerPage.labelWidth;
		// The do-while always appends at least one 'w' and stops at the first length whose width
		// reaches maxPx. Example: at 10 px per 'w' and maxPx 95, it stops at 10 characters, one
		// more than fully fits.
		StringBuffer buffer = new StringBuffer(32);
		do {
			buffer.append('w');
		} while (Core.stringWidth(0, buffer.toString(), 0) < maxPx);
		int maxChars = buffer.length();

		int fromIndex;
		int stepSize, toIndex;
		// listOrder 1 walks historyList from its last index down to 0, and any other value walks
		// upward. In both directions toIndex is one step past the end.
		if (Core.listOrder == 1) {
			fromIndex = Core.historyList.size() - 1;
			toIndex = -1;
			stepSize = -1;
		} else {
			fromIndex = 0;
			toIndex = Core.historyList.size();
			stepSize = 1;
		}

		for (int i = fromIndex; i != toIndex; i = i + stepSize) {
			Object[] linkData = (Object[]) Core.historyList.elementAt(i);
			// Null slots are skipped. An entry without extras, or without a url at extras[1], is
			// shown as "-".
			if (linkData != null) {
				Object[] extras = (Object[]) linkData[1];
				String url;
				String title;
				if (extras != null && (url = (String) extras[1]) != null) {
					title = Cp1251Text.truncateMiddle(url, maxChars);
				} else {
					title = "-";
				}
				// The key holds the historyList index, not the position in the menu, so the
				// reversed order still refers to the right element.
				addWrappedEntry(Cp1251Text.concat2("scw://", Integer.toString(i)), title, 0);
			}
		}
		layoutMenu(NO_COMMAND);
	}

	/**
	 * The entries depend on which keys findParam finds in the parent content's params: "l" adds
	 * two entries, "r" adds one unless displayMode is 4, and the last entry appears only when "y"
	 * is absent.
	 */
	private void buildPropertiesMenu() {
		beginMenu(false);
		String params = ownerPage.parent.currentContent.params;

		addItem(53439, 11, 210);

		if (Core.findParam(params, "l") != null) {
			addItem(53440, 194, 211);
		}

		addSeparator();
		addItem(53441, 12, 212);
		if (Core.findParam(params, "l") != null) {
			addItem(53442, 198, 213);
		}
		if (Core.findParam(params, "r") != null && Core.displayMode != 4) {
			addSeparator();
			addItem(53443, 423, 214);
		}
		if (Core.findParam(params, "y") == null) {
			addSeparator();
			addItem(53444, 1, 215);
		}
		layoutMenu(NO_COMMAND);
	}

	/**
	 * Adds entries without calling beginMenu, so callers must have started a menu already; the
	 * save entry is left out on a read-only device.
	 */
	private void buildReloadMenu() {
		addItem(17469, 91, 120);
		buildCommonMenu();
		addSeparator();
		if (!Core.readOnlyDevice) {
			addItem(17468, 246, 121);
		}
	}

	/**
	 * Starts a menu and adds the status entry when the active page has one.
	 */
	private void addHeaderSection() {
		BrowserPage page = beginMenu(true);
		if (page.hasHeader) {
			addItem(8194, 255, 297);
			addSeparator();
		}
	}

	/**
	 * Adds the navigation entries of the active page.
	 */
	private void addNavigationItems() {
		// Nothing is added for null or internal content, or when extras are hidden.
		BrowserPage page = getActiveState();
		if (page.currentContent != null && !page.currentContent.isInternal() && Core.showExtras) {
			// An idle page gets a single entry and the rest is skipped.
			if (page.isIdle()) {
				addItem(53390, 281, 305);
				return;
			}
			// Frames count as absent when the list is null or empty; that disables entry 307 and
			// hides the frame section.
			boolean noFrames = page.currentContent.frames == null || page.currentContent.frames.isEmpty();
			addTypedItem(53376, 206, 0, page.isSelecting(), 306);
			addTypedItem(53378, 208, 0, noFrames, 307);
			addSeparator();
			// The frame section needs frames and no layer that carries flag 16.
			if (!noFrames && LayerStack.findWithFlag(16, LayerStack.currentIndex) == null) {
				addItem(53400, 47, 308);
				addTypedItem(41496, 548, 1, false, 309);
				addSeparator();
			}
			addTypedItem(53377, 207, 0, !page.isSelecting(), 310);
			addTypedItem(53382, 1, 0, !page.canStop(), 311);
		}
	}

	private void buildSecurityMenu() {
		// Adds entries for the current item without starting a menu. Every check below uses the
		// url after toLowerCyrillicString.
		String url = Cp1251Text.toLowerCyrillicString(Core.currentItem().url);
		boolean allowed = UrlInfo.isSecure(url);

		// These four entries share one rule: they are enabled only when UrlInfo.isSecure accepts
		// the url.
		addTypedItem(12292, 404, 0,
			!allowed, 174);
		addTypedItem(12293, 405, 0,
			!allowed, 175);
		addTypedItem(12294, 406, 0,
			!allowed, 176);
		addTypedItem(12295, 407, 0,
			!allowed, 177);

		addSeparator();

		addTypedItem(12297, 408, 0,
			!UrlInfo.isHttp(url), 178);
		// Needs a secure url that ends in ".obml" or ".omc".
		addTypedItem(12298, 409, 0,
			!(allowed && (url.endsWith(".obml") || url.endsWith(".omc"))), 179);

		// The save entry exists only outside display mode 4 and on a device that is not read-only.
		if (Core.displayMode != 4 && !Core.readOnlyDevice) {
			addTypedItem(MainCanvas.DOWNLOAD_SAVE, 410,
				0, !allowed, 180);
		}
	}

	/**
	 * Adds the entries of the current document when it has a title.
	 */
	private void addSpecialMenu() {
		// Needs a current document with info and a non-empty title, all checked in this order so
		// no null is dereferenced.
		if (Core.currentDoc != null && Core.currentDoc.info != null && Cp1251Text.isNotEmpty(Core.currentDoc.info.title)) {
			addSeparator();
			addItem(53363, 792, 0);
			addItem(53445, 19, 0);
		}
	}

	/**
	 * Adds the page-level entries shared by several menus.
	 */
	private void buildCommonMenu() {
		// These four entries are always added. A fifth follows a separator when the active page
		// has a focused key; its command 308 is also used by the frame entry in
		// addNavigationItems.
		addItem(53401, 248, 53);
		addItem(MainCanvas.SMS_ITEM, 530, 54);
		addItem(53347, 974, 55);
		addItem(53348, 975, 56);
		BrowserPage entry = getActiveState();
		if (entry != null && entry.currentContent != null && entry.currentContent.getFocusedKey() != null) {
			addSeparator();
			addItem(53467, 918, 308);
		}
	}

	/**
	 * Adds a separator and the navigation entries when extras are shown.
	 */
	private void addNavigationSection() {
		if (Core.showExtras) {
			addSeparator();
			addNavigationItems();
		}
	}

	/**
	 * Adds a separator line between menu sections.
	 */
	private void addSeparator() {
		// A separator is an entry with key "hline:" and empty text, recognised by that prefix in
		// layoutMenu. In grid mode it still carries NO_COMMAND as its id, so every grid entry has
		// three elements.
		addWrappedEntry("hline:", "", NO_COMMAND);
	}

	/**
	 * Lays out the menu with the default menu type.
	 */
	private void endMenu() {
		layoutMenu(NO_COMMAND);
	}

	/**
	 * Starts building a new menu and resets the layout state.
	 *
	 * @param withMediaItem adds the media player entry when one is pending
	 * @return the active page
	 */
	private BrowserPage beginMenu(boolean withMediaItem) {
		// These values are reset for every menu before any entry is measured or laid out.
		columns = 1;
		spacing = 10;
		expanded = true;
		yPos = 1;

		// layoutMenu sets items to null, so every entry must be added between this line and the
		// next layoutMenu call.
		items = new Vector<>();

		// No parent, or a parent without flag 2, allows the grid. A parent with flag 2 allows it
		// only when its content has withIds set.
		boolean flaggedWithIds = (
			(ownerPage.parent != null) &&
			(ownerPage.parent.hasFlag(2)) &&
			(ownerPage.parent.currentContent.withIds)
		);

		// A flagged parent rules out the grid only when its page is not in id mode.
		boolean gridAllowed = !((ownerPage.parent != null) &&
				(ownerPage.parent.hasFlag(2)) && (!flaggedWithIds));

		// Grid layout with command ids, otherwise a trimmed text list.
		if (!MainCanvas.instance.fullScreen && Core.compactLayout && (gridAllowed)) {
			// Grid mode keeps command ids and skips width measuring; list mode measures text
			// widths and stores only key and text. layoutMenu relies on this pairing, reading
			// three elements per grid entry and two per list entry.
			withIds = true;
			measuring = false;
		} else {
			measuring = true;
			withIds = false;
		}
		// The media entry is added only when the caller asks for it and TaskQueue.screen is set.
		if (withMediaItem && TaskQueue.screen != null) {
			addTypedItem(41486, 408, 1, false, 312);
			addSeparator();
		}
		return getActiveState();
	}

	/**
	 * Adds a standard text menu item.
	 *
	 * @param labelId label string index
	 * @param tipId tooltip string index
	 * @param commandId menu command identifier
	 */
	private void addItem(int labelId, int tipId, int commandId) {
		addWrappedEntry(Core.lookupText(labelId), Core.getText(tipId), commandId);
	}

	/**
	 * Adds a menu item that may open a submenu, dialog or overlay.
	 *
	 * @param labelId label string index
	 * @param tipId tooltip string index
	 * @param itemType 1 for a submenu, 2 for a dialog, 3 for an overlay, else plain
	 * @param disabled true to disable the item
	 * @param commandId menu command identifier
	 */
	private void addTypedItem(int labelId, int tipId, int itemType, boolean disabled, int commandId) {
		// A disabled entry keeps its prefix but loses its label; for example, a disabled submenu
		// becomes just "menu:", which layoutMenu then draws dimmed with no command. The text still
		// comes from tipId.
		String label = disabled ? "" : Core.lookupText(labelId);
		String prefix;
		if (itemType == 1) {
			prefix = Cp1251Text.concat2("menu:", label);
		} else if (itemType == 2) {
			prefix = Cp1251Text.concat2("dialog:", label);
		} else if (itemType == 3) {
			prefix = Cp1251Text.concat2("overlay:", label);
		} else {
			prefix = label;
		}
		addWrappedEntry(prefix, Core.getText(tipId), commandId);
	}

	/**
	 * Adds a menu entry; in list mode the shown text is cut to fit the width.
	 *
	 * @param text menu label text
	 * @param tooltip tooltip text
	 * @param commandId menu command identifier
	 */
	private void addWrappedEntry(String text, String tooltip, int commandId) {
		if (measuring) {
			// The subtraction binds before the shift, so the limit is two thirds of (labelWidth -
			// sideMargin). Example: labelWidth 240 and sideMargin 12 give (228 << 1) / 3 = 152 px.
			int limit = (ownerPage.labelWidth - Core.sideMargin << 1) / 3;
			int extra;
			int trimmed;
			// Submenu entries reserve extra width derived from the font height, and checkbox keys
			// reserve one icon size; trimmed is 0 until the first cut.
			if (Cp1251Text.startsWithPrefix(text, "menu:")) {
				extra = 2 + (4 + Core.fontHeight(0, 0)) / 3;
				trimmed = 0;
			} else if (Cp1251Text.startsWithPrefix(text, "box:")) {
				extra = MainCanvas.iconSize;
				trimmed = 0;
			} else {
				extra = 0;
				trimmed = 0;
			}
			while (true) {
				// indent and padding count in every measurement, so the temporary indent set by
				// addBoxItemAt makes a box's text fit into less space.
				int contentWidth = extra + Core.stringWidth(0, tooltip, 0) + indent + padding;
				if (contentWidth <= limit) {
					// maxWidth keeps the widest fitting content of the menu; layoutMenu uses it
					// for bar and grid widths.
					maxWidth = Core.max(maxWidth, contentWidth);
					break;
				}
				// Drop one more character, and the "..." added before.
				tooltip = Cp1251Text.concat2(tooltip.substring(0, tooltip.length() - (1 + trimmed * 3)), "...");
				trimmed = 1;
			}
		}

		// In list mode each entry is two elements; in grid mode a boxed Integer command id follows
		// them.
		items.addElement(text);
		items.addElement(tooltip);

		if (withIds) {
			items.addElement(new Integer(commandId));
		}
	}

	/**
	 * Adds the selected quick action entries in full screen mode.
	 *
	 * @param flag not used
	 * @param entry page the actions apply to
	 */
	private void addExtraItems(boolean flag, BrowserPage entry) {
		// Runs only in full screen with Core.showSelection set. Otherwise nothing is added and
		// showInteractive keeps its value.
		if (MainCanvas.instance.fullScreen && Core.showSelection) {
			showInteractive = true;
			boolean addedSeparator = false;
			for (int i = 0; i < Core.itemCount; i++) {
				if (Core.selected[i]) {
					// The separator is added once, before the first selected action, so no leading
					// separator appears when no action is selected.
					if (!addedSeparator) {
						addSeparator();
						addedSeparator = true;
					}
					// Action i uses 45056 + i as its label id and Core.itemCodes[i + itemCount] as
					// its text id, so itemCodes needs at least 2 * itemCount entries. Example:
					// with itemCount 20, action 3 uses label 45059 and text itemCodes[23].
					int commandId = i + 45056;

					int textId = Core.itemCodes[i + Core.itemCount];
					int actionType = Core.classifyItem(commandId, entry);
					// classifyItem 0 gives a plain entry with command 0. Any other value gives a
					// checkbox, marked only when the value is 1.
					if (actionType == 0) {
						addItem(commandId, textId, 0);
					} else {
						addBoxItem(actionType == 1, Core.lookupText(commandId), Core.getText(textId));
					}
				}
			}

			// These two entries are added even when no action was selected.
			addSeparator();
			addItem(53313, 15, 300);
		}
	}

	/**
	 * Adds a checkable item with command id 0.
	 *
	 * @param checked marker state
	 * @param text item label
	 * @param tooltip item tooltip text
	 */
	private void addBoxItem(boolean checked, String text, String tooltip) {
		addBoxItemAt(checked, text, tooltip, 0);
	}

	/**
	 * Adds a checkable item.
	 *
	 * @param checked marker state
	 * @param text item label
	 * @param tooltip item tooltip text
	 * @param commandId menu command identifier
	 */
	private void addBoxItemAt(boolean checked, String text, String tooltip, int commandId) {
		// The box marker goes first, so layoutMenu meets it before the entry it marks.
		items.addElement(Cp1251Text.concat2("box:", text));
		items.addElement(new Boolean(checked));
		// Widening indent while the entry is measured leaves room for the checkbox icon. It is
		// undone right after, so later entries keep their own indent.
		indent += 2 + MainCanvas.iconSize;
		addWrappedEntry(text, tooltip, commandId);
		indent -= 2 + MainCanvas.iconSize;
	}

	/**
	 * Builds the actions menu for the current document, item, folder or list.
	 *
	 * @param forCurrentItem uses the current document
	 * @param forCurrentWindow uses the current item
	 * @param folder folder whose selection is checked
	 * @param forFull checks the pending urls as well
	 * @param forThumb checks the url of the active page
	 */
	private void addActionItems(boolean forCurrentItem, boolean forCurrentWindow, FolderModel folder, boolean forFull, boolean forThumb) {
		boolean enabled;
		beginMenu(false);

		// The focus index of the active page serves as the fallback source and as the input for
		// the folder check.
		int selected = getActiveState().getFocusIndex();
		// The first matching source wins: current item, folder, pending urls, active page url,
		// current document, and otherwise just the focus. Both prepareDocument calls come before the
		// url is read.
		if (forCurrentWindow) {
			PageContent.prepareDocument(false);
			enabled = UrlInfo.isHttp(Core.currentItem().url);
		} else if (folder != null) {
			enabled = folder.canDelete(selected) || folder.selectionActive;
		} else if (forFull) {
			enabled = selected >= 0 || !Core.pendingUrls.isEmpty();
		} else if (forThumb) {
			enabled = Cp1251Text.parseIntAfterPrefix(getActiveState().currentContent.getFocusedKey()) >= 0;
		} else if (forCurrentItem) {
			PageContent.prepareDocument(true);
			enabled = UrlInfo.isHttp(Core.currentDoc.url);
		} else {
			enabled = selected >= 0;
		}
		// The first entry is disabled when the chosen source reports nothing to act on.
		addTypedItem(45092, 601, 0, !enabled, 291);

		addSeparator();

		// Only the document and window variants get the two extra entries, one of them a checkbox
		// tied to Core.hasWindow.
		if (forCurrentItem || forCurrentWindow) {
			addItem(12310, 602, 292);
			addBoxItemAt(Core.hasWindow, Core.lookupText(12311), Core.getText(390),
				293);
			addSeparator();
		}

		addItem(12312, 603, 294);

		addItem(12313, 609, 295);

		layoutMenu(296);
	}

	/**
	 * Adds the view options of a page.
	 *
	 * @param withLink adds the link submenu when the page has a link
	 * @param entry page whose options are shown
	 * @return true if the link submenu was added
	 */
	private boolean addPageOptionItems(boolean withLink, PageContent entry) {
		// Two checkboxes mirror the content's showFirst and showSecond flags as they are when the
		// menu is built.
		addBoxItemAt(entry.showFirst, Core.lookupText(53446), Core.getText(89), 31);
		addBoxItemAt(entry.showSecond, Core.lookupText(53447), Core.getText(13), 32);
		addItem(MainCanvas.RELOAD, 5, 33);
		addItem(45079, 229, 34);
		addItem(45077, 45, 35);

		// The submenu entry appears only when withLink is set and the link url is not empty. The
		// true result tells buildItemMenu to add entry 41229 instead of page items.
		if (withLink && Cp1251Text.isNotEmpty(entry.getLinkUrl())) {
			addSeparator();
			addMenuItem(41490, 103, 1, false);
			return true;
		}

		return false;
	}

	/**
	 * Starts a menu without the media player entry.
	 *
	 * @return the active page
	 */
	private BrowserPage beginMenuLight() {
		return beginMenu(false);
	}

	/**
	 * Adds the image and frame entries of a page.
	 */
	private void addPageItems(PageContent entry) {
		// Entries 65 and 66 are disabled for internal content, and entry 67 for content that has
		// children.
		addTypedItem(45101, 251, 0,
			entry.isInternal(), 65);
		addTypedItem(45102, 252, 0,
			entry.isInternal(), 66);
		addTypedItem(45097, 253, 0,
			entry.hasChildren(), 67);
		// Navigation entries follow only with extras shown and non-internal content.
		if (Core.showExtras && !entry.isInternal()) {
			addSeparator();
			addNavigationItems();
		}
	}

	/**
	 * Adds a typed item that carries no command id.
	 *
	 * @param labelId label string index
	 * @param tipId tooltip string index
	 * @param itemType item type, see {@link #addTypedItem}
	 * @param disabled true to disable the item
	 */
	private void addMenuItem(int labelId, int tipId, int itemType, boolean disabled) {
		// NO_COMMAND marks these entries as carrying no command id, so they still fill the id slot
		// in grid mode.
		addTypedItem(labelId, tipId, itemType, disabled, NO_COMMAND);
	}

	/**
	 * Adds the tab entries.
	 *
	 * @param selected selected tab index, -1 for none
	 */
	private void addTabItems(int selected) {
		// Reads Core.currentDoc without a null check, so a document must be present. selected -1
		// disables the entries that act on a selected tab.
		addTypedItem(53353, 588, 0,
			selected == -1, 141);
		addTypedItem(53354, 567, 0,
			!Core.currentDoc.isLoaded(), 142);

		addSeparator();
		addItem(53355, 217, 143);
		addTypedItem(53356, 15, 0, selected == -1, 144);
		addTypedItem(537, 14, 2,
			selected == -1, 145);
	}

	/**
	 * Lays out the collected entries, as a grid or as a list, and clears them.
	 *
	 * @param menuTypeId command id of the closing entry
	 */
	private void layoutMenu(int menuTypeId) {
		// The grid branch reads three elements per entry; menuTypeId is used only here, for the
		// closing entry.
		if (!measuring) {
			// A flagged parent gets a closing entry that carries menuTypeId. It is added
			// only in the grid layout.
			if (ownerPage.parent != null &&
				ownerPage.parent.hasFlag(2)) {
				addSeparator();
				addItem(MainCanvas.MENU_BACK, 4, menuTypeId);
			}

			// The grid starts two pixels below the current yPos; left is the indent in effect when
			// layout starts.
			yPos = 2 + yPos;
			int left = indent;
			int top = yPos;
			// focusStyle is -1 when Core.focusMode is -1, and 0 otherwise.
			int focusStyle = (Core.focusMode == -1) ? -1 : 0;
			int minCell = Core.gridCellMin;
			int maxCell = Core.gridCellMax;
			int iconWidth = Core.gridIconWidth;
			int iconHeight = Core.gridIconHeight;
			// Compact rows allow at most three columns, all others ten.
			int maxColumns = Core.compactRows ? 3 : 10;

			int maxItemsPerRow;
			// Drops one column at a time until 4 + minCell * columns fits the available width.
			// Example: width 176 and minCell 40 go from 10 down to 4, since 4 + 160 = 164 fits.
			for (maxItemsPerRow = maxColumns;
			     4 + minCell * maxItemsPerRow > getAvailableWidth();
			     maxItemsPerRow--) {
			}

			int currentCellWidth = minCell;
			int margin;

			// Widen the cells while there is room left on both sides.
			while (true) {
				// margin is half the leftover width, and each pass widens the icon by one and
				// recomputes it. Continuing the example with iconWidth 36: cell 40 leaves margin
				// 8, then iconWidth 37 gives cell 41 and margin 6, 38 gives 4, and 39 gives cell
				// 43 and margin 2, which stops, provided gridCellMax is at least 43.
				margin = getAvailableWidth() - currentCellWidth * maxItemsPerRow >> 1;
				if (margin <= 2 || currentCellWidth >= maxCell) {
					break;
				}
				iconWidth++;
				currentCellWidth = iconWidth + 4;
			}

			int rowHeight = iconHeight + 4;
			boolean checked = false;
			int row = 0;
			int column = 0;
			int i = 0;
			while (i < items.size()) {
				String label = (String) items.elementAt(i++);
				Object text = items.elementAt(i++);
				// A box pair only sets checked for the next entry. No cell is drawn for it and no
				// command id is read, because addBoxItemAt stores none before the marked entry.
				if (Cp1251Text.startsWithPrefix(label, "box:")) {
					checked = (Boolean) text;
					continue;
				}
				int commandId = (Integer) items.elementAt(i++);
				// A separator starts a new row unless the row is empty. In compact rows separators
				// are ignored and cells keep flowing.
				if (Cp1251Text.startsWithPrefix(label, "hline:")) {
					// Start a new row if the current one has items.
					if (column != 0 && !Core.compactRows) {
						row++;
						column = 0;
					}
					continue;
				}
				// Submenus get icon -87. Other entries get the negated icon for their key, where
				// dialog and overlay keys are decoded and plain keys are used as they are.
				boolean isMenu = Cp1251Text.startsWithPrefix(label, "menu:");
				String key;
				int icon;
				if (isMenu) {
					key = Core.decodeLabel(label);
					icon = -87;
				} else {
					if (!Cp1251Text.startsWithPrefix(label, "dialog:") && !Cp1251Text.startsWithPrefix(label, "overlay:")) {
						key = label;
					} else {
						key = Core.decodeLabel(label);
					}
					icon = -Core.iconForKey(Core.keyCode(key));
				}

				// When Core.translateEnabled is set, command ids 0 to 334 take the icon for the
				// command id instead, as a positive value.
				if (commandId >= 0 && commandId < 335 && Core.translateEnabled) {
					icon = Core.iconForKey(commandId);
				}

				String command;
				boolean dimmed;
				int color;
				// An empty decoded key marks a disabled entry, drawn dimmed in palette color 43
				// with an empty command. Enabled entries use palette color 42 and keep their key
				// as command.
				if (key.length() == 0) {
					command = "";
					dimmed = true;
					color = ImageUtils.palette[43];
				} else {
					color = ImageUtils.palette[42];
					command = label;
					dimmed = false;
				}

				// Each cell sits column * cell width past left + margin and row * (iconHeight + 4)
				// below top + 2. Example: column 2 of row 1, with cell 43, margin 2, left 0, top 3
				// and icon height 36, sits at x 88, y 45.
				addItemCell(
					null,
					command,
					(String) text,
					icon,
					left + margin + column * currentCellWidth,
					top + 2 + row * rowHeight,
					iconWidth,
					iconHeight,
					focusStyle,
					4,
					color,
					ImageUtils.palette[79],
					-105,
					checked,
					dimmed,
					1,
					false,
					true,
					isMenu
				);
				lineCounter = 0;

				int nextColumn = column + 1;
				int nextRow;
				// Filling the last column wraps to the next row and calls newRow.
				if (nextColumn >= maxItemsPerRow) {
					nextColumn = 0;
					nextRow = row + 1;
					newRow();
				} else {
					nextRow = row;
				}

				// checked applies to one cell only.
				if (checked) {
					checked = false;
				}
				row = nextRow;
				column = nextColumn;
			}

			// yPos returns to startY after the grid layout. The width becomes labelWidth in
			// compact rows, and otherwise the widest entry plus margin, left and 2.
			yPos = startY;
			int width;
			if (Core.compactRows) {
				width = ownerPage.labelWidth;
			} else {
				width = 2 + (margin + (left + maxWidth));
			}
			maxWidth = width;

		} else {
			// Each list line is 4 px taller than the larger of the font height and the height of
			// icon -39, or the font height alone when that icon is null.
			int fontHeight = Core.fontHeight(0, 0);
			Image icon = getIcon(-39, 0, 0, -1);
			int iconHeight = (icon == null) ? 0 : icon.getHeight();
			int cellHeight = 4 + Core.max(iconHeight, fontHeight);
			// textOffset is the spare height above the text when icons and labels are both shown,
			// and one icon size otherwise; half of it is used as the text's vertical offset.
			int textOffset = (!Core.hideIcons && !Core.hideLabels) ? (cellHeight - fontHeight) : MainCanvas.iconSize;

			// A checkbox is drawn on the line of the item that follows it.
			boolean afterBox = false;
			boolean boxPending = false;
			boolean shifted = false;

			for (int i = 0; i < items.size(); ) {
				String label = (String) items.elementAt(i++);
				Object o = items.elementAt(i++);

				boolean nextShifted = boxPending;
				if (shifted) {
					indent -= iconHeight + 1;
				}
				boolean itemAfterBox;
				// After a box the indent is kept, so the marked entry continues on the checkbox's
				// line; otherwise the indent resets to leftMargin.
				if (boxPending) {
					itemAfterBox = true;
				} else {
					indent = leftMargin;
					itemAfterBox = afterBox;
				}

				boolean nextBoxPending;
				if (Cp1251Text.startsWithPrefix(label, "box:")) {
					// The checkbox is centred in the cell, then yPos moves back by the offset and
					// a full cell. After the loop adds cellHeight, the following entry is drawn on
					// the same line.
					int offset = cellHeight - iconHeight >> 1;
					yPos = offset + yPos;
					drawCheckbox(label, "on", ((Boolean) o) ? 2 : 0, 0, false, true);
					yPos -= offset + cellHeight;
					nextBoxPending = true;
				} else if (Cp1251Text.startsWithPrefix(label, "hline:")) {
					// The rule takes no cell height of its own, because subtracting cellHeight
					// cancels the loop's step.
					drawRule(false);
					yPos -= cellHeight;
					nextBoxPending = false;
				} else {
					String s;
					if (Cp1251Text.startsWithPrefix(label, "menu:")) {
						s = Core.decodeLabel(label);
					} else {
						s = label;
					}

					int labelColor;
					boolean dimmed;
					// An entry counts as dimmed when its key, with any "menu:" prefix removed, is
					// empty or decodes to empty.
					if (s.length() != 0 && Core.decodeLabel(s).length() != 0) {
						labelColor = ImageUtils.palette[42];
						dimmed = false;
					} else {
						labelColor = ImageUtils.palette[43];
						dimmed = true;
					}

					// The second element is drawn as the line's text; submenu entries also get a
					// backdrop at the text's offset.
					drawItemText((String) o, 0, labelColor, indent, yPos + (textOffset >> 1));

					if (Cp1251Text.startsWithPrefix(label, "menu:")) {
						yPos += textOffset >> 1;
						drawBackdrop(maxWidth, fontHeight, 1, 0xff000000 | labelColor);
						yPos -= textOffset >> 1;
					}

					// Only enabled entries get a caption carrying their key and a bar across
					// maxWidth.
					if (!dimmed) {
						drawCaption(76, "", label, false);
						drawBar(1, yPos, -2 + maxWidth, cellHeight);
						flushLine();
					}
					nextBoxPending = false;
				}
				yPos = cellHeight + yPos;
				shifted = nextShifted;
				boxPending = nextBoxPending;
				afterBox = itemAfterBox;
			}

			// The last step is undone: a full cell if the last entry followed a box, and only
			// textOffset otherwise.
			if (afterBox) {
				yPos -= cellHeight;
			} else {
				yPos -= textOffset;
			}
		}

		// The entry list is released, so any add call before the next beginMenu fails with a
		// NullPointerException.
		items = null;
	}

	/**
	 * Adds the in-page search entry unless searching is disabled.
	 *
	 * @param labelId not used
	 * @param selectedSearchIndex selected index, negative for none
	 */
	private void addSearchItem(int labelId, int selectedSearchIndex) {
		// Adds nothing when Core.searchDisabled is set; otherwise the entry is disabled for a
		// negative index.
		if (!Core.searchDisabled) {
			addSeparator();
			addTypedItem(53436, 258, 0,
				selectedSearchIndex < 0, 303);
		}
	}

	/**
	 * Builds and lays out the menu of a page or of its link.
	 *
	 * @param forLink builds the link menu when true
	 */
	private void addPageMenu(boolean forLink) {
		// forLink chooses between the page variant, which also copies the title and saved state
		// from the content, and the link variant. The entries further down pick their label and
		// command ids with the same flag.
		BrowserPage page = beginMenu(false);
		if (!forLink) {
			String rawTitle = page.currentContent.getFocusedKey();
			setTitle(page.currentContent.titleText);
			saved = page.currentContent.saved;
			savedPage = page.currentContent.savedPage;
			// As in buildImageLinkMenu, the focused key becomes the first entry and its "timg:"
			// form the second.
			addWrappedEntry(rawTitle, Core.getText(91), 50);
			String linkUrl = Cp1251Text.concat2("timg:", rawTitle);
			addWrappedEntry(
				linkUrl,
					Core.getText(
							(page.active) ?
								93 :
								92
					),
				51
			);
			if (!Core.readOnlyDevice) {
				addItem(MainCanvas.DOWNLOAD_SAVE, 246, 52);
			}
			buildCommonMenu();
		} else {
			String linkUrl = page.currentContent.getLinkUrl();
			addWrappedEntry(linkUrl, Core.getText(204), 41);

			// The link url is also stored in Core.lastHeader while the menu is built.
			Core.lastHeader = linkUrl;
			addItem(53388, 248, 42);
			addItem(MainCanvas.SMS_LINK, 530, 43);
		}
		addSeparator();
		addItem(
			(forLink) ? MainCanvas.DOWNLOAD_LINK : MainCanvas.DOWNLOAD,
			245,
			(forLink) ? 44 : 57
		);
		addItem(
			(forLink) ? 53373 : 45067,
			556,
			(forLink) ? 45 : 58
		);
		addSeparator();
		addItem(
			(forLink) ? 53374 : 45076,
			256,
			(forLink) ? 46 : 59
		);
		// Both variants use command 60 here, unlike the other paired entries.
		if (Core.showExtras) {
			addItem(
				(forLink) ? 53375 : 45104,
				981,
				60
			);
		}
		if (!forLink) {
			addSeparator();
			addItem(45129, 250, 61);
		}
		addSeparator();
		addTypedItem(
			(forLink) ? 12371 : 37,
			94,
			3,
			false,
			(forLink) ? 47 : 62
		);
		if (MainCanvas.instance.fullScreen && Core.showExtras && !page.currentContent.isInternal()) {
			addSeparator();
			addNavigationItems();
		}
		// Quick actions are left out under a flagged parent.
		if ((ownerPage.parent == null) || (!ownerPage.parent.hasFlag(2))) {
			addExtraItems(false, page);
		}

		// The closing command is 48 for links and 63 for pages.
		layoutMenu((forLink) ? 48 : 63);
	}

	/**
	 * Adds document- or item-specific security and utility actions.
	 *
	 * @param forDocument uses the current document when true, else the current item
	 */
	private void addDocumentItems(boolean forDocument) {
		String url;
		if (forDocument) {
			url = Core.currentDoc.url;
		} else {
			url = Core.currentItem().url;
		}
		// forceGrey is true only for non-http urls whose edit flag is off: DocSettings.secureMode
		// for documents, UrlInfo.allowEdit for items.
		url = Cp1251Text.toLowerCyrillicString(Cp1251Text.nullToEmpty(url));
		// For an item with an empty file name, only the entry with text 331 is added.
		boolean noFileName = !forDocument && Core.currentItem().getFileName().length() == 0;
		boolean isHttp = UrlInfo.isHttp(url);
		boolean forceGrey = !isHttp && (forDocument ?
			!DocSettings.secureMode : !UrlInfo.allowEdit);
		if (noFileName == false) {
			if (forDocument) {
				addTypedItem(53358, 245, 0,
					forceGrey || Core.hasCookies, 153);
			} else {
				// In full screen, modes 4 and 5 add a leading entry with command 0.
				if (MainCanvas.instance.fullScreen && ((UrlInfo.getMode() == 5) ||
					(UrlInfo.getMode() == 4))) {
					addItem(12288, 394, 0);
					addSeparator();
				}
				addTypedItem(FileBrowser.MOVE, 258, 0,
					forceGrey, 183);
				addTypedItem(FileBrowser.COPY, 247, 0,
					Core.displayMode == 4 || forceGrey, 184);
			}
			// Rename is offered only outside full screen; for documents it needs loaded content.
			if (!MainCanvas.instance.fullScreen) {
				boolean disabled;
				if (forDocument) {
					disabled = !Core.currentDoc.isLoaded() ||
						Core.currentDoc.content == null;
				} else {
					disabled = Core.displayMode == 1;
				}
				addTypedItem(FileBrowser.RENAME, 257, 0,
					disabled, forDocument ? 154 : 185);
			}
			if (!forDocument && !MainCanvas.instance.fullScreen) {
				addItem(FileBrowser.NEW_FOLDER, 378, 186);
			}
			// The document and item variants differ in label and command id but share the
			// forceGrey rule.
			addTypedItem(forDocument ? 538 : FileBrowser.DELETE, 14, 0,
				forceGrey, forDocument ? 155 : 187);
			addTypedItem(12305, 380, 0,
				!isHttp, forDocument ? 156 : 188);
		}
		addTypedItem(12307, 331, 0,
			forceGrey, forDocument ? 157 : 189);
		if ((noFileName == false) && (forDocument == false)) {
			if (!MainCanvas.instance.fullScreen) {
				addSeparator();
				addTypedItem(41732, 628, 1, !isHttp, 190);
			}
			// Needs a loaded current document; the entry is greyed like the document's own entry.
			if ((Core.currentDoc != null) && (Core.currentDoc.isLoaded())) {
				addSeparator();
				addTypedItem(53359, 566, 0, forceGrey || Core.hasCookies, 194);
			}
		}
	}

	/**
	 * Returns the focused index of the active page.
	 *
	 * @return current focused index
	 */
	private int getFocusIndex() {
		return getActiveState().getFocusIndex();
	}

	@Override
	final BrowserPage getActiveState() {
		BrowserPage page;
		// This follows parent while a node has flag 2, so every flagged node must have a
		// parent. It returns ownerPage itself when ownerPage is not flagged.
		for (page = ownerPage; page.hasFlag(2); page = page.parent) {
		}
		return page;
	}

	/**
	 * Builds and lays out the menu for a command.
	 *
	 * @param menuId command id
	 * @param selectedItem selected page
	 * @param tabIndex selected index for the tab menus
	 * @param forDocument selects the document variant of a menu
	 * @param folder folder of the current list, may be null
	 */
	@Override
	public final void handleAction(int menuId, BrowserPage selectedItem, int tabIndex, boolean forDocument,
	                               FolderModel folder) {
		// Each case builds one menu and returns. Cases 41229 and 41730 break to the shared page
		// menu after the switch, while 41230 and 41494 set full screen and fall into the next
		// case.
		switch (menuId) {
			case MainCanvas.MAIN_MENU: {
				beginMenu(true);
				// ownerPage.parent must be set for this menu.
				if (ownerPage.parent.isIdle()) {
					addTypedItem(41472, 599, 1, false, 0);
					addTypedItem(MainCanvas.TABS_MENU, 220, 1, false, 10);
					addTypedItem(41475, 221, 1, false, 28);
					addTypedItem(41476, 222, 1, false, 39);
					addTypedItem(41473, 36, 1, false, 74);
					addSeparator();
					// The entry with command 90 appears only when Core.fileApi is 3.
					if (Core.fileApi == 3) {
						addItem(FileBrowser.SHOW, 238, 90);
					}
					addTypedItem(MainCanvas.EXIT, 10, 3, false, 91);
				} else {
					addNavigationItems();
				}
				endMenu();
				return;
			}
			case MainCanvas.BOOKMARK_MENU: {
				beginMenu(true);
				int focus = getFocusIndex();
				boolean canOpen = true;
				if (folder != null) {
					if (folder.hasStatus) {
						addItem(8194, 255, 297);
						addSeparator();
					}
					// selectable also controls the open submenu below; without a folder that
					// submenu stays enabled.
					boolean selectable = folder.canDelete(focus) || folder.selectionActive;
					addTypedItem(MainCanvas.BOOKMARK_ADD, 44, 0, !selectable, 92);
					// Disabled when Core.homeUrl is empty or Cp1251Text.isCommand accepts it.
					addTypedItem(45076, 256, 0,
						Core.homeUrl.length() == 0 || Cp1251Text.isCommand(Core.homeUrl), 93);
					addTypedItem(MainCanvas.BOOKMARK_RENAME, 257, 2, !selectable, 94);
					addSeparator();
					addTypedItem(41491, 529, 1, false, 290);
					canOpen = selectable;
				}
				addSeparator();
				addTypedItem(41477, 36, 1, !canOpen, 95);
				addTypedItem(41487, 568, 1, false, 101);
				if (Core.helpEnabled) {
					addSeparator();
					addItem(12333, 633, 114);
				}
				endMenu();
				return;
			}
			case MainCanvas.FILE_MENU: {
				beginMenu(true);
				// prepareDocument runs before currentItem is read. forDocument selects the document variant,
				// which skips the type-specific entries.
				PageContent.prepareDocument(forDocument);
				String fileName = Core.currentItem().getFileName();
				if (!forDocument) {
					if (UrlInfo.getMode() == 5 || UrlInfo.getMode() == 4) {
						addItem(12288, 394, 206);
						addSeparator();
					}
					int textId = -1;
					int helpId = 169;
					// Groups item types by open text. Example: type 12 uses text 395 with help
					// 169, type 4 uses 398 and 172, type 3 first adds two more entries, and type 9
					// gets an open entry only when its document's viewer holds an image. Other
					// types get no open entry, because textId stays -1.
					switch (Core.currentItem().getType()) {
						case 1:
						case 5:
						case 11:
						case 12:
						case 13:
						case 15:
						case 17:
						case 21:
						case 23:
						case 31:
							textId = 395;
							break;
						case 3:
							textId = 396;
							helpId = 209;
							addItem(12290, 397, 207);
							addItem(12291, 185, 208);
							break;
						case 4:
							textId = 398;
							helpId = 172;
							break;
						case 6:
						case 8:
						case 10:
						case 14:
						case 16:
						case 18:
						case 22:
						case 24:
						case 25:
						case 26:
						case 29:
						case 30:
							textId = 401;
							helpId = 172;
							break;
						case 9:
							if (Core.findDocument(MainCanvas.instance.selectedPage.currentContent.itemId).viewer != null
									&& Core.findDocument(MainCanvas.instance.selectedPage.currentContent.itemId).viewer.image != null) {
								textId = 399;
								helpId = 171;
								addItem(12290, 400, 170);
							}
							break;
						default:
							break;
					}
					if (textId != -1) {
						addItem(FileBrowser.OPEN, textId, helpId);
						addSeparator();
					}
				}
				if (!forDocument) {
					addTypedItem(41478, 402, 1, false, 173);
				}
				addTypedItem(41479, 403, 1, false, forDocument ? 152 : 182);
				addSeparator();
				// The protection submenu appears only when FileGuard.isProtected rejects the file
				// name.
				if (!FileGuard.isProtected(fileName)) {
					addTypedItem(41502, 852, 1, false, 326);
					addSeparator();
				}
				addTypedItem(41480, 529, 1, false, 290);
				addTypedItem(41482, 221, 1, false, forDocument ? 159 : 196);
				addTypedItem(41481, 261, 1, false, 282);
				if (Core.helpEnabled) {
					addSeparator();
					addItem(12333, 633, forDocument ? 168 : 205);
				}
				endMenu();
				return;
			}
			case 41219: {
				beginMenu(true);
				int focus = getFocusIndex();
				if (Core.hasNotice) {
					addItem(12358, 652, 281);
					addSeparator();
				}
				addTypedItem(41492, 529, 1, Core.savedPages.isEmpty(), 290);
				addSeparator();
				// Deleting is disabled only when nothing is focused and no url is pending.
				addTypedItem(8204, 14, 2, focus < 0 && Core.pendingUrls.isEmpty(), 301);
				addSeparator();
				addTypedItem(32, 19, 3, Core.savedPages.isEmpty(), 302);
				endMenu();
				return;
			}
			case MainCanvas.TASK_MENU:
				buildDownloadMenu();
				return;
			case 41221: {
				// beginMenuLight starts the menu here, and the ready flag of its page decides the
				// first entry.
				addTypedItem(12330, 233, 0, !beginMenuLight().ready, 216);
				addItem(12331, 259, 217);
				addSeparator();
				addTypedItem(41485, 15, 1, false, 218);
				addSeparator();
				addTypedItem(12332, 605, 2, false, 222);
				addSeparator();
				addItem(12333, 633, 223);
				endMenu();
				return;
			}
			case 41222: {
				beginMenuLight();
				PageContent.prepareDocument(forDocument);
				// noFile applies only to items; documents always count as having a file.
				boolean noFile = !forDocument && Core.currentItem().getFileName().length() == 0;
				if (!forDocument && !noFile) {
					buildSecurityMenu();
					addSeparator();
				}
				addDocumentItems(forDocument);
				if (MainCanvas.instance.fullScreen) {
					addSeparator();
					addMenuItem(41480, 529, 1, false);
				}
				// Items without a file name get no quick actions.
				if (!noFile) {
					addExtraItems(false, MainCanvas.instance.selectedPage);
				}
				layoutMenu(forDocument ? 158 : 195);
				return;
			}
			case 41223: {
				beginMenuLight();
				// The selected page is prepared and its current url copied into Core.currentDoc
				// before addTabItems reads the document.
				MainCanvas.instance.selectedPage.prepare(true);
				Core.currentDoc.url = BrowserPage.currentUrl(false);
				addTabItems(tabIndex);
				addSpecialMenu();
				if (MainCanvas.instance.fullScreen) {
					addSeparator();
					addMenuItem(41480, 529, 1, false);
				}
				addExtraItems(false, MainCanvas.instance.selectedPage);
				endMenu();
				return;
			}
			case 41224: {
				beginMenuLight();
				int focus = getFocusIndex();
				addTypedItem(41493, 529, 1, Core.clipboard.getEntries().isEmpty(), 290);
				addSeparator();
				addTypedItem(8206, 14, 2, focus < 0, 224);
				addSeparator();
				addItem(12375, 961, 225);
				addSeparator();
				addTypedItem(41489, 244, 1, Core.clipboard.getEntries().isEmpty(), 226);
				addNavigationSection();
				endMenu();
				return;
			}
			case 41225:
				buildDisplayMenu();
				return;
			case MainCanvas.DOWNLOAD_MENU:
			case 41228:
				buildTextMenu();
				return;
			case 41227:
				buildFeedsMenu();
				return;
			case 41229:
				// Sets full screen and leaves the switch, so the shared page menu below is built
				// in full screen.
				MainCanvas.instance.fullScreen = true;
				break;
			case 41230:
				// Falls through to 41729 after setting full screen.
				MainCanvas.instance.fullScreen = true;
			case 41729:
				addPageMenu(false);
				return;
			case 41231: {
				MainCanvas.instance.fullScreen = true;
				beginMenuLight();
				addItem(53338, 183, 0);
				// The second entry needs auto refresh off and a negative owner timestamp.
				if (!Core.autoRefresh && ownerPage.getTimestamp() < 0L) {
					addItem(53339, 193, 0);
				}
				addSeparator();
				buildReloadMenu();
				endMenu();
				return;
			}
			case 41232:
				// beginMenu(true) may also add the media entry, and the header flag of its page
				// decides the status entry.
				if (beginMenu(true).hasHeader) {
					addItem(8194, 255, 297);
					addSeparator();
				}
				addTabItems(tabIndex);
				addSpecialMenu();
				addSeparator();
				addTypedItem(41501, 36, 1, false, 146);
				endMenu();
				return;
			case 41233: {
				beginMenuLight();
				addItem(53370, 256, 322);
				addItem(53371, 706, 323);
				addSeparator();
				addItem(12312, 603, 324);
				addItem(12313, 609, 325);
				endMenu();
				return;
			}
			case 41234: {
				beginMenuLight();
				addItem(53392, 599, 18);
				addItem(53393, 633, 19);
				addSeparator();
				addItem(12312, 603, 20);
				addItem(12313, 609, 21);
				endMenu();
				return;
			}
			case MainCanvas.LIST_MENU: {
				BrowserPage page = beginMenuLight();
				// The number in the focused key is the selected list index, negative when none.
				int selectedIndex = Cp1251Text.parseIntAfterPrefix(page.currentContent.getFocusedKey());
				// extraData[10] holds a Hashtable with the divider under "dis" and the
				// SelectionList under "list"; without it, no list entries appear.
				Hashtable pageInfo = (Hashtable) page.currentContent.extraData[10];
				SelectionList list;
				int divider;
				if (pageInfo != null) {
					divider = (Integer) pageInfo.get("dis");
					list = (SelectionList) pageInfo.get("list");
				} else {
					list = null;
					divider = 0;
				}
				if (list != null && list.items != null) {
					addTypedItem(MainCanvas.LIST_PICK, 0, 0, selectedIndex < 0 || list.items.isEmpty(), 270);
					addSeparator();
					if (!list.readOnly) {
						addItem(53396, 217, 271);
						addTypedItem(MainCanvas.LIST_MARK, 15, 0, selectedIndex < 0 || list.items.isEmpty(), 272);
						addSeparator();
					}
					// Lists of kind "srv" or "k" get no actions submenu.
					boolean feeds = "srv".equals(list.kind);
					boolean keys = "k".equals(list.kind);
					if (!feeds && !keys) {
						addTypedItem(41503, 529, 1, false, 290);
						addSeparator();
					}
					// Entries below divider cannot be deleted, and clearing is allowed only when
					// divider is -1. Example: divider 2 disables delete for indexes 0 and 1 and
					// disables clear.
					addTypedItem(MainCanvas.LIST_DELETE, 14, 3, selectedIndex < divider || list.items.isEmpty(), 273);
					addSeparator();
					addTypedItem(MainCanvas.LIST_CLEAR, 19, 3, divider != -1 || list.items.isEmpty(), 274);
					addSeparator();
					addTypedItem(MainCanvas.LIST_EXPORT, 259, 0, list.items.isEmpty(), 275);
					addSeparator();
					addTypedItem(MainCanvas.LIST_SORT, 261, 0, list.items.isEmpty(), 282);
				}
				endMenu();
				return;
			}
			case MainCanvas.INPUT_MENU:
				buildPageMenu();
				return;
			case 41237: {
				beginMenuLight();
				addSeparator();
				// The sync checkbox sits between two separators and carries command 0.
				addBoxItem(Core.syncEnabled, Core.lookupText(53410), Core.getText(1028));
				addSeparator();
				endMenu();
				return;
			}
			case 41238:
				buildPropertiesMenu();
				return;
			case MainCanvas.ITEM_MENU:
				buildItemMenu();
				return;
			case 41240: {
				beginMenu(true);
				if (folder != null) {
					if (folder.hasStatus) {
						addItem(8194, 255, 297);
						addSeparator();
					}
					addTypedItem(12339, 217, 2, false, 232);
					addTypedItem(12340, 257, 2, false, 233);
					addSeparator();
					addTypedItem(41491, 529, 1, false, 290);
				}
				addSeparator();
				addTypedItem(41497, 36, 1, false, 234);
				if (Core.helpEnabled) {
					addSeparator();
					addItem(12333, 633, 243);
				}
				endMenu();
				return;
			}
			case 41241:
				addHeaderSection();
				addTypedItem(44, 44, 2, false, 298);
				addSeparator();
				addTypedItem(41498, 36, 1, false, 299);
				endMenu();
				return;
			case 41242:
				addHeaderSection();
				addItem(140, 156, 115);
				addSeparator();
				addTypedItem(53345, 5, 0, Cp1251Text.isEmpty(Core.savedQuery), 116);
				addSeparator();
				addItem(53346, 235, 117);
				addSeparator();
				addTypedItem(41499, 36, 1, false, 299);
				endMenu();
				return;
			case 41243:
				addHeaderSection();
				addItem(MainCanvas.UPDATE_TITLES, 706, 298);
				addSeparator();
				addTypedItem(41500, 36, 1, false, 299);
				endMenu();
				return;
			case 41244: {
				beginMenuLight();
				addItem(MainCanvas.FIELD_GO, 0, 270);
				addSeparator();
				addItem(53450, 262, 274);
				endMenu();
				return;
			}
			case 41245: {
				// The focused key's number gates the edit and delete entries, which exist only
				// when Core.shortcuts is set.
				int selectedIndex = Cp1251Text.parseIntAfterPrefix(beginMenuLight().currentContent.getFocusedKey());
				if (Core.shortcuts != null) {
					addItem(53469, 217, 271);
					addTypedItem(53470, 15, 0, selectedIndex < 0 || Core.shortcuts.isEmpty(), 272);
					addSeparator();
					addTypedItem(53471, 14, 3, selectedIndex < 0 || Core.shortcuts.isEmpty(), 273);
				}
				endMenu();
				return;
			}
			case 41246:
				buildImageLinkMenu();
				return;
			case 41472: {
				beginMenuLight();
				addItem(MainCanvas.ADDRESS, 39, 1);
				addSeparator();
				addItem(MainCanvas.BOOKMARKS, 7, 2);
				addItem(45056, 46, 3);
				addItem(45057, 16, 4);
				addItem(MainCanvas.DOWNLOAD, 183, 5);
				addItem(MainCanvas.DOWNLOADS, 683, 6);
				addItem(45071, 565, 7);
				addItem(45069, 235, 8);
				layoutMenu(9);
				return;
			}
			case 41473: {
				beginMenuLight();
				addItem(MainCanvas.KEY_TESTER, 236, 75);
				addSeparator();
				String label = Core.lookupText(12345);
				// A "*" is put before the text while Core.hasNotice is set, and the notice entry
				// follows it.
				String mark = Core.hasNotice ? "*" : "";
				addWrappedEntry(label, Cp1251Text.concat2(mark, Core.getText(237)), 76);
				if (Core.hasNotice) {
					addItem(12358, 652, 77);
				}
				addSeparator();
				addTypedItem(41728, 9, 1, false, 78);
				addSeparator();
				addItem(MainCanvas.GAME, 35, 88);
				layoutMenu(89);
				return;
			}
			case 41494:
				MainCanvas.instance.fullScreen = true;
			case MainCanvas.TABS_MENU: {
				// Only when no menu is shown yet, the current overview flag is saved and overview
				// is switched on with a full invalidate and repaint. The closing checkbox shows
				// the saved value.
				if (!menuShown) {
					MainCanvas.previousOverview = MainCanvas.overview;
					if (!MainCanvas.overview) {
						MainCanvas.overview = true;
						MainCanvas.instance.invalidate(true);
						MainCanvas.instance.repaint();
					}
				}
				beginMenuLight();
				// simple is true when there are no stacks or fewer than two, and it disables the
				// entries that need another tab.
				boolean simple = LayerStack.stacks == null ||
					LayerStack.stacks.length < 2;
				addItem(MainCanvas.NEW_TAB, 223, 11);
				addItem(53413, 1049, 12);
				addItem(53342, 966, 13);
				addSeparator();
				if (LayerStack.isMarked(LayerStack.currentIndex)) {
					addBoxItemAt(true, Core.lookupText(MainCanvas.MARK_TAB), Core.getText(448), 14);
				} else {
					addItem(MainCanvas.MARK_TAB, 448, 14);
				}
				addSeparator();
				addTypedItem(45085, 551, 0, simple, 15);
				addTypedItem(MainCanvas.CLOSE_OTHERS, 225, 0, simple, 16);
				addTypedItem(45094, 226, 0, simple, 17);
				addSeparator();
				// Moving up is also disabled on the first tab.
				addTypedItem(MainCanvas.MOVE_TAB_UP, 767, 0, simple || LayerStack.currentIndex == 0, 22);
				// With fewer than two tabs, simple short-circuits this check, so stacks.length
				// is read only when stacks exists.
				addTypedItem(MainCanvas.MOVE_TAB_DOWN, 768, 0, simple || LayerStack.currentIndex == -1 + LayerStack.stacks.length, 23);
				addSeparator();
				// Closing is disabled without stacks or on a marked tab; a marked tab shows a
				// checked mark entry above instead of a plain one.
				addTypedItem(MainCanvas.CLOSE_TAB, 224, 0, LayerStack.stacks == null || LayerStack.isMarked(LayerStack.currentIndex), 24);
				addTypedItem(41733, 823, 1, Core.historyList.isEmpty(), 25);
				addSeparator();
				addBoxItemAt(MainCanvas.previousOverview, Core.lookupText(53350), Core.getText(227), 26);
				layoutMenu(27);
				return;
			}
			case 41475: {
				BrowserPage page = beginMenuLight();
				PageContent content = page.currentContent;
				// canMove(1) and canMove(-1) enable the two direction entries.
				addTypedItem(45061, 32, 0, !page.canMove(1), 29);
				addTypedItem(12342, 4, 0, !page.canMove(-1), 30);
				addSeparator();
				// Content without children gets the page options without the link submenu;
				// otherwise only the reload entry is added, and only when PageContent.hasPageData
				// holds.
				if (page.currentContent != null && !page.currentContent.hasChildren()) {
					addPageOptionItems(false, content);
					addSeparator();
				} else if (PageContent.hasPageData(page.currentContent)) {
					addItem(MainCanvas.RELOAD, 5, 33);
					addSeparator();
				}
				addItem(12373, 584, 36);
				addItem(12374, 585, 37);
				layoutMenu(38);
				return;
			}
			case 41476: {
				PageContent content = beginMenuLight().currentContent;
				if (Cp1251Text.isNotEmpty(content.getLinkUrl())) {
					addTypedItem(41490, 103, 1, false, 40);
					addSeparator();
				}
				addTypedItem(41729, 230, 1, content.getFocusedKey() == null, 49);
				addSeparator();
				addTypedItem(41730, 231, 1, false, 64);
				boolean separated = false;
				// The debug entry with command 71 brings its own separator, so the shared one
				// below is skipped.
				if (content != null && !content.hasChildren()) {
					addSeparator();
					addItem(MainCanvas.BOOKMARK_ADD, 8, 69);
					addItem(45133, 141, 70);
					if (Core.showDebugExtras && !content.fromCache) {
						addSeparator();
						separated = true;
						addItem(134, 145, 71);
					}
				}
				if (!separated) {
					addSeparator();
				}
				addItem(45063, 234, 72);
				layoutMenu(73);
				return;
			}
			case 41477: {
				beginMenuLight();
				int focus = getFocusIndex();
				if (folder != null) {
					boolean selectable = folder.canDelete(focus);
					addTypedItem(MainCanvas.BOOKMARK_EDIT, 15, 2,
						!(focus != -1 && selectable && !folder.selectionActive), 96);
					// With selection mode off, nothingSelected is true when focus is -1 or the
					// focused entry cannot be deleted.
					boolean nothingSelected = focus == -1 && !folder.selectionActive || !selectable && !folder.selectionActive;
					addTypedItem(8195, 258, 0, nothingSelected, 97);
					addTypedItem(MainCanvas.BOOKMARK_DELETE, 14, 2, nothingSelected, 98);
					addSeparator();
					addItem(MainCanvas.BOOKMARK_SORT, 261, 282);
					addSeparator();
					addItem(MainCanvas.BOOKMARK_INFO, 331, 99);
				}
				layoutMenu(100);
				return;
			}
			case 41478: {
				beginMenuLight();
				if (!forDocument) {
					buildSecurityMenu();
				}
				layoutMenu(181);
				return;
			}
			case 41479: {
				beginMenuLight();
				addDocumentItems(forDocument);
				layoutMenu(forDocument ? 158 : 195);
				return;
			}
			case 41480: {
				addActionItems(forDocument, !forDocument, null, false, false);
				return;
			}
			case 41481: {
				beginMenuLight();
				// Document and item settings come from separate fields, and mode 3 is offered only
				// for documents. Each checkbox is marked when mode equals its value; for example,
				// mode 6 marks the fifth box for documents and the fourth for items.
				int mode = forDocument ? Core.documentSaveMode : Core.itemSaveMode;
				boolean ask = forDocument ? Core.documentSaveAsk : Core.itemSaveAsk;
				addBoxItemAt(mode == 0, Core.lookupText(12314), Core.getText(615), 283);
				addBoxItemAt(mode == 1, Core.lookupText(12315), Core.getText(616), 284);
				addBoxItemAt(mode == 2, Core.lookupText(12316), Core.getText(617), 285);
				if (forDocument) {
					addBoxItemAt(mode == 3, Core.lookupText(12317), Core.getText(618), 286);
				}
				addBoxItemAt(mode == 6, Core.lookupText(12318), Core.getText(619), 287);
				addSeparator();
				addBoxItemAt(ask, Core.lookupText(12319), Core.getText(603), 288);
				layoutMenu(289);
				return;
			}
			case 41482: {
				beginMenuLight();
				String url = Core.getCurrentUrl(forDocument);
				if (forDocument) {
					// Needs an http url and non-empty auth data of the current document.
					addTypedItem(41483, 548, 1,
						!(UrlInfo.isHttp(url) && !Cp1251Text.isEmpty(Core.currentDoc.getAuthData())), 160);
					addSeparator();
				}
				addItem(12320, 596, forDocument ? 161 : 197);
				addItem(12321, 597, forDocument ? 162 : 198);
				addItem(12322, 598, forDocument ? 163 : 199);
				if (!forDocument) {
					addTypedItem(12308, 249, 0, !UrlInfo.isHttp(url), 200);
				}
				if (!forDocument) {
					// The auto-open checkbox is left out in display modes 1 and 4.
					if (Core.displayMode != 1 && Core.displayMode != 4) {
						addBoxItemAt(Core.autoOpen, Core.lookupText(12306), Core.getText(411), 201);
					}
					addSeparator();
					addItem(45070, 186, 202);
				}
				addSeparator();
				if (forDocument) {
					addItem(45069, 235, 164);
					addSeparator();
					addTypedItem(53352, 5, 0, !Core.currentDoc.isLoaded(), 165);
					addSeparator();
					addTypedItem(53354, 567, 0, !Core.currentDoc.isLoaded(), 166);
				} else {
					addItem(53367, 565, 203);
				}
				layoutMenu(forDocument ? 167 : 204);
				return;
			}
			case 41483: {
				beginMenuLight();
				buildReloadMenu();
				layoutMenu(122);
				return;
			}
			case 41484:
				buildTabsMenu();
				return;
			case 41485: {
				beginMenuLight();
				addItem(12334, 251, 219);
				addItem(12335, 252, 220);
				layoutMenu(221);
				return;
			}
			case 41486: {
				beginMenuLight();
				boolean noMedia = TaskQueue.screen == null;
				// Show player needs a media screen and background playback.
				addTypedItem(MainCanvas.SHOW_PLAYER, 234, 0, noMedia || !PlayerCanvas.playingInBackground, 313);
				addSeparator();
				// Next is disabled without a playlist or at its last index, previous at index 0.
				addTypedItem(MainCanvas.NEXT_TRACK, 382, 0,
					noMedia || PlayerCanvas.playlist == null || PlayerCanvas.playlistIndex == -1 + PlayerCanvas.playlist.length, 314);
				addTypedItem(MainCanvas.PREVIOUS_TRACK, 383, 0, noMedia || PlayerCanvas.playlistIndex == 0, 315);
				addTypedItem(MainCanvas.STOP_PLAYER, 3, 0, noMedia, 316);
				layoutMenu(332);
				return;
			}
			case 41487: {
				beginMenuLight();
				boolean syncOn = Core.useBookmarks || Core.useSpeedDial || Core.useSearchers;
				// folder must not be null here. It is read whenever the bookmarks are chosen, and
				// always for entry 109 below.
				boolean hasData = Core.useBookmarks && folder.getEntries() != null && !folder.isEmpty()
					|| Core.useSpeedDial && Core.speedDials != null && !Core.speedDials.isEmpty()
					|| Core.useSearchers && Core.searchers != null && !Core.searchers.isEmpty();
				addTypedItem(MainCanvas.BOOKMARK_EXPORT, 259, 0, !hasData, 102);
				addTypedItem(MainCanvas.BOOKMARK_IMPORT_HERE, 521, 0, !Core.useBookmarks, 103);
				addTypedItem(MainCanvas.BOOKMARK_IMPORT, 522, 0, !syncOn, 104);
				addSeparator();
				addBoxItemAt(Core.useBookmarks, Core.lookupText(MainCanvas.USE_BOOKMARKS), Core.getText(7), 105);
				addBoxItemAt(Core.useSpeedDial, Core.lookupText(MainCanvas.USE_SPEED_DIAL), Core.getText(33), 106);
				addBoxItemAt(Core.useSearchers, Core.lookupText(MainCanvas.USE_SEARCHERS), Core.getText(918), 107);
				addSeparator();
				addTypedItem(49, 90, 0, !MainCanvas.loggedIn, 108);
				addSeparator();
				addTypedItem(532, 811, 3,
					!(folder.getEntries() != null && !folder.isEmpty() && MainCanvas.loggedIn), 109);
				addTypedItem(533, 813, 3, !MainCanvas.loggedIn, 110);
				addTypedItem(536, 935, 3, MainCanvas.loggedIn, 111);
				addSeparator();
				// The key and text of the last entry depend on MainCanvas.loggedIn; the logged-in
				// text is formatted with the user name.
				String command = MainCanvas.loggedIn ? "myopera:logout" : "myopera:login";
				String text = MainCanvas.loggedIn ? Core.formatText(177, MainCanvas.userName) : Core.getText(178);
				addWrappedEntry(command, text, 112);
				layoutMenu(113);
				return;
			}
			case 41488:
				buildFlagsMenu();
				return;
			case 41489: {
				beginMenuLight();
				addBoxItemAt(Core.textSize == 0, Core.lookupText(12367), Core.getText(944), 227);
				addBoxItemAt(Core.textSize == 1, Core.lookupText(12368), Core.getText(945), 228);
				addBoxItemAt(Core.textSize == 2, Core.lookupText(12369), Core.getText(946), 229);
				addBoxItemAt(Core.textSize == 3, Core.lookupText(12370), Core.getText(947), 230);
				layoutMenu(231);
				return;
			}
			case 41490:
				addPageMenu(true);
				return;
			case 41491:
				addActionItems(false, false, folder, false, false);
				return;
			case 41492:
				addActionItems(false, false, null, true, false);
				return;
			case 41493:
				addActionItems(false, false, null, false, false);
				return;
			case 41495:
				buildLinkActionsMenu();
				return;
			case 41496: {
				beginMenuLight();
				addItem(MainCanvas.FIELD_GO, 160, 50);
				addSeparator();
				buildCommonMenu();
				endMenu();
				return;
			}
			case 41497: {
				beginMenuLight();
				int focus = getFocusIndex();
				if (folder != null) {
					addTypedItem(12341, 15, 2, focus == -1 || folder.selectionActive, 235);
					boolean nothingSelected = focus == -1 && !folder.selectionActive;
					addTypedItem(8195, 258, 0, nothingSelected, 236);
					addTypedItem(MainCanvas.BOOKMARK_DELETE, 14, 2, nothingSelected, 237);
					addSeparator();
					addTypedItem(MainCanvas.BOOKMARK_EXPORT, 259, 0,
						!(folder.getEntries() != null && !folder.isEmpty()), 238);
					addItem(MainCanvas.BOOKMARK_IMPORT_HERE, 521, 239);
					addItem(MainCanvas.BOOKMARK_IMPORT, 522, 240);
					addSeparator();
					addItem(MainCanvas.BOOKMARK_SORT, 261, 282);
					addSeparator();
					addItem(MainCanvas.BOOKMARK_INFO, 331, 241);
				}
				layoutMenu(242);
				return;
			}
			case 41498: {
				beginMenuLight();
				int focus = getFocusIndex();
				boolean nothingSelected = focus < 0;
				addTypedItem(45, 15, 2, nothingSelected, 300);
				addTypedItem(43, 14, 2, nothingSelected, 301);
				addSearchItem(0, focus);
				layoutMenu(304);
				return;
			}
			case 41499: {
				beginMenuLight();
				int focus = getFocusIndex();
				boolean nothingSelected = focus < 0;
				addTypedItem(141, 15, 2, nothingSelected, 300);
				addTypedItem(139, 14, 2, nothingSelected, 301);
				addSeparator();
				addTypedItem(53436, 258, 0, focus < 0, 303);
				layoutMenu(304);
				return;
			}
			case 41500: {
				beginMenuLight();
				int focus = getFocusIndex();
				// Example: focus 4 uses text 19, focus 9 uses text 14.
				int textId = focus < 9 ? 19 : 14;
				boolean nothingSelected = focus < 0;
				addTypedItem(52, 15, 2, nothingSelected, 300);
				addTypedItem(50, textId, 2, nothingSelected, 302);
				addSeparator();
				addTypedItem(53436, 258, 0, focus < 0, 303);
				layoutMenu(304);
				return;
			}
			case 41501: {
				beginMenuLight();
				int focus = getFocusIndex();
				addItem(53364, 521, 148);
				// A null or empty tab history disables two entries.
				boolean noTabs = Core.tabHistory == null || Core.tabHistory.isEmpty();
				addTypedItem(53365, 522, 0, noTabs, 149);
				addTypedItem(53366, 259, 0, noTabs, 150);
				addSeparator();
				addTypedItem(53436, 258, 0, focus < 0, 147);
				layoutMenu(151);
				return;
			}
			case 41502: {
				beginMenuLight();
				PageContent.prepareDocument(false);
				String url = Cp1251Text.nullToEmpty(Core.currentItem().url);
				String fileName = Core.currentItem().getFileName();
				boolean isHttp = UrlInfo.isHttp(url);
				// readOnly marks non-http urls when editing is not allowed; the first entry is
				// disabled for those and for protected files.
				boolean readOnly = !isHttp && !UrlInfo.allowEdit;
				boolean isProtected = FileGuard.isProtected(fileName);
				boolean hasCertificate = UrlInfo.hasCertificate(url);
				addTypedItem(53456, 853, 0, !isHttp && readOnly || isProtected, 327);
				addSeparator();
				// The certificate entries need a certificate, an unprotected file and editing not
				// allowed; the third shows the formatted byte size of the url.
				if (hasCertificate && !isProtected && !UrlInfo.allowEdit) {
					addTypedItem(53457, 854, 0, false, 328);
					addTypedItem(53458, 855, 0, false, 329);
					addWrappedEntry(Core.lookupText(53459), Core.formatText(856, Cp1251Text.formatByteSize(UrlInfo.getSize(url))), 330);
				}
				layoutMenu(331);
				return;
			}
			case 41503:
				addActionItems(false, false, null, false, true);
				return;
			case 41728: {
				beginMenuLight();
				addItem(4097, 221, 79);
				addItem(4099, 242, 80);
				addItem(4096, 243, 81);
				addItem(4098, 244, 82);
				addItem(4100, 738, 83);
				addSeparator();
				addItem(MainCanvas.COLOURS, 192, 84);
				addSeparator();
				addItem(MainCanvas.EXPORT_SETTINGS, 259, 85);
				addItem(MainCanvas.IMPORT_SETTINGS, 260, 86);
				layoutMenu(87);
				return;
			}
			case 41730:
				break;
			case 41731:
				buildHistoryMenu();
				return;
			case 41732: {
				beginMenuLight();
				String url = Core.getCurrentUrl(forDocument);
				addTypedItem(12356, 629, 0, !UrlInfo.isSecure(url), 191);
				addTypedItem(12357, 630, 0, !UrlInfo.isSecure(url), 192);
				layoutMenu(193);
				return;
			}
			case 41733:
				buildWindowListMenu();
				return;
			default:
				return;
		}

		// Shared page menu for cases 41229 and 41730. An idle page gets image and frame entries,
		// plus quick actions unless the parent is flagged; a page that is not idle gets only
		// navigation entries.
		BrowserPage page = beginMenuLight();
		PageContent content = page.currentContent;
		if (page.isIdle()) {
			addPageItems(content);
			if ((ownerPage.parent == null) || (!ownerPage.parent.hasFlag(2))) {
				addExtraItems(false, page);
			}
		} else {
			addNavigationItems();
		}
		layoutMenu(68);
	}
}
