import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * File connection operations shared by all platform implementations.
 */
public interface FileConnection2 extends Connection {
    public long fileSize();

    public long directorySize(boolean includingSubDirs);

    public DataInputStream openDataInputStream();

    public DataOutputStream openDataOutputStream();

    public InputStream openInputStream();

    public OutputStream openOutputStream();

    /**
     * FileTransfer writes at arbitrary byte offsets through this, including at the current end of
     * the file.
     */
    public OutputStream openOutputStreamAt(long offset);

    public String getName();

    public Enumeration list2();

    public Enumeration listFiltered(String pattern, boolean includeHidden);

    public void create();

    /**
     * FileTransfer sets the final length with this after moving the tail of a file forward.
     */
    public void truncate(long byteOffset);

    public void setReadable(boolean b);

    public boolean isReadable();

    public boolean contains(String pathU);

    public long lastModified();

    public String getPath2();

    public void delete();

    public void setWritable(boolean b);

    public boolean isWritable();

    /**
     * FileTransfer.reopen opens the file by this name when the handle cannot be reused.
     */
    public String getBackupName();

    public void mkdir();

    public void setHidden(boolean b);

    public boolean isHidden();

    public void close();

    public long availableSize();

    public boolean isDirectory();

    public long usedSize();

    public boolean exists();
}
