// Stand-in for the Motorola file API's connection (com.motorola.io.file.FileConnection), over this machine's file system, for builds and tests.
package com.motorola.io.file;

import java.io.IOException;
import java.util.Enumeration;

import com.stubs.file.LocalFile;

public class LocalFileConnection extends LocalFile implements FileConnection {
	public LocalFileConnection(String url) throws IOException {
		super(url);
	}

	public String getPath() {
		return "/" + dir;
	}

	public Enumeration list() throws IOException {
		return listNames(null, false).elements();
	}

	public Enumeration list(String filter, boolean includeHidden) throws IOException {
		return listNames(filter, includeHidden).elements();
	}

	public void rename(String newName) throws IOException {
		if (newName.indexOf('/') >= 0)
			throw new IOException("Not a bare name: " + newName);
		moveTo(dir + newName);
	}

	public void setWriteable(boolean writable) throws IOException {
		setWritable(writable);
	}
}
