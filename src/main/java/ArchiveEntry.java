/*
 * Presents one path inside an ArchiveContainer as a FileConnection2. The constructor splits the
 * path into dirPath and name and binds an ArchiveItem. When the container has none, it makes a
 * pinned placeholder, so new files and folders can be created through the same object. Reads use
 * the item's working copy or the container's openStream. Each write first calls copyItemData so
 * changes land in the working copy, and sets container.modified so release saves. Presence is
 * decided by the container's tree, and checked exceptions are rethrown unchecked.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class ArchiveEntry implements FileConnection2 {
    /**
     * True when name is empty, as for the archive root, or ends in '/'.
     */
    public boolean directory;
    public int openMode;
    /**
     * The archive's own file connection, used for paths, space figures and fallback timestamps.
     */
    public FileConnection2 parent;
    /**
     * The archive's full path plus "/", used as the prefix of getPath and getURL.
     */
    public String parentPath;
    public String name;
    public ArchiveContainer container;
    public ArchiveItem item;
    /**
     * Everything up to and including the last '/' before name; it is empty at the top level.
     */
    public String dirPath;

    /**
     * Creates a new instance of ArchiveEntry
     */
    public ArchiveEntry(FileConnection2 parent_, ArchiveContainer container_, String name_, int openMode_) {
        parent = parent_;
        container = container_;
        openMode = openMode_;
        parentPath = Cp1251Text.concat3(parent.getPath(), parent.getName(), "/");

        // Searching from length-2 skips a trailing '/', so "a/b/" splits into "a/" and "b/", "a/x"
        // into "a/" and "x", and "x" into "" and "x".
        int j = 1 + name_.lastIndexOf('/', -2 + name_.length());
        dirPath = name_.substring(0, j);
        name = name_.substring(j);
        item = container.findItem(name_);
        // An unknown path gets a pinned placeholder named dirPath+name, which create or mkdir can
        // later make real.
        if (item == null) {
            item = new ArchiveItem(Cp1251Text.concat2(dirPath, name));
            item.pinned = true;
        }
        directory = ((name.length() == 0) || (Cp1251Text.endsWithSlash(name)));
    }

    @Override
    public long availableSize() {
        return parent.availableSize();
    }

    @Override
    public long directorySize(boolean includingSubDirs) {
        try {
            if (!(directory)) {
                throw new IOException("Entry is a file");
            }
            return container.sizeOf(Cp1251Text.concat2(dirPath, name), includingSubDirs);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    @Override
    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    @Override
    public InputStream openInputStream() {
        try {
            if ((!(isHidden())) || (directory)) {
                throw new IOException("Entry does not exist or is a directory");
            }
            if (openMode != 1) {
                container.copyItemData(item);
            }
            if (item.connection != null) {
                return item.connection.openInputStream();
            }
            return container.openStream(item);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public OutputStream openOutputStream() {
        try {
            if ((!(isHidden())) || (directory)) {
                throw new IOException("Entry does not exist or is a directory");
            }
            container.modified = true;
            container.copyItemData(item);
            return item.connection.openOutputStream();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public OutputStream openOutputStreamAt(long offset) {
        try {
            if ((!(isHidden())) || (directory)) {
                throw new IOException("Entry does not exist or is a directory");
            }
            container.modified = true;
            container.copyItemData(item);
            return item.connection.openOutputStreamAt(offset);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Enumeration list() {
        try {
            if ((!(isHidden())) || (!(directory))) {
                throw new IOException("Entry does not exist or is a file");
            }
            return container.listKeys(Cp1251Text.concat2(dirPath, name));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Enumeration listFiltered(String pattern, boolean includeHidden) {
        Enumeration enumeration = list();
        Vector vector = new Vector();
        while (enumeration.hasMoreElements()) {
            vector.addElement((String)enumeration.nextElement());
        }
        return vector.elements();
    }

    @Override
    public void create() {
        try {
            if ((isHidden()) || (directory)) {
                throw new IOException("Entry already exists or is a directory");
            }
            container.modified = true;
            container.copyItemData(item);
            container.addToTree(item.getName());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void truncate(long byteOffset) {
        try {
            if ((!(isHidden())) || (directory)) {
                throw new IOException("Entry does not exist or is a directory");
            }
            container.modified = true;
            container.copyItemData(item);
            item.connection.truncate(byteOffset);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setHidden(boolean hidden) {
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean rename(String newname) {
        if (directory) {
            container.renameTree(item.getName(), Cp1251Text.ensureTrailingSlash(Cp1251Text.concat2(dirPath, newname)));
        } else {
            container.renameItem(item, Cp1251Text.concat2(dirPath, newname));
        }
        return true;
    }

    @Override
    public long fileSize() {
        try {
            if (!(directory)) {
                if (item.connection != null) {
                    return item.connection.fileSize();
                }
                // With a negative getOriginalSize() the length comes from a fresh working copy.
                // Otherwise getOriginalSize() itself is returned.
                if (item.getOriginalSize() < 0) {
                    container.copyItemData(item);
                    return item.connection.fileSize();
                }
                return item.getOriginalSize();
            }
            throw new IOException("Entry is a directory");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getPath() {
        return Cp1251Text.concat2(parentPath, dirPath);
    }

    @Override
    public void delete() {
        try {
            if (!isHidden()) {
                throw new IOException("Entry does not exist");
            }
            if ((directory) && (container.listKeys(Cp1251Text.concat2(dirPath, name)).hasMoreElements())) {
                throw new IOException("Directory is not empty");
            }

            if (item.connection != null) {
                FileManager.removeTempFile(Cp1251Text.concat2(item.connection.getPath(), item.connection.getName()));
                item.connection.delete();
                item.connection.close();
            }
            container.modified = true;
            // removeItem() returns false for items in neither the entry table nor the tree.
            if (!(container.removeItem(item)))
                throw new IOException("Entry not deleted or not found");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setReadable(boolean readable) {
    }

    @Override
    public boolean isWritable() {
        if (!(container.isReadOnly()))
            return true;
        return false;
    }

    /**
     * Returns the item's size field, which is -1 until set; directories throw.
     */
    public long getStoredSize() {
        try {
            if (!(directory)) {
                return item.getSize();
            }
            throw new IOException("Entry is a directory");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getURL() {
        return Cp1251Text.concat4("file://", parentPath, dirPath, name);
    }

    @Override
    public void mkdir() {
        try {
            if ((!(isHidden())) && (directory)) {
                container.modified = true;
                container.addToTree(item.getName());
                return;
            }
            throw new IOException("Entry already exists or is a file");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setWritable(boolean writable) {
    }

    @Override
    public boolean isHidden() {
        if ((!(item.getName().length() > 0)) || (container.hasPath(item.getName())))
            return true;
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public long lastModified() {
        long timestamp = item.getTimestamp();
        if (timestamp >= 0L) {
            return timestamp;
        }
        return parent.lastModified();
    }

    @Override
    public boolean exists() {
        // isHidden() is this class's presence test.
        return isHidden();
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public long totalSize() {
        return parent.totalSize();
    }

    /**
     * Throws a checked exception from a method that does not declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
