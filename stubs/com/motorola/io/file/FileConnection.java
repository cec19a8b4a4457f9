// Stand-in for the Motorola file API (com.motorola.io.file), over this machine's file system, for builds and tests.
package com.motorola.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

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

	public OutputStream openOutputStream(long byteOffset) throws IOException;

	/**
	 * The bare name; a folder's ends in "/".
	 */
	public String getName();

	/**
	 * The folder that holds it: "/root/dir/".
	 */
	public String getPath();

	public String getURL();

	public Enumeration list() throws IOException;

	public Enumeration list(String filter, boolean includeHidden) throws IOException;

	public void create() throws IOException;

	public void mkdir() throws IOException;

	public void delete() throws IOException;

	/**
	 * Renames it within its folder.
	 */
	public void rename(String newName) throws IOException;

	public void truncate(long byteOffset) throws IOException;

	public boolean canRead();

	public boolean canWrite();

	public boolean isHidden();

	public boolean exists();

	public boolean isDirectory();

	public void setReadable(boolean readable) throws IOException;

	public void setWriteable(boolean writable) throws IOException;

	public void setHidden(boolean hidden) throws IOException;
}
