/*
 * Keeps a file's bytes in a growable array, where size counts the valid bytes and buffer.length is
 * the capacity. When the output stream can no longer grow the array, the data moves into a
 * temporary file held in delegate and buffer becomes null. From then on, size queries and truncate
 * go to that file. The input and output streams are cached here and read or change these public
 * fields directly. Listing, renaming and mkdir throw IOException, and several other queries return
 * fixed values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public final class MemoryFileConnection implements FileConnection2 {

    public String name;

    public byte[] buffer;
    public int size;

    /**
     * When positive, this is the number of bytes added on growth and kept as slack on shrink.
     * Otherwise growth doubles the buffer and a shrink keeps twice the used size.
     */
    public int growthIncrement;

    public InputStream inputStream;
    public OutputStream outputStream;

    // temporary file that takes over once the memory buffer can no longer grow
    public FileConnection2 delegate;
    
    public InputStream delegateInput;
    public OutputStream delegateOutput;

    public MemoryFileConnection(String name, int initialSize, int growthIncrement) {

        super();

        this.name = name;

        // Buffers are never smaller than 32 bytes, including after a shrink in truncate.
        if(initialSize < 32) initialSize = 32;

        buffer = new byte[initialSize];

        this.growthIncrement = growthIncrement;
        size = 0;
    }

    private void ensureOpen() throws IOException {
        // The connection counts as closed only when both the array and the temporary file are
        // gone, which close arranges.
        if(buffer == null && delegate == null) throw new IOException("Connection is closed");
    }

    public final long availableSize() {
        if(delegate != null) return delegate.availableSize();
        // In memory, the free heap stands in for available space.
        return Runtime.getRuntime().freeMemory();
    }

    public final long directorySize(boolean includeSubdirs) throws IOException {
        throw new IOException();
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public final InputStream openInputStream() throws IOException {
        ensureOpen();
        // Repeated calls return the same stream until that stream's close clears the field, so
        // callers share one read position.
        if(inputStream == null) inputStream = new MemoryFileInputStream(this);
        return inputStream;
    }

    public final OutputStream openOutputStream() throws IOException {
        ensureOpen();
        if(outputStream == null) outputStream = new MemoryFileOutputStream(this);
        return outputStream;
    }

    public final OutputStream openOutputStreamAt(long pos) throws IOException {
        ensureOpen();
        // pos takes effect only when a new stream is created; an existing output stream is
        // returned at its current position.
        if(outputStream == null) outputStream = new MemoryFileOutputStream(this, (int)pos);
        return outputStream;
    }

    public final String getName(){
        return null;
    }

    public final Enumeration list() throws IOException {
        throw new IOException();
    }

    public final Enumeration listFiltered(String searchPattern, boolean includeHiddenFiles) throws IOException {
        throw new IOException();
    }

    public final void create() throws IOException {}

    public final void truncate(long byteOffset) throws IOException {

        if(delegate != null){

            delegate.truncate(byteOffset);
            return;
        }

        size = (int)byteOffset;

        int threshold;

        // Example: a 1000-byte buffer with increment 100 gives a threshold of 800; with increment
        // 0 it gives 250.
        if(growthIncrement > 0) threshold = buffer.length - (growthIncrement << 1);
        else                    threshold = buffer.length >> 2;

        // shrink the buffer when much of it is no longer used
        if(size < threshold){

            int increment;

            if(growthIncrement > 0) increment = growthIncrement;
            else                    increment = size;

            // Example: size 100 with increment 0 gives a new length of 200; with increment 50 it
            // gives 150, and never less than 32.
            int newBuffLen = size + increment;

            if(newBuffLen < 32) newBuffLen = 32;

            try {

                byte[] newBuff = new byte[newBuffLen];

                // Only the first size bytes are copied, because truncation has already dropped the
                // rest. If allocation fails, the larger old buffer is simply kept.
                System.arraycopy(buffer, 0, newBuff, 0, size);

                buffer = newBuff;

            } catch(OutOfMemoryError e){}
        }
    }

    public final void setHidden(boolean hidden) throws IOException {}

    public final boolean isReadable(){
        return true;
    }

    public final boolean rename(String newName) throws IOException {
        throw new IOException();
    }

    public final long fileSize() throws IOException {
        if(delegate != null) return delegate.fileSize();
        return (long)size;
    }

    public final String getPath(){
        return null;
    }

    public final void delete() throws IOException {}

    public final void setReadable(boolean readable) throws IOException {}

    public final boolean isWritable(){
        return true;
    }

    public final String getURL(){
        return null;
    }

    public final void mkdir() throws IOException {
        throw new IOException();
    }

    public final void setWritable(boolean writable) throws IOException {}

    public final boolean isHidden(){
        return true;
    }

    public final void close() throws IOException {

        if(inputStream != null) inputStream.close();
        if(outputStream != null) outputStream.close();

        if(delegate != null){

        	// The temporary file is removed from FileManager's records under its path plus name,
        	// then deleted and closed.
        	FileManager.removeTempFile(delegate.getPath() + delegate.getName());

            delegate.delete();
            delegate.close();

            delegate = null;
        }

        // Clearing the array as well as delegate puts the connection into the closed state that
        // ensureOpen checks.
        buffer = null;

        System.gc();
    }

    public final long lastModified(){
        return System.currentTimeMillis();
    }

    public final boolean isDirectory(){
        return false;
    }

    public final long totalSize() {
        if(delegate != null) return delegate.totalSize();
        return Runtime.getRuntime().totalMemory();
    }

    public final boolean exists(){
        return false;
    }
}
