import com.siemens.mp.io.file.FileSystemRegistry;

import java.util.Enumeration;

import javax.microedition.io.Connection;

public class FileSystemFactory {
    /**
     * Wraps an opened connection into the file access class of the current platform.
     */
    public FileConnection2 wrap(Connection connection) {
        // File API codes 1, 2, 3 and 5 each select one implementation. Any other value returns
        // null, and the other two methods use the same mapping.
        switch (Core.fileApi) {
            case 3:
                return new StandardFileAccess(connection);
            case 2:
                return new SiemensFileAccess(connection);
            case 1:
                return new MotorolaLegacyFileAccess(connection);
            case 5:
                return new MotorolaFileAccess(connection);
            default:
                return null;
        }

    }

    public Enumeration listRoots() {
        switch (Core.fileApi) {
            case 3:
                // File API 3 with platformVariant 2 takes its roots from the StandardFileAccess array
                // instead of the registry.
                if (Core.platformVariant == 2)
                    return new ArrayEnumeration(StandardFileAccess.listRoots());
                return javax.microedition.io.file.FileSystemRegistry.listRoots();
            case 2:
                return FileSystemRegistry.listRoots();
            case 1:
                return MotorolaLegacyFileAccess.rootEntries();
            case 5:
                return com.motorola.io.file.FileSystemRegistry.listRoots();
            default:
                return null;
        }
    }

    public String[] listRootNames() {
        switch (Core.fileApi) {
            case 3:
                return StandardFileAccess.listRoots();
            case 2:
                return FileUtils.enumerationToArray(FileSystemRegistry.listRoots());
            case 1:
                return MotorolaLegacyFileAccess.listRoots();
            case 5:
                // An empty root name here would make substring(1) throw
                // StringIndexOutOfBoundsException.
                String[] roots = FileUtils.enumerationToArray(com.motorola.io.file.FileSystemRegistry.listRoots());
                // strip the leading character of each root name
                for (int i = 0; i < roots.length; i++)
                    roots[i] = roots[i].substring(1);
                return roots;
            default:
                return null;
        }

    }

}
