/*
 * Shows a list of strings as a browser page and handles what the user does with it. show builds a
 * SelectionList, puts it in a Hashtable under "list" with the position under "dis", and opens a
 * page with that table. Each static handler gets the list back from the page's extra data, reads
 * the highlighted row, closes the page and then works on the vector the list wraps. Which vector
 * it is (the text box history, Core.pageItems, Core.entries or a stored list named by kind) is
 * found by identity and decides the action. Edits end with reopen, which builds a new page from
 * the changed vector, or with a view redraw.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

/**
 * One instance holds the display state for one opening of the list page. Handlers change it, and
 * reopen copies it into a fresh instance.
 */
public final class SelectionList extends List {
    /**
     * Set only by the private constructor; reopen passes it back to show so the rebuilt page has
     * the same title.
     */
    public int titleId;
    public final PagedTextBox textBox;
    public final InputBox editor;
    public String kind; // key under which the list is stored, e.g. "srv" or "k"
    /**
     * Compared by reference (==) with the shared vectors in the handlers, so it must be the same
     * Vector object, not a copy.
     */
    public final Vector items;
    /**
     * When true, the chosen string is inserted into the text box at the cursor; when false, it
     * replaces the whole text.
     */
    public boolean textMode;
    public int selectedIndex;
    /**
     * Integer indices into items in the order they were marked. findSelection and toggleSelection
     * keep each index at most once.
     */
    public final Vector selections;
    public boolean readOnly;
    public int position;
    public boolean locked;
    /**
     * Mirrors !selections.isEmpty() after every toggleSelection. onCommand uses it to decide
     * whether to mark the highlighted row first.
     */
    public boolean hasSelection;

    /**
     * Starts with empty items and selections. It registers SELECT, BACK and help and routes them
     * to the given listener.
     */
    public SelectionList(int titleId, int j, PagedTextBox pagedTextBox, CommandListener commandListener, InputBox textEditor) {
        super(Core.getText(titleId), List.IMPLICIT);
        textBox = pagedTextBox;
        editor = null;
        addCommand(MainCanvas.commands[MainCanvas.SELECT]);
        // SELECT is both a menu command and the select action.
        setSelectCommand(MainCanvas.commands[MainCanvas.SELECT]);
        addCommand(MainCanvas.commands[MainCanvas.BACK]);
        PagedTextBox.addHelpCommand(this);
        setCommandListener(commandListener);
        items = new Vector();
        selections = new Vector();
    }

    /**
     * Used only by show. It copies the caller's state and takes the items vector as is, sharing
     * it, while the marks start empty.
     */
    private SelectionList(int titleId, int j, Vector list, PagedTextBox pagedTextBox, InputBox textEditor,
                          String kind, boolean textMode, int selectedIndex, boolean readOnly,
                          boolean locked, int position) {
        super(Core.getText(titleId), List.IMPLICIT);
        this.titleId = titleId;
        items = list;
        selections = new Vector();
        textBox = pagedTextBox;
        editor = textEditor;
        this.kind = kind;
        this.textMode = textMode;
        this.selectedIndex = selectedIndex;
        this.readOnly = readOnly;
        this.locked = locked;
        this.position = position;
    }

    /**
     * Returns null when the page has no extra data or slot 0xa is empty. Every handler below
     * returns at once on null.
     */
    private static SelectionList fromScreen(BrowserPage page) {
        if (page.currentContent.extraData != null &&
            page.currentContent.extraData[0xa] != null) {
            return (SelectionList) ((Hashtable) page.currentContent.extraData[0xa])
                .get("list");
        }
        else {
            return null;
        }
    }

    /**
     * Acts only when the top page has an input box and a parent. contentChanged is cleared before
     * the parent is flushed and the canvas repainted.
     */
    public static void refreshDisplay() {
        BrowserPage page = LayerStack.findTop(null, false);
        if (page != null && page.inputBox != null &&
            page.parent != null) {
            page.parent.contentChanged = false;
            page.parent.flushPaint(null);
            MainCanvas.instance.repaint();
        }
    }

    /**
     * Makes a new instance on each call. The caller's items vector is shared, not copied. The new
     * page becomes MainCanvas's current page, stacked over the old one.
     */
    public static void show(int titleId, Vector items, PagedTextBox textBox,
                            InputBox textEditor, String kind, boolean textMode,
                            int selectedIndex, boolean readOnly,
                            boolean locked, int position) {
        SelectionList selectionList = new SelectionList(titleId, 3, items,
                                                        textBox, textEditor, kind,
                                                        textMode,
                                                        selectedIndex,
                                                        readOnly, locked,
                                                        position);
        Hashtable hashtable = new Hashtable();
        hashtable.put("dis", new Integer(position));
        hashtable.put("list", selectionList);
        Core.show(MainCanvas.instance);
        MainCanvas.instance.currentPage = MainCanvas.instance.openPage(Core
            .lookupText(0xd092), null, 1, MainCanvas.instance.currentPage,
                                              hashtable, false);
    }

    /**
     * Same state as old except the highlighted index. -1 means no row is highlighted.
     */
    private static void reopen(SelectionList old, int selectedIndex) {
        show(old.titleId, old.items, old.textBox, old.editor,
             old.kind, old.textMode, selectedIndex,
             old.readOnly, old.locked, old.position);
    }

    /**
     * The highlighted index must be read before closePage, since it comes from the page being
     * closed.
     */
    public static void onItemSelected(BrowserPage page) {
        SelectionList selectionList = fromScreen(page);
        if (selectionList == null) {
            return;
        }
        selectionList.selectedIndex = Core.selectedIndexIn(page.currentContent.layoutContents());
        MainCanvas.instance.closePage(page);
        // Stops when there is no vector, no highlight (-1) or an index beyond the end.
        if (selectionList.items == null || selectionList.selectedIndex == -1 ||
            selectionList.selectedIndex >= selectionList.items.size()) {
            return;
        }
        String str = (String) selectionList.items.elementAt(selectionList.selectedIndex);
        BrowserPage topPage = LayerStack.findTop(null, false);
        // A text box takes priority. Otherwise the chosen string goes to the top page's input box
        // if it has one, or else to the view that owns pageItems or entries.
        if (selectionList.textBox != null ||
            topPage == null || topPage.inputBox == null) {
            if (selectionList.textBox != null) {
                // Picking from the history also copies the string to the clipboard, clears the
                // text box selection and forces insert mode, so the text box's own text is kept.
                if (selectionList.items == PagedTextBox.history) {
                    PagedTextBox.clipboard = str;
                    selectionList.textBox.clearSelection();
                    PagedTextBox.updateCommands(selectionList.textBox, false);
                    selectionList.textMode = true;
                }
                if (selectionList.textMode) {
                    selectionList.textBox.insertText(str, Core.insertMode);
                }
                else {
                    selectionList.textBox.setString(str);
                }
                Core.show(selectionList.textBox);
                return;
            }
            else if (selectionList.items == Core.pageItems) {
                Core.viewFor(MainCanvas.instance.currentPage.kindCode )
                    .openItem(selectionList.selectedIndex);
                return;
            }
            else if (selectionList.items == Core.entries) {
                Core.entryView.openItem(selectionList.selectedIndex);
                return;
            }
        }
        else {
            if ((PagedTextBox.isAlternateMode(topPage.inputBox.textBox)) ||
                (PagedTextBox.isListFor(topPage.inputBox.textBox, selectionList.items))) {
                topPage.inputBox.setText(str);
            }
            else if (PagedTextBox.isSpecialMode(topPage.inputBox.textBox)) {
                // Keeps only the last segment of the current input text and joins it with the
                // chosen string.
                String tail = Cp1251Text.lastSegment(topPage.inputBox.getText());
                topPage.inputBox.setText(Cp1251Text.concat2(str, tail));
            }
            else {
                PagedTextBox.clipboard = str;
                topPage.inputBox.appendText(str);
            }
            refreshDisplay();
        }
    }

    /**
     * When nothing is marked, the highlighted row is marked, so DELETE_MARKED works on that single
     * row.
     */
    public static void onCommand(BrowserPage page, int command) {
        SelectionList selectionList = fromScreen(page);
        if (selectionList == null) {
            return;
        }
        int selectedIndex = Core.selectedIndexIn(page.currentContent.layoutContents());
        if (!selectionList.hasSelection) {
            selectionList.toggleSelection(selectedIndex);
        }
        MainCanvas.instance.closePage(page);
        if (selectionList.items == null) {
            return;
        }
        // Ends as the last marked index processed, or -1 when no loop ran. It is passed to the
        // redraw as the row to show.
        int selectionIndex = -1;
        if (selectionList.items == PagedTextBox.history) {
            if (command == MainCanvas.DELETE_MARKED) {
                // Marked slots are set to null first and removed together by removeNulls, so the
                // marked indices stay valid during the loop. For example, marks 1 and 3 in
                // [a,b,c,d] give [a,null,c,null], then [a,c].
                for (int i = 0; i < selectionList.selections.size(); i++) {
                    selectionIndex = ((Integer) selectionList.selections.elementAt(i)).intValue();
                    if (selectionIndex != -1 && selectionIndex < PagedTextBox.history.size()) {
                        PagedTextBox.history.setElementAt(null, selectionIndex);
                    }
                }
                Core.removeNulls(PagedTextBox.history);
                Core.saveHistory();
            }
            else if (command == MainCanvas.CLEAR) {
                PagedTextBox.clearHistory();
            }
            MainCanvas.instance.showHistory(MainCanvas.instance.historyPage, selectionIndex);
        }
        else if (selectionList.items == Core.pageItems) {
            if (command == MainCanvas.DELETE_MARKED) {
                for (int i = 0; i < selectionList.selections.size(); i++) {
                    selectionIndex = ((Integer) selectionList.selections.elementAt(i)).intValue();
                    if (selectionIndex != -1 && selectionIndex < Core.pageItems.size()) {
                        Core.pageItems.setElementAt(null, selectionIndex);
                    }
                }
                Core.removeNulls(Core.pageItems);
            }
            else if (command == MainCanvas.CLEAR) {
                Core.pageItems.removeAllElements();
            }
            Core.viewFor(MainCanvas.instance.currentPage.kindCode )
                .showItems(selectionIndex);
        }
        else if (selectionList.items == Core.entries) {
            if (command == MainCanvas.DELETE_MARKED) {
                for (int i = 0; i < selectionList.selections.size(); i++) {
                    selectionIndex = ((Integer) selectionList.selections.elementAt(i)).intValue();
                    if (selectionIndex != -1 && selectionIndex < Core.entries.size()) {
                        Core.entries.setElementAt(null, selectionIndex);
                    }
                }
                Core.removeNulls(Core.entries);
            }
            else if (command == MainCanvas.CLEAR) {
                Core.entries.removeAllElements();
            }
            Core.entryView.showItems(selectionIndex);
        }
        else if (!selectionList.items.isEmpty()) {
            boolean isServerList = "srv".equals(selectionList.kind);
            boolean isKList = "k".equals(selectionList.kind);
            boolean canDelete = true;
            // the first entries of these lists cannot be removed
            if (isServerList) {
                // For "srv" the first two rows are kept and clearing is refused; for "k" only the
                // first row. The highlighted row is checked here; the delete below skips the kept
                // rows among the marked ones.
                if (selectedIndex < 2 || command == MainCanvas.CLEAR) {
                    canDelete = false;
                }
            }
            else if (isKList) {
                if (selectedIndex <= 0 || command == MainCanvas.CLEAR) {
                    canDelete = false;
                }
            }
            if (canDelete) {
                try {
                    if (command == MainCanvas.DELETE_MARKED) {
                        for (int i = 0; i < selectionList.selections.size(); i++) {
                            selectedIndex = ((Integer) selectionList.selections.elementAt(i)).intValue();
                            // Kept rows are skipped. With "srv", marks 0, 2 and 3 remove only rows
                            // 2 and 3. With "k", marks 0 and 1 remove only row 1.
                            if (selectedIndex >= (isServerList ? 2 : isKList ? 1 : 0) &&
                                selectedIndex < selectionList.items.size()) {
                                selectionList.items.setElementAt(null, selectedIndex);
                            }
                        }
                        Core.removeNulls(selectionList.items);
                    }
                    else {
                        selectionList.items.removeAllElements();
                    }
                    // The result is stored under kind. For "srv" and "k" the cached Core copy is
                    // then reloaded so it matches what was saved.
                    Core.saveList(selectionList.kind,
                                   selectionList.items);
                    if (isServerList) {
                        Core.serverList = Core.loadServerList();
                    }
                    else if (isKList) {
                        Core.kList = Core.loadKList();
                    }
                }
                catch (Exception exception) {}
            }
            // selectedIndex may now be the last marked index, not the highlighted one. It is
            // clamped to the new end: 5 becomes 2 for 3 items, and an empty list gives -1.
            selectedIndex = Core.min(selectedIndex, selectionList.items.size() - 1);
            reopen(selectionList, selectedIndex);
        }
        // Runs after every branch once items is non-null.
        LayerStack.applyToLayers(0xd092, false);
    }

    /**
     * With historyOrder 0 items are appended, so the oldest is first; otherwise new items go to
     * the front, so the oldest is last. The vector must not be empty, since firstElement and
     * lastElement throw on an empty Vector.
     */
    public static void removeOldestItem(Vector vector) {
        if (Core.historyOrder == 0) {
            vector.removeElement(vector.firstElement());
        }
        else {
            vector.removeElement(vector.lastElement());
        }
    }

    /**
     * An empty vector always appends, because inserting at 0 and appending give the same result.
     */
    public static void addHistoryItem(Vector vector, String text) {
        if (vector.isEmpty() || Core.historyOrder == 0) {
            vector.addElement(text);
        }
        else {
            vector.insertElementAt(text, 0);
        }
    }

    /**
     * Sorts the shared vector in place before saving, so the order changes for every holder of
     * that vector. The page is then reopened with no highlight.
     */
    public static void saveItems(BrowserPage page) {
        SelectionList selectionList = fromScreen(page);
        if (selectionList == null || selectionList.items == null) {
            return;
        }
        Cp1251Text.sortStringVector(selectionList.items);
        Core.saveList(selectionList.kind, selectionList.items);
        MainCanvas.instance.closePage(page);
        reopen(selectionList, -1);
        LayerStack.applyToLayers(0xd092, false);
    }

    /**
     * Two passes: the first sizes the char array exactly and the second fills it. Null items are
     * skipped in both passes.
     */
    public static void copyItemsToBuffer(BrowserPage page) {
        SelectionList selectionList = fromScreen(page);
        if (selectionList == null || selectionList.items == null) {
            return;
        }
        // A null separator counts as length 0.
        int separatorLength = Cp1251Text.nullToEmpty (Core.listSeparator).length();
        page.bufferTitle = "list";
        int totalLength = 0;
        for (int i = selectionList.items.size() - 1; i >= 0; i--) {
            String str = (String) selectionList.items.elementAt(i);
            if (str == null) {
                continue;
            }
            // Each item takes its length, a newline, the separator and a second newline. With "ab"
            // and "c" and separator "--" this is 6 + 5 = 11 chars: "ab\n--\nc\n--\n".
            totalLength += str.length() + 1 + (1 + separatorLength);
        }
        page.charBuffer = new char[totalLength];
        totalLength = 0;
        for (int i = 0; i < selectionList.items.size(); i++) {
            String str = (String) selectionList.items.elementAt(i);
            if (str == null) {
                continue;
            }
            int itemLength = str.length();
            str.getChars(0, itemLength, page.charBuffer, totalLength);
            totalLength += itemLength;
            page.charBuffer[totalLength++] = '\n';
            // With no separator, each item is followed by two newlines in a row.
            if (separatorLength > 0) {
                Core.listSeparator.getChars(0, separatorLength, page.charBuffer,
                                                  totalLength);
                totalLength += separatorLength;
            }
            page.charBuffer[totalLength++] = '\n';
        }
        Core.runAction(9);
        // After action 9 runs, the page is recorded as the downloader of the view for its
        // kindCode.
        Core.viewFor(page.kindCode)
            .downloader = page;
    }

    /**
     * Removes only the highlighted row, and only for pageItems or entries; other lists just get
     * the layer refresh. The removal is left to the owning view.
     */
    public static void onItemDelete(BrowserPage page) {
        SelectionList selectionList = fromScreen(page);
        if (selectionList == null) {
            return;
        }
        selectionList.selectedIndex = Core.selectedIndexIn(page.currentContent.layoutContents());
        MainCanvas.instance.closePage(page);
        if (selectionList.items == null || selectionList.selectedIndex == -1 ||
            selectionList.selectedIndex >= selectionList.items.size()) {
            return;
        }
        if (selectionList.items == Core.pageItems) {
            Core.viewFor(MainCanvas.instance.currentPage.kindCode )
                .removeItem(selectionList.selectedIndex);
        }
        else if (selectionList.items == Core.entries) {
            Core.entryView.removeItem(selectionList.selectedIndex);
        }
        LayerStack.applyToLayers(0xd092, false);
    }

    /**
     * The owning view clears its own items. Other lists are left unchanged.
     */
    public static void onItemsClear(BrowserPage page) {
        SelectionList old = fromScreen(page);
        if (old == null) {
            return;
        }
        MainCanvas.instance.closePage(page);
        if (old.items == Core.pageItems) {
            Core.viewFor(MainCanvas.instance.currentPage.kindCode)
                .clearItems();
        }
        else if (old.items == Core.entries) {
            Core.entryView.clearItems();
        }
        LayerStack.applyToLayers(0xd092, false);
    }

    /**
     * Returns the position within selections that holds idx, or -1. It scans from the end.
     */
    public final int findSelection(int idx) {
        for (int i = selections.size(); --i >= 0;) {
            if (((Integer) selections.elementAt(i)).intValue() == idx) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks idx if it is unmarked and unmarks it if it is marked, then updates hasSelection.
     */
    public final void toggleSelection(int idx) {
        int i;
        if ((i = findSelection(idx)) != -1) {
            selections.removeElementAt(i);
        }
        else {
            selections.addElement(new Integer(idx));
        }
        hasSelection = !selections.isEmpty();
    }
}
