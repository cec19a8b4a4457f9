/*
 * Inflating stream for one entry whose available count is the known original size minus the
 * inflater's position, or the parent's count when the size is -1.
 */
import java.io.IOException;
import java.io.InputStream;

final class BoundedEntryStream extends InflaterStream {
	public final int size;
	BoundedEntryStream(ZipFileArchive archive, InputStream stream, InflateEngine engine, int size) {
		super(stream, engine);
		this.size=size;
	}
	public final int available() throws IOException {
		return this.size==-1?super.available():(super.available()==0?0:this.size-this.inflater.getPosition());
	}
}
