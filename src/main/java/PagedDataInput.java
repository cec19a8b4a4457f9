/*
 * Gives random access and DataInput reads over a SearchableInputStream by caching it in pages.
 * Reads copy from buffer, the data array of the page holding position, and call fillBuffer when
 * bufferPos reaches bufferLimit. fillBuffer finds or loads the right page, seeking the source only
 * there. seek and reset move position and set both bufferPos and bufferLimit to -1, which forces a
 * refill on the next read. Pages stay sorted by start, and when memory runs out a cached page is
 * reused. Multi-byte values are read big-endian.
 */
import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

/**
 * Random-access input that reads its source in cached pages of pageSize bytes.
 */
public final class PagedDataInput extends SearchableInputStream implements DataInput {
    public SearchableInputStream source;
    /**
     * Size of each new page; also used to line up a new page so that it ends just before a cached
     * one.
     */
    public int pageSize = 4096;
    /**
     * File length
     */
    public int length;

    /**
     * Collection of file pages
     */
    public Vector pages;

    /**
     * Current page byte image
     */
    public byte[] buffer;
    /**
     * Current page limit (data length), or -1
     */
    public int bufferLimit;
    /**
     * Current in-page position, or -1
     */
    public int bufferPos;
    /**
     * position is the logical offset in the source, from 0 to length; markPosition is where reset
     * returns.
     */
    public int position, markPosition;

    public PagedDataInput(SearchableInputStream source)
            throws IOException {
        this.position = 0;
        this.markPosition = 0;
        this.source = source;
        // The length is read once, so later growth of the source is not seen.
        this.length = this.source.getLength();
        this.source.mark(this.length + 256);
        pages = new Vector();
        fillBuffer(); // load the first page
    }

    /**
     * Loads the page holding the current position, seeking in the source when
     * the page is not cached yet.
     *
     * @return true if buffer has been filled with data
     */
    private boolean fillBuffer()
            throws IOException {
        // Linear search for a cached page whose range [start, end] holds position.
        Page node = null;
        for (int i = 0; i < pages.size(); i++) {
            Page page = (Page) pages.elementAt(i);
            if (position >= page.start && position <= page.end) {
                node = page;
                break;
            }
        }

        if (node == null) {
            boolean foundPage = false;
            for (int i = 0; i < pages.size(); i++) {
                Page page = (Page) pages.elementAt(i);
                if (page.start > position) {
                    // When position is within pageSize before a cached page, loading starts
                    // pageSize before that page so the new one ends right where it begins. E.g.
                    // with a page at 8192 and position 5000, the load starts at 4096 and covers
                    // 4096..8191.
                    if ((page.start - pageSize) <= position) {
                        source.seek(page.start - pageSize);
                        foundPage = true;
                        break;
                    }
                }
            }

            if (!foundPage) {
                // Near the end the load starts at length - pageSize so the page is full. E.g.
                // length 10000, pageSize 4096 and position 9000 give a page covering 5904..9999.
                if (position > length - pageSize)
                    source.seek(length - pageSize);
                else
                    source.seek(position);
            }

            try {
                node = new Page(pageSize);
                node.load(source);
            } catch (OutOfMemoryError oe) {
                // Reuse a cached page at the far end from the current position
                if (pages.size() <= 0) throw new RuntimeException("Consider this as \"OutOfMemoryError\"");
                int nodeIndex;
                // Pages are sorted by start, so this picks the last page when position lies before
                // all pages, else the first; the page is reloaded before it leaves the list.
                if (position < ((Page) pages.elementAt(0)).start)
                    nodeIndex = pages.size() - 1;
                else
                    nodeIndex = 0;
                node = (Page) pages.elementAt(nodeIndex);
                node.load(source);
                pages.removeElementAt(nodeIndex);
            }
            // Inserting before the first page with a larger start keeps the list sorted, which the
            // reuse choice above depends on.
            boolean inserted = false;
            for (int i = 0; i < pages.size(); i++) {
                Page curr = (Page) pages.elementAt(i);
                if (curr.start > node.start) {
                    pages.insertElementAt(node, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted)
                pages.addElement(node);
        }

        buffer = node.data;
        bufferLimit = node.count;
        // The in-page offset is derived from position, so it stays right however position got
        // there.
        bufferPos = position - node.start;
        // False when the loaded page got no bytes, which ends read(byte[], int, int) early.
        return bufferLimit > 0;
    }

    @Override
    public final int getPosition() {
        return position;
    }

    @Override
    public final void seek(int dstPos) {
        // Clamps to [0, length], e.g. seek(-5) gives 0.
        if (dstPos < 0) position = 0;
        else if (dstPos > length) {
            position = length;
        } else {
            position = dstPos;
        }
        // Invalidate the current page
        bufferLimit = -1;
        // With both at -1, bufferPos >= bufferLimit holds, so the next read calls fillBuffer.
        bufferPos = -1;
    }

    public final int available() {
        return length - position;
    }

    /**
     * Returns the stream length.
     */
    @Override
    public final int getLength() {
        return length;
    }

    /**
     * Only the source is closed; the cached pages remain.
     */
    public final void close()
            throws IOException {
        source.close();
    }

    /**
     * readlimit is ignored; reset may go back to markPosition after any amount of reading.
     */
    public final void mark(int readlimit) {
        markPosition = position;
    }

    /**
     * position is incremented inside this method rather than in fillBuffer()
     *
     * @return new byte, or -1 if EOF reached
     */
    public final int read()
            throws IOException {
        if (position >= length)
            return -1;

        // True after a seek, a reset or when the current page is used up.
        if (bufferPos >= bufferLimit)
            fillBuffer();

        position++;
        return buffer[bufferPos++] & 0xff;
    }

    public final int read(byte[] buffer)
            throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int offset, int len)
            throws IOException {
        int avail = available();
        // Returns -1 at the end, and 0 when len is 0.
        if (avail <= 0) return (len == 0) ? 0 : -1;
        // E.g. with 10 bytes left a request for 100 returns 10.
        if (len > avail) len = avail;

        int cnt = len;
        while (cnt > 0 && (bufferPos < bufferLimit || fillBuffer())) {
            // Copies at most what remains in this page. E.g. bufferPos 4000, bufferLimit 4096 and
            // 200 wanted copy 96, then the next page is loaded for the other 104.
            int limit = Core.min(cnt, bufferLimit - bufferPos);

            System.arraycopy(this.buffer, bufferPos, buffer, offset, limit);

            bufferPos += limit;
            position += limit;

            cnt -= limit;
            offset += limit;
        }

        return len - cnt;
    }

    public final boolean readBoolean()
            throws IOException {
        int b = read();
        if (b == -1) throw new IOException("EOF");
        return (b != 0);
    }

    public final byte readByte()
            throws IOException {
        int a = read();
        if (a == -1) throw new IOException("EOF");
        return (byte) a;
    }

    public final char readChar()
            throws IOException {
        return (char) readUnsignedShort();
    }

    /**
     * One read call already spans pages, so a short count means the data ended.
     */
    public final void readFully(byte[] buffer)
            throws IOException {
        int len = read(buffer);
        if (len < buffer.length) {
            throw new IOException("EOF");
        }
    }

    public final void readFully(byte[] buffer, int offset, int len)
            throws IOException {
        int bytesRead = read(buffer, offset, len);
        if (bytesRead < len) {
            throw new IOException("EOF");
        }
    }

    /**
     * E.g. bytes 01 02 03 04 give 0x01020304.
     */
    public final int readInt()
            throws IOException {
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) |
                (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public final long readLong()
            throws IOException {
        return ((long) readUnsignedByte() << 56) | ((long) readUnsignedByte() << 48) |
                ((long) readUnsignedByte() << 40) | ((long) readUnsignedByte() << 32) |
                ((long) readUnsignedByte() << 24) | ((long) readUnsignedByte() << 16) |
                ((long) readUnsignedByte() << 8) | ((long) readUnsignedByte());
    }

    public final short readShort()
            throws IOException {
        return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    /**
     * Reads a two-byte big-endian length, then that many bytes, decoded with the standard "UTF-8"
     * charset.
     */
    public final String readUTF()
            throws IOException {
        int len = readUnsignedShort();
        byte[] buffer = new byte[len];
        readFully(buffer);
        return new String(buffer, 0, buffer.length, "UTF-8");
    }

    public final int readUnsignedByte()
            throws IOException {
        // Propagates the EOF IOException of readByte instead of returning -1.
        return 0xff & readByte();
    }

    public final int readUnsignedShort()
            throws IOException {
        return 0xffff & readShort();
    }

    public final void reset() {
        position = markPosition;
        // Invalidate the current page
        bufferLimit = -1;
        bufferPos = -1;
    }

    public final long skip(long n) {
        if (n > available())
            n = available();

        // Advancing bufferPos with position keeps the page in step; once bufferPos reaches
        // bufferLimit the next read refills from position.
        bufferPos += n;
        position += n;
        return n;
    }

    public final int skipBytes(int n) {
        // The int cast is exact, since skip never exceeds available().
        return (int) skip(n);
    }

    public final float readFloat()
            throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public final double readDouble()
            throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Each byte is one char. The line ends at '\n', '\r' or "\r\n"; null at the end of input.
     */
    public final String readLine()
            throws IOException {
        StringBuffer line = new StringBuffer();
        int c = read();
        // Only end of input at the start gives null; an empty line gives "".
        if (c == -1) return null;
        while (c != -1 && c != '\n') {
            if (c == '\r') {
                // A '\n' after the '\r' belongs to the same line end; any other byte is put back.
                int next = read();
                if (next != -1 && next != '\n') {
                    // The byte just read is in the current page, so stepping both counters back
                    // makes the next read return it again.
                    position--;
                    bufferPos--;
                }
                break;
            }
            // Bytes map to chars 0..255 without decoding.
            line.append((char) c);
            c = read();
        }
        return line.toString();
    }
}
