// Stand-in for the Siemens file API's root list (com.siemens.mp.io.file.FileSystemRegistry), over this machine's file system, for builds and tests.
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import com.stubs.file.LocalFile;

public class FileSystemRegistry {
	/**
	 * Opens "file:///..." URLs as this API's connections once listRoots has registered it.
	 */
	public static final ConnectorAdapter connector = new ConnectorAdapter() {
		public Connection open(String name, int mode, boolean timeouts) throws IOException {
			return new LocalFileConnection(name);
		}
	};

	/**
	 * The roots as "root/"; from then on Connector.open("file:///...") gives this API's connections.
	 */
	public static Enumeration listRoots() {
		ImplFactory.registerGCF("file", connector);
		return LocalFile.roots("").elements();
	}
}
