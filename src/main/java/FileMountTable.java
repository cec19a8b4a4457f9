import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * Maps archive files found inside file URLs to mounted storage providers, so
 * that e.g. file:///dir/a.zip/entry opens the entry inside a.zip.
 */
public final class FileMountTable {
    public static int ROOT_PREFIX_LENGTH = "file:///".length();

    /**
     * Keys are mount points that end with '/', such as "dir/a.zip/"; values are the
     * StorageProvider mounted there.
     */
    public static Hashtable mountedDirs = new Hashtable();
    /**
     * Integer count of opens per mount point, raised on every open through it and removed on
     * unmount.
     */
    public static Hashtable mountCounts = new Hashtable();

    /**
     * @throws IllegalArgumentException if url does not start with "file:///"
     */
    public static Connection open(String url, int mode) throws IOException {
        if (url.startsWith("file:///")) {
            String path = url.substring(ROOT_PREFIX_LENGTH);
            StorageProvider provider;
            int prefixIndex;
            String mountPoint;
            // A path ending in '/' may itself name an archive, so the whole path is scanned for a
            // dot.
            if (Cp1251Text.endsWithSlash(path)) {
                int i = -1 + path.length();
                // Look for an archive name, scanning the path from its end
                while ((i = path.lastIndexOf('.', i)) >= 0) {
                    // The path ends with '/', so a slash always follows the dot; the archive name
                    // runs from there up to that slash.
                    prefixIndex = path.indexOf('/', i);

                    mountPoint = path.substring(0, 1 + prefixIndex);

                    provider = (StorageProvider) mountedDirs.get(mountPoint);
                    if (provider != null) {
                        // Already mounted
                        Integer mCount = (Integer) mountCounts.get(mountPoint);
                        if (mCount == null)
                            mountCounts.put(mountPoint, new Integer(1));
                        else
                            mountCounts.put(mountPoint, new Integer(1 + mCount.intValue()));
                        // The in-archive path is whatever follows the mount point; for "a.zip/" it
                        // is the empty string, the archive root.
                        return provider.openConnection(path.substring(1 + prefixIndex), mode);
                    } else {
                        String extension = path.substring(i, prefixIndex);
                        if (FileUtils.isMountCandidate(extension)) {
                            provider = new ZipFileArchive();

                            try {
                                // The archive is mounted by its path without the trailing slash.
                                provider.mount(path.substring(0, prefixIndex), false);
                            } catch (IOException ioe) {
                                // Not mountable; try the previous path component
                                i = path.lastIndexOf('/', i - 1);
                                continue;
                            }

                            // Only providers that mounted are cached, so a failed archive is tried
                            // again on every later open.
                            mountedDirs.put(mountPoint, provider);

                            Integer mCount = (Integer) mountCounts.get(mountPoint);
                            if (mCount == null)
                                mountCounts.put(mountPoint, new Integer(1));
                            else
                                mountCounts.put(mountPoint, new Integer(1 + mCount.intValue()));
                            return provider.openConnection(path.substring(1 + prefixIndex), mode);
                        }
                        i = path.lastIndexOf('/', i - 1);
                    }
                }
            } else {
                // A path with no slash has an empty directory part and opens as a plain file.
                String dir = path.substring(0, Math.max(0, path.lastIndexOf('/')));
                int i = -1 + dir.length();

                // Look for an archive name in the directory part, scanning from its end
                while ((i = dir.lastIndexOf('.', i)) >= 0) {
                    prefixIndex = path.indexOf('/', i);

                    mountPoint = path.substring(0, 1 + prefixIndex);

                    provider = (StorageProvider) mountedDirs.get(mountPoint);
                    if (provider != null) {
                        // Already mounted
                        Integer mCount = (Integer) mountCounts.get(mountPoint);
                        if (mCount == null)
                            mountCounts.put(mountPoint, new Integer(1));
                        else
                            mountCounts.put(mountPoint, new Integer(1 + mCount.intValue()));
                        return provider.openConnection(path.substring(1 + prefixIndex), mode);
                    } else {
                        String extension = path.substring(i, prefixIndex);
                        if (FileUtils.isMountCandidate(extension)) {
                            // Try mount dir, since it looks like a valid zip file name.
                            provider = new ZipFileArchive();

                            try {
                                provider.mount(path.substring(0, prefixIndex), false);
                            } catch (IOException ioe) {
                                // Not mountable; try the previous path component
                                i = dir.lastIndexOf('/', i - 1);
                                continue;
                            }

                            mountedDirs.put(mountPoint, provider);

                            Integer mCount = (Integer) mountCounts.get(mountPoint);
                            if (mCount == null)
                                mountCounts.put(mountPoint, new Integer(1));
                            else
                                mountCounts.put(mountPoint, new Integer(1 + mCount.intValue()));
                            return provider.openConnection(path.substring(1 + prefixIndex), mode);
                        }
                        i = dir.lastIndexOf('/', i - 1);
                    }
                }
            }
            // No archive found: open as a plain file
            return FileManager.open(path, mode);
        } else
            throw new IllegalArgumentException("File URL expected");
    }

    /**
     * Unmounts each mount point and keeps going after failures. Each failure is gathered as
     * "mountPoint: exception", separated by "; ", and all of them are thrown together in a single
     * IOException at the end.
     */
    public static void closeAll() throws IOException {
        StringBuffer exceptions = new StringBuffer();
        for (Enumeration mounts = mountedDirs.keys(); mounts.hasMoreElements();) {
            String mountPoint = (String) mounts.nextElement();
            try {
                closeDirectory(mountPoint);
            } catch (Exception e) {
                if (exceptions.length() > 0)
                    exceptions.append("; ");
                exceptions.append(mountPoint);
                exceptions.append(": ");
                exceptions.append(e.toString());
            }
        }
        if (exceptions.length() > 0)
            throw new IOException(exceptions.toString());
    }

    public static void closeDirectory(String mountPoint) throws IOException {
        // A null or empty mount point does nothing, since every key would start with it.
        if (Cp1251Text.isEmpty(mountPoint)) return;

        // Check for mounted subfolders and unmount those first
        Vector children = new Vector();
        for (Enumeration enu = mountedDirs.keys(); enu.hasMoreElements();) {
            String key = (String) enu.nextElement();
            // Mount points end with '/', so a prefix match finds only archives nested inside this
            // one, e.g. "dir/a.zip/b.zip/" under "dir/a.zip/".
            if (key.startsWith(mountPoint) && !key.equals(mountPoint))
                children.addElement(key);
        }
        for (Enumeration enu = children.elements(); enu.hasMoreElements();) {
            String key = (String) enu.nextElement();
            // Recursion unmounts the deepest nested archives first.
            closeDirectory(key);
        }

        // Unmount requested folder
        StorageProvider dir = (StorageProvider) mountedDirs.get(mountPoint);
        if (dir != null) {
            // The provider is released before its entries are removed, and a mount point that is
            // not mounted is skipped quietly.
            dir.release();
            mountedDirs.remove(mountPoint);
            mountCounts.remove(mountPoint);
        }
    }

    /**
     * True when path is a mount point or lies inside one, e.g. "dir/a.zip/x" with "dir/a.zip/"
     * mounted.
     */
    public static boolean isMounted(String path) {
        if (mountedDirs.containsKey(path))
            return true;
        for (Enumeration mounts = mountedDirs.keys(); mounts.hasMoreElements();) {
            String mount = (String) mounts.nextElement();
            if (path.startsWith(mount))
                return true;
        }
        return false;
    }
}
