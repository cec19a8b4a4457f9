import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class BookmarkImporter implements Runnable {
	public FileUtils importContext;
	public static final Integer defaultInteger = new Integer(0);
	public static final byte[] emptyBytes = new byte[0];
	public String lastMessage;
	public int imageMode;
	public Thread worker;
	public int pendingAction;
	public boolean seenBookmarksHeader;
	public byte retryCount;
	public boolean cancelled;
	public static int indentDepth;
	public boolean seenSpeedDialHeader;
	public boolean seenSearchersHeader;
	public int currentSection;
	public static int bookmarkImported;
	public static int bookmarkSkipped;
	public static int speedDialImported;
	public static int speedDialSkipped;
	public static int searcherImported;
	public static int searcherSkipped;

	public BookmarkImporter(FileUtils importContext) {
		this.importContext = importContext;
	}

	
	private final static Object valueOrDefault(Object[] raw, int index, Object fallback) {
		if (raw == null || raw.length <= index || raw[index] == null || !raw[index].getClass().equals(fallback.getClass())) {
			return fallback;
		}
		return raw[index];
	}
	
	
	private static String indentation(int depth) {
		StringBuffer buffer = new StringBuffer();
		while (--depth >= 0) {
			buffer.append("    ");
		}
		return buffer.toString();
	}
	
	
	private static String sectionHeader(Vector bookmarks, Vector speedDialEntries, Vector searcherEntries) {
		if (bookmarks != null) {
			return "<H1>Bookmarks</H1>";
		}
		if (speedDialEntries != null) {
			return "<H1>Speeddial</H1>";
		}
		if (searcherEntries != null) {
			return "<H1>Searchers</H1>";
		}
		return "<HR>";
	}
	
	
	private final static String encodeBytes(byte[] raw) {
		StringBuffer buffer = new StringBuffer();
		for (int offset = 0; offset < raw.length; offset++) {
			buffer.append(Cp1251Text.toHexByte(raw[offset]));
		}
		return buffer.toString();
	}
	
	
	private static StringBuffer appendDataTag(StringBuffer buffer, int id, String value) {
		return buffer.append("<DATA NAME=\"dat").append(id).append("\" VALUE=\"").append(value).append("\">");
	}
	
	
	private static StringBuffer appendDepth(StringBuffer buffer, int depth, boolean isLast) {
		String indent = indentation(depth);
		if (indentDepth < depth) {
			buffer.append(indentation(indentDepth)).append("<DL><P>").append("\n").append(indent);
		} else if (indentDepth > depth) {
			while (indentDepth > depth) {
				buffer.append(indentation(--indentDepth)).append("</DL><P>").append("\n");
			}
			if (!isLast) {
				buffer.append(indentation(depth));
			}
		} else {
			buffer.append(indent);
		}
		indentDepth = depth;
		return buffer;
	}
	
	
	private static StringBuffer appendImage(StringBuffer buffer, int referenceIndex, byte[] rawImage) {
		buffer.append("<img src=\"");
		if (referenceIndex != -1) {
			buffer.append(imageFileName(referenceIndex));
		} else if (rawImage != null) {
			rawImage = ImageUtils.recompressImage(rawImage);
			buffer.append("data:image/png;base64,").append(new String(Cp1251Text.base64Encode(rawImage, 0, rawImage.length)));
		}
		return buffer.append("\" alt=\"\" width=\"12\" height=\"12\"/>");
	}

	
	private void writeString(DataOutputStream out, String value) throws IOException {
		if (this.cancelled) {
			throw new IOException();
		}
		out.write(Core.toBytes(value));
	}
	
	
	private void showStatus(String message) {
		if (message.equals(this.lastMessage)) {
			return;
		}
		this.lastMessage = message;
		MainCanvas.instance.setControlsEnabled(false, MainCanvas.instance.currentPage);
		MainCanvas.instance.openPopup(message, Cp1251Text.concat2(Core.getText(389), "..."), 0L, 0L, 0, 0);
	}

	
	private void importFile(final String filePath, boolean includeBookmarks, boolean includeSpeedDial, boolean includeSearchers) throws Exception {
		if (!filePath.toLowerCase().endsWith(".htm")) {
			return;
		}
		Core.bookmarks.markChanged(true);
		Core.bookmarks.saved = false;
		Core.freeMemory();
		showStatus(Core.getText(388));
		Vector localBookmarks = new Vector(0);
		Vector localSpeedDial = new Vector(0);
		Vector localSearchers = new Vector(0);
		Vector[] parsedEntries = new Vector[] { localBookmarks, localSpeedDial, localSearchers };
		long fileSize;
		FileConnection2 fileHandle = null;
		ChecksumInputStream fileInput = null;
		try {
			fileHandle = (FileConnection2) FileManager.openFile(this.importContext.basePath(), filePath, 1);
			if (!fileHandle.exists()) {
				return;
			}
			fileSize = fileHandle.fileSize();
			fileInput = new ChecksumInputStream(fileHandle.openInputStream());
			this.seenBookmarksHeader = false;
			seenSpeedDialHeader = false;
			seenSearchersHeader = false;
			currentSection = 0;
			int scanOffset = 0;
			showStatus(Core.getText(388));
			while (true) {
				String allText = FileUtils.readChunk(this.importContext, fileInput, 0, (int) fileSize, true).trim();
				scanOffset += this.importContext.lastReadLength;
				if (Cp1251Text.endsWithChar(allText, '>')) {
					allText = Cp1251Text.concat2(allText, "\n");
					char[] range = allText.toCharArray();
					if (this.cancelled) {
						throw new Exception();
					}
					String sectionName;
					if (currentSection == 0) {
						sectionName = Core.getText(7);
					} else {
						sectionName = currentSection == 1 ? Core.getText(33) : Core.getText(918);
					}
					showStatus(Cp1251Text.concat3(Core.getText(385), "\n", sectionName));
					parseHtml(range, parsedEntries, includeBookmarks, includeSpeedDial, includeSearchers);
				}
				// The end of the file ends the loop, whether or not its last line ends in '>'.
				if (scanOffset >= fileSize || this.importContext.lastReadLength <= 0) {
					break;
				}
			}
		} finally {
			Core.closeQuietly(fileInput);
			Core.closeQuietly(fileHandle);
		}
		if (localBookmarks.isEmpty() && localSpeedDial.isEmpty() && localSearchers.isEmpty()) {
			return;
		}
		commitImported(parsedEntries, false);
		Core.bookmarks.needsSave = false;
		MainCanvas.closePopup();
		MainCanvas.instance.refresh();
	}
	
	
	private static void commitImported(Vector[] imported, boolean appendEntries) {
		Core.bookmarks.markChanged(true);
		Core.bookmarks.saved = false;
		Core.bookmarks.locked = true;
		StringBuffer textBuffer = new StringBuffer(0);
		if (Core.bookmarks.mergeMode) {
			for (int itemIndex = 0; itemIndex < imported[0].size(); itemIndex++) {
				Object[] entry = (Object[]) imported[0].elementAt(itemIndex);
				if (entry == null || entry.length != 10) {
					bookmarkSkipped++;
					continue;
				}
				boolean isDirectory = Core.typeOf(entry) == 12 || Core.typeOf(entry) == 10;
				boolean duplicate = isDirectory
						? FolderModel.hasEntry(Core.bookmarks.entries, (String) entry[1], (String) entry[9], -1)
						: !FolderModel.findSiblings(Core.bookmarks.entries, entry, -1).isEmpty();
				if (!duplicate) {
					if (Core.bookmarks.mergeMode) {
						textBuffer.setLength(0);
						textBuffer.append(Core.bookmarks.getPath(MainCanvas.instance.currentPage.currentFolder));
						entry[9] = textBuffer.append(entry[9] != null && ((String) entry[9]).length() > 1 ? ((String) entry[9]).substring(1) : "").toString();
					}
					Core.bookmarks.addEntry(entry);
					bookmarkImported++;
				} else {
					bookmarkSkipped++;
				}
			}
			speedDialSkipped = imported[1].size();
			searcherSkipped = imported[2].size();
			FolderModel.normalizeEntries(Core.bookmarks.entries, false, false);
			Core.saveEntries(Core.bookmarks.entries, true);
		} else {
			if (Core.useBookmarks) {
				final FolderModel bookmarks = Core.bookmarks;
				bookmarks.entries.removeAllElements();
				bookmarks.markChanged(true);
			}
			if (Core.useSpeedDial) {
				Core.speedDials.removeAllElements();
			}
			if (Core.useSearchers) {
				Core.searchers.removeAllElements();
			}
			Core.resetRecord(9);
			if (Core.useBookmarks) {
				for (int index = 0; index < imported[0].size(); index++) {
					Object[] entry = (Object[]) imported[0].elementAt(index);
					if (entry == null || entry.length != 10) {
						bookmarkSkipped++;
						continue;
					}
					Core.bookmarks.addEntry(entry);
					bookmarkImported++;
				}
				imported[0] = null;
				FolderModel.normalizeEntries(Core.bookmarks.entries, false, false);
				Core.saveEntries(Core.bookmarks.entries, true);
			} else {
				bookmarkSkipped = imported[0].size();
			}
			if (Core.useSpeedDial) {
				int speedDialIndex = 0;
				for (int index = 0; index < imported[1].size(); index++) {
					Object[] entry = (Object[]) imported[1].elementAt(index);
					if (entry == null || entry.length != 9 && entry.length != 10) {
						speedDialSkipped++;
						continue;
					}
					Core.insertEntry(Core.speedDials, entry, speedDialIndex++);
					speedDialImported++;
				}
				imported[1] = null;
				Core.saveEntries(Core.speedDials, true);
			} else {
				speedDialSkipped = imported[1].size();
			}
			if (Core.useSearchers) {
				for (int index = 0; index < imported[2].size(); index++) {
					Object[] entry = (Object[]) imported[2].elementAt(index);
					if (entry == null || entry.length != 9 && entry.length != 10) {
						searcherSkipped++;
						continue;
					}
					Core.searchers.addElement(entry);
					searcherImported++;
				}
				imported[2] = null;
				if (Core.searchers.isEmpty()) {
					Core.searchers = Core.loadDefaults(false, null, 67);
				}
				Core.saveEntries(Core.searchers, true);
			} else {
				searcherSkipped = imported[2].size();
			}
			Core.bookmarks.putPending("/", true, -1);
		}
		if (MainCanvas.activeMode != MainCanvas.defaultMode) {
			MainCanvas.instance.currentPage.loadUrl(Core.getText(49), null, null);
		}
		MainCanvas.instance.currentPage.select(-1, 0);
		Persistence.store(Core.toRecord(Core.bookmarks.entries), false);
		Persistence.store(Core.toRecord(Core.speedDials), false);
	}
	
	
	public static boolean isBusy() {
		return Core.importer != null && Core.importer.pendingAction != 0;
	}
	
	
	private boolean saveImages(Vector entries, String[] fileNames) throws IOException {
		StringBuffer statusBuffer = new StringBuffer();
		int totalEntries = entries.size();
		for (int index = 0; index < totalEntries; index++) {
			if (this.cancelled) {
				throw new IOException();
			}
			String fileName = fileNames[index];
			if (fileName != null) {
				byte[] imageData = (byte[]) valueOrDefault((Object[]) entries.elementAt(index), 2, emptyBytes);
				if (imageData != null && imageData.length > 0) {
					statusBuffer.setLength(0);
					showStatus(statusBuffer.append(Core.getText(387)).append('\n').append(index + 1).append('/').append(totalEntries).toString());
					byte[] pngData = ImageUtils.recompressImage(imageData);
					FileUtils.writeFile(Cp1251Text.concat2(this.importContext.basePath(), fileName), pngData);
				}
			}
		}
		return true;
	}

	
	private static boolean matchesAt(char[] text, String query, int startIndex) {
		int endIndex = startIndex + query.length();
		if (endIndex <= text.length) {
			for (int queryIndex = 0; startIndex < endIndex; queryIndex++) {
				if (Cp1251Text.toUpperCyrillic(text[startIndex]) != Cp1251Text.toUpperCyrillic(query.charAt(queryIndex))) {
					return false;
				}
				startIndex++;
			}
			return true;
		}
		return false;
	}

	
	private String[] writeEntries(DataOutputStream out, Vector entries, int mode, int imageCounter, int exportType) throws IOException {
		if (entries == null) {
			return null;
		}
		int totalEntries = entries.size();
		String[] exportedImages = new String[totalEntries];
		for (int index = 0; index < totalEntries; index++) {
			Object[] rawEntry = (Object[]) entries.elementAt(index);
			int depth;
			if (rawEntry != null && rawEntry.length > 9) {
				String[] pathParts = Cp1251Text.splitOnChar((String) rawEntry[9], 0, '/');
				depth = pathParts != null ? pathParts.length : 0;
			} else {
				depth = rawEntry != null && rawEntry.length == 9 ? 1 : 0;
			}
			String sectionName;
			if (exportType == 0) {
				sectionName = Core.getText(7);
			} else {
				sectionName = exportType == 1 ? Core.getText(33) : Core.getText(918);
			}
			showStatus(Cp1251Text.concat7(Core.getText(386), "\n", sectionName, "\n", String.valueOf(index), "/", String.valueOf(totalEntries)));
			boolean isSpeedDial = exportType == 1;
			StringBuffer buffer = new StringBuffer(1024);
			int entryType = ((Integer) valueOrDefault(rawEntry, 3, defaultInteger)).intValue();
			byte[] rawImage = (byte[]) valueOrDefault(rawEntry, 2, emptyBytes);
			boolean isDirectory = entryType == 12 || entryType == 10;
			buffer = appendDepth(buffer, depth, false);
			buffer.append("<DT>");
			if (isDirectory) {
				buffer.append("<H3>");
			}
			if (!isDirectory || isSpeedDial) {
				if (mode == 1 && rawImage != null && rawImage.length > 0) {
					appendImage(buffer, imageCounter + index + 1, null);
					exportedImages[index] = imageFileName(imageCounter + index + 1);
				} else if (mode == 2 && rawImage != null && rawImage.length > 0) {
					appendImage(buffer, -1, rawImage);
					exportedImages[index] = null;
				} else {
					appendImage(buffer, -1, null);
					exportedImages[index] = null;
				}
			} else {
				exportedImages[index] = null;
			}
			String url = Cp1251Text.stripControlChars((String) valueOrDefault(rawEntry, 0, ""));
			String title = Cp1251Text.stripControlChars((String) valueOrDefault(rawEntry, 1, ""));
			if (entryType == 12 || entryType == 10) {
				url = "op:bkmfolder";
			}
			String entryPath = Cp1251Text.stripControlChars((String) valueOrDefault(rawEntry, 9, ""));
			// The import reads the address up to '"' and the title up to '<', and decodes '&' entities.
			url = Cp1251Text.replaceAllOccurrences(Cp1251Text.replaceAllOccurrences(url, "&", "&amp;", true), "\"", "&quot;", true);
			title = Cp1251Text.replaceAllOccurrences(Cp1251Text.replaceAllOccurrences(title, "&", "&amp;", true), "<", "&lt;", true);
			buffer.append("<A HREF=\"").append(url).append("\"").append(">").append(title).append("</A>")
					.append("<PARAM NAME=\"fav\" VALUE=\"").append(entryType >= 8 ? entryType - 8 : entryType)
					.append(':').append(entryPath).append("\">");
			appendDataTag(buffer, 4, String.valueOf(((Integer) valueOrDefault(rawEntry, 4, defaultInteger)).intValue()));
			appendDataTag(buffer, 5, String.valueOf(((Integer) valueOrDefault(rawEntry, 5, defaultInteger)).intValue()));
			appendDataTag(buffer, 6, String.valueOf(((Integer) valueOrDefault(rawEntry, 6, defaultInteger)).intValue()));
			appendDataTag(buffer, 7, encodeBytes((byte[]) valueOrDefault(rawEntry, 7, emptyBytes)));
			appendDataTag(buffer, 8, encodeBytes((byte[]) valueOrDefault(rawEntry, 8, emptyBytes)));
			if (isDirectory) {
				buffer.append("</H3>");
			}
			writeString(out, buffer.append("\n").toString());
		}
		if (indentDepth > 1) {
			writeString(out, appendDepth(new StringBuffer(), 1, true).toString());
		}
		return exportedImages;
	}

	
	// Parses one line of the exported HTML into a single entry of the current section.
	private Vector[] parseHtml(char[] text, Vector[] sections, boolean includeBookmarks, boolean includeSpeedDial, boolean includeSearchers) throws Exception {
		if (text == null || text.length == 0) {
			return null;
		}
		int textLength = text.length;
		Object[] currentEntry = Core.newEntry(true);
		StringBuffer linkBuffer = new StringBuffer();
		StringBuffer titleBuffer = new StringBuffer();
		boolean linkParsed = false;
		int currentIndex = 0;
		while (true) {
			if (this.cancelled) {
				throw new Exception();
			}
			char currentChar = text[currentIndex];
			if (currentChar == '\n' && (linkBuffer.length() != 0 || titleBuffer.length() != 0)) {
				if ((includeBookmarks || currentSection != 0)
						&& (includeSpeedDial || currentSection != 1)
						&& (includeSearchers || currentSection != 2)) {
					if (currentSection == 0 && linkParsed && Core.typeOf(currentEntry) != 4) {
						currentEntry[3] = new Integer(12);
					} else if (currentSection == 0 && !linkParsed && Core.typeOf(currentEntry) != 0) {
						currentEntry[3] = new Integer(8);
					}
					if (currentEntry.length == 10 && currentSection > 1) {
						Object[] shortEntry = new Object[9];
						System.arraycopy(currentEntry, 0, shortEntry, 0, 9);
						currentEntry = shortEntry;
					}
					if (currentEntry.length == 10 && ((String) currentEntry[9]).length() == 0) {
						currentEntry[9] = "/";
					}
					sections[currentSection].addElement(currentEntry);
					return sections;
				}
				sections[currentSection].addElement(null);
				return sections;
			}
			switch (currentChar) {
			case '<':
				if (!this.seenBookmarksHeader && Cp1251Text.isEmpty((String) currentEntry[1]) && matchesAt(text, "<H1>Bookmarks</H1>", currentIndex)) {
					this.seenBookmarksHeader = true;
					currentSection = 0;
				} else if (!seenSpeedDialHeader && Cp1251Text.isEmpty((String) currentEntry[1]) && matchesAt(text, "<H1>Speeddial</H1>", currentIndex)) {
					seenSpeedDialHeader = true;
					currentSection = 1;
				} else if (!seenSearchersHeader && Cp1251Text.isEmpty((String) currentEntry[1]) && matchesAt(text, "<H1>Searchers</H1>", currentIndex)) {
					seenSearchersHeader = true;
					currentSection = 2;
				}
				switch (text[currentIndex + 1]) {
				case 'A':
				case 'a':
					if (text[currentIndex + 2] == ' ' && text[currentIndex + 3] != '\n') {
						int scanIndex = currentIndex;
						while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
							++scanIndex;
						}
						++scanIndex;
						while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
							linkBuffer.append(text[scanIndex]);
							++scanIndex;
						}
						String linkText = PageContent.entities(linkBuffer.toString());
						if ("op:bkmfolder".equals(linkText)) {
							currentEntry[0] = Core.getText(903);
							linkParsed = true;
						} else {
							currentEntry[0] = linkText;
							linkParsed = false;
						}
						while (text[scanIndex] != '>') {
							++scanIndex;
						}
						while (text[++scanIndex] != '<') {
							titleBuffer.append(text[scanIndex]);
						}
						currentEntry[1] = PageContent.entities(titleBuffer.toString());
						currentIndex = scanIndex;
					}
					break;
				case 'D':
				case 'd':
					if (matchesAt(text, "ata", currentIndex + 2)) {
						int scanIndex = currentIndex;
						while (!matchesAt(text, "nam", scanIndex) && text[scanIndex + 3] != '\n') {
							++scanIndex;
						}
						scanIndex += 4;
						while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
							++scanIndex;
						}
						++scanIndex;
						StringBuffer nameBuffer = new StringBuffer();
						while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
							nameBuffer.append(text[scanIndex]);
							++scanIndex;
						}
						while (!matchesAt(text, "val", scanIndex) && text[scanIndex + 3] != '\n') {
							++scanIndex;
						}
						scanIndex += 4;
						while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
							++scanIndex;
						}
						++scanIndex;
						StringBuffer valueBuffer = new StringBuffer();
						while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
							valueBuffer.append(text[scanIndex]);
							++scanIndex;
						}
						String rawName = nameBuffer.toString();
						int fieldIndex = Cp1251Text.parseIntOrNegOne(rawName.substring(3));
						switch (fieldIndex) {
						case 8:
						case 7:
							currentEntry[fieldIndex] = Cp1251Text.hexToBytes(valueBuffer.toString());
							break;
						case 6:
						case 5:
						case 4:
							currentEntry[fieldIndex] = new Integer(Cp1251Text.parseIntOrNegOne(valueBuffer.toString()));
							break;
						default:
							break;
						}
						currentIndex = scanIndex;
					}
					break;
				case 'I':
				case 'i':
					if (matchesAt(text, "mg", currentIndex + 2)) {
						int scanIndex = currentIndex;
						while (!matchesAt(text, "src", scanIndex) && text[scanIndex + 3] != '\n') {
							++scanIndex;
						}
						while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
							++scanIndex;
						}
						++scanIndex;
						StringBuffer imageRef = new StringBuffer();
						while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
							imageRef.append(text[scanIndex]);
							++scanIndex;
						}
						String imagePath = imageRef.toString();
						if (imagePath != null && imagePath.length() >= 5) {
							if (imagePath.toLowerCase().startsWith("data:image/png;base64,")) {
								showStatus(Core.getText(528));
								try {
									String base64Data = imagePath.substring(22);
									currentEntry[2] = Cp1251Text.base64Decode(base64Data.getBytes());
								} catch (Throwable ignored) {
								}
							} else if (isInsideBase(imagePath)) {
								imageRef.setLength(0);
								showStatus(imageRef.append(Core.getText(528)).append('\n').append(imagePath).toString());
								imageRef.setLength(0);
								String fullPath = imageRef.append(this.importContext.basePath()).append(imagePath).toString();
								currentEntry[2] = FileUtils.readFile(fullPath);
							} else {
								currentEntry[2] = null;
							}
						} else {
							currentEntry[2] = null;
						}
						currentIndex = scanIndex;
					}
					break;
				case 'P':
				case 'p':
					if (matchesAt(text, "ar", currentIndex + 2)) {
						int scanIndex = currentIndex + 15;
						while (!matchesAt(text, "val", scanIndex) && text[scanIndex + 3] != '\n') {
							++scanIndex;
						}
						scanIndex += 4;
						while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
							++scanIndex;
						}
						++scanIndex;
						StringBuffer typeBuffer = new StringBuffer();
						while (text[scanIndex] != ':' && text[scanIndex] != '\n') {
							typeBuffer.append(text[scanIndex]);
							++scanIndex;
						}
						int entryType = Cp1251Text.parseIntOrNegOne(typeBuffer.toString());
						if (!this.seenSearchersHeader && entryType < 8) {
							entryType |= 8;
						}
						currentEntry[3] = new Integer(entryType);
						scanIndex--;
						if (text[scanIndex + 1] == ':') {
							scanIndex += 2;
							StringBuffer pathBuffer = new StringBuffer();
							while (text[scanIndex] != '"' && text[scanIndex] != '\n') {
								pathBuffer.append(text[scanIndex]);
								++scanIndex;
							}
							if (this.seenSearchersHeader) {
								currentIndex = scanIndex;
								break;
							}
							currentEntry[9] = pathBuffer.toString();
						} else {
							currentEntry[9] = "/";
						}
						if (FolderModel.isDirectory(currentEntry)) {
							currentEntry[3] = new Integer(12);
						}
						currentIndex = scanIndex;
					}
					break;
				}
				break;
			}
			currentIndex++;
			if (currentIndex >= textLength) {
				return sections;
			}
		}
	}

	
	private static String imageFileName(int id) {
		return Cp1251Text.concat2(String.valueOf(id), ".png");
	}

	
	private static boolean isInsideBase(String path) {
		int start = 0;
		int length = path.length();
		for (int i = 0; i <= length; i++) {
			if (i == length || path.charAt(i) == '/' || path.charAt(i) == '\\') {
				String segment = path.substring(start, i).toLowerCase();
				if (segment.equals("..") || segment.equals("%2e%2e") || segment.equals(".%2e") || segment.equals("%2e.")) {
					return false;
				}
				start = i + 1;
			}
		}
		return true;
	}

	
	public final void cancel() {
		this.cancelled = true;
	}
	
	
	public final void start(int action) {
		if (this.worker != null) {
			return;
		}
		this.pendingAction = action;
		this.worker = Core.startThread(this);
	}
	
	
	@Override
	public final void run() {
		this.cancelled = false;
		boolean finishedWithError = false;
		String errorMessage = null;
		try {
			if (this.pendingAction == 27) {
				Vector exportBookmarks = Core.useBookmarks ? (Core.bookmarks.selectionActive ? Core.bookmarks.getSelectedEntries() : Core.bookmarks.entries) : null;
				Vector exportSpeedDial = Core.useSpeedDial ? Core.speedDials : null;
				Vector exportSearchers = Core.useSearchers ? Core.searchers : null;
				String targetPath = this.importContext.exportPath;
				int exportMode = this.imageMode;
				Core.freeMemory();
				showStatus(Cp1251Text.concat3(Core.getText(385), "\n", Core.getText(261)));
				if (exportBookmarks != null && !exportBookmarks.isEmpty()) {
					FolderModel.normalizeEntries(exportBookmarks, false, true);
					exportBookmarks = FolderModel.collectEntries(exportBookmarks, new Vector(), "/");
				}
				int totalCount = (exportBookmarks != null ? exportBookmarks.size() : 0)
						+ (exportSpeedDial != null ? exportSpeedDial.size() : 0)
						+ (exportSearchers != null ? exportSearchers.size() : 0);
				if (totalCount == 0) {
					MainCanvas.closePopup();
					MainCanvas.instance.refresh();
					this.importContext.reload();
				} else {
					FileConnection2 fileHandle = null;
					DataOutputStream out = null;
					try {
						fileHandle = (FileConnection2) FileManager.openFile(this.importContext.basePath(), targetPath);
						if (fileHandle.exists()) {
							fileHandle.truncate(0L);
						} else {
							fileHandle.create();
						}
						out = fileHandle.openDataOutputStream();
						writeString(out, "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<!--This is generated file from Opera Mini mod v.4.22.\nIt will be read and overwritten.\nDo Not Edit! -->\n<TITLE>Bookmarks</TITLE>");
						writeString(out, "\n");
						indentDepth = 1;
						int imageCounter = 0;
						if (exportBookmarks != null) {
							writeString(out, "\n");
							writeString(out, "<HR>");
							writeString(out, "\n");
							writeString(out, sectionHeader(exportBookmarks, null, null));
							writeString(out, "\n");
							writeString(out, "<DL><P>");
							writeString(out, "\n");
							String[] storedImages = writeEntries(out, exportBookmarks, exportMode, 0, 0);
							if (storedImages != null) {
								saveImages(exportBookmarks, storedImages);
								imageCounter += storedImages.length;
							}
							writeString(out, "</DL><P>");
							writeString(out, "\n");
							Core.bookmarks.needsSave = false;
						}
						if (exportSpeedDial != null) {
							writeString(out, "\n");
							writeString(out, "<HR>");
							writeString(out, "\n");
							writeString(out, sectionHeader(null, exportSpeedDial, null));
							writeString(out, "\n");
							writeString(out, "<DL><P>");
							writeString(out, "\n");
							String[] storedImages = writeEntries(out, exportSpeedDial, exportMode, imageCounter, 1);
							if (storedImages != null) {
								saveImages(exportSpeedDial, storedImages);
								imageCounter += storedImages.length;
							}
							writeString(out, "</DL><P>");
							writeString(out, "\n");
						}
						if (exportSearchers != null) {
							writeString(out, "\n");
							writeString(out, "<HR>");
							writeString(out, "\n");
							writeString(out, sectionHeader(null, null, exportSearchers));
							writeString(out, "\n");
							writeString(out, "<DL><P>");
							writeString(out, "\n");
							String[] storedImages = writeEntries(out, exportSearchers, exportMode, imageCounter, 2);
							if (storedImages != null) {
								saveImages(exportSearchers, storedImages);
							}
							writeString(out, "</DL><P>");
							writeString(out, "\n");
						}
					} finally {
						MainCanvas.instance.setControlsEnabled(false, MainCanvas.instance.currentPage);
						MainCanvas.closePopup();
						MainCanvas.instance.refresh();
						Core.closeQuietly(out);
						Core.closeQuietly(fileHandle);
						this.importContext.reload();
					}
				}
				Core.bookmarks.locked = true;
			} else if (this.pendingAction == 28) {
				bookmarkImported = 0;
				bookmarkSkipped = 0;
				speedDialImported = 0;
				speedDialSkipped = 0;
				searcherImported = 0;
				searcherSkipped = 0;
				importFile(this.importContext.importPath, Core.useBookmarks, Core.useSpeedDial, Core.useSearchers);
			}
		} catch (SecurityException error) {
			errorMessage = Core.getText(150);
			finishedWithError = true;
		} catch (OutOfMemoryError error) {
			Core.freeMemory();
			this.retryCount++;
			if (this.retryCount < 3 && (this.pendingAction == 27 || this.pendingAction == 28 && !Core.bookmarks.mergeMode)) {
				run();
			} else {
				errorMessage = Core.getText(53);
				finishedWithError = true;
			}
		} catch (Throwable error) {
			if (this.cancelled) {
				errorMessage = Core.getText(639);
			} else {
				errorMessage = error.toString();
			}
			finishedWithError = true;
		}
		if (finishedWithError) {
			MainCanvas.showMessage(errorMessage);
		}
		MainCanvas.closePopup();
		MainCanvas.instance.setControlsEnabled(true, MainCanvas.instance.currentPage);
		Core.bookmarks.mergeMode = false;
		this.worker = null;
		if (!finishedWithError && this.pendingAction == 28) {
			String bookmarkSummary = Cp1251Text.concat7(Core.getText(7), ":\n ", Core.getText(932), String.valueOf(bookmarkImported), "\n ", Core.getText(933), String.valueOf(bookmarkSkipped));
			String speedDialSummary = Cp1251Text.concat7(Core.getText(33), ":\n ", Core.getText(932), String.valueOf(speedDialImported), "\n ", Core.getText(933), String.valueOf(speedDialSkipped));
			String searcherSummary = Cp1251Text.concat7(Core.getText(918), ":\n ", Core.getText(932), String.valueOf(searcherImported), "\n ", Core.getText(933), String.valueOf(searcherSkipped));
			MainCanvas.showMessage(Core.getText(260), Cp1251Text.concat5(bookmarkSummary, "\n", speedDialSummary, "\n", searcherSummary), 0);
		}
		this.pendingAction = 0;
		Core.show(MainCanvas.instance);
	}
}
