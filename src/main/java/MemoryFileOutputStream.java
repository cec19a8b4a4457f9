/*
 * Writes into a MemoryFileConnection's array at its own position, growing the array as needed.
 * When growth fails, ensureCapacity throws RuntimeException; the write loop catches it and calls
 * switchToDelegate. That method copies the valid bytes into a temporary file, drops the array and
 * opens file output at the current position. The loop then ends because delegateOutput is set, and
 * the write goes to the file. The owner's size changes only on in-memory writes that pass the old
 * end.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class MemoryFileOutputStream extends OutputStream {

    public final MemoryFileConnection owner;

    public int position;

    public MemoryFileOutputStream(MemoryFileConnection owner) throws IOException {
        this(owner, 0);
    }

    public MemoryFileOutputStream(MemoryFileConnection owner, int start) throws IOException {

        this.owner = owner;

        // A stream created after the switch writes straight to the temporary file, starting at
        // start.
        if(owner.buffer == null && owner.delegateOutput == null){
            owner.delegateOutput = owner.delegate.openOutputStreamAt(start);
        }

        position = start;
    }

    // moves the buffered data into a temporary file and continues writing there
    private void switchToDelegate() throws IOException {

        if(owner.delegate == null){

            // The temporary file is created only on the first switch; later switches reuse it and
            // just reopen output at position.
            owner.delegate = (FileConnection2)FileManager.openFile(null, FileManager.createTempFile(owner.name, false));
            owner.delegate.create();

            OutputStream out_s = owner.delegate.openOutputStream();

            try {
                out_s.write(owner.buffer, 0, owner.size);
            } finally {
                out_s.close();
            }

            // A null array tells the input stream and later output streams that the data now lives
            // in the file.
            owner.buffer = null;
            System.gc();
        }

        owner.delegateOutput = owner.delegate.openOutputStreamAt(position);
    }

    private void ensureCapacity(int free) {

        if((position + free) > owner.buffer.length){

            int oldBuffLen = owner.buffer.length;

            int increment;

            // Example: a 32-byte buffer with increment 0 grows to 64. A request that needs
            // position plus free equal to 100 grows it to 100 instead.
            if(owner.growthIncrement > 0) increment = owner.growthIncrement;
            else                          increment = owner.buffer.length;

            int newBuffLen = oldBuffLen + increment;

            if((position + free) > newBuffLen) newBuffLen = (position + free);

            try {

                byte[] newBuff = new byte[newBuffLen];

                System.arraycopy(owner.buffer, 0, newBuff, 0, position);

                owner.buffer = newBuff;

            } catch(OutOfMemoryError e){

                throw new RuntimeException(new StringBuffer().append("Failed to expand buffer from ").append(owner.buffer.length).append(" to ").append(newBuffLen).toString());
            }
        }
    }

    public final void close() throws IOException {

        if(owner.delegateOutput != null){

            owner.delegateOutput.close();
            // Clearing the shared file stream makes the next output stream open its own stream at
            // its start offset.
            owner.delegateOutput = null;
        }

        owner.outputStream = null;
    }

    public final void flush() throws IOException {

        if(owner.delegateOutput != null) owner.delegateOutput.flush();
    }

    public final void write(int b) throws IOException {

        // This runs at most twice: after the catch, switchToDelegate sets delegateOutput, or its
        // IOException ends the write.
        while(owner.delegateOutput == null){

            try {

                ensureCapacity(1);

                owner.buffer[position++] = (byte)b;
                // Overwriting inside existing data leaves size unchanged; only writing past the
                // end extends it.
                if(position > owner.size) owner.size = position;

                return;

            } catch(RuntimeException e){

                switchToDelegate();
            }
        }

        owner.delegateOutput.write(b);
    }

    public final void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public final void write(byte[] b, int off, int len) throws IOException {

        while(owner.delegateOutput == null){

            try {

                ensureCapacity(len);

                System.arraycopy(b, off, owner.buffer, position, len);

                position += len;
                if(position > owner.size) owner.size = position;

                return;

            } catch(RuntimeException e){

                switchToDelegate();
            }
        }

        owner.delegateOutput.write(b, off, len);
    }
}
