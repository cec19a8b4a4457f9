import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The text field on the canvas, held by its page as inputBox. Keys typed on the canvas and the
 * on-screen keyboard go into it; textBox is the editor the whole text is edited in.
 */
public class InputBox {
	/** The editor's characters per page, and what its box holds: room to type on past the end of a page. */
	static final int EDITOR_PAGE = 500;
	static final int EDITOR_CAPACITY = 1000;

	public final BrowserPage owner;
	public PagedTextBox textBox;
	public VirtualKeyboard keyboard;
	/** The page that receives the text when it is sent. */
	public BrowserPage target;
	private final StringBuffer text = new StringBuffer();
	/** The input mode: 3 phone number, 4, 5, 9 address, 14 a field whose Enter is labelled. */
	private int inputType;
	/** 0 a single line, 1 Enter starts a new line. */
	private int lineMode;
	private int caret;
	private boolean shift;
	private boolean capsLock;

	public InputBox(BrowserPage owner, String value, int inputType, int lineMode) {
		this.owner = owner;
		this.inputType = inputType;
		this.lineMode = lineMode;
		setText(value);
	}

	/**
	 * Asks for text on a modal page over the page shown; the text is sent to target (null: none).
	 * On a pointer device the keyboard slides in under the field.
	 */
	public static void open(String title, String value, int inputType, int lineMode, BrowserPage target) {
		MainCanvas canvas = MainCanvas.instance;
		BrowserPage page = canvas.openPage(title, null, 18, canvas.currentPage, null, false);
		page.currentContent.contentHeight = Core.fontHeight(0, 0) + 8;
		page.currentContent.maxWidth = MainCanvas.screenWidth;
		page.layout(true, true);
		InputBox field = new InputBox(page, value, inputType, lineMode);
		field.target = target;
		page.inputBox = field;
		if (Core.hasPointerEvents) {
			page.animationTime = System.currentTimeMillis();
			field.keyboard = new VirtualKeyboard(field);
		}
		canvas.repaint();
	}

	/**
	 * Shows the long-text editor with the field's text; the editor is made once per field, and its
	 * commands run in MainCanvas.commandAction.
	 */
	public void edit() {
		PagedTextBox box = textBox;
		if (box == null) {
			box = new PagedTextBox(owner.currentContent.titleText, getText(), EDITOR_CAPACITY, EDITOR_PAGE,
					inputType == 3 ? TextField.PHONENUMBER : inputType == 9 ? TextField.URL : TextField.ANY, false);
			box.inputMode = inputType;
			// The box pages its text: the page commands are offered.
			box.pageCommands = true;
			box.setCommandListener(MainCanvas.instance);
			textBox = box;
			PagedTextBox.addCommands(box);
		} else {
			box.setText(getText());
		}
		if (!Core.returnToCanvas) {
			Core.show(box);
		}
	}

	public static void selectLatin() {
		Core.inputMode = 0;
	}

	public static void selectCyrillic() {
		Core.inputMode = 2;
	}

	public static void selectNumbers() {
		Core.inputMode = 4;
	}

	public int getLineMode() {
		return lineMode;
	}

	public int getInputType() {
		return inputType;
	}

	public boolean isShift() {
		return shift;
	}

	public boolean isCapsLock() {
		return capsLock;
	}

	/** The field takes every key while its page is a modal input. */
	public boolean isModal() {
		return owner != null && owner.hasFlag(16);
	}

	public void setText(String value) {
		text.setLength(0);
		text.append(Cp1251Text.nullToEmpty(value));
		caret = text.length();
		MainCanvas.refresh();
	}

	public String getText() {
		return text.toString();
	}

	public void appendText(String value) {
		text.append(Cp1251Text.nullToEmpty(value));
		caret = text.length();
		MainCanvas.refresh();
	}

	/** A phone number field keeps only the characters a phone number has. */
	public String getFilteredText() {
		if (inputType != 3) {
			return getText();
		}
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9' || c == '+' || c == '*' || c == '#' || c == 'p' || c == 'w') {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * A key from the keyboard: text is inserted as it is; code -8 deletes before the caret, 27
	 * switches shift (twice: caps lock), 10 starts a line and -5 sends the text.
	 */
	public void sendKey(int code, int flags, String value, boolean pressed) {
		if (!pressed) {
			return;
		}
		if (value != null) {
			insert(shift || capsLock ? Cp1251Text.toUpperCyrillicString(value) : value);
		} else if (code == -8) {
			if (caret > 0) {
				text.deleteCharAt(--caret);
			}
		} else if (code == 27) {
			if (capsLock) {
				capsLock = false;
				shift = false;
			} else if (shift) {
				capsLock = true;
			} else {
				shift = true;
			}
			MainCanvas.refresh();
			return;
		} else if (code == -5) {
			MainCanvas.instance.closePage(owner);
			if (target != null) {
				target.loadUrl(getFilteredText(), null, null);
			}
			return;
		} else if (code >= 10) {
			char c = (char) code;
			insert(String.valueOf(shift || capsLock ? Cp1251Text.toUpperCyrillic(c) : c));
		}
		MainCanvas.refresh();
	}

	private void insert(String value) {
		text.insert(caret, value);
		caret += value.length();
		if (!capsLock) {
			shift = false;
		}
	}

	/**
	 * Keys typed on the canvas; false for the keys the page handles. The key a keyboard key passes
	 * on when it is pressed (space, backspace, new line) is typed when that key is released.
	 */
	boolean handleKey(int key) {
		if (key >= 32 || key == 10 && lineMode == 1 || key == -8) {
			if (keyboard == null || keyboard.selectedIndex < 0) {
				sendKey(key, 0, null, true);
			}
			return true;
		}
		return false;
	}

	public boolean hasTarget() {
		return target != null;
	}

	public boolean hasText() {
		return text.length() > 0;
	}

	/** The field keeps no selection and always takes text: none is begun (isSelecting) or made (hasSelection), and it is never stopped. */
	public boolean isSelecting() {
		return false;
	}

	public boolean hasSelection() {
		return false;
	}

	public boolean isStopped() {
		return false;
	}

	/** Whether the text can be inserted here. */
	public boolean canInsert(String value) {
		return Cp1251Text.isNotEmpty(value);
	}

	/** The field at the bottom of its page, or above the keyboard (which the canvas paints over the tab strip). */
	public void paint(Graphics g) {
		int lineHeight = Core.fontHeight(0, 0) + 4;
		int x = owner.left + 2;
		int w = owner.width - owner.left - 4;
		int y = owner.top + owner.height - lineHeight - 2;
		if (keyboard != null) {
			if (keyboard.updateScroll(0, 100)) {
				MainCanvas.repaintRequested = true;
			}
			y = Core.min(y, keyboard.getTopOffset() - lineHeight - 2);
		}
		g.setColor(ImageUtils.palette[45]);
		g.fillRect(x, y, w, lineHeight);
		g.setColor(ImageUtils.palette[36]);
		g.drawRect(x, y, w - 1, lineHeight - 1);
		String all = text.toString();
		int beforeWidth = Core.stringWidth(0, all.substring(0, caret), 0);
		int shiftX = Core.max(0, beforeWidth - w + 8);
		ImageUtils.pushClip(g, x + 2, y, w - 4, lineHeight);
		g.setColor(ImageUtils.palette[42]);
		ImageUtils.drawText(g, 0, all, x + 2 - shiftX, y + 2, 20, 0);
		int caretX = x + 2 - shiftX + beforeWidth;
		g.drawLine(caretX, y + 2, caretX, y + lineHeight - 3);
		ImageUtils.popClip(g);
	}
}
