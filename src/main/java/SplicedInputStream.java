/*
 * Shows a base stream in which the bytes from insertOffset up to replaceEnd are replaced by a
 * whole inserted stream. Positions below insertOffset read the base directly. Positions up to
 * insertEnd read inserted at position minus insertOffset. Later positions read the base at
 * position minus lengthDelta. Each read seeks the underlying stream first, so splices can be
 * stacked by using one as another's base; getRootStream and collectStreams walk that chain. Until
 * insert is called, insertLength is -1 and reads pass straight through.
 */
import java.io.IOException;
import java.util.Vector;

// presents a base stream with another stream spliced in at a given offset
public final class SplicedInputStream extends SearchableInputStream {

    public SearchableInputStream base;
    public SearchableInputStream inserted;

    public int insertOffset;
    public int replaceEnd;
    public int insertLength;
    public int insertEnd;

    /**
     * This is the change in total length: the inserted length minus the replaced span.
     */
    public int lengthDelta;

    public int position;
    public int markPosition;

    public SplicedInputStream(SearchableInputStream base) {

        this.base = base;

        position = 0;
        markPosition = 0;

        clearInsertion();
    }

    private void clearInsertion(){

        inserted = null;

        System.gc();

        // -1 in insertLength is the no-splice marker that both read methods check before mapping
        // positions.
        insertOffset = -1;
        replaceEnd = -1;
        insertLength = -1;
        insertEnd = -1;
        lengthDelta = 0;
    }

    public final int getPosition(){
        return position;
    }

    public final int insert(SearchableInputStream inserted, int offset, int replaceEnd) throws IOException {

        this.inserted = inserted;

        insertOffset = offset;
        this.replaceEnd = replaceEnd;

        // The inserted length is read once here, so a later change in the inserted stream's length
        // is not reflected.
        insertLength = this.inserted.getLength();
        insertEnd = insertOffset + insertLength;

        // Example: offset 10, an inserted length of 5 and a replace end of 13 give 2. The value
        // is added to the base length and subtracted from positions past insertEnd.
        lengthDelta = insertOffset + insertLength - this.replaceEnd;

        return lengthDelta;
    }

    public final int insert(byte[] data, int offset, int replaceEnd) throws IOException {
        return insert(new MemoryStream(data), offset, replaceEnd);
    }


    public final SearchableInputStream getRootStream(){

        SplicedInputStream s = this;

        while(s.base instanceof SplicedInputStream) s = (SplicedInputStream)s.base;

        return s.base;
    }

    public final void collectStreams(Vector streams){

        // The recursion appends the innermost splice first, so the vector runs from the root
        // outward and ends with this one.
        if(base instanceof SplicedInputStream) ((SplicedInputStream)base).collectStreams(streams);

        streams.addElement(this);
    }

    public final byte[] getInsertedBytes() throws IOException {

        if(inserted instanceof MemoryStream) return ((MemoryStream)inserted).getBuffer();

        inserted.seek(0);

        // Other inserted streams are copied into memory from byte 0, so the stream's previous
        // position is lost.
        return new MemoryStream(inserted, true, false).getBuffer();
    }

    public final int available() throws IOException {
        return getLength() - position;
    }

    public final int getLength() throws IOException {
        return base.getLength() + lengthDelta;
    }

    public final SearchableInputStream getInsertedStream(){
        return inserted;
    }

    /**
     * Adds the lengths of nested splices. Example: base 100, offset 10, inserted 5, replace end
     * 13 gives a delta of 2, so 2 + 87 + 5 = 94.
     */
    public final int computeLength() throws IOException {

        int length = 0;

        if(base instanceof SplicedInputStream) length += ((SplicedInputStream)base).computeLength();

        // The sum depends on the sign of lengthDelta. Example: base 100, offset 10, inserted 2,
        // replace end 15 gives delta -3 and 85 + 2 = 87; a delta of 0 adds only insertLength.
        if(lengthDelta > 0) length += lengthDelta + (base.getLength() - replaceEnd) + insertLength;
        else
        if(lengthDelta < 0) length += (base.getLength() - replaceEnd) + insertLength;
        else                length += insertLength;

        return length;
    }

    public final void close(){
        clearInsertion();
    }

    public final int getInsertOffset() {
      return insertOffset;
    }

    public final int getReplaceEnd(){
        return replaceEnd;
    }

    public final void mark(int readAheadLimit){
        markPosition = position;
    }

    public final int read() throws IOException {

        if(insertLength < 0 || position < insertOffset){

            base.seek(position);

            position++;

            return base.read();

        } else {

            if(position < insertEnd){

                inserted.seek(position++ - insertOffset);

                return inserted.read();

            } else {

                // Example: offset 10, inserted 5, replace end 13, delta 2. Position 15 reads base
                // byte 13, the first byte after the replaced span.
                base.seek(position - lengthDelta);

                position++;

                return base.read();
            }
        }
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {

        if(insertLength < 0){

            base.seek(position);

            int bytesRead = base.read(b, off, len);

            position += bytesRead;

            return bytesRead;
        }

        int totalBytesRead = 0;

        int avail = available();

        if(avail <= 0) return -1;

        if(len > avail) len = avail;

        while(len > 0){

            int offset = off;
            int length = len;

            int bytesRead;

            if(position < insertOffset)    {

                // Each chunk is cut at the next region boundary, so one underlying read never
                // spans two mappings; the loop then continues in the next region.
                if(length > (insertOffset - position)) length = insertOffset - position;

                base.seek(position);

                bytesRead = base.read(b, offset, length);

            } else
            if(position < insertEnd){

                if(length > (insertEnd - position)) length = insertEnd - position;

                inserted.seek(position - insertOffset);

                bytesRead = inserted.read(b, offset, length);

            } else {

                base.seek(position - lengthDelta);

                bytesRead = base.read(b, offset, length);
            }

            // If the underlying stream ends early, the bytes already copied are returned; -1 is
            // returned only when none were copied.
            if(bytesRead < 0) return (totalBytesRead > 0) ? totalBytesRead : -1;

            position += bytesRead;

            totalBytesRead += bytesRead;

            off += bytesRead;
            len -= bytesRead;
        }

        return totalBytesRead;
    }

    public final void reset(){
        position = markPosition;
    }

    public final long skip(long n) throws IOException {

        if(n > available()) n = available();

        // Skipping only moves the virtual position; the underlying stream is seeked on the next
        // read.
        position = (int)(position + n);

        return n;
    }

    public final void seek(int newPosition) throws IOException {

        if(newPosition == position) return;

        // Targets are clamped to the range 0 to the spliced length, which is the base length plus
        // lengthDelta.
        if(newPosition < 0) newPosition = 0;
        else
        if(newPosition > getLength()) newPosition = getLength();

        position = newPosition;
    }
}
