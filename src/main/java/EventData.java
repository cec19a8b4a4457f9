/**
 * One item of a page's content: a text line, a rule, a check box, a link or a menu cell. Page
 * events carry the item they concern; the focused item of a page is its activeItem.
 */
public class EventData {
	public int type;
	public String text;
	/** Link target: an address, or a command key; null for an item that cannot be picked. */
	public String key;
	public int x;
	public int y;
	public int width;
	public int height;
	public int font;
	public int color;
	public int icon = -1;
	public boolean checked;
	public boolean dimmed;
	/** The item's text follows a list that changes while it is shown. */
	public boolean needsRefresh;

	public String getKey() {
		return key;
	}
}
