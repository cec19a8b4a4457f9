import javax.microedition.lcdui.Image;

/**
 * One-entry cache of a decoded image and the page it belongs to.
 */
public final class CachedImage {
    public BrowserPage key;
    public Image cachedImage;
    public int width;
    public int height;
    public int frameIndex;

    public Image[] frames;
    public int[] pixels;

    public CachedImage() {
        this((byte) 0);
    }

    public CachedImage(byte ignored) {}

    /** Returns the cached frame for page, or null on a cache miss. */
    public final Image imageFor(BrowserPage page) {
        // A hit needs an equal key and a page whose byteCount is exactly 1. A null page always
        // misses.
        return (page != null && page.byteCount == 1 && page.equals(key)) ? cachedImage : null;
    }
}
