// Stand-in for the Siemens file API's connection (com.siemens.mp.io.file.FileConnection), over this machine's file system, for builds and tests.
package com.siemens.mp.io.file;

import java.io.IOException;

import com.stubs.file.NamedFileConnection;

public class LocalFileConnection extends NamedFileConnection implements FileConnection {
	public LocalFileConnection(String url) throws IOException {
		super(url);
	}
}
