/*
 * Holds text longer than the device text box can take by splitting it into pages of at most
 * pageSize characters and showing one page at a time. The pages vector keeps the total length as a
 * string at index 0 and page texts from index 1; syncCurrentPage copies box edits into the current
 * page, reflowPages pushes overflow onto later pages, and refreshPage loads the current page into
 * the box. Most reads sync first, so they include unsaved edits. Clipboard, history, saved text
 * and selection flags are static and shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class PagedTextBox extends TextBox
{
  /**
   * Shared by all boxes; created by the first constructor or by addToHistory, and filled through
   * SelectionList.addHistoryItem.
   */
  public static Vector history = null;
  public static String clipboard = "";
  public static String savedText = "";
  public final String baseTitle;
  public boolean titleOverridden;
  public String titleText;
  public final Vector pages = new Vector();
  public int maxSize;
  /**
   * Static, so each new box overwrites the value granted to the previous one.
   */
  public static int capacity;
  public int pageIndex;
  public int inputMode;
  public final int pageSize;
  public boolean pageCommands;
  /**
   * Total text length recorded after the last refresh or direct insert; startSelection compares it
   * with a fresh getLength.
   */
  public static int textLength;
  public boolean initialized;
  /**
   * Total length when the selection began; cutSelection only copies while the length still
   * matches.
   */
  public static int anchorLength;
  /**
   * A caret saved by saveCaretPosition; getCaretPosition returns it once and then falls back to
   * the box's own caret.
   */
  public int pendingCaret = -1;
  public static boolean selecting = false;
  /**
   * Absolute offset across all pages, taken from getAbsoluteCaret, not the page-local caret.
   */
  public int selectionStart;
  public int lastCaret;
  public boolean sizeLocked;

  public PagedTextBox(String baseTitle, String text, int capacity, int pageSize, int constraints, boolean customTitle)
  {
    // With a custom title the platform title is null and the text goes to titleText through the
    // overridden setTitle instead.
    super((!customTitle) || (!Core.customTitleMode) ? baseTitle : null, "", capacity, constraints);

    // Index 0 must exist before setText, because setTotalLength overwrites that slot.
    this.pages.addElement("");
    this.baseTitle = baseTitle;

    if (customTitle) {
      setTitle(baseTitle);
    }

    PagedTextBox.capacity = setMaxSize(capacity);
    // A page must fit the box: the device may give less than the capacity asked for.
    this.pageSize = Core.min(pageSize, PagedTextBox.capacity);

    if (history == null) {
      history = new Vector(0);
    }

    // Page numbering starts at 1 because index 0 holds the length.
    this.pageIndex = 1;
    this.pendingCaret = -1;
    // Called only after pageSize is assigned, since reflowPages splits by it.
    setText(text);
  }

  private StringBuffer buildText() {
    // Pulls the box's current edits into the pages first; getLength below syncs again and returns
    // the total as the initial capacity.
    syncCurrentPage();
    StringBuffer sb = new StringBuffer(getLength());

    for (int i = 1; i < this.pages.size(); i++) {
      sb.append((String)this.pages.elementAt(i));
    }

    return sb;
  }

  /**
   * Places select and commands[10] before or after the clipboard commands depending on
   * okCommandsFirst; clipboard commands come either as one menu entry (63) or as the
   * state-dependent set from updateCommands.
   */
  public static void addCommands(PagedTextBox box)
  {
    if (Core.okCommandsFirst) {
      box.addCommand(MainCanvas.commands[MainCanvas.SELECT]);
      box.addCommand(MainCanvas.commands[10]);
      if (Core.clipboardCommands) {
		  if (Core.clipboardMenu)
			  box.addCommand(MainCanvas.commands[63]);
		  else {
			  updateCommands(box, true);
		  }
	  }
    } else {
      if (Core.clipboardCommands) {
		  if (Core.clipboardMenu)
			  box.addCommand(MainCanvas.commands[63]);
		  else {
			  updateCommands(box, true);
		  }
	  }
      box.addCommand(MainCanvas.commands[MainCanvas.SELECT]);
      box.addCommand(MainCanvas.commands[10]);
    }

    if (Core.insertMenu) {
      box.addCommand(MainCanvas.commands[64]);
    } else {
      if (Core.insertCommands) {
        if (Core.pageInsertEnabled) {
          box.addCommand(MainCanvas.commands[45]);
        }
        if ((box.pageCommands) && (Core.numericInsertEnabled)) {
          box.addCommand(MainCanvas.commands[48]);
          box.addCommand(MainCanvas.commands[49]);
          box.addCommand(MainCanvas.commands[50]);
          box.addCommand(MainCanvas.commands[51]);
        }
        if (Core.textInsertEnabled) {
          box.addCommand(MainCanvas.commands[46]);
          box.addCommand(MainCanvas.commands[47]);
        }
        if (Core.extraInsertEnabled) {
          box.addCommand(MainCanvas.commands[69]);
		}
        if ((Core.savedTextEnabled) && (hasSavedText())) {
          box.addCommand(MainCanvas.commands[75]);
		}
      }
    	// Added in both branches whenever the insert menu is off, even if individual insert
    	// commands are disabled.
    	box.addCommand(MainCanvas.commands[11]);
   }

    if (MainCanvas.instance.settings.menuCommandEnabled) {
      box.addCommand(MainCanvas.commands[MainCanvas.MENU]);
	}
    if (hasListData(box)) {
      box.addCommand(MainCanvas.commands[15]);
    }
    BrowserPage page = LayerStack.findWithFlag(1, LayerStack.currentIndex);
    // Only in input mode 9 and only when the page found with flag 1 has content whose itemId is
    // -1.
    if ((box.inputMode == 9) && (page != null) && (page.currentContent != null) && (page.currentContent.itemId == -1))
    {
      box.addCommand(MainCanvas.commands[18]);
    }if (box.inputMode == 4) {
      box.addCommand(MainCanvas.commands[19]);
    }
    addHelpCommand(box);
    if (Core.returnToCanvas) {
      MainCanvas.instance.setReturnScreen(box);
      MainCanvas.instance.activate();
    }

    if (Core.memoryMode == 3)
      System.gc();
  }

  public static void showEditMenu(PagedTextBox box, CommandListener listener)
  {
    // Showing the list takes focus from the box, so the caret is saved now for the command that
    // runs afterwards.
    box.saveCaretPosition();
    SelectionList selectionList = new SelectionList(801, 3, box, listener, null);

    // Exactly one of three states applies: nothing selected and empty clipboard offers 39, an
    // active selection with empty clipboard offers 41 and 79, and a non-empty clipboard offers 42.
    // Each appended label is paired by position with the command added to items.
    if ((!selecting) && (clipboard.length() == 0)) {
      selectionList.append(Core.getText(206), null);
      selectionList.items.addElement(MainCanvas.commands[39]);
    } else if ((selecting) && (clipboard.length() == 0)) {
      selectionList.append(Core.getText(208), null);
      selectionList.items.addElement(MainCanvas.commands[41]);
      selectionList.append(Core.getText(291), null);
      selectionList.items.addElement(MainCanvas.commands[79]);
    } else if (clipboard.length() != 0) {
      selectionList.append(Core.getText(209), null);
      selectionList.items.addElement(MainCanvas.commands[42]);
    }

    selectionList.append(Core.getText(820), null);
    selectionList.items.addElement(MainCanvas.commands[68]);

    if ((selecting) && (clipboard.length() == 0)) {
      selectionList.append(Core.getText(207), null);
      selectionList.items.addElement(MainCanvas.commands[40]);
    }

    if (clipboard.length() != 0) {
      selectionList.append(Core.getText(210), null);
      selectionList.items.addElement(MainCanvas.commands[43]);
    }

    if ((Core.historyEnabled) && (!history.isEmpty())) {
      selectionList.append(Core.getText(553), null);
      selectionList.items.addElement(MainCanvas.commands[44]);
    }

    Core.show(selectionList);
  }

  /**
   * Keeps the box's own commands in step with the same three states showEditMenu uses, adding the
   * ones that apply and removing the others; does nothing when clipboard actions live in a menu.
   */
  public static void updateCommands(PagedTextBox box, boolean initial)
  {
    if (!Core.clipboardMenu) {
      if (Core.clipboardCommands) {
        if ((!selecting) && (clipboard.length() == 0)) {
          box.addCommand(MainCanvas.commands[39]);
		  box.removeCommand(MainCanvas.commands[41]);
          box.removeCommand(MainCanvas.commands[79]);
          box.removeCommand(MainCanvas.commands[42]);
        }
        else if ((selecting) && (clipboard.length() == 0)) {
          box.addCommand(MainCanvas.commands[41]);
          box.addCommand(MainCanvas.commands[79]);
          box.removeCommand(MainCanvas.commands[39]);
        } else if (clipboard.length() != 0) {
          box.addCommand(MainCanvas.commands[42]);
          box.removeCommand(MainCanvas.commands[39]);
          box.removeCommand(MainCanvas.commands[41]);
          box.removeCommand(MainCanvas.commands[79]);
        }
        if (Core.fixedClipboardCommands) {
          // With fixed commands, 68, 40, 43 and 44 are added once on the first call and then stay
          // regardless of state.
          if (initial) {
            box.addCommand(MainCanvas.commands[68]);
			box.addCommand(MainCanvas.commands[40]);
			box.addCommand(MainCanvas.commands[43]);
			if (Core.historyEnabled) {
              box.addCommand(MainCanvas.commands[44]);
			}
          }
        } else {
          // Otherwise each of these is removed and re-added only if the current state allows it,
          // so repeated calls never leave a stale command.
          box.removeCommand(MainCanvas.commands[68]);
          box.addCommand(MainCanvas.commands[68]);
          box.removeCommand(MainCanvas.commands[40]);
          if ((selecting) && (clipboard.length() == 0)) {
            box.addCommand(MainCanvas.commands[40]);
          }
          box.removeCommand(MainCanvas.commands[43]);
          if (clipboard.length() != 0) {
            box.addCommand(MainCanvas.commands[43]);
          }
          box.removeCommand(MainCanvas.commands[44]);
          if ((Core.historyEnabled) && (!history.isEmpty())) {
            box.addCommand(MainCanvas.commands[44]);
          }
        }
      }
      if (Core.memoryMode == 3)
        System.gc();
    }
  }

  public static void addToHistory(String text, boolean store)
  {
    if (store) {
      // Stored only when requested and when Cp1251Text.isNotEmpty accepts the text; every stored
      // entry is persisted at once through Core.saveHistory.
      if (Cp1251Text.isNotEmpty(text)) {
        if (history == null)
          history = new Vector(1);

        SelectionList.addHistoryItem(history, text);
        Core.saveHistory();
      }
    }
  }

  public static void addHelpCommand(Screen screen)
  {
    if ((screen != null) && (Core.helpEnabled))
      screen.addCommand(MainCanvas.commands[14]);
  }

  /**
   * translitKeys is indexed in parallel with the 33-letter Cyrillic alphabet string, so key t
   * stands for letter t. Without fromCyrillic, Latin key sequences become single Cyrillic letters;
   * otherwise each Cyrillic letter becomes its key.
   */
  public static void transliterate(boolean fromCyrillic, StringBuffer sb)
  {
    if (!fromCyrillic) {
      StringBuffer lookahead = new StringBuffer(0);

      for (int i = 0; i < sb.length(); i++) {
        lookahead.setLength(0);
        // Looks at the current character plus the next one, so keys longer than two characters can
        // never match.
        lookahead.append(Cp1251Text.toLowerCyrillic(sb.charAt(i)));

        if (i < -1 + sb.length()) {
          lookahead.append(Cp1251Text.toLowerCyrillic(sb.charAt(i + 1)));
        }

        boolean twoChar = false;
        boolean upper = false;
        int index = -1;

        // The loop does not stop at the first match: the last matching key in table order wins, so
        // a two-character key listed after a one-character key with the same start takes
        // precedence.
        for (int t = 0; t < translitKeys.length; t++) {
          if (!lookahead.toString().startsWith(translitKeys[t])) continue;
          twoChar = translitKeys[t].length() == 2;
          char c = sb.charAt(i);
          // Case is taken from the first character only, and the replacement letter gets that
          // case.
          upper = Cp1251Text.toLowerCyrillic(c) != c;
          index = t;
        }

        if (index != -1) {
          // One or two source characters are replaced by a single letter; the loop then moves past
          // it, so the new letter is never matched again.
          sb.deleteCharAt(i);

          if (twoChar) {
            sb.deleteCharAt(i);
          }

          char ch = upper ? Cp1251Text.toUpperCyrillic(
            "абвгдезиклмнопрстуфцыьёжйхчшщъэюя".charAt(index)) : 
            "абвгдезиклмнопрстуфцыьёжйхчшщъэюя".charAt(index);

          sb.insert(i, ch);
        }
      }

      return;
    }

    boolean replaceWithUpper = false;

    int i = 0;
    while (i < sb.length()) {
      char ch = sb.charAt(i);
      char lower = Cp1251Text.toLowerCyrillic(ch);
      replaceWithUpper = lower != ch;
      int index = "абвгдезиклмнопрстуфцыьёжйхчшщъэюя".indexOf(lower);

      if (index != -1) {
        sb.deleteCharAt(i);
        String key = translitKeys[index];
        // An uppercase letter gets its whole key uppercased, so a two-character key yields two
        // capitals; i then skips the inserted key so it is not re-scanned.
        String repl = replaceWithUpper ? key.toUpperCase() : key;
        sb.insert(i, repl);
        i += key.length();
        continue;
      }
      i++;
    }
  }

  public static boolean hasSavedText()
  {
    return savedText.length() > 0;
  }

  /**
   * Each input mode has its own Core list; the list command is offered only when the one for the
   * box's mode holds at least one item.
   */
  public static boolean hasListData(PagedTextBox box) {
    if (box != null)
    {
      return ((box.inputMode == 9) && (Core.addressItems != null) && (!Core.addressItems.isEmpty())) || (
        (box.inputMode == 2) && (Core.alternateItems != null) && (Core.alternateItems.length > 0)) || (
        (box.inputMode == 3) && (Core.queryItems != null) && (!Core.queryItems.isEmpty())) || (
        (box.inputMode == 10) && (Core.alternateExtraItems != null) && (Core.alternateExtraItems.length > 0)) || (
        (box.inputMode == 13) && (Core.specialItems != null) && (!Core.specialItems.isEmpty()));
    }

    return false;
  }

  public static boolean isListFor(PagedTextBox box, Vector items)
  {
    if (box != null) {
      // Compares by identity, so only the exact Core vector for mode 9 or mode 3 counts.
      return ((box.inputMode == 9) && (items == Core.addressItems)) || (
        (box.inputMode == 3) && (items == Core.queryItems));
    }

    return false;
  }

  // Element 0 of pages holds the total text length; the page texts start at index 1.
  private void setTotalLength(int total) {
    // Stored as a string so the vector holds only strings; syncCurrentPage and getLength parse it
    // back with Integer.parseInt.
    this.pages.setElementAt(String.valueOf(total), 0);
  }

  public static void showAddMenu(PagedTextBox box, CommandListener listener) {
    box.saveCaretPosition();
    SelectionList list = new SelectionList(802, 3, box, listener, null);

    // Offered only while no page in any layer stack has pending content.
    if ((Core.pageInsertEnabled) && (!hasPendingItems())) {
      list.append(Core.getText(211), null);
      list.items.addElement(MainCanvas.commands[45]);
    }
    if ((box.pageCommands) && (Core.numericInsertEnabled))
    {
      list.append(Core.getText(213), null);
      list.items.addElement(MainCanvas.commands[48]);
      list.append(Core.getText(214), null);
      list.items.addElement(MainCanvas.commands[49]);
      list.append(Core.getText(215), null);
      list.items.addElement(MainCanvas.commands[50]);
      list.append(Core.getText(216), null);
      list.items.addElement(MainCanvas.commands[51]);
    }
    if (Core.textInsertEnabled) {
      list.append(Core.getText(518), null);
      list.items.addElement(MainCanvas.commands[46]);
      list.append(Core.getText(517), null);
      list.items.addElement(MainCanvas.commands[47]);
    }
    if (Core.extraInsertEnabled) {
      list.append(Core.getText(272), null);
      list.items.addElement(MainCanvas.commands[69]);
    }
    if ((Core.savedTextEnabled) && (hasSavedText())) {
      list.append(Core.getText(998), null);
      list.items.addElement(MainCanvas.commands[75]);
    }
    // The command 11 entry is always last; labels and items stay paired by position.
    list.append(Core.getText(19), null);
    list.items.addElement(MainCanvas.commands[11]);

    Core.show(list);
  }

  public static void saveText(String text) {
    // Short text below Core.minSavedTextLength leaves the previous saved text in place.
    if ((Core.savedTextEnabled) && (text.length() >= Core.minSavedTextLength))
      savedText = text;
  }

  public static boolean hasPendingItems()
  {
    // Scans every stack from the last one, each from its top element down, and stops at the first
    // pending content.
    for (int i = LayerStack.stacks.length - 1; i >= 0; i--)
      for (int j = LayerStack.stacks[i].size(); j-- > 0; ) {
        BrowserPage page = (BrowserPage)LayerStack.stacks[i].elementAt(j);

        if ((page != null) && (page.currentContent != null) && 
          (page.currentContent.pending)) return true;
      }

    return false;
  }

  public static boolean isAlternateMode(PagedTextBox box) {
    if (box != null) {
      return (box.inputMode == 2) || (box.inputMode == 10);
    }

    return false;
  }

  public static String getSavedText() {
    return savedText;
  }

  public static boolean isSpecialMode(PagedTextBox box) {
    if (box != null)
    {
      return box.inputMode == 13;
    }

    return false;
  }

  private void refreshPage(boolean clearFirst)
  {
    try
    {
      // Clamping here is what keeps nextPage past the last page or previousPage before page 1 on a
      // valid page.
      clampPageIndex();
      String pageText = (String) this.pages.elementAt(this.pageIndex);

      // When clearFirst is set, the box is emptied before the new page is set.
      if (clearFirst)
      {
        super.setString("");
      }

      super.setString(pageText);
    }
    catch (Exception e)
    {
      // Any failure while loading the page leaves the box empty rather than showing a stale page.
      super.setString("");
    }

    Core.onTextChanged(this);
    textLength = getLength();
  }

  public static void clearHistory() {
    // Also empties the clipboard, then persists the now empty history.
    if (history != null)
      history.removeAllElements();
    else {
      history = new Vector(0);
    }
    clipboard = "";
    Core.saveHistory();
  }

  public static void clearClipboard() {
    clipboard = "";
  }

  public static void clearSavedText() {
    savedText = "";
  }

  /**
   * Walks the pages in order, prepending the overflow of the previous page and cutting each page
   * at pageSize, adding new pages while overflow remains. Example with pageSize 10: page 1 holding
   * 15 characters keeps the first 10 and a new page 2 gets the last 5. Short pages are never
   * filled from later ones and empty pages stay, and the total is recomputed as the sum of page
   * lengths.
   */
  private void reflowPages()
  {
    String carry = "";
    int total = 0;

    for (int i = 1; (i < this.pages.size()) || (carry.length() > 0); i++) {
      while (this.pages.size() < i + 1) {
        this.pages.addElement("");
      }

      String page = (String)this.pages.elementAt(i);

      if (carry.length() > 0) {
        page = Cp1251Text.concat2(carry, page);
      }

      carry = "";

      if (page.length() > this.pageSize) {
        carry = page.substring(this.pageSize);
        page = page.substring(0, this.pageSize);
      }

      this.pages.setElementAt(page, i);
      total += page.length();
    }

    setTotalLength(total);
  }

  private void clampPageIndex() {
    this.pageIndex = Core.clamp(this.pageIndex, 1, -1 + this.pages.size());
  }

  private void syncCurrentPage() {
    String text = super.getString();

    while (this.pages.size() < 1 + this.pageIndex) {
      this.pages.addElement("");
    }

    // Read before the page is replaced, so the total changes by the difference: total 25, old page
    // 10 characters, box now 13 gives 28.
    int previousLength = ((String)this.pages.elementAt(this.pageIndex)).length();
    int total = text.length() + (Integer.parseInt((String)this.pages.elementAt(0)) - previousLength);

    setTotalLength(total);
    this.pages.setElementAt(text, this.pageIndex);
    // Reflow moves any overflow from typing past pageSize onto the next page and recomputes the
    // total.
    reflowPages();
  }

  public final int getLength()
  {
    // Every call syncs and reflows, so the result includes edits not yet stored in pages.
    syncCurrentPage();
    return Integer.parseInt((String)this.pages.elementAt(0));
  }

  public final String getFilteredText()
  {
    String text;
    // Exact comparison, so a phone-number constraint combined with modifier flags is not filtered.
    if (getConstraints() == TextField.PHONENUMBER) {
      StringBuffer sb = buildText();
      int i = 0;

      while (i < sb.length()) {
        char ch = sb.charAt(i);

        // Keeps digits, parentheses, '-', '+' and spaces; the index advances only when a character
        // is kept because deleteCharAt shifts the rest left, so "+7 (495) x1-2" becomes "+7 (495)
        // 1-2".
        if ((Character.isDigit(ch)) || (ch == '(') || (ch == ')') || 
          (ch == '-') || (ch == '+') || (ch == ' ')) {
          i++;
        }
        else {
          sb.deleteCharAt(i);
        }
      }

      text = new String(sb);
    } else {
      text = buildText().toString();
    }

    return text;
  }

  public final void clearText() {
    // Goes to the platform method directly, so only the visible page is cleared; the pages keep
    // their text until the next sync stores the empty box over the current page.
    super.setString("");
  }

  public final void setPage(int pageIndex) {
    // Syncing first keeps edits on the page being left; indexes below 1 become 1 and too large
    // ones are clamped by refreshPage.
    syncCurrentPage();
    this.pageIndex = (pageIndex > 0 ? pageIndex : 1);
    // With keepTextOnPageChange off, the box is emptied before the new page is set.
    refreshPage(!Core.keepTextOnPageChange);
  }

  public final void setText(String text) {
    // Field initializers run only after the TextBox constructor returns, so pages is still null if
    // this is reached from there.
    if (this.pages == null) {
      return;
    }

    if (text == null) {
      text = "";
    }

    textLength = text.length();
    // Rebuilds pages as the length slot plus one page holding everything, then reflow splits it
    // into pageSize pieces; pageIndex is kept and clamped by refreshPage.
    this.pages.removeAllElements();
    this.pages.addElement("");
    setTotalLength(text.length());
    this.pages.addElement(text);
    reflowPages();
    refreshPage(false);
  }

  public final void setText(StringBuffer sb) {
    setText(sb.toString());
  }

  public final void compactPages(boolean removeEmpty) {
    syncCurrentPage();

    if (removeEmpty) {
      // Index 0 holds a non-empty length string, so it is never removed; empty pages have length
      // 0, so the stored total stays correct.
      for (int i = 0; i < this.pages.size(); i++) {
        if ((this.pages.elementAt(i) != null) && 
          (((String)this.pages.elementAt(i)).length() == 0)) {
          this.pages.setElementAt(null, i);
        }
      }

      Core.removeNulls(this.pages);

      // Keeps at least one page after all pages were empty.
      if (this.pages.size() == 1) {
        this.pages.addElement("");
      }

      clampPageIndex();
    }

    refreshPage(false);
  }

  public final void cutSelection(boolean removeAfter, boolean addToHistory)
  {
    // A changed total length means the text was edited since startSelection, so the stored offsets
    // may no longer point at the same text; the selection is then dropped after compacting.
    if (anchorLength == getLength()) {
      this.selectionEnd = getAbsoluteCaret();
      selecting = false;
      String text = buildText().toString();

      if (Cp1251Text.isNotEmpty(text)) {
        // The two ends may be in either order: a start of 8 and caret of 3 copies characters 3 to
        // 7; bounds are also clamped to the text.
        int from = Core.min(this.selectionStart, this.selectionEnd);
        int to = Core.max(this.selectionStart, this.selectionEnd);

        String selected = text.substring(Core.max(from, 0), Core.min(to, text.length()));
        clipboard = selected;
        addToHistory(selected, addToHistory);

        // With removeAfter the range is deleted and the whole text reloaded through setText; an
        // empty range leaves the text untouched.
        if ((removeAfter) && (this.selectionStart != this.selectionEnd)) {
          StringBuffer sb = new StringBuffer(buildText().toString());
          sb.delete(Core.max(from, 0), Core.min(to, sb.length()));
          setText(sb.toString());
        }
      }
    }
    else {
      compactPages(false);
    }

    clearSelection();
  }

  public final int getPageCount()
  {
    // Minus one for the length slot at index 0.
    return -1 + this.pages.size();
  }

  public final String getBaseTitle() {
    return this.baseTitle;
  }

  public final void saveCaretPosition() {
    // Clearing first makes the following getCaretPosition read the box caret instead of returning
    // an older saved value.
    this.pendingCaret = -1;
    this.pendingCaret = getCaretPosition();
  }

  public final void insertText(String text, boolean atCaret) {
    syncCurrentPage();
    // Without atCaret the caret is -1, the loop below does not run and the text is appended at the
    // end of the current page.
    int caret = atCaret ? getCaretPosition() : -1;
    // Text typed past the end of the page went on to the next page, and the caret with it.
    for (; caret > ((String)this.pages.elementAt(this.pageIndex)).length() && this.pageIndex < this.pages.size() - 1; this.pageIndex++) {
      caret -= ((String)this.pages.elementAt(this.pageIndex)).length();
    }
    String currentPage = (String)this.pages.elementAt(this.pageIndex);
    StringBuffer sb = new StringBuffer(currentPage.length() + text.length());
    int insertAt = atCaret ? caret : currentPage.length();
    sb.append(currentPage);
    sb.insert(insertAt, text);
    this.pages.setElementAt(sb.toString(), this.pageIndex);

    // A direct insert into the box is used only when enabled and the page stays under pageSize, so
    // no reflow or full reload is needed; size() is the box's current length.
    boolean directInsert = (Core.directInsertEnabled) && (text.length() + size() < this.pageSize);
    if (directInsert) {
      try {
        insert(text, insertAt);
        Core.onTextChanged(this);
        textLength = getLength();
      } catch (Exception e) {
        // On failure the page already holds the inserted text, so the reflow and reload below
        // still apply it.
        directInsert = false;
      }
    }

    if (!directInsert) {
      reflowPages();
      refreshPage(false);
    }

    clearSelection();
  }

  public final void storeCurrentText(boolean addToHistory) {
    clearSelection();
    String text;
    // Copy scope 1 copies the whole text; any other value copies only the current page.
    if (Core.copyScope == 1) {
      text = buildText().toString();
    } else {
      syncCurrentPage();
      text = (String)this.pages.elementAt(this.pageIndex);
    }
    if (Cp1251Text.isNotEmpty(text)) {
      clipboard = text;
      addToHistory(text, addToHistory);
    }
  }

  public final int getPageIndex() {
    return this.pageIndex;
  }

  public final void nextPage() {
    syncCurrentPage();
    this.pageIndex = (1 + this.pageIndex);
    refreshPage(!Core.keepTextOnPageChange);
  }

  public final void insertClipboard(boolean atCaret) {
    insertText(clipboard, atCaret);
  }

  public final int getAbsoluteCaret() {
    int offset = 0;
    // An earlier page holds fewer than pageSize characters once text on it was deleted.
    for (int i = 1; i < this.pageIndex; i++) {
      // Example: pages of 10 and 7 characters and caret 4 on page 3 give offset 17 and result 21.
      offset += ((String)this.pages.elementAt(i)).length();
    }
    return getCaretPosition() + offset;
  }

  public final void previousPage() {
    syncCurrentPage();
    this.pageIndex = (-1 + this.pageIndex);
    refreshPage(!Core.keepTextOnPageChange);
  }

  public final void transliterateText(boolean fromCyrillic) {
    StringBuffer sb = buildText();
    transliterate(fromCyrillic, sb);
    // The whole text is reloaded, so pages are split again from the first page.
    setText(sb);
  }

  public final void startSelection() {
    clearSelection();

    // Selection starts only if the box length matches the length recorded after the last refresh;
    // otherwise the pages are compacted and reloaded first.
    if (textLength == getLength()) {
      this.selectionStart = getAbsoluteCaret();
      selecting = true;
      anchorLength = textLength;
    } else {
      compactPages(false);
    }
  }

  public final void clearSelection() {
    this.selectionStart = 0;
    this.selectionEnd = 0;
    // The flag is static, so clearing it ends selection mode for every box.
    selecting = false;
  }

  @Override
  public final int getCaretPosition() {
    // A saved caret is returned once and consumed, so a second call reads the live caret.
    int caret = this.pendingCaret;
    this.pendingCaret = -1;
    return caret != -1 ? caret : super.getCaretPosition();
  }

  public final int getMaxSize() {
    return this.maxSize;
  }

  @Override
  public final String getTitle() {
    // In custom title mode the platform title was never set, so the stored text is returned
    // instead.
    return Core.customTitleMode ? this.titleText : super.getTitle();
  }

  public final void restoreSavedText() {
    setText(savedText);
  }

  public final void storeSavedText() {
    if (Core.savedTextEnabled) {
      String text = buildText().toString();

      if (text.length() >= Core.minSavedTextLength)
        savedText = text;
    }
  }

  public final void updateTitle()
  {
    // Builds "caret[/selected ](size:max) title", for example caret 12, selection start 5, size 40
    // and max 500 give "12/7 (40:500) Title"; the caret shown is page-local while the selection
    // length uses absolute offsets.
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(getCaretPosition());

    if ((selecting) && (this.selectionStart != getAbsoluteCaret())) {
      stringBuffer.append('/');
      stringBuffer.append(Core.abs(getAbsoluteCaret() - this.selectionStart));
      stringBuffer.append(' ');
    }

    stringBuffer.append('(');
    stringBuffer.append(size());
    stringBuffer.append(':');
    stringBuffer.append(getMaxSize());
    stringBuffer.append(')');
    stringBuffer.append(' ');
    stringBuffer.append(this.baseTitle);
    setTitle(stringBuffer.toString());
  }

  public final void showPendingPage() {
    // Acts only when a pending page exists and is ready; this box becomes the screen to return to.
    if ((MainCanvas.instance.pendingPage != null) && (MainCanvas.instance.pendingPage.ready)) {
      MainCanvas.instance.setReturnScreen(this);
      MainCanvas.instance.pendingPage.state = 1;
      MainCanvas.instance.activate();
    }
  }

  @Override
  public final int setMaxSize(int capacity) {
    int result = capacity;

    try {
      // If the platform rejects a size, the request is halved and retried recursively, for example
      // 5000, then 2500, then 1250, until one is accepted; maxSize keeps the size granted.
      result = super.setMaxSize(capacity);
    } catch (Exception exc) {
      result = setMaxSize(capacity >> 1);
    }

    this.maxSize = result;
    return result;
  }

  @Override
  public final void setString(String text) {
    // Routes every outside setString through setText so pages are rebuilt; the class's own code
    // calls super.setString to change only the visible page.
    setText(text);
  }

  @Override
  public final void setTitle(String title) {
    if (Core.customTitleMode) {
      this.titleText = title;
      // A null title is shown as empty text in the ticker.
      if (Core.titleTicker) {
        setTicker(new Ticker(Cp1251Text.nullToEmpty(this.titleText)));
      }
    }
    else
      super.setTitle(title);
  }

  static
  {
    // Splits into 33 keys, one per letter of the alphabet string used by transliterate.
    translitKeys = Cp1251Text.splitOnChar("", 33, '\0');
  }
  public static final String[] translitKeys;
  /**
   * Absolute caret offset at the end of the selection, set when cutSelection runs.
   */
  public int selectionEnd;

}
