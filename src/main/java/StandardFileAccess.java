/*
 * Adapts the JSR-75 javax.microedition.io.file.FileConnection to FileConnection2 and adds a root
 * listing that depends on Core settings. When Core.convertFileNames is set, names read back
 * through getName, getPath and getURL pass through Cp1251Text.decodeCp1251. In that case a new
 * name for rename is also recoded with Cp1251Text.recodeToCp1251 before the call. The other
 * methods forward straight to the connection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class StandardFileAccess implements FileConnection2 {

  public FileConnection connection = null;

  /**
   * Throws ClassCastException unless the connection is a
   * javax.microedition.io.file.FileConnection.
   */
  public StandardFileAccess(Connection connection) {
    this.connection = (FileConnection) connection;
  }

  public final long availableSize() {
    return connection.availableSize();
  }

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
    return connection.openOutputStream(offset);
  }

  public final String getName() {
    return (Core.convertFileNames) ?
        Cp1251Text.decodeCp1251(connection.getName()) :
        connection.getName();
  }

  public final static String[] listRoots() {
    // Platform variant 2 gets a fixed list without querying the registry.
    if (Core.platformVariant == 2) {
      return new String[] {
          "0:/", "1:/", "2:/", "4:/",};
    }
    // Registry roots are first collected in a Vector so their count is known before the array is
    // sized.
    Vector v = new Vector();
    for (Enumeration e = FileSystemRegistry.listRoots();
        e.hasMoreElements();) {
      v.addElement(e.nextElement());
    }
    String[] elements = new String[v.size()];
    // Any other non-zero variant, or variant 0 with listAllRoots set, returns every registry root
    // in registry order.
    if (Core.platformVariant != 0) {
      // return all entries, as it is
      v.copyInto(elements);
      return elements;
    }
    if (Core.listAllRoots) {
      // filtering disabled; return all entries, as it is
      v.copyInto(elements);
      return elements;
    }
    // eliminate root names that are longer than 5 characters
    int el = 0;
    // Only variant 0 with listAllRoots off reaches this filter. Roots of at most 5 chars are kept
    // in order and nulls are dropped, so "C:/" stays and "SDCard/" is left out.
    for (int i = 0; i < v.size(); ++i) {
      String x = (String) v.elementAt(i);
      if (x != null && x.length() < 6) {
        elements[el] = x;
        ++el;
      }
    }
    // el equals v.size() only when nothing was dropped. Otherwise the filled front of elements is
    // copied into an array of exact length.
    if (el >= v.size()) {
      // no free space at the end of the array, so return elements
      return elements;
    }
    String[] result = new String[el];
    System.arraycopy(elements, 0, result, 0, el);
    return result;
  }

  public final Enumeration list() throws IOException {
    return connection.list();
  }

  public final Enumeration listFiltered(String filter, boolean includeHidden) throws IOException {
    return connection.list(filter, includeHidden);
  }

  public final void create() throws IOException {
    connection.create();
  }

  public final void truncate(long size) throws IOException {
    connection.truncate(size);
  }

  public final void setHidden(boolean value) throws IOException {
    connection.setHidden(value);
  }

  public final boolean isReadable() {
    return connection.canRead();
  }

  /**
   * Returns false instead of throwing when the rename fails with any Throwable, including an
   * IOException from the connection.
   */
  public final boolean rename(String pathName) {
    if (Core.convertFileNames) {
      pathName = Cp1251Text.recodeToCp1251(pathName);
    }
    try {
      connection.rename(pathName);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  public final long fileSize() throws IOException {
    return connection.fileSize();
  }

  public final String getPath() {
    return (Core.convertFileNames) ?
        Cp1251Text.decodeCp1251(connection.getPath()) :
        connection.getPath();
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
    return (Core.convertFileNames) ?
        Cp1251Text.decodeCp1251(connection.getURL()) :
        connection.getURL();
  }

  public final void mkdir() throws IOException {
    connection.mkdir();
  }

  public final void setWritable(boolean value) throws IOException {
    connection.setWritable(value);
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
