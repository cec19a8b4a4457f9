import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class MotorolaLegacyFileAccess implements FileConnection2 {

  public FileConnection connection = null;

  public MotorolaLegacyFileAccess(Connection connection) {
    this.connection = (FileConnection) connection;
  }

  /**
   * Paths that listDirectory adds to the listings of matching directories; the loop there allows
   * for null.
   */
  public final static String[] extraEntries = Cp1251Text.splitOnChar("",
      0, (char) 0);

  /**
   * Replaces each path in the given array with its last component, changing that array and
   * returning it; null or empty input gives a new empty array. For example, "a/b/c.txt" becomes
   * "c.txt". A directory path keeps its trailing slash because the search starts before it, so
   * "a/b/dir/" becomes "dir/". A name with no slash is kept whole.
   */
  private final static String[] stripPaths(String[] fileNames) {
    if (fileNames == null || fileNames.length <= 0) {
      return new String[] {};
    }
    for (int i = 0; i < fileNames.length; ++i) {
      String path = fileNames[i];
      int lastSlash = path.lastIndexOf('/');
      String name = "";
      if (lastSlash == path.length() - 1) {
        // trailing slash
        int slashBefore = (lastSlash != -1) ? path.lastIndexOf('/', lastSlash - 1) : -1;
        name = path.substring(slashBefore + 1);
      } else {
        name = path.substring(lastSlash + 1);
      }
      fileNames[i] = name;
    }

    return fileNames;
  }

  /**
   * Copies the array into a Vector and returns the Vector's elements; null gives an empty
   * Enumeration.
   */
  private final static Enumeration enumerate(String[] elements) {
    final Vector x = new Vector(((elements != null) ? elements.length : 0));
    for (int j = 0, z = ((elements != null) ? elements.length : 0);
        j < z; j++ ) {
      x.addElement(elements[j]);
    }
    return x.elements();
  }

  public final static Enumeration rootEntries() {
    return enumerate(FileSystemRegistry.listRoots());
  }

  /**
   * A null connection leaves names null, which gives an empty Enumeration.
   */
  private final static Enumeration listDirectory(Connection connection) {
    String[] names = null;
    if (connection != null) {
      names = stripPaths(((FileConnection) connection).list());
      Vector elements = new Vector(names.length);
      for (int i = 0; i < names.length; i++ ) {
        elements.addElement(names[i]);
      } // for
      // The list of extra entries is hidden (blank), which splits to null: then there are none.
      for (int j = 0; extraEntries != null && j < extraEntries.length; j++ ) {
        // search last slash before last character
        int pos = extraEntries[j].lastIndexOf('/', extraEntries[j].length() - 2);
        // pos is the last slash before the final char, so a trailing slash on a directory entry is
        // passed over. For "x/y/", pos is 1 and dir is "x/".
        if (pos != -1) {
          String dir = extraEntries[j].substring(0, pos + 1);
          int found = 0;
          // An entry belongs to this directory only if "a/mobile" plus its directory part equals
          // the connection's path exactly. It is appended only when no listed name equals it.
          if (((FileConnection) connection).getPath().equals(
              Cp1251Text.concat2("a/mobile", dir))) {
            // found dir that contains that entry
            // check in dir contents
            for (int k = 0; k < elements.size(); k++ ) {
              if (extraEntries[j].equals(elements.elementAt(k))) {
                found = 1;
                break;
              }
            } // for k
            if (found == 0) {
              // this thing is not present in the directory
              // but it should be present
              elements.addElement(extraEntries[j]);
            }
          } // correct dir
        } // have slash
      } // for j
      names = new String[elements.size()];
      elements.copyInto(names);
      // Stripped a second time so that appended entries, which are still full paths, are cut to
      // their last name like the others.
      names = stripPaths(names);
    }
    return enumerate(names);
  }

  public final static String[] listRoots() {
    return FileSystemRegistry.listRoots();
  }

  public final long availableSize() {
    return connection.availableSize();
  } // method availableSize

  public final long directorySize(boolean includeSubdirs) throws IOException {
    return connection.directorySize(includeSubdirs);
  }

  public final DataInputStream openDataInputStream() throws IOException {
    return connection.openDataInputStream();
  }

  public final DataOutputStream openDataOutputStream() throws IOException {
    return connection.openDataOutputStream();
  }

  public final InputStream openInputStream() throws IOException {
    return connection.openInputStream();
  }

  public final OutputStream openOutputStream() throws IOException {
    return connection.openOutputStream();
  }

  public final OutputStream openOutputStreamAt(long offset) throws IOException {
    // the offset is ignored here
    return openOutputStream();
  }

  public final String getName() {
    // not supported by this implementation
    return null;
  }

  public final Enumeration list() {
    return listDirectory(connection);
  } // method list

  public final Enumeration listFiltered(String filter, boolean includeHidden) {
    return listDirectory(connection);
  } // method list

  public final void create() throws IOException {
    connection.create();
  }

  public final void truncate(long size) {
    // no-op
  }

  public final void setHidden(boolean value) throws IOException {
    connection.setHidden(value);
  }

  public final boolean isReadable() {
    return connection.canRead();
  }

  public final boolean rename(String pathName) throws IOException {
    return connection.rename(Cp1251Text.concat2("file:///", pathName));
  }

  public final long fileSize() throws IOException {
    return connection.fileSize();
  }

  public final String getPath() {
    return connection.getPath();
  }

  public final void delete() throws IOException {
    connection.delete();
  }

  public final void setReadable(boolean value) throws IOException {
    connection.setReadable(value);
  }

  public final boolean isWritable() {
    return connection.canWrite();
  }

  public final String getURL() {
    return connection.getURL();
  }

  public final void mkdir() throws IOException {
    connection.mkdir();
  }

  public final void setWritable(boolean value) throws IOException {
    connection.setWriteable(value);
  }

  public final boolean exists() {
    return connection.exists();
  }

  public final void close() throws IOException {
    connection.close();
  }

  public final long lastModified() {
    return connection.lastModified();
  }

  public final boolean isDirectory() {
    return connection.isDirectory();
  }

  public final long totalSize() {
    return connection.totalSize();
  }

  public final boolean isHidden() {
    return connection.isHidden();
  }

}
