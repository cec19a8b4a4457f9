// Stand-in for the older Motorola file API's connection (com.motorola.io.FileConnection), over this machine's file system, for builds and tests.
package com.motorola.io;

import java.io.IOException;
import java.util.Vector;

import com.stubs.file.LocalFile;

public class LocalFileConnection extends LocalFile implements FileConnection {
	public LocalFileConnection(String url) throws IOException {
		super(url);
	}

	public String getPath() {
		return file.isDirectory() ? dir + name + (name.length() > 0 ? "/" : "") : dir;
	}

	public String[] list() {
		Vector names;
		try {
			names = listNames(null, false);
		} catch (IOException e) {
			names = new Vector();
		}
		String[] list = new String[names.size()];
		names.copyInto(list);
		return list;
	}

	public boolean rename(String fileUrl) throws IOException {
		String path = fileUrl.startsWith("file:///") ? fileUrl.substring(8) : fileUrl;
		if (path.indexOf('/') < 0)
			path = dir + path;
		try {
			moveTo(path);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void setWriteable(boolean writable) throws IOException {
		setWritable(writable);
	}
}
