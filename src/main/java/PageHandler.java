/**
 * Handles the events of a page (NullTask ignores them) and sends what the page posts back to its
 * endpoint through client.
 */
public abstract class PageHandler {
	/** True while TaskThread fetches the bookmarks' titles. */
	public static boolean fetchingTitles;
	/** The answer to a title request: {address, title, icon}. */
	public static Object[] titleResult;

	public PageHandler activeHandler;
	public final Net client = new Net();
	public String endpoint;
	/** The address a file is uploaded to. */
	public String uploadTarget;
	public boolean uploading;

	public abstract void handleEvent(int eventType, BrowserPage page, int value, boolean flag, EventData data);
}
