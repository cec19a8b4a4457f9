/*
 * Declares the file operations that FileManager.open returns after FileSystemFactory wraps a
 * Connector connection in the implementation for the current file API code. FileTransfer uses them
 * to rewrite files: it writes at offsets with openOutputStreamAt, shortens with truncate, deletes
 * and renames, and reopens through getURL.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * File connection operations shared by all platform implementations.
 */
public interface FileConnection2 extends Connection {
    public long availableSize();

    public long directorySize(boolean includingSubDirs) throws IOException;

    public DataInputStream openDataInputStream() throws IOException;

    public DataOutputStream openDataOutputStream() throws IOException;

    public InputStream openInputStream() throws IOException;

    public OutputStream openOutputStream() throws IOException;

    /**
     * FileTransfer opens the stream at the current file size to pad the file, then at later
     * offsets to write moved blocks and new data.
     */
    public OutputStream openOutputStreamAt(long offset) throws IOException;

    public String getName();

    public Enumeration list() throws IOException;

    public Enumeration listFiltered(String pattern, boolean includeHidden) throws IOException;

    public void create() throws IOException;

    /**
     * FileTransfer.reopen calls truncate(fileSize()) to test whether the handle still works; any
     * exception makes it reopen the file.
     */
    public void truncate(long byteOffset) throws IOException;

    public void setHidden(boolean b) throws IOException;

    public boolean isReadable();

    /**
     * When this returns false, FileTransfer.writeEntries moves the temp file with
     * FileUtils.moveFile instead.
     */
    public boolean rename(String newName) throws IOException;

    public long fileSize() throws IOException;

    public String getPath();

    public void delete() throws IOException;

    public void setReadable(boolean b) throws IOException;

    public boolean isWritable();

    /**
     * FileTransfer.reopen opens the file by this URL when the handle cannot be reused.
     */
    public String getURL();

    public void mkdir() throws IOException;

    public void setWritable(boolean b) throws IOException;

    public boolean isHidden();

    public void close() throws IOException;

    public long lastModified();

    public boolean isDirectory();

    public long totalSize();

    public boolean exists();
}
