/*
 * Provides storage backed by an archive file. It keeps an entry table, which maps each full path
 * to its ArchiveItem, and a nested Hashtable tree of path segments, and it hands out ArchiveEntry
 * connections into them. Subclasses supply loadEntries, createItem, openStream, deleteItemData,
 * renameItemData and save. mount opens the file and a stream over it, and the table is loaded
 * lazily on first use. Edits go into per-item working copies made by copyItemData. release writes
 * each copy back through createItem and calls save when upToDate is false. Most public calls check
 * closed first, and write paths check writability through isReadOnly.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ArchiveContainer extends StorageProvider {
    /**
     * Set only by release; once it is true, checkOpen throws IllegalStateException.
     */
    public boolean closed;
    /**
     * Set by renames and by ArchiveEntry writes; release turns it into upToDate false so save()
     * runs.
     */
    public boolean modified;
    public FileConnection2 archiveFile;
    /**
     * Null until ensureLoaded calls loadEntries, and null again after release.
     */
    public Hashtable entries;
    /**
     * Each level is a Hashtable keyed by single path segments; directory segments keep their
     * trailing '/' and map to the Hashtable of the next level.
     */
    public Hashtable directoryTree;
    /**
     * False means release must call save().
     */
    public boolean upToDate;
    /**
     * Opened by mount; a length of 0 here is treated as a new, empty archive.
     */
    public SearchableInputStream sourceStream;
    /**
     * Static, so it is shared by every container; the value 1 makes copyItemData try an in-memory
     * copy first.
     */
    public static int bufferingMode;

    /**
     * mount already sets an empty table for a zero-length file, so loadEntries is skipped for it.
     */
    private void ensureLoaded() {
        if (entries == null)
            loadEntries();
    }

    /**
     * Counts the keys of the entry table, not of the tree.
     */
    public final int size() {
        checkOpen();
        ensureLoaded();
        return entries.size();
    }

    /**
     * Sums getOriginalSize() of the files under path_prefix and descends into keys ending in '/' only
     * when recursive. With "a/" holding "b/" and "x", only "a/x" counts unless recursive is set,
     * which also adds everything under "a/b/". This reads entries directly, so they must already
     * be loaded.
     */
    public final long sizeOf(String path_prefix, boolean recursive) {
        long size = 0L;
        // An empty prefix stays empty so listKeys returns the root level; otherwise a '/' is
        // ensured so child segments concatenate into full keys.
        if (!Cp1251Text.isEmpty(path_prefix))
            path_prefix = Cp1251Text.ensureTrailingSlash(path_prefix);
        Enumeration keys = listKeys(path_prefix);
        while (keys.hasMoreElements()) {
            String pathname = (String)keys.nextElement();
            if (Cp1251Text.endsWithSlash(pathname)) {
                if (recursive) {
                    // listKeys yields single segments, so the full path is rebuilt from the prefix
                    // before descending.
                    size += sizeOf(Cp1251Text.concat2(path_prefix, pathname), true);
                }
                continue;
            }
            ArchiveItem item = (ArchiveItem)entries.get(Cp1251Text.concat2(path_prefix, pathname));
            size += item.getOriginalSize();
        }
        return size;
    }

    /**
     * The entry resolves pathname against this container itself and keeps openMode; mode 1 lets
     * reads skip making a working copy.
     */
    @Override
    public final FileConnection2 openConnection(String pathname, int openMode) {
        checkOpen();
        ensureLoaded();
        return new ArchiveEntry(archiveFile, this, pathname, openMode);
    }

    /**
     * Reads an item's stored data from the archive. ArchiveEntry uses it when no working copy
     * exists, and copyItemData uses it to fill one.
     */
    public abstract InputStream openStream(ArchiveItem fileInfo) throws IOException;

    public final Enumeration enumerateEntries() {
        checkOpen();
        ensureLoaded();
        return entries.elements();
    }

    /**
     * Walks the tree one segment at a time. For "a/b" the key becomes "a/b/", "a/" selects the
     * first child table and "b/" the next, and that table's keys are returned. A missing segment
     * returns null; a null or empty key lists the root level.
     */
    public final Enumeration listKeys(String key) {
        Hashtable tree = directoryTree;
        if ((key != null) && (key.length() != 0)) {
            key = Cp1251Text.ensureTrailingSlash(key);
            int j;
            do {
                // j is the segment length including its '/'. ensureTrailingSlash guarantees a '/'
                // is found, so the loop ends once the key is consumed.
                j = 1 + key.indexOf('/');
                tree = (Hashtable)tree.get(key.substring(0, j));
                if (tree == null) {
                    return null;
                }
                key = key.substring(j);
            } while (key.length() != 0);
            return tree.keys();
        }
        return tree.keys();
    }

    /**
     * Called by release with the stream of a working copy; the result is put into entries and the
     * tree.
     */
    protected abstract ArchiveItem createItem(SearchableInputStream source, String filename, long timestamp, ProgressListener progressListener) throws IOException;

    /**
     * A path ending in '/' is answered from the tree with a fresh ArchiveItem that is not placed
     * in entries, and skips checkOpen and ensureLoaded. A file path is looked up in the table,
     * giving null when absent.
     */
    public final ArchiveItem findItem(String pathname) {
        if (Cp1251Text.endsWithSlash(pathname)) {
            if (listKeys(pathname) != null) {
                return new ArchiveItem(pathname);
            }
        } else {
            checkOpen();
            ensureLoaded();
            return (ArchiveItem)entries.get(pathname);
        }
        return null;
    }

    protected abstract void loadEntries();

    /**
     * Moves by delta each item stored strictly after offset: with offset 100 and delta -20, an
     * item at 150 moves to 130 while one at 100 stays.
     */
    public final void shiftOffsets(int offset, int delta) {
        Enumeration enumeration = enumerateEntries();
        while (enumeration.hasMoreElements()) {
            ArchiveItem item = (ArchiveItem)enumeration.nextElement();
            if (item.offset > offset) {
                item.offset = (delta + item.offset);
            }
        }
    }

    /**
     * Touches only the tree; entries is left as is.
     */
    public final void addToTree(String pathname) {
        PathTree.add(directoryTree, pathname);
    }

    /**
     * Swaps the prefix of every item whose name starts with oldname; oldname "a/" and newname "c/"
     * turn "a/x" into "c/x". The old node is then dropped from the tree.
     */
    public final void renameTree(String oldname, String newname) {
        checkWritable();
        ensureLoaded();
        Enumeration enumeration = entries.elements();
        int oldLength = oldname.length();
        while (enumeration.hasMoreElements()) {
            ArchiveItem item = (ArchiveItem)enumeration.nextElement();
            String name = item.getName();
            if (name.startsWith(oldname)) {
                renameItem(item, Cp1251Text.concat2(newname, name.substring(oldLength)));
            }
        }
        PathTree.remove(directoryTree, oldname);
    }

    /**
     * A zero-length file gets an empty table and upToDate false, so release saves it even without
     * edits; otherwise entries load lazily. The tree starts empty here.
     */
    @Override
    public final void mount(String filename, boolean autoCorrect) throws IOException {
        archiveFile = (FileConnection2)FileManager.openFile(null, Cp1251Text.stripLeadingSlash(filename));
        if (archiveFile.isDirectory())
            throw new IOException(Cp1251Text.concat3("Not a file: ", archiveFile.getPath(), archiveFile.getName()));
        if (!(archiveFile.exists())) {
            archiveFile.close();
            throw new IOException(Cp1251Text.concat3("File does not exist: ", archiveFile.getPath(), archiveFile.getName()));
        }
        sourceStream = new ConnectionInputStream(archiveFile);
        if (sourceStream.getLength() == 0) {
            entries = new Hashtable();
            upToDate = false;
        } else {
            upToDate = true;
        }
        directoryTree = new Hashtable();
    }

    /**
     * Called by removeItem only for unpinned items, with the table's instance for that name.
     */
    protected abstract void deleteItemData(ArchiveItem fileInfo) throws IOException;

    /**
     * Called by renameItem only for unpinned items. The item's own name change is left to it,
     * since renameItem calls setName only for pinned items.
     */
    protected abstract void renameItemData(ArchiveItem fileInfo, String newname);

    /**
     * A container without an archive file counts as read-only. An IOException from isWritable also
     * means read-only; other exceptions are rethrown unchanged.
     */
    public final boolean isReadOnly() {
        checkOpen();
        try {
            if (archiveFile == null)
                return true;
            if (archiveFile.isWritable())
                return false;
            return true;
        } catch (Exception e) {
            // isWritable() may throw an undeclared IOException
            if (e instanceof IOException)
                return true;
            throw sneakyThrow(e);
        }
    }

    /**
     * Works like listKeys but also accepts a file. "a/b" descends into "a/" and checks the next
     * level for key "b", while "a/" is true once that node is found. A missing directory on the
     * way gives false.
     */
    public final boolean hasPath(String pathname) {
        Hashtable tree = directoryTree;
        while (true) {
            int j = 1 + pathname.indexOf('/');
            // With no '/' left, the remainder is the last segment and is looked up as a plain key.
            if (j <= 0) {
                return tree.containsKey(pathname);
            }
            tree = (Hashtable)tree.get(pathname.substring(0, j));
            if (tree == null)
                break;
            pathname = pathname.substring(j);
            if (pathname.length() != 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * A directory that still has children is refused with false. Otherwise the item is dropped
     * from both the table and the tree when either one knows it. Pinned items, which ArchiveEntry
     * makes for names findItem did not know, skip deleteItemData and leave upToDate unchanged.
     */
    public final boolean removeItem(ArchiveItem item) throws IOException {
        if (item != null) {
            checkWritable();
            ensureLoaded();
            if (Cp1251Text.endsWithSlash(item.getName())) {
                Enumeration children = listKeys(item.getName());
                if ((children != null) && (children.hasMoreElements())) {
                    return false;
                }
            }
            // A folder made by mkdir() or implied by its files' paths is only in the tree.
            if (entries.containsKey(item.getName()) || hasPath(item.getName())) {
                if (!(item.pinned)) {
                    // A directory's item from findItem is a fresh one; the table holds its entry, if
                    // it has one.
                    deleteItemData((ArchiveItem)entries.get(item.getName()));
                    upToDate = false;
                }
                entries.remove(item.getName());
                PathTree.remove(directoryTree, item.getName());
                return true;
            }
        }
        return false;
    }

    /**
     * Rekeys item under newname in the table and the tree and marks the container modified; it
     * always returns true. Only unpinned items pass the write check and go through renameItemData.
     */
    public final boolean renameItem(ArchiveItem item, String newname) {
        String name = item.getName();
        if (!(item.pinned)) {
            checkWritable();
            ensureLoaded();
            renameItemData(item, newname);
            upToDate = false;
        } else {
            item.setName(newname);
        }
        modified = true;
        Hashtable tree = directoryTree;
        PathTree.remove(tree, name);
        PathTree.add(tree, newname);
        // The old key is removed before the new one is put, so renaming to the same name keeps the
        // item.
        entries.remove(name);
        entries.put(newname, item);

        return true;
    }

    /**
     * Writes the archive back; release calls it whenever upToDate is false after modified is
     * folded in.
     */
    public abstract void save() throws IOException;

    /**
     * Gives item a working copy in item.connection, filled from openStream, unless it already has
     * one or progress was cancelled. An item not yet in the table is added first, which needs
     * write access. Pinned items get an empty copy, since they have nothing stored to copy.
     */
    public final void copyItemData(ArchiveItem item) throws IOException {
        ensureLoaded();
        if (!(entries.containsKey(item.getName()))) {
            checkWritable();
            entries.put(item.getName(), item);
        }
        ProgressListener progress = ProgressState.listener;
        if ((item.connection == null) && ((progress == null) || (!(progress.isCancelled())))) {
            // Mode 1 tries an in-memory copy sized from getOriginalSize() (-1 for pinned items). Any
            // Throwable, including running out of memory, falls back to a temp file created from
            // archiveFile's path.
            if (bufferingMode == 1) {
                try {
                    item.connection = new MemoryFileConnection(archiveFile.getPath(), ((item.pinned) ? -1 : item.getOriginalSize()), 4096);
                } catch (Throwable throwable) {
                }
            }
            if (item.connection == null) {
                item.connection = ((FileConnection2) FileManager.openFile(null, FileManager.createTempFile(archiveFile.getPath(), false)));
                // The new file is created before its output stream is opened below.
                item.connection.create();
            }
            if (item.pinned) {
                return;
            }
            if (progress != null) {
                progress.setStatus(Core.getText(854), item.getName());
                progress.refresh();
            }
            byte[] buf = new byte[65536];
            InputStream inputStream = openStream(item);
            OutputStream outputStream = item.connection.openOutputStream();

            if (progress != null) {
                // available() only estimates the total. Once the copied count passes it, the total
                // becomes -1: an estimate of 0 for a 5000-byte item switches to -1 on the first
                // chunk.
                progress.setTotal(inputStream.available());
                progress.refresh();
            }
            int total = 0;
            int n;
            // Copying stops at the first read that returns 0 or -1.
            while ((n = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, n);
                total += n;
                if (progress != null) {
                    if (progress.getTotal() < total) {
                        progress.setTotal(-1);
                    }
                    progress.setProgress(total);
                    progress.refresh();
                }
            }
            outputStream.close();
            inputStream.close();
        }
    }

    protected final void checkOpen() {
        if (closed)
            throw new IllegalStateException("Container is closed");
    }

    /**
     * sneakyThrow lets callers without a throws clause surface the IOException.
     */
    protected final void checkWritable() {
        if (isReadOnly()) {
            throw sneakyThrow(new IOException("Container is read only"));
        }
    }

    @Override
    public final void release() throws IOException {
        // Each item with a working copy is removed and re-created from that copy, stamped with the
        // current time. On cancel it is not re-added. Either way its temp file is deleted.
        // Entries never read have no working copies.
        Enumeration enumeration = (entries == null) ? new Hashtable().elements() : entries.elements();
        while (enumeration.hasMoreElements()) {
            ArchiveItem fileInfo = (ArchiveItem)enumeration.nextElement();
            if (fileInfo.connection == null) {
                continue;
            }
            checkWritable();
            ensureLoaded();
            ProgressListener progress = ProgressState.listener;

            // Removing first clears the key, so findItem below returns null and the item is
            // rebuilt from its copy.
            removeItem(fileInfo);
            SearchableInputStream inputStream = new ConnectionInputStream(fileInfo.connection);
            String key = fileInfo.getName();
            if ((progress != null) && (progress.isCancelled())) {
                inputStream.close();
            } else {
                checkWritable();
                ensureLoaded();
                if (findItem(key) == null) {
                    if (progress != null) {
                        progress.setStatus(Core.getText(853), key);
                        progress.setProgress(0L);
                        progress.setTotal(inputStream.getLength());
                        progress.refresh();
                    }
                    // no timestamp given: use the current time
                    long timestamp = -1L;
                    if (timestamp < 0L) {
                        timestamp = System.currentTimeMillis();
                    }

                    entries.put(key, createItem(inputStream, key, timestamp, progress));
                    addToTree(key);
                    upToDate = false;
                }
            }
            FileManager.removeTempFile(Cp1251Text.concat2(fileInfo.connection.getPath(), fileInfo.connection.getName()));
            fileInfo.connection.delete();
            fileInfo.connection.close();
        }
        // Folding modified into upToDate makes a rename or write alone trigger save().
        if (modified)
            upToDate = false;
        if (!upToDate)
            save();
        MainCanvas.instance.refresh();
        // From here on checkOpen throws; the table and tree are dropped, and the stream and file
        // are closed.
        closed = true;
        entries = null;
        directoryTree = null;

        if (sourceStream != null) {
            sourceStream.close();
            sourceStream = null;
        }
        if (archiveFile != null) {
            archiveFile.close();
            archiveFile = null;
        }
    }

    /**
     * Throws a checked exception from a method that does not declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
