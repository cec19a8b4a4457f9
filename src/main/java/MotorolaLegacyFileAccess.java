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

  public final static String[] extraEntries = Cp1251Text.splitOnChar("",
      0, (char) 0);

  private final static String[] stripPaths(String[] fileNames) {
    if (fileNames == null || fileNames.length <= 0) {
      return new String[] {};
    }
    for (int i = 0; i < fileNames.length; ++i) {
      String x = fileNames[i];
      int ldp = x.lastIndexOf('/');
      String g = "";
      if (ldp == x.length() - 1) {
        // trailing slash
        int bsl = (ldp != -1) ? x.lastIndexOf('/', ldp - 1) : -1;
        g = x.substring(bsl + 1);
      } else {
        g = x.substring(ldp + 1);
      }
      fileNames[i] = g;
    }

    return fileNames;
  }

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

  private final static Enumeration listDirectory(Connection connection) {
    String[] har = null;
    if (connection != null) {
      har = stripPaths(((FileConnection) connection).list());
      Vector elements = new Vector(har.length);
      for (int xx = 0; xx < har.length; xx++ ) {
        elements.addElement(har[xx]);
      } // for
      // The list of extra entries is hidden (blank), which splits to null: then there are none.
      for (int j = 0; extraEntries != null && j < extraEntries.length; j++ ) {
        // search last slash before last character
        int pos = extraEntries[j].lastIndexOf('/', extraEntries[j].length() - 2);
        if (pos != -1) {
          String y = extraEntries[j].substring(0, pos + 1);
          int bad = 0;
          if (((FileConnection) connection).getPath().equals(
              Cp1251Text.concat2("a/mobile", y))) {
            // found dir that contains that entry
            // check in dir contents
            for (int hhh = 0; hhh < elements.size(); hhh++ ) {
              if (extraEntries[j].equals(elements.elementAt(hhh))) {
                bad = 1;
                break;
              }
            } // for hhh
            if (bad == 0) {
              // this thing is not present in the directory
              // but it should be present
              elements.addElement(extraEntries[j]);
            }
          } // correct dir
        } // have slash
      } // for j
      har = new String[elements.size()];
      elements.copyInto(har);
      har = stripPaths(har);
    }
    return enumerate(har);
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
