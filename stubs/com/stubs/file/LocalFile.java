// Stand-in base for the vendor file connections (com.motorola.io.file, com.motorola.io, com.siemens.mp.io.file): one file or folder of this machine's file system, for builds and tests.
package com.stubs.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

/**
 * A "file:///root/dir/name" URL names base()/root/dir/name, where base() is the folder in the system
 * property stubs.fileroot (default: stubs-fileroot under java.io.tmpdir) and its subfolders are the roots.
 */
public class LocalFile {
	public String dir; // "root/dir/" with no leading slash
	public String name; // "name" with no trailing slash; "" for a root
	public File file;

	public LocalFile(String url) throws IOException {
		String path = url;
		if (path.startsWith("file:///"))
			path = path.substring(8);
		else if (path.startsWith("file://"))
			path = path.substring(path.indexOf('/', 7) + 1);
		int slash = path.indexOf('/');
		if (slash <= 0 || !new File(base(), path.substring(0, slash)).isDirectory())
			throw new IOException("No such root: " + url);
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		slash = path.lastIndexOf('/');
		if (slash < 0) {
			dir = path + "/";
			name = "";
		} else {
			dir = path.substring(0, slash + 1);
			name = path.substring(slash + 1);
		}
		file = new File(base(), dir + name);
	}

	public static File base() {
		return new File(System.getProperty("stubs.fileroot", new File(System.getProperty("java.io.tmpdir"), "stubs-fileroot").getPath()));
	}

	/**
	 * The roots (subfolders of base()), each as prefix + name + "/", sorted by name.
	 */
	public static Vector roots(String prefix) {
		Vector roots = new Vector();
		String[] names = base().list();
		if (names != null) {
			Arrays.sort(names);
			for (int i = 0; i < names.length; ++i) {
				if (new File(base(), names[i]).isDirectory())
					roots.addElement(prefix + names[i] + "/");
			}
		}
		return roots;
	}

	public File rootFile() {
		return new File(base(), dir.substring(0, dir.indexOf('/')));
	}

	public String slashIfDirectory() {
		return name.length() > 0 && file.isDirectory() ? "/" : "";
	}

	public long availableSize() {
		return rootFile().getUsableSpace();
	}

	public long totalSize() {
		return rootFile().getTotalSpace();
	}

	public long lastModified() {
		return file.lastModified();
	}

	public long fileSize() throws IOException {
		return file.length();
	}

	public long directorySize(boolean includeSubDirs) throws IOException {
		if (!file.isDirectory())
			throw new IOException("Not a directory: " + file);
		return sizeOf(file, includeSubDirs);
	}

	private static long sizeOf(File folder, boolean includeSubDirs) {
		long size = 0;
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; ++i) {
			if (files[i].isDirectory()) {
				if (includeSubDirs)
					size += sizeOf(files[i], true);
			} else {
				size += files[i].length();
			}
		}
		return size;
	}

	public InputStream openInputStream() throws IOException {
		if (file.isDirectory())
			throw new IOException("Is a directory: " + file);
		return new FileInputStream(file);
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	/**
	 * Writes the file from its start; the old content is dropped.
	 */
	public OutputStream openOutputStream() throws IOException {
		if (file.isDirectory())
			throw new IOException("Is a directory: " + file);
		return new FileOutputStream(file);
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Writes the existing file from the given offset on; the bytes after what is written stay.
	 */
	public OutputStream openOutputStream(long offset) throws IOException {
		if (!file.isFile())
			throw new IOException("No such file: " + file);
		final RandomAccessFile out = new RandomAccessFile(file, "rw");
		out.seek(offset);
		return new OutputStream() {
			public void write(int b) throws IOException {
				out.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				out.close();
			}
		};
	}

	public String getName() {
		return name + slashIfDirectory();
	}

	public String getURL() {
		return "file:///" + dir + name + slashIfDirectory();
	}

	/**
	 * The folder's entries (folders end in "/"), sorted, that match the filter ('*' for any run of
	 * characters; null for all); hidden ones (a leading dot) only if asked.
	 */
	public Vector listNames(String filter, boolean includeHidden) throws IOException {
		String[] names = file.list();
		if (names == null || !file.isDirectory())
			throw new IOException("Not a directory: " + file);
		Arrays.sort(names);
		Vector list = new Vector();
		for (int i = 0; i < names.length; ++i) {
			File entry = new File(file, names[i]);
			if (!includeHidden && entry.isHidden())
				continue;
			if (filter != null && !matches(filter, 0, names[i], 0))
				continue;
			list.addElement(entry.isDirectory() ? names[i] + "/" : names[i]);
		}
		return list;
	}

	private static boolean matches(String filter, int f, String name, int n) {
		if (f == filter.length())
			return n == name.length();
		if (filter.charAt(f) == '*') {
			for (int i = n; i <= name.length(); ++i) {
				if (matches(filter, f + 1, name, i))
					return true;
			}
			return false;
		}
		return n < name.length() && filter.charAt(f) == name.charAt(n) && matches(filter, f + 1, name, n + 1);
	}

	public void create() throws IOException {
		if (name.length() == 0 || !file.createNewFile())
			throw new IOException("Cannot create: " + file);
	}

	public void mkdir() throws IOException {
		if (!file.mkdir())
			throw new IOException("Cannot make directory: " + file);
	}

	public void delete() throws IOException {
		if (!file.delete())
			throw new IOException("Cannot delete: " + file);
	}

	/**
	 * Moves the file to "root/dir/name" (no leading slash) and points this connection at it.
	 */
	public void moveTo(String path) throws IOException {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int slash = path.lastIndexOf('/');
		File target = new File(base(), path);
		if (slash <= 0 || target.exists() || !file.renameTo(target))
			throw new IOException("Cannot rename " + file + " to " + target);
		dir = path.substring(0, slash + 1);
		name = path.substring(slash + 1);
		file = target;
	}

	public void truncate(long byteOffset) throws IOException {
		if (!file.isFile())
			throw new IOException("No such file: " + file);
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		try {
			if (byteOffset < out.length())
				out.setLength(byteOffset);
		} finally {
			out.close();
		}
	}

	public boolean canRead() {
		return file.canRead();
	}

	public boolean canWrite() {
		return file.canWrite();
	}

	public boolean isHidden() {
		return file.isHidden();
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public void setReadable(boolean readable) throws IOException {
		if (!file.setReadable(readable))
			throw new IOException("Cannot change: " + file);
	}

	public void setWritable(boolean writable) throws IOException {
		if (!file.setWritable(writable))
			throw new IOException("Cannot change: " + file);
	}

	/**
	 * Hidden here means a name that starts with a dot, which this call does not change.
	 */
	public void setHidden(boolean hidden) throws IOException {
	}

	public void close() throws IOException {
	}
}
