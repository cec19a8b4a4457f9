import java.util.Hashtable;

/**
 * The folder tree of a mounted archive: each level is a Hashtable whose folder keys keep their
 * '/' ("a/") and map to the next level; a file name maps to its full path.
 */
public final class PathTree {
	/**
	 * Adds path, creating every level on the way: archives often hold no entries for their
	 * folders. "a/b/" adds two levels, "a/x" adds level "a/" and the file "x" in it.
	 */
	public static void add(Hashtable root, String path) {
		Hashtable tree=root;
		int start=0;
		while(true) {
			int j=path.indexOf('/', start)+1;
			if(j<=0) {
				if(start<path.length()) tree.put(path.substring(start), path);
				return;
			}
			String key=path.substring(start, j);
			Hashtable next=(Hashtable)tree.get(key);
			if(next==null) {
				next=new Hashtable();
				tree.put(key, next);
			}
			tree=next;
			start=j;
		}
	}

	/**
	 * Removes the last segment of path, a file or a folder with all below it, from its level.
	 */
	public static void remove(Hashtable root, String path) {
		Hashtable tree=root;
		int start=0;
		while(true) {
			int j=path.indexOf('/', start)+1;
			if(j<=0||j==path.length()) {
				tree.remove(path.substring(start));
				return;
			}
			tree=(Hashtable)tree.get(path.substring(start, j));
			if(tree==null) return;
			start=j;
		}
	}
}
