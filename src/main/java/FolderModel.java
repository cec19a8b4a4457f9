import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FolderModel {

	public Vector indexList;
	public final Vector selectedIndices;
	public final Hashtable pendingValues;
	public String cachedPath;
	public boolean selectionActive;
	public int anchorIndex;
	public int focusIndex;
	public Object[] spare;
	public final String title;
	public boolean needsSave;
	public boolean modified;
	public boolean changed;
	public final int rootIndex;
	public boolean matchAll;
	public String[] sortedPaths;
	public boolean locked;
	public static boolean expired;
	public Vector entries;
	public String lastPath;
	public boolean ready;
	public PagedTextBox owner;
	public int mode;
	// When set, BrowserMenu lists entry 8194 first in the bookmark folder menus.
	public boolean hasStatus;
	// When set, BookmarkImporter merges an import into the current folder instead of replacing it.
	public boolean mergeMode;
	// Cleared by BookmarkImporter while it changes the entries.
	public boolean saved;

	public FolderModel(int rootIndex, int titleId, boolean matchAll) {
		this.selectedIndices = new Vector(0);
		this.pendingValues = new Hashtable();
		this.rootIndex = rootIndex;
		this.title = Core.getText(titleId);
		this.lastPath = "";
		this.focusIndex = -1;
		this.anchorIndex = -1;
		this.matchAll = matchAll;
	}

	public static boolean isFolder(Object[] entry) {
		return entry != null && Core.hasType(entry, 12);
	}

	public static boolean isDirectory(Object[] entry) {
		return entry != null && (Core.hasType(entry, 11) || Core.hasType(entry, 10) || Core.hasType(entry, 14)) ? true : false;
	}

	public static Vector findIndicesByPath(Vector list, String path) {
		String normalized = Cp1251Text.ensureTrailingSlash(path);
		Vector indices = new Vector();

		for (int i = 0; i < list.size(); ++i) {
			Object[] entry = (Object[]) list.elementAt(i);
			if (Cp1251Text.ensureTrailingSlash((String) entry[9]).equals(normalized)) {
				indices.addElement(new Integer(i));
			}
		}

		return indices;
	}

	public static Vector collectEntries(Vector list, Vector result, String path) {
		Vector indices = findIndicesByPath(list, path);

		for (int i = 0; i < indices.size(); ++i) {
			Object[] entry = (Object[]) list.elementAt(((Integer) indices.elementAt(i)).intValue());
			if (entry != null && Cp1251Text.isNotEmpty((String) entry[1]) && isFolder(entry)) {
				result.addElement(entry);
				collectEntries(list, result, Cp1251Text.concat2(path, (String) entry[1]));
			} else if (entry != null && !isDirectory(entry)) {
				result.addElement(entry);
			}
		}

		return result;
	}

	public static Vector findSiblings(Vector list, Object[] reference, int skipIndex) {
		Vector siblings = new Vector();

		for (int i = list.size(); --i >= 0;) {
			if (i != skipIndex) {
				Object[] entry = (Object[]) list.elementAt(i);
				if (Core.typeOf(entry) != 4 && Core.typeOf(entry) != 2 && entry[9].equals(reference[9]) && entry[0].equals(reference[0])
						&& entry[1].equals(reference[1])) {
					siblings.addElement(entry);
				}
			}
		}

		return siblings;
	}

	public final Vector getEntries() {
		return this.entries;
	}

	private void renamePath(String oldPath, String newPath) {
		if (this.entries != null) {
			String[] oldParts = splitPath(oldPath);
			String[] newParts = splitPath(newPath);

			for (int i = this.entries.size() - 1; i >= 0; --i) {
				Object[] entry = (Object[]) this.entries.elementAt(i);
				if (entry[1].equals(oldParts[1]) && entry[9].equals(oldParts[0])) {
					entry[1] = newParts[1];
					entry[9] = newParts[0];
				}
			}

			this.markChanged(true);
		}
	}

	private static boolean containsString(Vector list, String value) {
		for (int i = list.size(); --i >= 0;) {
			if (list.elementAt(i) instanceof String && ((String) list.elementAt(i)).equals(value)) {
				return true;
			}
		}

		return false;
	}

	public static boolean hasEntry(Vector list, String name, String parent, int index) {
		for (int i = list.size(); --i >= 0;) {
			if (i != -1) {
				Object[] entry = (Object[]) list.elementAt(i);
				byte type = Core.typeOf(entry);
				if ((type == 12 || type == 10) && entry[1].equals(name) && entry[9].equals(parent)) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean normalizeEntries(Vector list, boolean unusedFlag, boolean forceReset) {
		byte[] emptyHash = new byte[16];
		boolean resetHashes = forceReset || list == Core.bookmarks.entries;
		StringBuffer buffer = new StringBuffer(0);
		boolean hasDirectory = false;
		boolean listChanged = false;

		for (int i = 0; i < list.size(); ++i) {
			Object[] entry = (Object[]) list.elementAt(i);
			if (resetHashes && (entry[7] == null || Core.matchesHash((byte[]) entry[7], emptyHash))) {
				Core.resetEntry(entry);
			}

			hasDirectory |= isDirectory(entry);
			String path = (String) entry[9];
			if (Cp1251Text.isEmpty(path)) {
				entry[9] = "/";
				list.setElementAt(entry, i);
				path = (String) entry[9];
				listChanged = true;
			} else if (!Cp1251Text.ensureLeadingSlash(Cp1251Text.ensureTrailingSlash(path)).equals((String) entry[9])) {
				entry[9] = Cp1251Text.ensureLeadingSlash(Cp1251Text.ensureTrailingSlash(path));
				list.setElementAt(entry, i);
				path = (String) entry[9];
				listChanged = true;
			}

			// add a folder entry for every missing component of the path
			if (path.length() != 1 && Core.statusOf(entry, 5) != 82) {
				String[] parts = Cp1251Text.splitOnChar(path, 0, '/');
				buffer.setLength(0);
				buffer.ensureCapacity(path.length());

				for (int j = 0; j < parts.length; ++j) {
					buffer.append(parts[j]).append('/');
					if (buffer.length() != 1) {
						String[] split = splitPath(buffer.toString());
						if (split[1].length() > 0 && !hasEntry(list, split[1], split[0], -1)) {
							Object[] folder = new Object[] { Core.getText(903), split[1], null, new Integer(12),
									null, null, null, null, null, split[0] };
							list.addElement(folder);
							listChanged = true;
						}
					}
				}
			}
		}

		long elapsed = System.currentTimeMillis() - Core.startTime;
		boolean isExpired;
		if (hasDirectory && elapsed <= 345600000L && elapsed > 0L) {
			isExpired = false;
		} else {
			isExpired = true;
		}

		expired = isExpired;
		return listChanged;
	}

	public final Object[] getRecordAt(int index) {
		return this.entries != null && index >= 0 && index < this.entries.size()
				? (Object[]) this.entries.elementAt(index)
				: null;
	}

	private boolean clearEntry(Object[] entry, int index, boolean removeNow) {
		entry[1] = "";
		entry[0] = Core.generateName();
		entry[2] = null;
		if (!removeNow && Core.statusOf(entry, 5) != 97) {
			entry[5] = new Integer(82);
			return false;
		} else {
			this.entries.setElementAt(null, index);
			return true;
		}
	}

	public final void markChanged(boolean changed) {
		this.changed = changed;
		if (changed) {
			this.needsSave = changed;
		}

	}

	public static byte[] buildThumbnailData(Object[] folder) {
		String path = (String) folder[9];
		Vector indices = findIndicesByPath(Core.bookmarks.entries, path);
		Object[] images = new Object[4];
		int count = 0;

		for (int i = 0; i < indices.size() && count < 4; ++i) {
			Object item = indices.elementAt(i);
			if (item != null && item instanceof Integer) {
				int index = ((Integer) item).intValue();
				Object[] entry = Core.entryAt(Core.bookmarks.entries, index);
				if (!Core.isBlank(entry) && !Core.isPlaceholder(entry)) {
					if (entry[2] != null && entry[2] instanceof byte[] && ((byte[]) entry[2]).length != 0) {
						images[count] = entry[2];
					} else {
						images[count] = UiContext.placeholder;
					}

					++count;
				}
			}
		}

		return ImageUtils.composeImageSheet(images);
	}

	public final void addEntry(Object[] entry) {
		this.entries.addElement(entry);
		this.markChanged(true);
	}

	public final void putPending(String value, boolean clearAll, int key) {
		if (clearAll) {
			this.pendingValues.clear();
		} else {
			this.takePending(key, false);
			this.pendingValues.put(new Integer(key), value);
		}

	}

	public final void resetFlags() {
		for (int i = this.entries.size(); --i >= 0;) {
			Object[] entry = (Object[]) this.entries.elementAt(i);
			if (entry != null) {
				int status = Core.statusOf(entry, 5);
				if (status != 82 && status != 84) {
					entry[5] = new Integer(97);
					entry[4] = new Integer(2);
					entry[6] = new Integer(0);
				}
			}
		}

	}

	public final int indexOfSelected(int index) {
		for (int i = this.selectedIndices.size(); --i >= 0;) {
			if (((Integer) this.selectedIndices.elementAt(i)).intValue() == index) {
				return i;
			}
		}

		return -1;
	}

	public final void clearSelection(boolean resetModified) {
		if (this.selectedIndices != null) {
			this.selectedIndices.removeAllElements();
			this.selectionActive = false;
		}

		if (resetModified) {
			this.modified = false;
		}

	}

	public final boolean isEmpty() {
		return this.entries.isEmpty();
	}

	public final boolean canDelete(int index) {
		if (this == Core.bookmarks && index >= 0 && index < this.entries.size()
				&& isDirectory((Object[]) this.entries.elementAt(index))) {
			return false;
		} else {
			return true;
		}
	}

	public final String popName(int key) {
		if (this.getPath(key) != null && this.getPath(key).length() > 2) {
			int slash = this.getPath(key).lastIndexOf('/', this.getPath(key).length() - 2);
			String name = this.getPath(key).substring(slash + 1);
			if (slash > 0) {
				this.putPending(this.getPath(key).substring(0, slash + 1), false, key);
			} else {
				this.putPending("/", false, key);
			}

			return name;
		} else {
			this.putPending("/", false, key);
			return "";
		}
	}

	private static String spaces(int count) {
		StringBuffer buffer = new StringBuffer(count);

		for (int i = 0; i < count; ++i) {
			buffer.append(' ');
		}

		return buffer.toString();
	}

	public final int resetToRoot() {
		int result = -1;
		this.clearSelection(true);
		this.cachedPath = null;
		if (this.entries != null && this.entries.size() > 1) {
			Cp1251Text.sortRecordsByName(this.entries, 1);
			this.putPending("/", true, result);
			this.markChanged(true);
			result = this.rootIndex;
		}

		return result;
	}

	public final Object takePending(int key, boolean keep) {
		for (Enumeration keys = this.pendingValues.keys(); keys.hasMoreElements();) {
			Integer current = (Integer) keys.nextElement();
			if (current != null && (current.intValue() == key || this.matchAll)) {
				if (keep) {
					return this.pendingValues.get(current);
				}

				this.pendingValues.remove(current);
			}
		}

		return null;
	}

	private Vector replacePathPrefix(Vector list, String oldPrefix, String newPrefix) {
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; --i) {
				Object[] entry = (Object[]) list.elementAt(i);
				if (entry != null) {
					String path = (String) entry[9];
					if (path.startsWith(oldPrefix)) {
						entry[9] = Cp1251Text.concat2(newPrefix, path.substring(oldPrefix.length()));
					}
				}
			}

			this.markChanged(true);
		}

		return list;
	}

	public final String[] listPaths() {
		Vector paths = new Vector(this.entries.size());
		paths.addElement("/");

		for (int i = this.entries.size(); --i >= 0;) {
			Object[] entry = (Object[]) this.entries.elementAt(i);
			String path = (String) entry[9];
			if (Core.statusOf(entry, 5) != 82) {
				if (Core.typeOf(entry) == 8 && !containsString(paths, path)) {
					paths.addElement(path);
				} else if (Core.typeOf(entry) == 12) {
					String folderPath = Cp1251Text.concat2(path, (String) entry[1]);
					if (!containsString(paths, folderPath)) {
						paths.addElement(folderPath);
					}
				}
			}
		}

		this.sortedPaths = new String[paths.size()];
		paths.copyInto(this.sortedPaths);
		Cp1251Text.sortStrings(this.sortedPaths, 0, this.sortedPaths.length, true);
		String[] labels = new String[this.sortedPaths.length];

		// indent each path by the width of its parent components
		for (int i = 0; i < this.sortedPaths.length; ++i) {
			String path = this.sortedPaths[i];
			if (path.length() > 0) {
				String[] parts = Cp1251Text.splitOnChar(path, 0, '/');
				StringBuffer buffer = new StringBuffer(path.length());
				if (parts.length > 1) {
					for (int j = 0; j < parts.length - 1; ++j) {
						buffer.append(spaces(parts[j].length()));
					}

					buffer.append('-').append(parts[parts.length - 1]);
				} else {
					buffer.append(path);
				}

				labels[i] = buffer.toString();
			}
		}

		return labels;
	}

	public final void clearAt(Object key, int index) {
		synchronized (this) {
			if (index >= 0 && index < this.entries.size()) {
				this.entries.setElementAt(null, index);
			}
		}
	}

	public final boolean moveEntry(int index, int key) {
		Object[] entry = (Object[]) this.entries.elementAt(index);
		if (Core.typeOf(entry) != 12 && Core.typeOf(entry) != 10) {
			return false;
		} else {
			String path = Cp1251Text.concat2(this.getPath(key), (String) entry[1]);
			this.putPending(path, false, key);
			return true;
		}
	}

	public final String getPath(int key) {
		Object value = this.takePending(key, true);
		value = value == null ? "/" : value;
		return (String) value;
	}

	public final boolean toggleSelection(int index) {
		int position = this.indexOfSelected(index);
		if (position != -1) {
			this.selectedIndices.removeElementAt(position);
		} else {
			this.selectedIndices.addElement(new Integer(index));
		}

		this.selectionActive = !this.selectedIndices.isEmpty();

		for (int i = 0; i < this.indexList.size(); ++i) {
			if (((Integer) this.indexList.elementAt(i)).intValue() == index) {
				return i != this.indexList.size() - 1;
			}
		}

		return true;
	}

	public final void deleteSelected(int index, int key, boolean force) {
		if (!this.selectionActive && this.getRecordAt(index) != null) {
			this.selectedIndices.addElement(new Integer(index));
			this.selectionActive = true;
		}

		for (int i = 0; i < this.selectedIndices.size(); ++i) {
			int selected = ((Integer) this.selectedIndices.elementAt(i)).intValue();
			this.removeEntry(selected, key, force);
		}

		Core.removeNulls(this.entries);
		this.clearSelection(true);
	}

	private void removeEntry(int index, int key, boolean force) {
		Object[] entry = Core.entryAt(this.entries, index);
		if (entry != null) {
			String name = (String) entry[1];
			boolean removeNow = this != Core.bookmarks || force;
			this.clearEntry(entry, index, removeNow);

			this.markChanged(true);
			if (Core.typeOf(entry) == 12) {
				String prefix = Cp1251Text.concat2(this.getPath(key), name);

				for (int i = 0; i < this.entries.size(); ++i) {
					Object[] child = Core.entryAt(this.entries, i);
					if (child != null) {
						String path = (String) child[9];
						if (path != null && path.startsWith(prefix)) {
							boolean removeChild = this != Core.bookmarks || force;
							if (this.clearEntry(child, i, removeChild)) {
								--i;
							}
						}
					}
				}
			}
		}

	}

	public final String pathOf(int index) {
		String path = Cp1251Text.startsWithSlash(this.getPath(index)) ? this.getPath(index).substring(1) : this.getPath(index);
		path = Cp1251Text.endsWithSlash(path) ? path.substring(0, path.length() - 1) : path;
		path = path.length() == 0 ? this.title : path;
		return path;
	}

	public final String formatLabel(int index) {
		this.modified = false;
		this.cachedPath = null;

		Object[] record = null;
		if (index != -1) {
			record = this.getRecordAt(index);
			record[0] = Url.normalize((String) record[0]);
		}

		return this.selectionActive ? Cp1251Text.concat3(String.valueOf(this.selectedIndices.size()), Core.getText(190), "\u0000")
				: (record != null ? Cp1251Text.concat3((String) record[1], "\u0000",
						Cp1251Text.isCommand((String) record[0]) ? " " : (String) record[0]) : "");
	}

	public final String uniquePath(String name, String parent, boolean unusedFlag) {
		StringBuffer buffer = new StringBuffer(0);
		boolean renamed = false;
		String candidate = name;
		int counter = 1;

		// append [n] until no folder with this name exists under the parent
		while (hasEntry(this.entries, candidate, parent, -1)) {
			String base = Cp1251Text.stripTrailingSlash(name);
			String next = (buffer.append(base).append('[').append(counter).append(']').append('/').toString());
			buffer.setLength(0);
			candidate = next;
			renamed = true;
			++counter;
		}

		if (renamed) {
			this.replaceAllPrefix(this.entries, Cp1251Text.concat2(parent, name), Cp1251Text.concat2(parent, candidate));
			this.renamePath(Cp1251Text.concat2(parent, name), Cp1251Text.concat2(parent, candidate));
		}

		return candidate;
	}

	public final Vector replaceAllPrefix(Vector list, String oldPrefix, String newPrefix) {
		Vector result = this.replacePathPrefix(list, oldPrefix, newPrefix);
		if (this == Core.bookmarks) {
			this.replacePathPrefix(Core.pendingEntries, oldPrefix, newPrefix);
		}

		return result;
	}

	public final void resetToDefaults() {
		String defaultName = Core.getText(903);
		for (int i = this.entries.size(); --i >= 0;) {
			Object[] entry = (Object[]) this.entries.elementAt(i);
			byte type = Core.typeOf(entry);
			if (type == 12 && !defaultName.equals(entry[0])) {
				entry[0] = defaultName;
				if (Core.statusOf(entry, 5) == 0) {
					entry[5] = new Integer(97);
				}
			} else if (type != 12 && type != 10 && defaultName.equals(entry[0])) {
				entry[3] = new Integer(12);
				if (Core.statusOf(entry, 5) == 0) {
					entry[5] = new Integer(97);
				}
			}
		}

	}

	public static void markAllSynced() {
		for (int pass = 0; pass < 2; ++pass) {
			Vector list;
			if (pass == 0) {
				list = Core.bookmarks.entries;
			} else {
				list = Core.pendingEntries;
			}

			for (int i = list.size(); --i >= 0;) {
				Object[] entry = (Object[]) list.elementAt(i);
				if (entry != null && Core.statusOf(entry, 5) != 82) {
					entry[5] = new Integer(83);
					entry[4] = new Integer(2);
					entry[6] = new Integer(0);
				} else if (entry != null && Core.statusOf(entry, 5) == 82) {
					// entries marked for deletion are dropped from the main list and cleared elsewhere
					if (pass == 0) {
						list.setElementAt(null, i);
					} else {
						entry[1] = "";
						entry[0] = Core.generateName();
						entry[2] = null;
						entry[5] = new Integer(83);
					}
				}
			}

			if (pass == 0) {
				Core.removeNulls(list);
			}
		}
	}

	// splits a path into its parent part and its last component
	private static String[] splitPath(String path) {
		int offset = 2;
		String[] parts = new String[2];
		int length = path.length();
		if (!Cp1251Text.endsWithSlash(path)) {
			offset = 1;
		}

		int slash = path.lastIndexOf('/', length - offset);
		if (slash == -1) {
			slash = path.length() - 1;
		}

		parts[0] = path.substring(0, slash + 1);
		parts[1] = path.substring(slash + 1);
		return parts;
	}

	public final Vector getSelectedEntries() {
		Vector result = new Vector(this.entries.size());

		for (int i = 0; i < this.selectedIndices.size(); ++i) {
			Object[] entry = (Object[]) this.getObjectAt(((Integer) this.selectedIndices.elementAt(i)).intValue());
			if (entry != null) {
				if (!result.contains(entry)) {
					result.addElement(entry);
				}

				if (Core.typeOf(entry) == 12) {
					String prefix = Cp1251Text.concat2(this.getPath(UiContext.ui.shownModel.rootIndex), (String) entry[1]);

					for (int j = 0; j < this.entries.size(); ++j) {
						Object[] child = (Object[]) this.getObjectAt(j);
						if (child != null && ((String) child[9]).startsWith(prefix) && !result.contains(child)) {
							result.addElement(child);
						}
					}
				}
			}
		}

		return result;
	}

	public final Object getObjectAt(int index) {
		synchronized (this) {
			return index >= 0 && index < this.entries.size() ? this.entries.elementAt(index) : null;
		}
	}

	public final void setEntry(Vector list, Object[] entry, int index, boolean markChanged, boolean insert) {
		if (list != null && index != -1) {
			if (index + 1 > list.size()) {
				list.setSize(index + 1);
			}

			if (insert) {
				list.insertElementAt(entry, index);
			} else {
				list.setElementAt(entry, index);
			}

			if (markChanged) {
				this.markChanged(true);
			}
		}

	}

	public final String buildSummary() {
		long totalSize = 0L;
		int disabledSync = 0;
		int folderCount = 0;
		int fileCount = 0;
		int waitSync = 0;
		int changePos = 0;
		int needDel = 0;
		int wasSync = 0;
		int needSync = 0;

		for (int i = this.entries.size(); --i >= 0;) {
			Object[] entry = (Object[]) this.entries.elementAt(i);
			if (Core.typeOf(entry) != 12 && Core.typeOf(entry) != 10) {
				++fileCount;
			} else {
				++folderCount;
			}

			for (int j = entry.length - 1; j >= 0; --j) {
				totalSize += Core.sizeOf(entry[j]);
			}

			switch (Core.statusOf(entry, 5)) {
			case 65:
				++waitSync;
				break;
			case 77:
				++changePos;
				break;
			case 82:
				++needDel;
				break;
			case 83:
				++wasSync;
				break;
			case 84:
				++disabledSync;
				break;
			case 97:
				++needSync;
			}
		}

		String[] values = new String[] { String.valueOf(folderCount), String.valueOf(fileCount), String.valueOf(totalSize),
				String.valueOf(waitSync), String.valueOf(changePos), String.valueOf(needDel), String.valueOf(wasSync),
				String.valueOf(needSync), String.valueOf(disabledSync) };
		StringBuffer buffer = new StringBuffer(this.title);
		buffer.append("\n").append(Core.getText(806)).append(values[0]).append("\n")
				.append(Core.getText(807)).append(values[1]).append("\n")
				.append(Core.getText(365)).append(Cp1251Text.formatByteSize(Long.parseLong(values[2])));
		if (this == Core.bookmarks) {
			buffer.append("\n").append("waitsync: ").append(values[3]).append("\n")
					.append("changepos: ").append(values[4]).append("\n")
					.append("needdel: ").append(values[5]).append("\n")
					.append("wassync: ").append(values[6]).append("\n")
					.append("needsync: ").append(values[7]).append("\n")
					.append("disbsync: ").append(values[8]);
		}

		return buffer.toString();
	}

}
