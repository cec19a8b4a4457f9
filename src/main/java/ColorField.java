/**
 * A colour setting on a page: the area it takes (x, y, width) and the link that carries the setting
 * as "n=<name>&c=<colour>". open() starts PlayerCanvas's colour editor on it; the editor draws in
 * that area and writes every change back into link.query.
 */
public class ColorField {
	public int x;
	public int y;
	public int width;
	public Url link;
	public PlayerCanvas editor;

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
}
