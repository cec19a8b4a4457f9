import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * File and path helpers of the file manager. Paths are file-system paths such as "root1/dir/a.txt",
 * with or without "file:///".
 * An instance is the folder context that BookmarkImporter imports from and exports to.
 */
public class FileUtils {
	/**
	 * Folder for temp files; empty means beside the file they belong to.
	 */
	public static String tempDirectory="";
	/**
	 * The first file-system root, for saving when no download folder is set.
	 */
	public static String rootDir=firstRoot();

	public String folder;
	public String importPath;
	public String exportPath;
	public int lastReadLength;

	/**
	 * The folder of this context, ending in '/'.
	 */
	public String basePath() {
		return Cp1251Text.ensureTrailingSlash(folder);
	}

	/**
	 * Lists the folder again in the file browser, after a file was written into it.
	 */
	public void reload() {
		FileBrowser.instance.refresh();
	}

	private static String firstRoot() {
		try {
			String[] roots=FileManager.listRootNames();
			if(roots!=null&&roots.length>0) return roots[0];
		} catch (Throwable t) {
		}
		return "";
	}

	private static FileConnection2 open(String path) throws IOException {
		if(path.startsWith("file:///")) path=path.substring(8);
		return (FileConnection2)FileManager.openFile(null, path);
	}

	/**
	 * The file name without its folder and extension: "dir/a.b.txt" gives "a.b".
	 */
	public static String baseName(String path) {
		String name=Cp1251Text.lastSegment(path);
		int dot=name.lastIndexOf('.');
		return dot<0?name:name.substring(0, dot);
	}

	/**
	 * The extension of the file name without the dot, or "": "dir/a.b.txt" gives "txt".
	 */
	public static String extension(String path) {
		String name=Cp1251Text.lastSegment(path);
		int dot=name.lastIndexOf('.');
		return dot<0?"":name.substring(dot+1);
	}

	/**
	 * The extension of the file name with its dot, or "": "dir/a.b.txt" gives ".txt".
	 */
	public static String extensionWithDot(String path) {
		String name=Cp1251Text.lastSegment(path);
		int dot=name.lastIndexOf('.');
		return dot<0?"":name.substring(dot);
	}

	/**
	 * The folder part of a path, with its final '/': "root1/dir/a.txt" gives "root1/dir/".
	 */
	public static String folderOf(String path) {
		return path.substring(0, path.lastIndexOf('/')+1);
	}

	/**
	 * s without the characters a file name cannot hold: control characters (so '\0' drops out)
	 * and \ / : * ? " < > |.
	 */
	public static String safeName(String s) {
		StringBuffer sb=new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++) {
			char c=s.charAt(i);
			if(c>=' '&&"\\/:*?\"<>|".indexOf(c)<0) sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Whether a file with this extension (".zip") is mounted as a folder: zip and jar archives.
	 */
	public static boolean isMountCandidate(String dotExtension) {
		return ".zip".equalsIgnoreCase(dotExtension)||".jar".equalsIgnoreCase(dotExtension);
	}

	/**
	 * Creates each missing folder of the path below its root. True when the folder is there.
	 */
	public static boolean ensureFolder(String folder) throws IOException {
		String path=Cp1251Text.ensureTrailingSlash(folder.startsWith("file:///")?folder.substring(8):folder);
		int i=path.indexOf('/')+1;
		while((i=path.indexOf('/', i)+1)>0) {
			FileConnection2 fc=open(path.substring(0, i));
			try {
				if(!fc.exists()) fc.mkdir();
			} finally {
				fc.close();
			}
		}
		FileConnection2 fc=open(path);
		try {
			return fc.exists()&&fc.isDirectory();
		} finally {
			fc.close();
		}
	}

	/**
	 * Makes sure the temp folder exists before a temp file is put in it.
	 */
	public static void ensureTempDirectory() {
		tempDirectory=Cp1251Text.ensureTrailingSlash(tempDirectory);
		try {
			ensureFolder(tempDirectory);
		} catch (Throwable t) {
		}
	}

	/**
	 * Deletes a file, or with recursive a folder and all in it. A missing path is an error unless
	 * ignoreMissing is set. Nothing tells what the last three select, so they are not read.
	 */
	public static void removeFile(String path, boolean recursive, boolean ignoreMissing, boolean flag, Object arg1, Object arg2) throws IOException {
		FileConnection2 fc=open(path);
		try {
			if(!fc.exists()) {
				if(ignoreMissing) return;
				throw new IOException(Cp1251Text.concat2("File does not exist: ", path));
			}
			if(recursive&&fc.isDirectory()) {
				String dir=Cp1251Text.ensureTrailingSlash(path);
				Enumeration e=fc.list();
				while(e.hasMoreElements()) {
					removeFile(Cp1251Text.concat2(dir, (String)e.nextElement()), true, true, flag, arg1, arg2);
				}
			}
			fc.delete();
		} finally {
			fc.close();
		}
	}

	/**
	 * Moves a file by copying it to the target, which is replaced if it exists, and deleting the
	 * source. The only caller passes 4, null and null for the last three, and nothing tells what
	 * they select, so they are not read.
	 */
	public static void moveFile(String from, String to, int flags, Object arg1, Object arg2) throws IOException {
		FileConnection2 source=open(from);
		FileConnection2 target=null;
		InputStream in=null;
		OutputStream out=null;
		try {
			target=open(to);
			if(target.exists()) target.truncate(0L);
			else target.create();
			in=source.openInputStream();
			out=target.openOutputStream();
			byte[] buf=new byte[8192];
			int n;
			while((n=in.read(buf))>0) out.write(buf, 0, n);
			out.close();
			out=null;
			in.close();
			in=null;
			source.delete();
		} finally {
			Core.closeQuietly(in);
			Core.closeQuietly(out);
			Core.closeQuietly(target);
			Core.closeQuietly(source);
		}
	}

	/**
	 * Skips exactly n bytes, reading where skip moves nothing; stops early only at the end.
	 */
	public static void skipBytes(InputStream in, long n) throws IOException {
		while(n>0) {
			long k=in.skip(n);
			if(k<=0) {
				if(in.read()<0) return;
				k=1;
			}
			n-=k;
		}
	}

	public static String[] enumerationToArray(Enumeration e) {
		Vector v=new Vector();
		while(e.hasMoreElements()) v.addElement(e.nextElement());
		String[] a=new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/**
	 * Skips skip bytes, then reads the next line, with its '\n' and at most max bytes, as text
	 * (UTF-8, or single-byte CP1251 when utf8 is off): BookmarkImporter parses a line at a time.
	 * The byte count goes to ctx.lastReadLength, 0 at the end.
	 */
	public static String readChunk(FileUtils ctx, InputStream in, int skip, int max, boolean utf8) throws IOException {
		skipBytes(in, skip);
		ByteArrayOutputStream line=new ByteArrayOutputStream();
		int c;
		while(line.size()<max&&(c=in.read())>=0) {
			line.write(c);
			if(c=='\n') break;
		}
		byte[] b=line.toByteArray();
		int n=b.length;
		ctx.lastReadLength=n;
		if(utf8) return new String(b, 0, n, "UTF-8");
		char[] chars=new char[n];
		for(int i=0; i<n; i++) chars[i]=Cp1251Text.decodeCp1251Char(b[i]&0xFF);
		return new String(chars);
	}

	/**
	 * The whole file, or null when it does not exist.
	 */
	public static byte[] readFile(String path) throws IOException {
		FileConnection2 fc=open(path);
		InputStream in=null;
		try {
			if(!fc.exists()) return null;
			in=fc.openInputStream();
			return new MemoryStream(in, false, false).getBuffer();
		} finally {
			Core.closeQuietly(in);
			fc.close();
		}
	}

	/**
	 * Writes data as the whole content of the file, creating it if needed.
	 */
	public static void writeFile(String path, byte[] data) throws IOException {
		FileConnection2 fc=open(path);
		OutputStream out=null;
		try {
			if(fc.exists()) fc.truncate(0L);
			else fc.create();
			out=fc.openOutputStream();
			out.write(data);
			out.close();
			out=null;
		} finally {
			Core.closeQuietly(out);
			fc.close();
		}
	}

	/**
	 * A page whose response was saved as a file is done: its connection is closed.
	 */
	public static void pageDone(BrowserPage page) {
		Core.closeQuietly(page.getConnection());
	}

	public static void reportError(Throwable t) {
		MainCanvas.showMessage(t.toString());
	}
}
