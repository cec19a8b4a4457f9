import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Opens file connections through the platform-specific factory and keeps
 * track of temporary files.
 */
public final class FileManager {
    /**
     * Factory responsible for exposing different implementations
     */
    public static FileSystemFactory factory;

    public static FileConnection2 open(String url, int mode) throws IOException {
        if (!url.startsWith("file:///"))
            url = Cp1251Text.concat2("file:///", url);
        if (Core.fileApi == 3 && Core.useCp1251Paths)
            url = Cp1251Text.recodeToCp1251(url);
        return factory.wrap(Connector.open(url, mode));
    }

    /**
     * Used as a set: each temp name is stored as both key and value.
     */
    public static Hashtable tempFiles = new Hashtable();

    public static String createTempName() {
        // The name holds the current time in milliseconds as uppercase hex, e.g. 255 gives
        // "~FF.tmp". Two calls in the same millisecond give the same name.
        return Cp1251Text.concat3("~", Long.toString(System.currentTimeMillis(), 16).toUpperCase(), ".tmp");
    }

    /**
     * Builds a unique temporary file name next to the given file (or in the
     * temp directory), registers it for later deletion and returns it.
     */
    public static String createTempFile(String baseName, boolean sameDirectory) {
        // Stripped the same way as in removeTempFile, so the registered key matches there.
        String file = Cp1251Text.stripLeadingSlash(baseName);
        String name, prefix;
        if (!sameDirectory) {
            if (FileUtils.tempDirectory.length() > 0) {
                FileUtils.ensureTempDirectory();
                prefix = FileUtils.tempDirectory;
            } else {
                // The prefix is the directory before the first dot in the path. For
                // "e/a.zip/b.txt" the temp file goes to "e/", beside the archive rather than
                // inside it.
                int dotIndex = file.indexOf(".");
                if (dotIndex >= 0) {
                    dotIndex = 1 + file.lastIndexOf('/', dotIndex);
                    prefix = file.substring(0, dotIndex);
                } else {
                    // With no slash at all the prefix is empty.
                    dotIndex = 1 + file.lastIndexOf('/');
                    prefix = file.substring(0, dotIndex);
                }
            }
        } else {
            prefix = file.substring(0, 1 + file.lastIndexOf('/'));
        }
        // A name still registered (made in the same millisecond) is not handed out twice.
        do {
            name = Cp1251Text.concat2(prefix, createTempName());
        } while (tempFiles.containsKey(name));
        tempFiles.put(name, name);
        return name;
    }

    /**
     * Removing file from the list of temp files prevents its deletion by
     * deleteTempFiles().
     */
    public static void removeTempFile(String fileName) {
        tempFiles.remove(Cp1251Text.stripLeadingSlash(fileName));
    }

    /**
     * Tries to delete every registered temp file. Failures are ignored and the
     * remaining files are still processed.
     */
    public static void deleteTempFiles() {
        // Entries stay in tempFiles after a deletion attempt, whether it succeeded or not.
        Enumeration e = tempFiles.elements();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o == null) continue;
            try {
                FileUtils.removeFile((String) o, false, true, true, null, null);
            } catch (IOException ex) {
                // the file stays in place
            }
        }
    }

    /**
     * Lists the file system roots.
     */
    public static Enumeration listRoots() {
        return factory.listRoots();
    }

    public static String[] listRootNames() {
        return factory.listRootNames();
    }

    public static void setFactory(FileSystemFactory factory) {
        FileManager.factory = factory;
    }

    public static Connection openConnection(String url, int mode) throws IOException {
        return url.startsWith("file://") ? FileMountTable.open(url, mode) : Connector.open(url, mode);
    }

    public static Connection openFile(String dir, String name) throws IOException {
        return openFile(dir, name, Connector.READ_WRITE);
    }

    public static Connection openFile(String dir, String name, int mode) throws IOException {
        if (Cp1251Text.isNotEmpty(dir))
            dir = Cp1251Text.ensureTrailingSlash(Cp1251Text.stripLeadingSlash(dir));
        if (Cp1251Text.isNotEmpty(name))
            name = Cp1251Text.stripLeadingSlash(name);
        // Every file open goes through FileMountTable, so a path into an archive file opens the
        // entry inside it.
        return FileMountTable.open(Cp1251Text.concat3("file:///", dir, name), mode);
    }

}
