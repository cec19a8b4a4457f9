/*
 * Keeps a list of layers, each a Vector of BrowserPage objects whose first element is the layer's
 * head, in static state that every method shares. The stacks and ranges arrays run in parallel:
 * layoutRanges gives each layer, plus an optional extra slot, a [start, end] pixel band, and it
 * must run again whenever stacks changes length. addLayer and removeCurrent rebuild stacks,
 * renumber each page's layer field to match its slot, and then redraw through switchTo or
 * updateView. Lookups scan a layer from its last element down, so the newest matching page wins.
 */
import java.util.Vector;

public final class LayerStack {
	/**
	 * Index into stacks of the layer on screen; adjustIndex pulls it back into range after it is
	 * moved or the array shrinks.
	 */
	public static int currentIndex;
	public static long lastSwitchTime;
	public static Thread switchThread;
	public static boolean closePending;
	/**
	 * Each element is an int[2] {start, end} band for the slot at that index, built by
	 * layoutRanges; its length is stacks.length, plus one when MainCanvas.hasExtraSlot.
	 */
	public static Object[] ranges;
	public static Vector[] stacks;
	/**
	 * Indexed by layer; closeMarkedLayers clears each flag it acts on.
	 */
	public static boolean[] pendingClose;
	public static int slotSize;
	public static boolean busy;
	/**
	 * Cursor for closeMarkedLayers, which decrements it before each check, so it must start one
	 * past the highest layer to consider.
	 */
	public static int pendingIndex;
	public static int spare;
	public static int targetIndex;
	/**
	 * Bounds that tryMoveRange keeps a moved band inside; set by layoutRanges.
	 */
	public static int minPosition;
	public static int maxPosition;

	/**
	 * Draws random ids until none matches the layerId of any layer's first page.
	 */
	public static int nextUniqueId() {
		int id;
		boolean taken;
		do {
			id = Core.random.nextInt();
			taken = false;
			// Null slots, such as the one createStack is filling during initStack or addLayer, are
			// skipped; a clash restarts the draw with a new random id.
			for (int i = 0; stacks != null && i < stacks.length; ++i) {
				if (stacks[i] != null) {
					BrowserPage page = (BrowserPage) stacks[i].firstElement();
					if (page != null && page.layerId == id) {
						taken = true;
						break;
					}
				}
			}
		} while (taken);

		return id;
	}

	/**
	 * Returns the first slot whose band holds position, bounds inclusive. Bands are 2 pixels
	 * apart, so a position in a gap gives -1.
	 */
	static int findRangeIndex(int position) {
		for (int i = 0; i < ranges.length; ++i) {
			if (isInRange(i, position)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Example: with 3 layers and currentIndex 1, nextToCurrent plus Core.insertAfterCurrent gives
	 * index 2, and the old slot 2 moves to 3; otherwise the layer goes at index 3. Returns the
	 * slot used.
	 */
	public static int addLayer(boolean select, boolean blank, boolean nextToCurrent) {
		int previous = currentIndex;
		int index;
		if (nextToCurrent && Core.insertAfterCurrent) {
			index = 1 + currentIndex;
		} else {
			index = stacks.length;
		}

		// Set first because createStack gives the new page currentIndex as its layer, and
		// initLayer fills stacks[currentIndex].
		currentIndex = index;
		Vector[] stackArray = new Vector[stacks.length + 1];
		System.arraycopy(stacks, 0, stackArray, 0, currentIndex);
		if (currentIndex < stacks.length) {
			System.arraycopy(stacks, currentIndex, stackArray, currentIndex + 1, stacks.length - currentIndex);
		}

		stacks = stackArray;
		// Bands are rebuilt before initLayer so ranges has one entry per layer again.
		layoutRanges();
		initLayer(select, blank);
		if (!select) {
			// The new layer is inserted after previous or at the end, so previous still names the
			// same layer.
			currentIndex = previous;
		}

		// Inserting in the middle shifts later layers, so every page's layer is renumbered.
		updateIndices();
		// allowNew is false, so an index past the end wraps instead of opening another layer.
		switchTo(currentIndex, false);
		if (select && blank && !Core.suppressNotice) {
			MainCanvas.showMessage(Core.lookupText(53409));
		}

		return index;
	}

	public static BrowserPage getCurrentItem() {
		return getTopInLayer(currentIndex);
	}

	public static BrowserPage findCurrentWithFlag(int flag) {
		return findWithFlag(flag, currentIndex);
	}

	/**
	 * Returns the topmost page in slot index with the flag, or null when stacks is null or the
	 * slot is null or empty.
	 */
	static BrowserPage findWithFlag(int flag, int index) {
		if (stacks != null) {
			int i;
			if (stacks[index] != null) {
				i = stacks[index].size();
			} else {
				i = 0;
			}

			while (--i >= 0) {
				BrowserPage page = (BrowserPage) stacks[index].elementAt(i);
				if (page.hasFlag(flag)) {
					return page;
				}
			}
		}

		return null;
	}

	public static BrowserPage findSelectable(BrowserPage start) {
		BrowserPage page;
		// Follows parent past pages with flag 2 or 8, and gives a result only if it has an
		// inputBox.
		for (page = findTop(start, false); page != null && (page.hasFlag(2) || page.hasFlag(8)); page = page.parent) {
		}

		return page != null && page.inputBox != null ? page : null;
	}

	/**
	 * Returns the first page of the layer whose id matches selected, or else content's owner page;
	 * selected wins when both are given. An unknown id gives -1 from indexOfId, and getLayerHead
	 * then returns null.
	 */
	public static BrowserPage getTopOfLayer(BrowserPage selected, PageContent content) {
		BrowserPage head = null;

		if (selected != null) {
			head = getLayerHead(indexOfId(selected.layerId));
		} else if (content != null && content.ownerPage != null) {
			head = getLayerHead(indexOfId(content.ownerPage.layerId));
		}

		return head;
	}

	/**
	 * start picks the layer through its layer field, null meaning the current one. With skipModal
	 * and Core.skipOverlays, a top page with a modal inputBox is passed over for the topmost page
	 * without flag 16, or null if every page has it.
	 */
	public static BrowserPage findTop(BrowserPage start, boolean skipModal) {
		int index;
		if (start == null) {
			index = currentIndex;
		} else {
			index = start.layer;
		}

		BrowserPage page;
		if (stacks != null && stacks[index] != null && !stacks[index].isEmpty()) {
			page = (BrowserPage) stacks[index].lastElement();
		} else {
			page = null;
		}

		if (skipModal && Core.skipOverlays && page != null && page.inputBox != null && page.inputBox.isModal()) {
			int layer;
			if (page == null) {
				layer = currentIndex;
			} else {
				layer = page.layer;
			}

			if (stacks != null) {
				int i;
				if (stacks[layer] != null) {
					i = stacks[layer].size();
				} else {
					i = 0;
				}

				// topmost page of the layer that is not modal
				while (--i >= 0) {
					BrowserPage candidate = (BrowserPage) stacks[layer].elementAt(i);
					if (!candidate.hasFlag(16)) {
						return candidate;
					}
				}
			}

			return null;
		}

		return page;
	}

	/**
	 * Searches only the current layer, top down; url must not be null because equals is called on
	 * it.
	 */
	public static BrowserPage findByUrl(String url) {
		int i = stacks[currentIndex].size();
		while (--i >= 0) {
			BrowserPage page = (BrowserPage) stacks[currentIndex].elementAt(i);
			if (page.currentContent != null && url.equals(page.currentContent.url)) {
				return page;
			}
		}

		return null;
	}

	/**
	 * The new page takes currentIndex as its layer, so callers set currentIndex before calling.
	 */
	private static Vector createStack(boolean select, boolean blank) {
		Vector stack = new Vector();
		BrowserPage page = new BrowserPage(1, null, nextUniqueId(), currentIndex, blank, false);
		if (select) {
			MainCanvas.instance.selectedPage = page;
		}

		stack.addElement(page);
		return stack;
	}

	public static void stopAllButFirst() {
		int index = stacks.length;

		// The loop stops at index 1, so layer 0 keeps running.
		while (--index > 0) {
			stopLayer(index);
		}
	}

	public static void toggleMarked(int index) {
		BrowserPage page = getLayerHead(index);
		if (page != null) {
			page.marked = !page.marked;
		}

		MainCanvas.refresh();
	}

	/**
	 * In adjustIndex's wrapping mode, an index past the end goes to 0 and a negative one to the
	 * last layer. Example: with 3 layers, index 3 and no extra slot gives layer 0.
	 */
	public static void switchTo(int index, boolean allowNew) {
		if (Core.closeMenusOnSwitch) {
			MainCanvas.instance.showMenu(false, MainCanvas.instance.menu);
		}

		int previous = currentIndex;
		currentIndex = index;
		// past the last layer: open a new one instead
		if (adjustIndex(allowNew, false)) {
			currentIndex = previous;
			addLayer(true, false, true);
			return;
		}

		updateView(true);
	}

	/**
	 * With create false, a null slot stays null and nothing is drawn.
	 */
	private static void updateView(boolean create) {
		loadCurrent(create);
		if (stacks[currentIndex] == null) return;

		MainCanvas.showPage(getTopOfLayer(MainCanvas.instance.selectedPage, null));

		MainCanvas.updateLayout();
		MainCanvas.instance.invalidate(true);
		MainCanvas.refresh();
	}

	static void initLayer(boolean select, boolean blank) {

		stacks[currentIndex] = createStack(select, blank);
		if (select) {
			MainCanvas.instance.selectedPage = (BrowserPage)stacks[currentIndex].firstElement();
		}

		((BrowserPage)stacks[currentIndex].firstElement()).showInternal(blank ? 53343 : (Core.startWithHome ? 45056 : 8201));
	}

	public static boolean isTopModal() {
		BrowserPage page = findTop(null, false);
		return page != null && page.hasFlag(16);
	}

	public static boolean isMarked(int index) {
		BrowserPage page = getLayerHead(index);
		return page != null && page.marked;
	}

	/**
	 * A band index outside ranges gives false rather than an exception.
	 */
	static boolean isInRange(int index, int position) {
		if (index >= 0 && index < ranges.length) {
			int[] range = (int[])ranges[index];
			if (position >= range[0] && position <= range[1]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs in a fixed order: stop the layer, close its queued and history contents, optionally
	 * record it as closed, shrink the arrays, then renumber and redraw. Returns true on every
	 * path.
	 */
	public static boolean removeCurrent(boolean keepLast) {
		int index = currentIndex;
		if (!keepLast) {
			// Example: with Core.stepDirection 1 the index stays put, so the next layer slides
			// into it; with 0 the view moves to the previous layer.
			currentIndex += -1 + Core.stepDirection;
		}

		adjustIndex(false, true);
		loadCurrent(true);
		stopLayer(index);
		BrowserPage head = ((BrowserPage)stacks[index].firstElement());

		// Queued requests whose content belongs to this layer's head are closed and their slot 8
		// cleared.
		for (int i = 0; i < Core.requestQueue.size(); ++i) {
			if (Core.requestQueue.elementAt(i) != null) {
				Object[] request = (Object[])Core.requestQueue.elementAt(i);
				if (request[8] != null && request[8] instanceof PageContent && ((PageContent)request[8]).ownerPage == head) {
					((PageContent)request[8]).close(2);
					request[8] = null;
				}
			}
		}

		for (int i = 0; i < stacks[index].size(); ++i) {
			BrowserPage page = (BrowserPage)stacks[index].elementAt(i);
			Core.releasePage(page);

			for (int j = 0; j < page.history.size(); ++j) {
				Object[] entry = (Object[])page.history.elementAt(j);
				if (entry[8] != null && entry[8] instanceof PageContent) {
					((PageContent)entry[8]).close(2);
					entry[8] = null;
				}

				if (keepsHistory(page.layer) && Core.persistHistory && HistoryWriter.instance != null) {
					HistoryWriter.instance.save(0, entry);

					// Each history entry is saved one at a time, polling every 50 ms until the
					// writer is idle before the next one.
					while (!HistoryWriter.isIdle()) {
						Core.waitOn(MainCanvas.instance, 50);
					}
				}
			}
		}

		if (MainCanvas.isShowingLayer(index)) {
			MainCanvas.instance.clearView();
		}

		// A closed layer is remembered only when its head's keepHistory field is false and its history
		// holds more than one entry. The record holds layer index, snapshot, history, view offset
		// and history position.
		if (!keepLast && !keepsHistory(index) && index < stacks.length) {
			BrowserPage page = findWithFlag(1, index);
			if (page.history != null && page.history.size() > 1) {
				page.currentContent.saved = true;
				Object[] record = new Object[]{new Integer(page.layer), page.currentContent.snapshot(), page.history, new Integer(page.viewOffset), new Integer(page.historyPos)};
				Core.closedLayers.addElement(record);
			}
		}

		// Example: with 4 layers, removing index 1 gives tail 2; slots 2 and 3 move down in place,
		// and the first 3 are copied into the shorter array.
		if (stacks.length > 1 && index >= 0 && index < stacks.length) {
			int tail = -1 + (stacks.length - index);
			Vector[] stackArray = new Vector[-1 + stacks.length];
			if (tail > 0) {
				System.arraycopy(stacks, index + 1, stacks, index, tail);
			}

			System.arraycopy(stacks, 0, stackArray, 0, stackArray.length);
			stacks = stackArray;
			layoutRanges();
		} else if (stacks.length == 1) {
			if (keepLast) {
				return true;
			}

			stacks = new Vector[1];
			layoutRanges();
		}

		// Both registries are told that the removed head's id is no longer open.
		if (Core.layerRegistry != null && head != null) {
			Core.layerRegistry.setOpen(head.layerId, false);
		}

		if (Core.layerCache != null && head != null) {
			Core.layerCache.setOpen(head.layerId, false);
		}

		// layers after the removed one moved down, so renumber every page
		int layer = stacks.length;
		while (--layer >= 0) {
			if (stacks[layer] != null) {
				int i = stacks[layer].size();

				while (--i >= 0) {
					BrowserPage page = (BrowserPage)stacks[layer].elementAt(i);
					if (page != null) {
						page.layer = layer;
					}
				}
			}
		}

		boolean create = false;
		// Clamp mode: a negative index goes to 0 and one past the end goes to the last layer.
		adjustIndex(false, true);
		if (!keepLast) {
			create = true;
		}

		updateView(create);
		return true;
	}

	/**
	 * Clamp mode keeps the index at the nearest end. Wrapping mode sends an index past the end to
	 * 0, unless there is an extra slot and allowNew; then it goes to the last layer and returns
	 * true, which switchTo reads as a request for a new layer. Clamp mode also returns true when
	 * the index was past the end.
	 */
	private static boolean adjustIndex(boolean allowNew, boolean clamp) {
		if (currentIndex < 0 && clamp || currentIndex >= stacks.length && !clamp && (!MainCanvas.hasExtraSlot || !allowNew)) {
			currentIndex = 0;
		} else {
			if (currentIndex >= stacks.length && (clamp || MainCanvas.hasExtraSlot && allowNew)) {
				currentIndex = stacks.length - 1;
				return true;
			}

			if (currentIndex < 0 && !clamp) {
				currentIndex = stacks.length - 1;
				return false;
			}
		}

		return false;
	}

	/**
	 * Compares against each slot's topmost non-null page and returns that page's layer field,
	 * which equals the slot once indices are renumbered.
	 */
	public static int indexOfId(int id) {
		for (int i = 0; i < stacks.length; ++i) {
			BrowserPage page = getTopItem(i);
			if (page != null && page.layerId == id) {
				return page.layer;
			}
		}

		return -1;
	}

	public static BrowserPage findFirstSelectable() {
		return findSelectable(null);
	}

	/**
	 * Topmost page carrying flag 4 or flag 1, or null.
	 */
	public static BrowserPage getTopInLayer(int index) {
		if (stacks != null) {
			int i;
			if (stacks[index] != null) {
				i = stacks[index].size();
			} else {
				i = 0;
			}

			while (--i >= 0) {
				BrowserPage page = (BrowserPage)stacks[index].elementAt(i);
				if (page.hasFlag(4) || page.hasFlag(1)) {
					return page;
				}
			}
		}

		return null;
	}

	public static BrowserPage findTopModal(BrowserPage start) {
		int index;
		if (start == null) {
			index = currentIndex;
		} else {
			index = start.layer;
		}

		// The length check lets a stale start.layer past the end give null.
		if (stacks != null && stacks.length > index && stacks[index] != null) {
			Vector stack = stacks[index];
			int i = stack.size();

			while (--i >= 0) {
				BrowserPage page = (BrowserPage)stack.elementAt(i);
				// The topmost page with flag 16 that also has an inputBox.
				if (page != null && page.hasFlag(16) && page.inputBox != null) {
					return page;
				}
			}
		}

		return null;
	}

	static void updateIndices() {
		// Locks on the class, as moveLayer does, so renumbering and swapping do not interleave.
		synchronized (LayerStack.class) {
			int layer = stacks.length;
			while (--layer >= 0) {
				// Every slot must hold a stack here; layer is set to the slot's position.
				int i = stacks[layer].size();
				while (--i >= 0) {
					((BrowserPage)stacks[layer].elementAt(i)).layer = layer;
				}
			}
		}
	}

	/**
	 * Swaps the current layer and its band with the one offset slots away, and currentIndex
	 * follows it. Example: offset -1 at index 2 swaps slots 1 and 2 and selects 1; a target out of
	 * bounds does nothing.
	 */
	public static void moveLayer(int offset) {
		synchronized (LayerStack.class) {
			int target = offset + currentIndex;
			if (target >= 0 && target < stacks.length) {
				Vector stack = stacks[currentIndex];
				int layer = ((BrowserPage)stacks[currentIndex].lastElement()).layer;
				stacks[currentIndex] = stacks[target];
				((BrowserPage)stacks[currentIndex].lastElement()).layer = layer;
				stacks[target] = stack;
				((BrowserPage)stacks[target].lastElement()).layer = target;
				int[] range = (int[])ranges[currentIndex];
				ranges[currentIndex] = ranges[target];
				ranges[target] = range;
				currentIndex = target;
				// Only the top pages were relabelled above; this sets every page, and layoutRanges
				// then redraws the bands in slot order.
				updateIndices();
				layoutRanges();
				MainCanvas.refresh();
			}
		}
	}

	public static void applyToLayers(int id, boolean unused) {
		if (stacks != null) {
			for (int i = 0; i < stacks.length; i++) {
				Vector stack = stacks[i];
				if (stack != null) {
					int j = stack.size();
					while (--j >= 0) {
						BrowserPage page = (BrowserPage) stack.elementAt(j);
						// Pages with flag 2 are skipped. The id 65535 also matches pages whose URL
						// Core.isInternalUrl accepts; only loaded documents are reloaded.
						if (!page.hasFlag(2) && page.currentContent != null && (
						(id == 65535 && Core.isInternalUrl(page.currentContent.url))
						|| page.currentContent.itemId == id) &&
						page.currentContent.isLoaded()) {
							page.reload(false, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Points the selection at the layer's top page, or builds the layer when its slot is null and
	 * create is set.
	 */
	private static void loadCurrent(boolean create) {
		if (stacks[currentIndex] != null) {
			MainCanvas.instance.selectedPage = getTopInLayer(currentIndex);
		} else if (create) {
			initLayer(true, false);
		}
	}

	public static boolean showsLinkNumbers() {
		BrowserPage page = findTop(null, false);
		return page != null && page.overlay != null ? page.overlay.hasEntries() : false;
	}

	public static boolean keepsHistory(int index) {
		BrowserPage page = getLayerHead(index);
		return page != null && page.keepHistory;
	}

	/**
	 * Shifts the band by -delta and keeps its length, and only if it stays within [minPosition,
	 * maxPosition]. Example: [10, 40] with delta 5 becomes [5, 35], which is accepted since
	 * minPosition is 2. The int[] is changed in place.
	 */
	static boolean tryMoveRange(int index, int delta) {
		if (delta != 0 && index >= 0 && index < ranges.length) {
			int[] range = (int[])ranges[index];
			int start = range[0];
			int length = range[1] - start;
			int newStart = start - delta;
			int newEnd = newStart + length;
			if (newStart >= minPosition && newEnd <= maxPosition) {
				range[0] = newStart;
				range[1] = newEnd;
				return true;
			}
		}

		return false;
	}

	public static int getIdAt(int index) {
		if (index >= 0 && index < stacks.length) {
			BrowserPage page = getTopItem(index);
			if (page != null) {
				return page.layerId;
			}
		}

		return -1;
	}

	public static BrowserPage findTopMenu() {
		BrowserPage page;
		// Follows parent past flag 2 pages; only a page with flag 8 is returned.
		for (page = findTop(null, false); page != null && page.hasFlag(2); page = page.parent) {
		}

		if (page != null && page.hasFlag(8)) {
			return page;
		}

		return null;
	}

	/**
	 * Topmost non-null element of the slot, whatever its flags.
	 */
	public static BrowserPage getTopItem(int index) {
		if (stacks != null) {
			int i;
			if (stacks[index] != null) {
				i = stacks[index].size();
			} else {
				i = 0;
			}

			while (--i >= 0) {
				BrowserPage page = (BrowserPage)stacks[index].elementAt(i);
				if (page != null) {
					return page;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Must run before the other methods, which assume stacks is not null.
	 */
	public static void initStack() {
		stacks = new Vector[1];
		currentIndex = 0;
		stacks[currentIndex] = createStack(true, false);
		layoutRanges();
		if (Core.autoStartEnabled) {
			Core.autoStart();
		}
	}

	static void switchToRangeAt(int position) {
		int index = findRangeIndex(position);
		// Switches only when the position lies in another layer's band that is also targetIndex;
		// allowNew lets the extra slot open a new layer.
		if (index != -1 && currentIndex != index && index == targetIndex) {
			switchTo(index, true);
		}
	}

	public static BrowserPage findTop() {
		return findTop(null, false);
	}

	public static BrowserPage getLayerHead(int index) {
		if (index >= 0 && index < stacks.length) {
			Vector stack = stacks[index];
			if (stack != null && !stack.isEmpty()) {
				return (BrowserPage)stack.firstElement();
			}
		}

		return null;
	}

	/**
	 * Example: screen 320, top bar 20, bottom bar 20 and no panel give top 22 and available 278.
	 * Three layers give size -2 + 272 / 3 = 88, with bands [22, 110], [112, 200] and [202, 290].
	 * An extra slot makes count 4 and size 66; the extra band is [226, 298], and maxPosition is
	 * its start, 226.
	 */
	public static void layoutRanges() {
		int height = MainCanvas.screenHeight;

		int top;
		if (!MainCanvas.isFullScreen()) {
			top = 2 + Core.getTopBarHeight();
			height -= Core.getBottomBarHeight();
		} else {
			top = 2;
		}

		int available = height - top;
		if (!MainCanvas.isFullScreen() && Core.isPanelShown() && !Core.panelHidden) {
			int panelHeight = 4 + Core.computeHeight(1, MainCanvas.panelSize(), 0);
			// The panel reserves at least a third of the screen height.
			if (panelHeight < MainCanvas.screenHeight / 3) {
				panelHeight = MainCanvas.screenHeight / 3;
			}

			available -= panelHeight;
		}

		int count = stacks.length;
		if (MainCanvas.hasExtraSlot) {
			++count;
		}

		// Integer division; Core.max keeps each band at least 1 pixel when space is short.
		int size = Core.max(1, -2 + (available - 6) / count);
		slotSize = size;
		MainCanvas.updateLayout();
		// The array is reused when the count is unchanged, but every entry gets a new int[] below.
		if (ranges == null || count != ranges.length) {
			ranges = null;
			ranges = new Object[count];
		}

		int bottom = top - 2 + available;
		for (int i = 0; i < count; ++i) {
			if (MainCanvas.hasExtraSlot && i == count - 1) {
				// the extra slot takes the rest of the space, to 2 pixels above its end
				ranges[i] = new int[]{top, bottom};
			} else {
				ranges[i] = new int[]{top, top + size};
				top = 2 + (top + size);
			}
		}

		minPosition = 2;
		int[] last = (int[])ranges[ranges.length - 1];
		int max;
		if (MainCanvas.hasExtraSlot) {
			max = last[0];
		} else {
			max = last[1];
		}

		maxPosition = max;
	}

	/**
	 * For each page, halts the loading content and cancels the current one, turns off auto
	 * refresh, and refreshes the page's tab.
	 */
	private static void stopLayer(int stackIndex) {
		Vector stack = stacks[stackIndex];
		int i = 0;

		while (stack != null && i < stack.size()) {
			BrowserPage page = (BrowserPage)stack.elementAt(i);
			if (page != null && page.loadingContent != null) {
				page.loadingContent.setRunning(false);
				if (page.autoRefresh) {
					page.setAutoRefresh(false);
				}

				page.refreshTab(true);
			}

			if (page != null && page.currentContent != null) {
				page.currentContent.cancel();
				if (page.autoRefresh) {
					page.setAutoRefresh(false);
				}

				page.refreshTab(true);
			}

			++i;
		}
	}

	// closes the layers flagged in pendingClose, from the highest index down, one per switch thread
	public static void closeMarkedLayers() {
		do {
			int i = -1 + pendingIndex;
			pendingIndex = i;
			if (i < 0) {
				closePending = false;
				switchThread = null;
				return;
			}
		} while (!pendingClose[pendingIndex]);

		// A marked layer keeps its pending flag and is skipped by recursing to the next lower
		// index.
		if (!isMarked(pendingIndex)) {
			// At least 100 ms must pass after the last switch before the next close.
			while (System.currentTimeMillis() - lastSwitchTime < 100L) {
				Core.waitOn(switchThread, 50);
			}

			pendingClose[pendingIndex] = false;
			currentIndex = pendingIndex;
			lastSwitchTime = System.currentTimeMillis();
			closePending = true;
			removeCurrent(false);
			// removeCurrent runs with closePending set, and this thread waits until something else
			// clears it.
			while (closePending) {
				Core.waitOn(switchThread, 10);
			}

			switchThread = null;
			// The walk continues on a new TaskThread stored in switchThread, not in this call.
			TaskThread thread = new TaskThread(8, false, false, false, false, false);
			switchThread = thread;
			Core.startThread(thread);
			return;
		}

		closeMarkedLayers();
	}

	/**
	 * Lays out again every page of the current layer, not only the top one.
	 */
	public static void repaintLayer() {
		if (stacks != null) {
			for (int i = 0; i < stacks[currentIndex].size(); ++i) {
				((BrowserPage)stacks[currentIndex].elementAt(i)).layoutContents();
			}
		}
	}
}
