/*
 * Wraps a FileConnection2 as a seekable stream with its own byte counter, because the underlying
 * InputStream only moves forward. Each read, skip and seek advances position together with the
 * stream. available and getLength ask fileSize again on every call. After close, every method that
 * calls ensureOpen throws IOException.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Seekable stream over a file connection whose length comes from fileSize(). Backward seeks
 * rewind with reset() when mark is supported and reopen the stream otherwise.
 */
public final class ConnectionInputStream extends SearchableInputStream {

    public FileConnection2 connection;
    public InputStream stream;

    public boolean supportsMark;

    public int position;
    public int markPosition;

    public ConnectionInputStream(FileConnection2 connection) throws IOException {

        close();

        this.connection = connection;

        ensureNotClosed();

        int savedPosition = position;

        position = 0;

        stream = this.connection.openInputStream();

        supportsMark = stream.markSupported();

        // The read-ahead limit covers the whole file plus slack, so the mark at byte 0 stays valid
        // for later rewinds. Example: a 1000-byte file gives a limit of 1256.
        if(supportsMark) stream.mark(256 + available());

        seek(savedPosition);

        position = 0;
        markPosition = 0;
    }

    private void ensureNotClosed() throws IOException {
        if(connection == null) throw new IOException("Stream is closed");
    }

    private void ensureOpen() throws IOException {

        ensureNotClosed();

        if(stream == null) throw new IOException("Stream is paused");
    }

    public final int getPosition(){
        return position;
    }

    public final FileConnection2 getConnection(){
        return connection;
    }

    public final void seek(int newPosition) throws IOException {

        ensureOpen();

        if(newPosition == position) return;

        // Targets are clamped to the range 0 to the file length, so seeking past the end lands on
        // the end.
        if(newPosition < 0) newPosition = 0;
        else
        if(newPosition > getLength()) newPosition = getLength();

        // moving backwards needs a rewind to the start of the stream
        if(newPosition < position){

            // Both branches leave the stream at byte 0, so the skip that follows counts from the
            // start. Example: seeking from 500 to 100 rewinds and then skips 100.
            if(supportsMark) stream.reset();
            else {

                stream.close();
                stream = connection.openInputStream();
            }

            FileUtils.skipBytes(stream, newPosition);

        } else FileUtils.skipBytes(stream, newPosition - position);

        position = newPosition;
    }

    public final int available() throws IOException {
        ensureOpen();
        return (int)(connection.fileSize() - position);
    }

    public final int getLength() throws IOException {
        ensureOpen();
        return (int)connection.fileSize();
    }

    public final void close() throws IOException {

        if(stream != null){

            stream.close();
            stream = null;
        }

        // A null connection makes every later ensureNotClosed throw, even if the stream was
        // already null.
        connection = null;
    }

    public final void mark(int readAheadLimit){
        markPosition = position;
    }

    public final int read() throws IOException {

        ensureOpen();

        // At the end of the file this returns -1 without touching the stream or the position.
        if(available() <= 0) return -1;

        position++;

        return stream.read();
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {

        ensureOpen();

        int avail = available();

        if(avail <= 0) return -1;

        if(len > avail) len = avail;

        // All len bytes are waited for, as callers take a page or block to be filled.
        new DataInputStream(stream).readFully(b, off, len);

        // position may advance by the full len, because readFully either fills every requested
        // byte or throws.
        position += len;

        return len;
    }

    public final void reset() throws IOException {
        ensureOpen();
        // A rewind goes through seek, so any position can be reached whatever readAheadLimit mark
        // was given.
        seek(markPosition);
    }

    public final long skip(long n) throws IOException {

        ensureOpen();

        if(n > available()) n = available();

        FileUtils.skipBytes(stream, n);

        position = (int)(position + n);

        return n;
    }
}
