// Stand-in base for the Motorola (com.motorola.io.file) and Siemens (com.siemens.mp.io.file) file connections, which share their shape: paths with a leading slash, listing as an Enumeration, rename to a bare name.
package com.stubs.file;

import java.io.IOException;
import java.util.Enumeration;

public class NamedFileConnection extends LocalFile {
	public NamedFileConnection(String url) throws IOException {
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
}
