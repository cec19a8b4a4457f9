/**
 * level: 0 stores, 1 to 9 trade speed for size, -1 is the default (6). noWrap: raw deflate, as in
 * zip entries; otherwise the zlib header and Adler-32 trailer are written, as PNG needs.
 */
public class DeflaterSettings {
	public int level;
	public boolean noWrap;

	public DeflaterSettings(int level, boolean noWrap) {
		this.level=level;
		this.noWrap=noWrap;
	}
}
