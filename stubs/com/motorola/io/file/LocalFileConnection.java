// Stand-in for the Motorola file API's connection (com.motorola.io.file.FileConnection), over this machine's file system, for builds and tests.
package com.motorola.io.file;

import java.io.IOException;

import com.stubs.file.NamedFileConnection;

public class LocalFileConnection extends NamedFileConnection implements FileConnection {
	public LocalFileConnection(String url) throws IOException {
		super(url);
	}

	public void setWriteable(boolean writable) throws IOException {
		setWritable(writable);
	}
}
