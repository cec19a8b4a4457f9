import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A colour setting on a page: the area it takes (x, y, width) and the link that carries the setting
 * as "n=<name>&c=<colour>". open() starts PlayerCanvas's colour editor on it; the editor draws in
 * that area and writes every change back into link.query.
 *
 * The colour settings are the colours the program draws with, ImageUtils.palette (ARGB): showSettings
 * lists them on a page, one link "set?n=<index>&c=<colour>" each; picking one opens its field's editor
 * over the page, and OK gives the setting the colour in the link.
 */
public class ColorField {
	/** The field whose editor is open over its page, or null. */
	public static ColorField active;

	public int x;
	public int y;
	public int width;
	public Url link;
	public PlayerCanvas editor;
	public BrowserPage page;

	public ColorField(Url link, int x, int y, int width) {
		this.link = link;
		this.x = x;
		this.y = y;
		this.width = width;
	}

	/**
	 * The editor starts on the colour in the link, 0 when it has none.
	 */
	public PlayerCanvas open(String title, boolean withAlpha) {
		int color = Cp1251Text.parseIntOrDefault(Core.findParam(link.query, "c"), 0);
		editor = new PlayerCanvas(color, title, this, width, withAlpha);
		return editor;
	}

	/**
	 * Opens the page of colour settings, the focus on the first.
	 */
	public static BrowserPage showSettings(String title) {
		BrowserPage page = MainCanvas.instance.openPage(title, null, 0, null, null, false);
		PageContent content = page.currentContent;
		int lineHeight = Core.fontHeight(0, 0) + 4;
		for (int i = 0; i < ImageUtils.palette.length; i++) {
			content.drawCaption(0, entryText(i), settingLink(i), false);
			content.drawBar(4, 2 + i * lineHeight, page.width - 8, lineHeight);
			content.flushLine();
		}
		content.focusedLink = 0;
		MainCanvas.refresh();
		return page;
	}

	private static String entryText(int index) {
		return Cp1251Text.concat3(String.valueOf(index), "  ", Core.toHex(ImageUtils.palette[index], 8));
	}

	private static String settingLink(int index) {
		return Cp1251Text.concat4("set?n=", String.valueOf(index), "&c=", String.valueOf(ImageUtils.palette[index]));
	}

	/**
	 * Opens the editor on the colour setting focused on the page, with the alpha digits when the
	 * colour is not opaque; false when the focus is on no colour setting.
	 */
	public static boolean edit(BrowserPage page) {
		String key = page == null || page.currentContent == null ? null : page.currentContent.getFocusedKey();
		if (key == null || !key.startsWith("set?")) {
			return false;
		}
		ColorField field = new ColorField(new Url(key), page.left + 2, page.top + 2, page.width - 4);
		field.page = page;
		int color = Cp1251Text.parseIntOrDefault(Core.findParam(field.link.query, "c"), 0);
		field.open(entryText(Cp1251Text.parseIntOrDefault(Core.findParam(field.link.query, "n"), 0)), color >>> 24 != 0xFF);
		active = field;
		MainCanvas.instance.setCommands(null, MainCanvas.SELECT, -1, MainCanvas.BACK);
		return true;
	}

	/**
	 * The editor over the page's area.
	 */
	public void paint(Graphics g) {
		g.setColor(Core.darkTheme ? ImageUtils.palette[109] : 0xEEEEEE);
		g.fillRect(page.left, page.top, page.width, page.height);
		editor.paintColorEditor(g);
	}

	/**
	 * Left soft key and fire give the setting the edited colour, right soft key leaves it as it was;
	 * the arrows go to the editor.
	 */
	public void handleKey(int action) {
		if (action == -6 || action == -5 || action == Canvas.FIRE) {
			close(true);
		} else if (action == -7) {
			close(false);
		} else {
			editor.colorKey(action);
		}
	}

	private void close(boolean apply) {
		if (apply) {
			int index = Cp1251Text.parseIntOrDefault(Core.findParam(link.query, "n"), -1);
			if (index >= 0 && index < ImageUtils.palette.length) {
				ImageUtils.palette[index] = Cp1251Text.parseIntOrDefault(Core.findParam(link.query, "c"), ImageUtils.palette[index]);
				EventData row = (EventData) page.currentContent.links.elementAt(index);
				row.text = entryText(index);
				row.key = settingLink(index);
			}
		}
		active = null;
		MainCanvas.instance.resetMenu();
		MainCanvas.refresh();
	}
}
