import java.io.IOException;

/**
 * A window [start, end) of a source stream. Stored positions are absolute offsets in the source;
 * getPosition reports them relative to start.
 */
public final class BoundedInputStream extends SearchableInputStream {

    public SearchableInputStream source;

    public int start;
    public int end;

    public int position;
    public int markPosition;

    // number of zero bytes still to be returned after the end of the range
    public int padding;

    public BoundedInputStream(SearchableInputStream source, int start, int length) throws IOException {

        this.source = source;

        if(start >= 0) this.start = start;
        else           this.start = 0;

        // A negative length makes the window run to the end of the source. Example: start 100 with
        // length 50 gives end 150.
        if(length >= 0) end = this.start + length;
        else            end = source.getLength();

        position = this.start;
        markPosition = position;

        padding = 0;
    }

    public final int getPosition(){
        return position - start;
    }

    public final void enablePadding(){
        // Adds exactly one zero byte after the end, returned only once.
        padding = 1;
    }

    /**
     * Takes an absolute source offset, unlike getPosition, which is relative to start.
     */
    public final void seek(int newPosition){

        if(newPosition == position) return;

        if(newPosition < start) newPosition = start;
        else
        if(newPosition > end) newPosition = end;

        position = newPosition;
    }

    public final int available(){
        return (end - position);
    }

    public final int getLength(){
        return (end - start);
    }

    public final void close(){}

    public final void mark(int readAheadLimit){
        markPosition = position;
    }

    public final int read() throws IOException {

        if(position >= end){

            if(padding > 0){

                padding--;
                return 0;
            }

            return -1;
        }

        // The source is repositioned before every read, so moves made by other users of the shared
        // source in between have no effect.
        source.seek(position++);

        return source.read();
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {

        // The pending pad byte counts toward the limit.
        int avail = available() + padding;

        if(avail <= 0) return -1;

        if(len > avail) len = avail;

        source.seek(position);

        // The source is read up to the end of the window only, and not at all once it is there.
        int bytesRead = (available() > 0) ? source.read(b, off, Core.min(len, available())) : 0;

        if(bytesRead < 0) return -1;

        position += bytesRead;

        // At the end of the window with a pad byte pending, a zero is written right after the data
        // and counted.
        if(position >= end && bytesRead < len && padding > 0){

            padding--;

            b[off + bytesRead++] = 0;
        }

        return bytesRead;
    }

    public final void reset(){
        position = markPosition;
    }

    public final long skip(long n){

        if(n > available()) n = available();

        position = (int)(position + n);

        return n;
    }
}
