/*
 * Adapts a Motorola com.motorola.io.file.FileConnection to the FileConnection2 interface by
 * passing each call straight to the wrapped connection. Most methods map one to one. A few map to
 * differently named calls: isReadable to canRead, openOutputStreamAt to openOutputStream(offset),
 * listFiltered to list(filter, includeHidden) and setWritable to setWriteable. Exceptions from the
 * wrapped calls pass through unchanged.
 */
import com.motorola.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public final class MotorolaFileAccess implements FileConnection2 {

  public FileConnection connection = null;

  /**
   * The cast throws ClassCastException unless the given connection is this Motorola FileConnection
   * type, so this adapter must match the connection the caller opened.
   */
  public MotorolaFileAccess(Connection connection) {
    this.connection = (FileConnection) connection;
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

  /**
   * Writing starts at the given byte offset, unlike the plain openOutputStream.
   */
  public final OutputStream openOutputStreamAt(long offset) throws IOException {
    return connection.openOutputStream(offset);
  }

  public final String getName() {
    return connection.getName();
  }

  public final Enumeration list() throws IOException {
    return connection.list();
  } // method list

  /**
   * filter and includeHidden are handed over as they are; no filtering happens in this class.
   */
  public final Enumeration listFiltered(String filter, boolean includeHidden) throws IOException {
    return connection.list(filter, includeHidden);
  } // method list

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
   * The wrapped rename returns nothing, so true is returned each time it completes. A failed
   * rename reaches the caller as an exception instead.
   */
  public final boolean rename(String pathName) throws IOException {
    connection.rename(pathName);
    return true;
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
    // The method is spelled setWriteable in this connection type.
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
