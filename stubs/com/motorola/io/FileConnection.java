// Stand-in for the older Motorola file API (com.motorola.io), over this machine's file system, for builds and tests.
package com.motorola.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * A file or folder opened by Connector.open("file:///root/dir/name"); see FileSystemRegistry.
 */
public interface FileConnection extends Connection {
	public long availableSize();

	public long totalSize();

	public long lastModified();

	public long fileSize() throws IOException;

	public long directorySize(boolean includeSubDirs) throws IOException;

	public InputStream openInputStream() throws IOException;

	public DataInputStream openDataInputStream() throws IOException;

	public OutputStream openOutputStream() throws IOException;

	public DataOutputStream openDataOutputStream() throws IOException;

	/**
	 * The folder's entries; a folder's name ends in "/". Empty when it is not a folder.
	 */
	public String[] list();

	/**
	 * The folder itself for a folder, the folder that holds it for a file: "root/dir/".
	 */
	public String getPath();

	public String getURL();

	public void create() throws IOException;

	public void mkdir() throws IOException;

	public void delete() throws IOException;

	/**
	 * Moves it to the "file:///" URL given; a bare name after "file:///" stays in the same folder.
	 * False when it could not.
	 */
	public boolean rename(String fileUrl) throws IOException;

	public boolean canRead();

	public boolean canWrite();

	public boolean isHidden();

	public boolean exists();

	public boolean isDirectory();

	public void setReadable(boolean readable) throws IOException;

	public void setWriteable(boolean writable) throws IOException;

	public void setHidden(boolean hidden) throws IOException;
}
