/*
 * Gives a seekable input stream over a byte array held wholly in memory. The array is filled
 * either by draining another stream or by wrapping a given array. position and markPosition move
 * within the array's length, and reads past the end return -1.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MemoryStream extends SearchableInputStream {
    public int position;
    public InputStream source = null;
    public byte[] buffer = null;
    public int count;
    public int markPosition;

    /**
     * Copies source_ to its end in 8 KB chunks. An OutOfMemoryError while copying becomes an
     * IOException, so callers can catch it as an ordinary I/O failure.
     */
    public MemoryStream(InputStream source_, boolean optimalBufferSize, boolean preAlloc) throws IOException {
        ByteArrayOutputStream buffer_ = new ByteArrayOutputStream();
        byte[] copyBuffer = new byte[8192];
        try {
            int n;
            while ((n = source_.read(copyBuffer)) > 0) {
                buffer_.write(copyBuffer, 0, n);
            }
            System.gc();
            buffer = buffer_.toByteArray();
            count = buffer.length;
            buffer_.close();
        } catch (OutOfMemoryError ex) { // not enough heap space
            buffer_.close();
            throw new IOException("Consider this as \"OutOfMemoryError\"");
        }
        position = 0;
        markPosition = 0;
    }

    /**
     * Wraps chunk without copying it, so later changes to the array show through reads.
     */
    public MemoryStream(byte[] chunk) {
        source = null;
        buffer = chunk;
        position = 0;
        count = buffer.length;
        markPosition = 0;
    }

    private void fillUpTo(int i) throws IOException {
        if (source != null) {
            while (count <= i) {
                buffer[count++] = (byte) source.read();
            }
        }
    }

    @Override
    public final int getPosition() {
        return position;
    }

    @Override
    public final void seek(int newPos) {
        if (newPos != position) {
            if (newPos < 0) {
                position = 0;
            }
            else if (newPos > buffer.length) {
                position = buffer.length;
            }
            else {
                position = newPos;
            }
        }
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    @Override
    public final int available() {
        return buffer.length - position;
    }

    @Override
    public final int getLength() {
        return buffer.length;
    }

    @Override
    public final void close() throws IOException {
        if (source != null) {
            source.close();
            source = null;
        }
        buffer = null;
        System.gc();
    }

    @Override
    public final void mark(int readLimit) {
        markPosition = position;
    }

    @Override
    public final int read() throws IOException {
        if (position < buffer.length) {
            fillUpTo(position);
            return buffer[position++] & 0xff;
        }
        else {
            return -1; // end of stream
        }
    }

    @Override
    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int waiting = available();
        if (waiting > 0) {
            if (len > waiting) {
                len = waiting;
            }
            fillUpTo(position + len - 1);
            System.arraycopy(buffer, position, b, off, len);
            position = position + len;
            return len;
        }
        else {
            return -1; // end of stream
        }
    }

    @Override
    public final void reset() {
        position = markPosition;
    }

    @Override
    public final long skip(long n) {
        if (n > available()) {
            n = available();
        }
        position += n;
        return n;
    }
}
