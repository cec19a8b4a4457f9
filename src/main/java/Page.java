import java.io.IOException;

public final class Page {
    public int start;
    public int count;
    public int end;
    public byte[] data;

    public Page(int size) {
        data = new byte[size];
    }

    /**
     * Loads data from the current position of the source. The number of bytes
     * actually read is stored in count; end is the last loaded position.
     */
    public final void load(SearchableInputStream source)
            throws IOException {
        // end is inclusive: start 4096 with count 4096 gives 8191. A count of 0 or -1 puts end
        // before start, so the page never matches a position.
        start = source.getPosition();
        count = source.read(data);
        end = start + count - 1;
    }

    public final String toString() {
        return Cp1251Text.concat5("[", String.valueOf(start), "..", String.valueOf(end), "]");
    }
}
