/*
 * Reads a MemoryFileConnection's array from its own position. Once the owner's buffer is null,
 * each call first opens a stream on the temporary file, stores it in owner.delegateInput and
 * forwards to it. position and markPosition are used only while the data is in memory. Marks and
 * resets after the switch are left to the file stream.
 */
import java.io.IOException;
import java.io.InputStream;

public final class MemoryFileInputStream extends InputStream {

    public final MemoryFileConnection owner;

    public int position;
    public int markPosition;

    public MemoryFileInputStream(MemoryFileConnection owner) throws IOException {

        this.owner = owner;

        position = 0;
        markPosition = 0;

        openDelegate();
    }

    // once the data lives in the temporary file, reads go to a stream on that file
    private void openDelegate() throws IOException {

        // The file stream is opened only once and skipped to where in-memory reading stopped.
        // Example: after reading 40 bytes from memory, it skips 40.
        if(owner.buffer == null && owner.delegateInput == null){

            owner.delegateInput = owner.delegate.openInputStream();
            owner.delegateInput.skip(position);
        }
    }

    public final int available() throws IOException {
        openDelegate();
        if(owner.delegateInput != null) return owner.delegateInput.available();
        // Because this uses the owner's current size, bytes written after the stream was opened
        // are still readable.
        return owner.size - position;
    }

    public final void close() throws IOException {

        if(owner.delegateInput != null){

            owner.delegateInput.close();
            owner.delegateInput = null;
        }

        // Clearing the cached field makes the next openInputStream create a fresh stream that
        // starts at byte 0.
        owner.inputStream = null;
    }

    public final void mark(int readAheadLimit){

        try {

            openDelegate();
            if(owner.delegateInput != null) owner.delegateInput.mark(readAheadLimit);
            else markPosition = position;

        } catch(IOException e){}
    }

    public final boolean markSupported(){

        try {

            openDelegate();
            // In memory, a mark is just a saved index, so marks are always supported.
            if(owner.delegateInput == null) return true;
            return owner.delegateInput.markSupported();

        } catch(IOException e){}

        return false;
    }

    public final int read() throws IOException {

        openDelegate();
        if(owner.delegateInput != null) return owner.delegateInput.read();
        
        if(position >= owner.size) return -1;

        // Masking returns the byte as 0 to 255, so a stored -1 is not mistaken for end of stream.
        return (owner.buffer[position++] & 0xFF);
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {

        openDelegate();
        if(owner.delegateInput != null) return owner.delegateInput.read(b, off, len);
        
        int avail = available();

        if(avail <= 0) return -1;

        if(len > avail) len = avail;

        System.arraycopy(owner.buffer, position, b, off, len);

        position += len;

        return len;
    }

    public final void reset() throws IOException {

        openDelegate();

        if(owner.delegateInput != null) owner.delegateInput.reset();
        else                            position = markPosition;
    }

    public final long skip(long n) throws IOException {

        openDelegate();
        if(owner.delegateInput != null) return owner.delegateInput.skip(n);

        if(n > available()) n = available();

        position = (int)(position + n);

        return n;
    }
}
