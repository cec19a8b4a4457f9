import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The central static class: device flags and settings, the text tables, the record stores,
 * resources, threads and waits, connections, font metrics and small helpers.
 */
public final class Core {

	// ---- Device classification, set by Bootstrap.initPlatform ----

	/** Handset family: -1 unknown, 0 Nokia, 1 Motorola, 2 Siemens, 3 Sony Ericsson/Symbian, 4 Samsung, 5 Sagem, 6 Palm, 7 RIM, 8 other. */
	public static int platformKind = -1;
	/** File API found on the handset, with the codes of fileApi. */
	public static int fileApiType;
	/** File API in use: 1 Motorola legacy, 2 Siemens, 3 JSR-75, 4 none (record store), 5 Motorola. */
	public static int fileApi;
	/** Root naming: 1 "c/", 2 the fixed roots "0:/".."4:/", -1 "/", other "c:/". */
	public static int platformVariant;
	public static boolean forceFileApi, fileApiAvailable, motorolaIo, readPermission, readPermissionCopy;
	public static int layoutMode, layoutA, layoutB, pointerMode, fontMode, fontModeCopy;
	public static int menuWidth, menuHeight, maxMsgSize, skinMode;
	public static int requestId, protocolVersion;
	public static String uaProperty, storageRoot, sysPrefix, sysSuffix, transferName;
	public static String productName = "", productEdition = "", productChannel = "";
	public static String deviceInfo, versionString = "";
	public static String cachedAppId;
	public static String[] savedFields = new String[2];
	public static String[] tokens = new String[2];
	public static byte[][] pixelTable;
	/** The two protocol links; null while none is open. */
	public static Link primaryLink, secondaryLink;
	/** numAlphaLevels above 2: translucent drawing is used. */
	public static boolean alphaSupported;
	/** numAlphaLevels above 4: bitmap glyphs keep their grey shades. */
	public static boolean alphaShades;
	public static boolean hasPointerEvents, hasPointerMotion, charsOk;
	public static boolean sagemFlag, smallScreen, nokiaWide, flagA, flagB, treoFlag, treoFlag2;
	public static boolean narrowScreen, screen176, screen240x248;
	public static boolean nokiaFlag, nokia3220, nokiaOld, nokiaSeries, nokia3230, nokia6600, nokiaFull;
	public static boolean nokia6630, nokia6680, nokia7710, nokia9300, nokiaTouch, touchAvailable, nokiaSmall;
	public static boolean sonyFlag, sonyExtra, samsungFlag, symbianFlag, smallFlag;
	public static boolean motoFlag, motoSmall, motoLarge, motoIden, motoDual;
	public static boolean motoExtra1, noBoldFonts, motoExtra3, motoExtra4, modelFlagA, modelFlagB;
	public static boolean symFlagC, symFlagD, symFlagE, symFlagF, symFlagG, symFlagH, symFlagI, symFlagJ;
	public static boolean siemensFlag, siemensFlag2, siemensFlag3, siemensFlag4, siemensSomething;
	public static boolean touchMode, palmFlagA, palmFlagB, winCeFlag, cacheFlag, microEmu, cacheEnabled;
	public static boolean microEmuFlag, fontFlag, smallScreenFlag, jbedFlag, jbedFlag2, pointerFlag;
	public static boolean intentFlag, bigScreenFlag, amoiFlag, rimFlag, messagingFlag, spha900Flag;
	public static boolean resourcesPreloaded, customFonts, skipCleanup;
	public static boolean requestPending, streamActive, transferActive, downloadActive, pollingActive;
	public static boolean playerActive, recorderActive, lightActive, backgroundTasks;
	public static boolean showSplash = true;
	/** True while the start page is loading; showStartup waits for it. */
	public static volatile boolean loading;

	// ---- Drawing (ImageUtils) ----

	public static boolean animations, smoothScrolling, transitions, clipFill, colorCorrection;
	public static boolean copyBeforeDecode, drawShadows, imageCacheEnabled, nativeImageDecoding;
	public static boolean noDrawChars, noPngScaling, noRgbProcessing, recompressImages, scalingTooSlow;
	public static boolean skipResources, skipScaleBenchmark, spriteTransformBug, useDrawRgb, warmUpRgb;
	/** Benchmark results; below 0 while not measured. */
	public static int blitBenchmark = -1, scaleBenchmark = -1;
	public static int tabHeight;
	/** The newest saved clip; older ones are on clipStack. */
	public static boolean clipSaved;
	public static int clipX, clipY, clipWidth, clipHeight;
	public static final Stack clipStack = new Stack();
	/** Status bar counters: items of the page loaded and to load. */
	public static int itemsDone, itemsTotal, extraDone, extraTotal;
	/** Connection steps on the loading screen; loadStep is -1 while not connecting. */
	public static int[] loadSteps = new int[0];
	public static int loadStep = -1, lastLoadStep = -1;
	public static long loadStepTime;
	public static boolean loadComplete;
	/** Key table: the key's character in the high 16 bits, its key code in the low 16. */
	public static int[] keyChars = new int[60];

	// ---- Fonts ----

	/** Platform fonts 0-5: small, medium and large, each plain then bold; the default font until initPlatform. */
	public static Font[] fontTable = { Font.getDefaultFont(), Font.getDefaultFont(), Font.getDefaultFont(), Font.getDefaultFont(), Font.getDefaultFont(), Font.getDefaultFont() };
	/** Y offsets per font index; 6 and 7 are the built-in bitmap fonts. */
	public static int[] fontOffsets = new int[8];
	/** BitmapFont state: the fonts failed for good, slot 0 or slot 1 failed; slot 1 is off while fontSlot1State is -1. */
	public static boolean bitmapFontsFailed, fontSlot0Failed, fontSlot1Failed;
	public static int fontSlot1State;
	/** The custom font data ("fnt") while the bitmap fonts load. */
	public static byte[] customFontData;

	// ---- Settings (see initSettings for the defaults) ----

	// downloads
	public static int bufferKb, maxRetries, retryDelay, queueOrder, threadPriority;
	public static long speedLimit, chunkSize;
	public static boolean limitSpeed, flushWrites, chunked, headOnly, keepLog, keepSelection;
	public static boolean removeFinished, skipFolderCheck, checkSpace, twoAttempts;
	public static boolean retryOnCancel, retryOnError, retryResumableOnly, userAgentOverride;
	public static boolean folderCaseSensitive, rmsStorage, dirChosen, autoStartEnabled;
	public static String userAgent, pathPrefix, downloadDir;
	/** Folder rules: String[]{semicolon-separated patterns, folder}. */
	public static Vector folderKeys;
	public static int timeout;
	public static long titleTimeout;
	// files and archives
	public static boolean convertFileNames, useCp1251Paths, listAllRoots, cp1251Mode;
	public static int compressionLevel;
	// text box and lists
	public static boolean customTitleMode, okCommandsFirst, clipboardCommands, clipboardMenu;
	public static boolean insertMenu, insertCommands, pageInsertEnabled, numericInsertEnabled;
	public static boolean textInsertEnabled, extraInsertEnabled, savedTextEnabled, returnToCanvas;
	public static boolean fixedClipboardCommands, historyEnabled, helpEnabled, keepTextOnPageChange;
	public static boolean directInsertEnabled, titleTicker, insertMode;
	public static int memoryMode, copyScope, minSavedTextLength, historyOrder, nameSortMode;
	public static String listSeparator;
	// keyboard
	public static boolean classicKeys, showKeyPopup;
	public static int inputMode, keyboardSource, vibrationMode, vibrationDuration;
	// player and game
	public static boolean darkTheme, delayFullScreen, dimFinishedGame, translucency, playerStateQuirk;
	public static boolean qwertySoftKeys, swapSoftKeys, videoInForm, autoNext;
	public static int fullScreenMode, deviceType;
	// backlight: kept on at lightLevel percent until lightTimeout seconds pass with no key; 0 leaves it to the phone
	public static int lightLevel, lightTimeout;
	// pages, tabs and menus
	public static boolean insertAfterCurrent, suppressNotice, closeMenusOnSwitch, startWithHome;
	public static boolean skipOverlays, persistHistory, panelHidden;
	public static int stepDirection;
	public static boolean boxState, showExtras, offlineMode, compactLayout, readOnlyDevice, compactRows;
	public static boolean hideIcons, hideLabels, showSelection, showDebugExtras, searchDisabled;
	public static boolean hasSelection, hasFilter, hasNotice, hasWindow, hasCookies, autoRefresh, autoOpen;
	public static boolean syncEnabled;
	public static boolean documentSaveAsk, itemSaveAsk, translateEnabled;
	public static int sortFlags, sortOrder, textSize, displayMode, listOrder, focusMode, selectedFeed;
	public static int gridCellMin, gridCellMax, gridIconWidth, gridIconHeight, sideMargin;
	public static int documentSaveMode, itemSaveMode;
	public static String homeUrl, savedQuery, lastHeader;
	public static boolean imageDigits;
	public static int digitZoom, jumpAction;
	public static boolean altColors, logEnabled, reshowDisplay, scrollBarLeft, trimLog;
	public static int scrollBarWidth, softkeyMode, viewMode;
	public static boolean promptOnExit;
	// clock, text rules and tokens
	public static boolean clock24h, clockShowSeconds;
	public static int timeZoneHours, timeZoneMinutes;
	public static String[] dateTokens, infoTokens;
	public static String primaryRulesForward, primaryRulesBackward, secondaryRulesForward, secondaryRulesBackward;
	public static boolean primaryRulesForwardEnabled, primaryRulesBackwardEnabled, primaryRulesCaseSensitive;
	public static boolean secondaryRulesForwardEnabled, secondaryRulesBackwardEnabled, secondaryRulesCaseSensitive;
	// bookmarks import and export
	public static boolean useBookmarks, useSpeedDial, useSearchers;
	/** How an export writes the icons: 0 not at all, 1 as files beside it, 2 inline (BookmarkImporter.imageMode). */
	public static int exportImageMode;
	/** Last bookmark sync; bookmark folders count as expired 4 days after it. */
	public static long startTime;
	/** Quick actions: itemCodes holds the command offsets, then the help ids. */
	public static int itemCount;
	public static boolean[] selected = new boolean[0];
	public static int[] itemCodes = new int[0];

	// ---- Lists and shared state ----

	/** Bookmarks; their records are Object[10] (see FolderModel). */
	public static final FolderModel bookmarks = folder(0, 7);
	/** The notes folder, which the clipboard commands use. */
	public static final FolderModel clipboard = folder(1, 209);
	public static Vector speedDials = new Vector();
	public static Vector searchers = new Vector();
	/** Bookmark records waiting for sync. */
	public static Vector pendingEntries = new Vector();
	public static BookmarkImporter importer;
	/** Visited pages: Object[] whose [1] is an Object[] with the url at [1]. */
	public static final Vector historyList = new Vector();
	public static final Vector pendingUrls = new Vector();
	public static final Vector savedPages = new Vector();
	public static Vector shortcuts, tabHistory;
	/** Page requests: Object[] whose [8] is the PageContent waiting for it. */
	public static final Vector requestQueue = new Vector();
	/** Closed tabs: Object[]{layer, snapshot, history, view offset, history position}. */
	public static final Vector closedLayers = new Vector();
	public static TabRegistry layerRegistry, layerCache;
	public static final Vector pageItems = new Vector();
	public static final Vector entries = new Vector();
	public static ItemView entryView = new ItemView(entries, 0);
	public static Vector addressItems, queryItems, specialItems;
	public static String[] alternateItems, alternateExtraItems;
	public static Vector serverList = new Vector(), kList = new Vector();
	/** The document the menus work on; the page code keeps it current. */
	public static PageContent currentDoc;
	/** The connection job shown by a ListPanel in its read-only mode. */
	public static Job job;
	public static final Random random = new Random();
	public static boolean busy, saveNeeded, redrawNeeded;
	public static int pendingFlags;
	public static boolean streamFlagEnabled;

	private static Hashtable texts, keys, keyIds;
	private static Hashtable itemViews = new Hashtable();
	private static Image[] skinImages;
	private static Timer timer;
	private static RecordStore store;
	private static long traffic, trafficLimit;
	private static final String STORE = "core";
	/** Record slots of the store "core"; the record lists each have a store of their own (listStore). */
	private static final int SETTINGS = 1, HISTORY = 5, QUEUE = 6, APP_ID = 7;
	/** The indexed resources; their names are hidden in this build. */
	private static final String[] resourceNames = new String[] { "", "", "", "", "", "" };

	private Core() {
	}

	// ---- Start-up ----

	public static void resetState() {
		platformKind = -1;
		fileApiType = -1;
		productName = Cp1251Text.nullToEmpty(Bootstrap.midlet.getAppProperty("MIDlet-Name"));
	}

	/** The id of this installation, made once and kept in the record store. */
	public static String loadAppId() {
		byte[] data = readSlot(APP_ID);
		if (data != null && data.length > 0)
			return new String(data, 0, data.length);
		String id = generateName();
		writeSlot(APP_ID, id.getBytes());
		return id;
	}

	/** The MIDlet's private folder (JSR-75), or "" without one. */
	public static String loadStorageRoot() {
		return Cp1251Text.nullToEmpty(getSystemProperty("fileconn.dir.private"));
	}

	/** Sets every setting to its default; loadSettings then reads the saved values over them. */
	public static void initSettings() {
		bufferKb = 8;
		speedLimit = 0L;
		limitSpeed = false;
		flushWrites = false;
		chunked = false;
		chunkSize = 0L;
		headOnly = false;
		keepLog = false;
		keepSelection = false;
		queueOrder = 0;
		removeFinished = false;
		skipFolderCheck = false;
		checkSpace = false;
		twoAttempts = false;
		retryOnCancel = false;
		retryOnError = false;
		retryResumableOnly = false;
		maxRetries = 0;
		retryDelay = 0;
		userAgent = "";
		pathPrefix = "";
		folderCaseSensitive = false;
		downloadDir = "";
		threadPriority = 0;
		rmsStorage = false;
		autoStartEnabled = false;
		timeout = 30000;
		titleTimeout = 30000L;
		convertFileNames = false;
		useCp1251Paths = false;
		listAllRoots = false;
		cp1251Mode = false;
		compressionLevel = -1;
		customTitleMode = false;
		okCommandsFirst = false;
		clipboardCommands = true;
		clipboardMenu = false;
		insertMenu = false;
		insertCommands = true;
		pageInsertEnabled = false;
		numericInsertEnabled = true;
		textInsertEnabled = false;
		extraInsertEnabled = false;
		savedTextEnabled = true;
		returnToCanvas = false;
		fixedClipboardCommands = false;
		historyEnabled = true;
		helpEnabled = false;
		keepTextOnPageChange = false;
		directInsertEnabled = false;
		titleTicker = false;
		insertMode = false;
		memoryMode = 0;
		copyScope = 0;
		minSavedTextLength = 0;
		historyOrder = 0;
		nameSortMode = 0;
		listSeparator = "";
		classicKeys = false;
		showKeyPopup = false;
		inputMode = 0;
		keyboardSource = 0;
		vibrationMode = 0;
		vibrationDuration = 0;
		darkTheme = false;
		delayFullScreen = false;
		dimFinishedGame = false;
		translucency = false;
		// MicroEmulator's players report CLOSED while they play.
		playerStateQuirk = platformText().toLowerCase().indexOf("microemulator") != -1;
		qwertySoftKeys = false;
		swapSoftKeys = false;
		videoInForm = false;
		autoNext = false;
		fullScreenMode = 0;
		deviceType = 0;
		lightLevel = 100;
		lightTimeout = 0;
		insertAfterCurrent = false;
		suppressNotice = false;
		closeMenusOnSwitch = false;
		startWithHome = false;
		skipOverlays = false;
		persistHistory = false;
		panelHidden = false;
		stepDirection = 0;
		boxState = false;
		showExtras = false;
		offlineMode = false;
		compactLayout = false;
		readOnlyDevice = false;
		compactRows = false;
		hideIcons = false;
		hideLabels = false;
		showSelection = false;
		showDebugExtras = false;
		searchDisabled = false;
		hasSelection = false;
		hasFilter = false;
		hasNotice = false;
		hasWindow = false;
		hasCookies = false;
		autoRefresh = false;
		autoOpen = false;
		syncEnabled = false;
		documentSaveAsk = false;
		itemSaveAsk = false;
		translateEnabled = false;
		sortFlags = 0;
		sortOrder = 0;
		textSize = 0;
		displayMode = 0;
		listOrder = 0;
		focusMode = 0;
		documentSaveMode = 0;
		itemSaveMode = 0;
		homeUrl = "";
		savedQuery = "";
		imageDigits = false;
		digitZoom = 0;
		jumpAction = 2;
		altColors = false;
		logEnabled = false;
		reshowDisplay = false;
		scrollBarLeft = false;
		trimLog = false;
		scrollBarWidth = 0;
		softkeyMode = 0;
		viewMode = 0;
		promptOnExit = false;
		clock24h = false;
		clockShowSeconds = false;
		timeZoneHours = 0;
		timeZoneMinutes = 0;
		dateTokens = new String[7];
		infoTokens = new String[8];
		primaryRulesForward = "";
		primaryRulesBackward = "";
		secondaryRulesForward = "";
		secondaryRulesBackward = "";
		primaryRulesForwardEnabled = false;
		primaryRulesBackwardEnabled = false;
		primaryRulesCaseSensitive = false;
		secondaryRulesForwardEnabled = false;
		secondaryRulesBackwardEnabled = false;
		secondaryRulesCaseSensitive = false;
		useBookmarks = true;
		useSpeedDial = false;
		useSearchers = false;
		exportImageMode = 0;
		recompressImages = false;
		startTime = 0L;
		customFonts = false;
		showSplash = true;
		skinMode = 0;
		trafficLimit = 0L;
	}

	/** Layout values that follow from the screen: the menu grid and its margins. */
	public static void initLayout() {
		sideMargin = 6;
		gridCellMin = 40;
		gridIconWidth = gridCellMin - 4;
		gridIconHeight = gridCellMin - 4;
		gridCellMax = Math.max(gridCellMin, Math.min(MainCanvas.instance.getWidth(), MainCanvas.instance.getHeight()) / 3);
	}

	/** Y offsets of the fonts: 0 for platform fonts; bitmap glyphs are centred in their line. */
	public static void applyFonts() {
		fontOffsets = new int[8];
		for (int i = 0; i < fontOffsets.length; i++) {
			BitmapFont f = isBitmapFont(i) ? BitmapFont.getFont(i) : null;
			if (f != null)
				fontOffsets[i] = (f.lineHeight - f.glyphHeight) >> 1;
		}
	}

	/** Reads the skin images; the palette and the icons are the canvas's. */
	public static void loadGraphics() {
		skinImages = new Image[resourceNames.length];
		for (int i = 0; i < resourceNames.length; i++) {
			InputStream in = openResource(resourceNames[i]);
			if (in != null) {
				try {
					skinImages[i] = Image.createImage(in);
				} catch (Exception e) {
					skinImages[i] = null;
				}
				closeQuietly(in);
			}
		}
	}

	/** Foreground (true) or paused (false). */
	public static void setActive(boolean active) {
		MainCanvas.paused = !active;
	}

	/** Stops the background timers before a suspend: Core's and the download queue's. */
	public static void stopAll() {
		cancelTimer(timer);
		timer = null;
		TaskQueue.stopTimer(true);
	}

	public static void closeStream(boolean abort) {
		setStreamAborted(abort);
		streamActive = false;
	}

	public static void endTransfer(String reason, String name) {
		transferActive = false;
		transferName = null;
	}

	public static void stopDownload() {
		TaskQueue.stopAllTasks(false);
		downloadActive = false;
	}

	public static void stopPolling() {
		TaskQueue.stopTimer(false);
		pollingActive = false;
	}

	public static void closeLink(Connection handle, boolean now) {
		closeQuietly(handle);
		if (primaryLink != null && primaryLink.handle == handle)
			primaryLink.open = false;
		if (secondaryLink != null && secondaryLink.handle == handle)
			secondaryLink.open = false;
	}

	public static void stopPlayer() {
		if (TaskQueue.screen != null)
			TaskQueue.screen.stop();
		playerActive = false;
	}

	public static void stopRecorder() {
		recorderActive = false;
	}

	public static void stopLight() {
		BacklightController.stop(true);
		lightActive = false;
	}

	/** Starts keeping the backlight on when the setting asks for it and the phone can. */
	public static void startLight() {
		if (lightTimeout > 0 && !lightActive && BacklightController.isSupported()) {
			BacklightController.start(lightLevel, lightTimeout * 1000L);
			lightActive = true;
		}
	}

	/** A paused MIDlet can be started again by the AMS that started it. */
	public static boolean canResume() {
		return Bootstrap.midlet != null;
	}

	/** The next startApp resumes the running program instead of starting it anew. */
	public static void resume() {
		Bootstrap.resumePending = true;
	}

	public static void fillRandomBytes(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) random.nextInt();
	}

	/** Queues a request for the protocol layer: Object[]{target, code, argument, async}. */
	public static void sendCommand(Object target, int code, String argument, boolean async) {
		Object[] request = new Object[9];
		request[0] = target;
		request[1] = new Integer(code);
		request[2] = argument;
		request[3] = async ? Boolean.TRUE : Boolean.FALSE;
		synchronized (requestQueue) {
			requestQueue.addElement(request);
			requestQueue.notifyAll();
		}
		requestPending = true;
	}

	/** Exit after the exit prompt. */
	public static void shutdown(boolean confirmed) {
		if (confirmed)
			Bootstrap.exit();
	}

	/** Runs the downloads whose time has come. */
	public static void handleScheduled() {
		TaskQueue.startNextTask();
	}

	/**
	 * Starts the saved download queue with the first tab. The queue is read first: reloadTasks
	 * saves the queue it holds before it reads, and initStoragePath makes an empty one.
	 */
	public static void autoStart() {
		TaskQueue.reloadTasks();
		TaskQueue.initStoragePath();
		TaskQueue.startPending(false);
	}

	public static void releasePage(BrowserPage page) {
		if (page != null && page.currentContent != null) {
			page.currentContent.cancel();
			if (page.currentContent == currentDoc)
				currentDoc = null;
		}
	}

	// ---- Text tables ----

	/** UI texts by id (0..4095), from /text.txt; an id without a text reads as the id. */
	public static String getText(int id) {
		String s = texts == null ? null : (String) texts.get(new Integer(id));
		return s != null ? s : String.valueOf(id);
	}

	/** Keys by id (4096 and up): internal addresses, page titles and command names, from /keys.txt. */
	public static String lookupText(int id) {
		String s = keys == null ? null : (String) keys.get(new Integer(id));
		return s != null ? s : String.valueOf(id);
	}

	/** The id of a key, or -1; a key that is a bare id reads as that id. */
	public static int keyCode(String key) {
		if (key == null)
			return -1;
		Integer id = keyIds == null ? null : (Integer) keyIds.get(key);
		if (id != null)
			return id.intValue();
		int n = Cp1251Text.parseIntOrNegOne(key);
		return n >= 4096 && String.valueOf(n).equals(key) && (keys == null || !keys.containsKey(new Integer(n))) ? n : -1;
	}

	/** Text id with value put in place of "%s" (or after the text). */
	public static String formatText(int id, String value) {
		String s = getText(id);
		int i = s.indexOf("%s");
		if (i < 0)
			return Cp1251Text.concat3(s, " ", Cp1251Text.nullToEmpty(value));
		return Cp1251Text.concat3(s.substring(0, i), Cp1251Text.nullToEmpty(value), s.substring(i + 2));
	}

	/** Reads the text tables, once: the folder models' titles need them from class initialisation. */
	public static void loadStrings() {
		if (texts != null)
			return;
		texts = readTable("text.txt");
		keys = readTable("keys.txt");
		keyIds = new Hashtable();
		for (Enumeration e = keys.keys(); e.hasMoreElements();) {
			Object id = e.nextElement();
			keyIds.put(keys.get(id), id);
		}
	}

	/** Reads "id=text" lines (UTF-8) into a table; "\n" in a text is a line break. */
	private static Hashtable readTable(String name) {
		Hashtable table = new Hashtable();
		InputStream in = openResource(name);
		if (in == null)
			return table;
		BufferedLineReader reader = createReader(in);
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				if (eq <= 0)
					continue;
				int id = Cp1251Text.parseIntOrNegOne(line.substring(0, eq).trim());
				if (id < 0)
					continue;
				table.put(new Integer(id), Cp1251Text.replaceAllOccurrences(line.substring(eq + 1), "\\n", "\n", true));
			}
		} catch (Exception e) {
		} finally {
			closeQuietly(reader);
		}
		return table;
	}

	/** Strips the "menu:", "dialog:" and "overlay:" prefixes of a menu entry. */
	public static String decodeLabel(String label) {
		String[] prefixes = { "menu:", "dialog:", "overlay:" };
		for (int i = 0; i < prefixes.length; i++) {
			if (label.startsWith(prefixes[i]))
				return label.substring(prefixes[i].length());
		}
		return label;
	}

	/** The menu icon of a command id; no command has an icon of its own in this build, so 0. */
	public static int iconForKey(int id) {
		return 0;
	}

	/** Quick action kind: 0 plain entry, 1 checked box, 2 unchecked box. None of them is a toggle here. */
	public static int classifyItem(int commandId, BrowserPage page) {
		return 0;
	}

	public static String versionText() {
		return Cp1251Text.nullToEmpty(versionString);
	}

	public static String platformText() {
		return Cp1251Text.nullToEmpty(Bootstrap.platform);
	}

	/** Free and total heap in KB: "free/total". */
	public static String memoryText() {
		Runtime r = Runtime.getRuntime();
		return Cp1251Text.concat3(String.valueOf(r.freeMemory() >> 10), "/", String.valueOf(r.totalMemory() >> 10));
	}

	// ---- Record stores ----

	public static void openStorage() {
		synchronized (Core.class) {
			if (store == null) {
				try {
					store = RecordStore.openRecordStore(STORE, true);
				} catch (Exception e) {
					store = null;
				}
			}
		}
	}

	private static byte[] readSlot(int slot) {
		synchronized (Core.class) {
			openStorage();
			try {
				if (store != null && slot < store.getNextRecordID())
					return store.getRecord(slot);
			} catch (Exception e) {
			}
			return null;
		}
	}

	private static void writeSlot(int slot, byte[] data) {
		synchronized (Core.class) {
			openStorage();
			if (store == null)
				return;
			try {
				while (store.getNextRecordID() <= slot)
					store.addRecord(null, 0, 0);
				store.setRecord(slot, data, 0, data == null ? 0 : data.length);
			} catch (Exception e) {
			}
		}
	}

	/** Clears record slot 9, the list of records waiting for sync (the only slot callers clear). */
	public static void resetRecord(int slot) {
		pendingEntries.removeAllElements();
		saveEntries(pendingEntries, true);
	}

	/** A folder model with an empty list; the strings are read first, for its title. */
	private static FolderModel folder(int rootIndex, int titleId) {
		loadStrings();
		FolderModel f = new FolderModel(rootIndex, titleId, false);
		f.entries = new Vector();
		return f;
	}

	/** The saved settings as a table of name to value strings; empty when none are saved. */
	public static Hashtable readSettings() {
		Hashtable table = new Hashtable();
		byte[] data = readSlot(SETTINGS);
		if (data != null && data.length > 0) {
			String[] lines = Cp1251Text.splitOnChar(utf8(data), 0, '\n');
			for (int i = 0; lines != null && i < lines.length; i++) {
				int eq = lines[i].indexOf('=');
				if (eq > 0)
					table.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
			}
		}
		return table;
	}

	/** Reads the settings, the bookmark lists, the text history and the lists kept by name. */
	public static void loadSettings() {
		applySettings(readSettings());
		byte[] data;
		bookmarks.entries = readRecords(readSetting("bm"));
		clipboard.entries = readRecords(readSetting("nt"));
		speedDials = readRecords(readSetting("sd"));
		searchers = readRecords(readSetting("se"));
		pendingEntries = readRecords(readSetting("pe"));
		data = readSlot(HISTORY);
		PagedTextBox.history = new Vector();
		if (data != null && data.length > 0) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				PagedTextBox.savedText = in.readUTF();
				PagedTextBox.clipboard = in.readUTF();
				readStrings(in, PagedTextBox.history);
			} catch (Exception e) {
			}
		}
		serverList = loadServerList();
		kList = loadKList();
	}

	/** Writes the settings as "name=value" lines. */
	public static void saveSettings() {
		writeSlot(SETTINGS, toBytes(settingsText()));
	}

	/** Saves at exit: the settings with the canvas's own, the text history and the download queue. */
	public static void saveState(Settings settings) {
		saveSettings();
		saveHistory();
		saveEntries(bookmarks.entries, true);
		saveState();
	}

	/** Writes the download queue: the tasks, then the pending records. */
	public static void saveState() {
		synchronized (TaskQueue.class) {
			if (TaskQueue.tasks == null)
				return;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				Vector tasks = TaskQueue.tasks;
				out.writeInt(countNonNull(tasks));
				for (int i = 0; i < tasks.size(); i++) {
					if (tasks.elementAt(i) != null)
						TaskQueue.writeTask(out, (DownloadTask) tasks.elementAt(i));
				}
				Vector pending = TaskQueue.pending == null ? new Vector() : TaskQueue.pending;
				out.writeInt(pending.size());
				for (int i = 0; i < pending.size(); i++)
					TaskQueue.writeRecord(out, (String[]) pending.elementAt(i));
				out.close();
				writeSlot(QUEUE, bytes.toByteArray());
				saveNeeded = false;
			} catch (IOException e) {
			}
		}
	}

	/** Reads the saved download queue into tasks and TaskQueue.pending. */
	public static void loadTasks(Vector tasks) {
		byte[] data = readSlot(QUEUE);
		if (data == null || data.length == 0)
			return;
		synchronized (TaskQueue.class) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				tasks.removeAllElements();
				for (int i = 0, n = in.readInt(); i < n; i++)
					tasks.addElement(TaskQueue.readTask(in, (short) (i + 1)));
				if (TaskQueue.pending == null)
					TaskQueue.pending = new Vector();
				TaskQueue.pending.removeAllElements();
				for (int n = in.readInt(); n > 0; n--)
					TaskQueue.pending.addElement(TaskQueue.readStrings(in));
			} catch (IOException e) {
			}
		}
	}

	/** Writes the text history with the saved text and the clipboard text. */
	public static void saveHistory() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(Cp1251Text.nullToEmpty(PagedTextBox.savedText));
			out.writeUTF(Cp1251Text.nullToEmpty(PagedTextBox.clipboard));
			writeStrings(out, PagedTextBox.history == null ? new Vector() : PagedTextBox.history);
			out.close();
			writeSlot(HISTORY, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	/** Keeps a list of strings under its kind ("srv", "k", ...); the text history goes where it is read. */
	public static void saveList(String kind, Vector items) {
		if (items == PagedTextBox.history) {
			saveHistory();
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeStrings(out, items);
			out.close();
			saveSetting(-1, bytes.toByteArray(), Cp1251Text.concat2("l.", Cp1251Text.nullToEmpty(kind)), true);
		} catch (IOException e) {
		}
	}

	private static Vector loadList(String kind) {
		Vector items = new Vector();
		byte[] data = readSetting(Cp1251Text.concat2("l.", kind));
		if (data != null) {
			try {
				readStrings(new DataInputStream(new ByteArrayInputStream(data)), items);
			} catch (IOException e) {
			}
		}
		return items;
	}

	public static Vector loadServerList() {
		return loadList("srv");
	}

	public static Vector loadKList() {
		return loadList("k");
	}

	/** Writes the strings of a list, nulls left out: their count, then each. */
	private static void writeStrings(DataOutputStream out, Vector items) throws IOException {
		out.writeInt(countNonNull(items));
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) != null)
				out.writeUTF((String) items.elementAt(i));
		}
	}

	/** Adds the strings that writeStrings wrote to items. */
	private static void readStrings(DataInputStream in, Vector items) throws IOException {
		for (int n = in.readInt(); n > 0; n--)
			items.addElement(in.readUTF());
	}

	private static int countNonNull(Vector v) {
		int n = 0;
		for (int i = 0; v != null && i < v.size(); i++) {
			if (v.elementAt(i) != null)
				n++;
		}
		return n;
	}

	/** The record store of a record list: bookmarks "bm", notes "nt", speed dials "sd", searchers "se", sync "pe"; else null. */
	private static String listStore(Vector list) {
		if (list == null)
			return null;
		if (list == bookmarks.entries)
			return "bm";
		if (list == clipboard.entries)
			return "nt";
		if (list == speedDials)
			return "sd";
		if (list == searchers)
			return "se";
		if (list == pendingEntries)
			return "pe";
		return null;
	}

	/** Writes a record list into its record store, as its only record. */
	public static void saveEntries(Vector list, boolean now) {
		String name = listStore(list);
		if (name == null)
			return;
		if (list == bookmarks.entries)
			bookmarks.needsSave = false;
		saveSetting(-1, recordBytes(list), name, true);
	}

	/** {record store name, bytes} of a record list, as saveEntries writes it and loadSettings reads it back. */
	public static Object[] toRecord(Vector list) {
		return new Object[] { listStore(list), recordBytes(list) };
	}

	/** A list of records as bytes: a count, then per record its length and tagged fields. */
	private static byte[] recordBytes(Vector list) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(countNonNull(list));
			for (int i = 0; list != null && i < list.size(); i++) {
				Object[] r = (Object[]) list.elementAt(i);
				if (r == null)
					continue;
				out.writeByte(r.length);
				for (int j = 0; j < r.length; j++) {
					Object o = r[j];
					if (o instanceof String) {
						out.writeByte(1);
						out.writeUTF((String) o);
					} else if (o instanceof Integer) {
						out.writeByte(2);
						out.writeInt(((Integer) o).intValue());
					} else if (o instanceof byte[]) {
						out.writeByte(3);
						out.writeInt(((byte[]) o).length);
						out.write((byte[]) o);
					} else if (o instanceof Long) {
						out.writeByte(4);
						out.writeLong(((Long) o).longValue());
					} else {
						out.writeByte(0);
					}
				}
			}
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			return new byte[0];
		}
	}

	private static Vector readRecords(byte[] data) {
		Vector list = new Vector();
		if (data == null || data.length == 0)
			return list;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int n = in.readInt(); n > 0; n--) {
				Object[] r = new Object[in.readByte()];
				for (int j = 0; j < r.length; j++) {
					int tag = in.readByte();
					if (tag == 1) {
						r[j] = in.readUTF();
					} else if (tag == 2) {
						r[j] = new Integer(in.readInt());
					} else if (tag == 3) {
						byte[] b = new byte[in.readInt()];
						in.readFully(b);
						r[j] = b;
					} else if (tag == 4) {
						r[j] = new Long(in.readLong());
					}
				}
				list.addElement(r);
			}
		} catch (IOException e) {
		}
		return list;
	}

	/** The data kept under a name (its own record store), or null. */
	public static byte[] readSetting(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			return rs.getNumRecords() > 0 ? rs.getRecord(firstRecord(rs)) : null;
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	public static boolean hasRecord(String name) {
		byte[] data = readSetting(name);
		return data != null && data.length > 0;
	}

	/**
	 * Keeps data under a name. id -1 writes the name's first record (a new one when there is none
	 * or replace is false); any other id rewrites that record.
	 */
	public static void saveSetting(int id, byte[] data, String name, boolean replace) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			int len = data == null ? 0 : data.length;
			if (id != -1)
				rs.setRecord(id, data, 0, len);
			else if (replace && rs.getNumRecords() > 0)
				rs.setRecord(firstRecord(rs), data, 0, len);
			else
				rs.addRecord(data, 0, len);
		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
	}

	public static void deleteSetting(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	private static int firstRecord(RecordStore rs) throws Exception {
		javax.microedition.rms.RecordEnumeration e = rs.enumerateRecords(null, null, false);
		int id = Integer.MAX_VALUE;
		while (e.hasNextElement())
			id = Math.min(id, e.nextRecordId());
		e.destroy();
		return id;
	}

	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/** The custom font data, read once while the bitmap fonts load. */
	public static byte[] readCustomFontData(String name) {
		if (customFontData == null)
			customFontData = readSetting(name);
		return customFontData;
	}

	// ---- Settings as "name=value" ----

	/** Sets the settings named in a table of name to value strings; other names are ignored. */
	public static void applySettings(Hashtable t) {
		settings(t, null);
	}

	/** After a full settings reload: the fonts and the layout follow the new values. */
	public static void afterAllSettings() {
		applyFonts();
		initLayout();
		LayerStack.layoutRanges();
	}

	/** Drops the pages kept for reopening closed tabs. */
	public static void clearPageCache() {
		closedLayers.removeAllElements();
	}

	public static void clearImages() {
		ImageUtils.clearCache();
	}

	private static String settingsText() {
		StringBuffer b = new StringBuffer();
		settings(null, b);
		return b.toString();
	}

	/** Every setting by name: read from t when t is given, written to b as a "name=value" line when b is. */
	private static void settings(Hashtable t, StringBuffer b) {
		bufferKb = setting(t, b, "bufferKb", bufferKb);
		maxRetries = setting(t, b, "maxRetries", maxRetries);
		retryDelay = setting(t, b, "retryDelay", retryDelay);
		queueOrder = setting(t, b, "queueOrder", queueOrder);
		threadPriority = setting(t, b, "threadPriority", threadPriority);
		speedLimit = setting(t, b, "speedLimit", speedLimit);
		chunkSize = setting(t, b, "chunkSize", chunkSize);
		limitSpeed = setting(t, b, "limitSpeed", limitSpeed);
		flushWrites = setting(t, b, "flushWrites", flushWrites);
		chunked = setting(t, b, "chunked", chunked);
		headOnly = setting(t, b, "headOnly", headOnly);
		keepLog = setting(t, b, "keepLog", keepLog);
		keepSelection = setting(t, b, "keepSelection", keepSelection);
		removeFinished = setting(t, b, "removeFinished", removeFinished);
		skipFolderCheck = setting(t, b, "skipFolderCheck", skipFolderCheck);
		checkSpace = setting(t, b, "checkSpace", checkSpace);
		twoAttempts = setting(t, b, "twoAttempts", twoAttempts);
		retryOnCancel = setting(t, b, "retryOnCancel", retryOnCancel);
		retryOnError = setting(t, b, "retryOnError", retryOnError);
		retryResumableOnly = setting(t, b, "retryResumableOnly", retryResumableOnly);
		folderCaseSensitive = setting(t, b, "folderValues", folderCaseSensitive);
		rmsStorage = setting(t, b, "rmsStorage", rmsStorage);
		autoStartEnabled = setting(t, b, "autoStartEnabled", autoStartEnabled);
		userAgent = setting(t, b, "userAgent", userAgent);
		pathPrefix = setting(t, b, "pathPrefix", pathPrefix);
		downloadDir = setting(t, b, "downloadDir", downloadDir);
		timeout = setting(t, b, "timeout", timeout);
		titleTimeout = setting(t, b, "titleTimeout", titleTimeout);
		trafficLimit = setting(t, b, "trafficLimit", trafficLimit);
		convertFileNames = setting(t, b, "convertFileNames", convertFileNames);
		useCp1251Paths = setting(t, b, "useCp1251Paths", useCp1251Paths);
		listAllRoots = setting(t, b, "listAllRoots", listAllRoots);
		cp1251Mode = setting(t, b, "cp1251Mode", cp1251Mode);
		compressionLevel = setting(t, b, "compressionLevel", compressionLevel);
		platformVariant = setting(t, b, "platformVariant", platformVariant);
		customTitleMode = setting(t, b, "customTitleMode", customTitleMode);
		okCommandsFirst = setting(t, b, "okCommandsFirst", okCommandsFirst);
		clipboardCommands = setting(t, b, "clipboardCommands", clipboardCommands);
		clipboardMenu = setting(t, b, "clipboardMenu", clipboardMenu);
		insertMenu = setting(t, b, "insertMenu", insertMenu);
		insertCommands = setting(t, b, "insertCommands", insertCommands);
		pageInsertEnabled = setting(t, b, "pageInsertEnabled", pageInsertEnabled);
		numericInsertEnabled = setting(t, b, "numericInsertEnabled", numericInsertEnabled);
		textInsertEnabled = setting(t, b, "textInsertEnabled", textInsertEnabled);
		extraInsertEnabled = setting(t, b, "extraInsertEnabled", extraInsertEnabled);
		savedTextEnabled = setting(t, b, "savedTextEnabled", savedTextEnabled);
		returnToCanvas = setting(t, b, "returnToCanvas", returnToCanvas);
		fixedClipboardCommands = setting(t, b, "fixedClipboardCommands", fixedClipboardCommands);
		historyEnabled = setting(t, b, "historyEnabled", historyEnabled);
		helpEnabled = setting(t, b, "helpEnabled", helpEnabled);
		keepTextOnPageChange = setting(t, b, "keepTextOnPageChange", keepTextOnPageChange);
		directInsertEnabled = setting(t, b, "directInsertEnabled", directInsertEnabled);
		titleTicker = setting(t, b, "titleTicker", titleTicker);
		insertMode = setting(t, b, "insertMode", insertMode);
		memoryMode = setting(t, b, "memoryMode", memoryMode);
		copyScope = setting(t, b, "copyScope", copyScope);
		minSavedTextLength = setting(t, b, "minSavedTextLength", minSavedTextLength);
		historyOrder = setting(t, b, "historyOrder", historyOrder);
		nameSortMode = setting(t, b, "nameSortMode", nameSortMode);
		listSeparator = setting(t, b, "listSeparator", listSeparator);
		classicKeys = setting(t, b, "classicKeys", classicKeys);
		showKeyPopup = setting(t, b, "showKeyPopup", showKeyPopup);
		inputMode = setting(t, b, "inputMode", inputMode);
		keyboardSource = setting(t, b, "keyboardSource", keyboardSource);
		vibrationMode = setting(t, b, "vibrationMode", vibrationMode);
		vibrationDuration = setting(t, b, "vibrationDuration", vibrationDuration);
		darkTheme = setting(t, b, "darkTheme", darkTheme);
		delayFullScreen = setting(t, b, "delayFullScreen", delayFullScreen);
		dimFinishedGame = setting(t, b, "dimFinishedGame", dimFinishedGame);
		translucency = setting(t, b, "translucency", translucency);
		playerStateQuirk = setting(t, b, "playerStateQuirk", playerStateQuirk);
		qwertySoftKeys = setting(t, b, "qwertySoftKeys", qwertySoftKeys);
		swapSoftKeys = setting(t, b, "swapSoftKeys", swapSoftKeys);
		videoInForm = setting(t, b, "videoInForm", videoInForm);
		autoNext = setting(t, b, "autoNext", autoNext);
		fullScreenMode = setting(t, b, "fullScreenMode", fullScreenMode);
		deviceType = setting(t, b, "deviceType", deviceType);
		lightLevel = setting(t, b, "lightLevel", lightLevel);
		lightTimeout = setting(t, b, "lightTimeout", lightTimeout);
		insertAfterCurrent = setting(t, b, "insertAfterCurrent", insertAfterCurrent);
		suppressNotice = setting(t, b, "suppressNotice", suppressNotice);
		closeMenusOnSwitch = setting(t, b, "closeMenusOnSwitch", closeMenusOnSwitch);
		startWithHome = setting(t, b, "startWithHome", startWithHome);
		skipOverlays = setting(t, b, "skipOverlays", skipOverlays);
		persistHistory = setting(t, b, "persistHistory", persistHistory);
		panelHidden = setting(t, b, "panelHidden", panelHidden);
		stepDirection = setting(t, b, "stepDirection", stepDirection);
		boxState = setting(t, b, "boxState", boxState);
		showExtras = setting(t, b, "showExtras", showExtras);
		offlineMode = setting(t, b, "offlineMode", offlineMode);
		compactLayout = setting(t, b, "compactLayout", compactLayout);
		readOnlyDevice = setting(t, b, "readOnlyDevice", readOnlyDevice);
		compactRows = setting(t, b, "compactRows", compactRows);
		hideIcons = setting(t, b, "hideIcons", hideIcons);
		hideLabels = setting(t, b, "hideLabels", hideLabels);
		showSelection = setting(t, b, "showSelection", showSelection);
		showDebugExtras = setting(t, b, "showDebugExtras", showDebugExtras);
		searchDisabled = setting(t, b, "searchDisabled", searchDisabled);
		hasSelection = setting(t, b, "hasSelection", hasSelection);
		hasFilter = setting(t, b, "hasFilter", hasFilter);
		autoRefresh = setting(t, b, "autoRefresh", autoRefresh);
		autoOpen = setting(t, b, "autoOpen", autoOpen);
		syncEnabled = setting(t, b, "syncEnabled", syncEnabled);
		documentSaveAsk = setting(t, b, "documentSaveAsk", documentSaveAsk);
		itemSaveAsk = setting(t, b, "itemSaveAsk", itemSaveAsk);
		translateEnabled = setting(t, b, "translateEnabled", translateEnabled);
		sortFlags = setting(t, b, "sortFlags", sortFlags);
		sortOrder = setting(t, b, "sortOrder", sortOrder);
		textSize = setting(t, b, "textSize", textSize);
		displayMode = setting(t, b, "displayMode", displayMode);
		listOrder = setting(t, b, "listOrder", listOrder);
		focusMode = setting(t, b, "focusMode", focusMode);
		documentSaveMode = setting(t, b, "documentSaveMode", documentSaveMode);
		itemSaveMode = setting(t, b, "itemSaveMode", itemSaveMode);
		homeUrl = setting(t, b, "homeUrl", homeUrl);
		savedQuery = setting(t, b, "savedQuery", savedQuery);
		imageDigits = setting(t, b, "imageDigits", imageDigits);
		digitZoom = setting(t, b, "digitZoom", digitZoom);
		jumpAction = setting(t, b, "jumpAction", jumpAction);
		altColors = setting(t, b, "altColors", altColors);
		logEnabled = setting(t, b, "logEnabled", logEnabled);
		reshowDisplay = setting(t, b, "reshowDisplay", reshowDisplay);
		scrollBarLeft = setting(t, b, "scrollBarLeft", scrollBarLeft);
		trimLog = setting(t, b, "trimLog", trimLog);
		scrollBarWidth = setting(t, b, "scrollBarWidth", scrollBarWidth);
		softkeyMode = setting(t, b, "softkeyMode", softkeyMode);
		viewMode = setting(t, b, "viewMode", viewMode);
		promptOnExit = setting(t, b, "promptOnExit", promptOnExit);
		clock24h = setting(t, b, "clock24h", clock24h);
		clockShowSeconds = setting(t, b, "clockShowSeconds", clockShowSeconds);
		timeZoneHours = setting(t, b, "timeZoneHours", timeZoneHours);
		timeZoneMinutes = setting(t, b, "timeZoneMinutes", timeZoneMinutes);
		primaryRulesForward = setting(t, b, "primaryRulesForward", primaryRulesForward);
		primaryRulesBackward = setting(t, b, "primaryRulesBackward", primaryRulesBackward);
		secondaryRulesForward = setting(t, b, "secondaryRulesForward", secondaryRulesForward);
		secondaryRulesBackward = setting(t, b, "secondaryRulesBackward", secondaryRulesBackward);
		primaryRulesForwardEnabled = setting(t, b, "primaryRulesForwardEnabled", primaryRulesForwardEnabled);
		primaryRulesBackwardEnabled = setting(t, b, "primaryRulesBackwardEnabled", primaryRulesBackwardEnabled);
		primaryRulesCaseSensitive = setting(t, b, "primaryRulesCaseSensitive", primaryRulesCaseSensitive);
		secondaryRulesForwardEnabled = setting(t, b, "secondaryRulesForwardEnabled", secondaryRulesForwardEnabled);
		secondaryRulesBackwardEnabled = setting(t, b, "secondaryRulesBackwardEnabled", secondaryRulesBackwardEnabled);
		secondaryRulesCaseSensitive = setting(t, b, "secondaryRulesCaseSensitive", secondaryRulesCaseSensitive);
		useBookmarks = setting(t, b, "useBookmarks", useBookmarks);
		useSpeedDial = setting(t, b, "useSpeedDial", useSpeedDial);
		useSearchers = setting(t, b, "useSearchers", useSearchers);
		exportImageMode = setting(t, b, "exportImageMode", exportImageMode);
		recompressImages = setting(t, b, "recompressImages", recompressImages);
		startTime = setting(t, b, "startTime", startTime);
		customFonts = setting(t, b, "customFonts", customFonts);
		showSplash = setting(t, b, "showSplash", showSplash);
		skinMode = setting(t, b, "skinMode", skinMode);
		if (MainCanvas.instance != null)
			MainCanvas.instance.settings.menuCommandEnabled = setting(t, b, "menuCommandEnabled", MainCanvas.instance.settings.menuCommandEnabled);
		for (int i = 0; i < dateTokens.length; i++)
			dateTokens[i] = setting(t, b, Cp1251Text.concat2("dateToken", String.valueOf(i)), dateTokens[i]);
		for (int i = 0; i < infoTokens.length; i++)
			infoTokens[i] = setting(t, b, Cp1251Text.concat2("infoToken", String.valueOf(i)), infoTokens[i]);
	}

	/** A text setting; one that holds a line break is not written. */
	private static String setting(Hashtable t, StringBuffer b, String name, String value) {
		String s = t == null ? null : (String) t.get(name);
		if (s != null)
			value = s;
		if (b != null && value != null && value.indexOf('\n') < 0)
			b.append(name).append('=').append(value).append('\n');
		return value;
	}

	private static int setting(Hashtable t, StringBuffer b, String name, int value) {
		return Cp1251Text.parseIntOrDefault(setting(t, b, name, String.valueOf(value)), value);
	}

	private static long setting(Hashtable t, StringBuffer b, String name, long value) {
		return Cp1251Text.parseLongOrDefault(setting(t, b, name, String.valueOf(value)), value);
	}

	private static boolean setting(Hashtable t, StringBuffer b, String name, boolean value) {
		return Cp1251Text.isTrueString(setting(t, b, name, String.valueOf(value)));
	}

	private static String utf8(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return new String(data);
		}
	}

	/** UTF-8 bytes of a string. */
	public static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			return s.getBytes();
		}
	}

	// ---- Resources ----

	/** A resource of the MIDlet jar, or null when the name is blank or nothing is there. */
	public static InputStream openResource(String name) {
		if (Cp1251Text.isEmpty(name))
			return null;
		try {
			return Core.class.getResourceAsStream(name.startsWith("/") ? name : Cp1251Text.concat2("/", name));
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean hasResource(String name) {
		InputStream in = openResource(name);
		closeQuietly(in);
		return in != null;
	}

	/** The bytes of a resource, or null when it is missing. */
	public static byte[] loadResource(String name) {
		InputStream in = openResource(name);
		if (in == null)
			return null;
		try {
			return new MemoryStream(in, false, false).getBuffer();
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * The built-in bitmap font's metrics and glyph strips are missing from this build; in their
	 * place, 225 glyphs 6 wide and 8 high, packed 42 to a row of a blank 256x48 strip.
	 */
	private static final int GLYPHS = 225, GLYPH_ADVANCE = 6, GLYPH_HEIGHT = 8;

	/** Indexed data resource (0 is the bitmap font metrics, the placeholder's when it is missing), or null. */
	public static DataInputStream openDataResource(int index) {
		InputStream in = index >= 0 && index < resourceNames.length ? openResource(resourceNames[index]) : null;
		if (in == null && index == 0) {
			// not extended; regular height and advances as running sums; bold height and offsets
			byte[] metrics = new byte[3 + GLYPHS * 2];
			metrics[0] = -1;
			metrics[1] = GLYPH_HEIGHT;
			metrics[2] = GLYPH_ADVANCE;
			metrics[2 + GLYPHS] = GLYPH_HEIGHT;
			in = new ByteArrayInputStream(metrics);
		}
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * Indexed skin image (2 holds the corner pieces, 4 and 5 the glyph strips: blank white ones
	 * when missing), or null.
	 */
	public static Image skinImage(int index) {
		Image image = skinImages == null || index < 0 || index >= skinImages.length ? null : skinImages[index];
		if (image == null && (index == 4 || index == 5))
			image = Image.createImage(256, (GLYPHS + 41) / 42 * GLYPH_HEIGHT);
		return image;
	}

	/** A line reader over UTF-8 text. */
	public static BufferedLineReader createReader(InputStream in) {
		return new BufferedLineReader(new Utf8InputStreamReader(in));
	}

	// ---- Threads, timers and waits ----

	/** Starts r on a thread of its own (r itself when it is a Thread). */
	public static Thread startThread(Runnable r) {
		return startThread(r, 0);
	}

	/** As startThread(r), at a priority from 1 to 10; 0 keeps the normal one. */
	public static Thread startThread(Runnable r, int priority) {
		Thread t = r instanceof Thread ? (Thread) r : new Thread(r);
		if (priority > 0)
			t.setPriority(clamp(priority, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY));
		t.start();
		return t;
	}

	/** Waits up to ms on lock's monitor (a plain sleep without a lock). */
	public static void waitOn(Object lock, int ms) {
		try {
			if (lock == null) {
				Thread.sleep(ms);
			} else {
				synchronized (lock) {
					lock.wait(ms);
				}
			}
		} catch (InterruptedException e) {
		}
	}

	public static void cancelTask(TimerTask task) {
		if (task != null)
			task.cancel();
	}

	public static void cancelTimer(Timer t) {
		if (t != null)
			t.cancel();
	}

	/** Runs a task once, at once, on the background timer. */
	public static void post(TimerTask task) {
		synchronized (Core.class) {
			if (timer == null)
				timer = new Timer();
			try {
				timer.schedule(task, 0L);
			} catch (IllegalStateException e) {
				timer = new Timer();
				timer.schedule(task, 0L);
			}
		}
	}

	/** Hands a read request of the stream to the page that loads it. */
	public static void queueRead(ChecksumInputStream stream) {
		stream.owner.fillRequest(stream);
	}

	/** An aborted stream marks the streams read after it (flag 16). */
	public static void setStreamAborted(boolean aborted) {
		streamFlagEnabled = aborted;
	}

	public static void setBusy(boolean b) {
		busy = b;
		if (MainCanvas.instance != null)
			MainCanvas.instance.repaint();
	}

	// ---- Traffic limit ----

	public static boolean isBlocked() {
		return trafficLimit > 0L && traffic >= trafficLimit;
	}

	/** Counts bytes sent or received; true once the traffic limit is reached. */
	public static boolean checkLimit(int bytes) {
		synchronized (Core.class) {
			traffic += bytes;
		}
		return isBlocked();
	}

	// ---- Connections and probes ----

	/** An HTTP connection; mode 0 opens it for reading and writing. */
	public static HttpConnection openConnection(String url, byte mode) throws IOException {
		return (HttpConnection) Connector.open(url, mode == 0 ? Connector.READ_WRITE : mode, true);
	}

	/** Closes a stream, reader, writer or connection, ignoring errors and null. */
	public static void closeQuietly(Object o) {
		try {
			if (o instanceof InputStream)
				((InputStream) o).close();
			else if (o instanceof OutputStream)
				((OutputStream) o).close();
			else if (o instanceof Reader)
				((Reader) o).close();
			else if (o instanceof Writer)
				((Writer) o).close();
			else if (o instanceof Connection)
				((Connection) o).close();
		} catch (Exception e) {
		}
	}

	public static String getSystemProperty(String name) {
		try {
			return System.getProperty(name);
		} catch (Throwable t) {
			return null;
		}
	}

	public static boolean hasClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** True when the default font gives each char a width above 0. */
	public static boolean probeChars(char[] chars) {
		if (chars == null || chars.length == 0)
			return false;
		Font f = Font.getDefaultFont();
		for (int i = 0; i < chars.length; i++) {
			if (f.charWidth(chars[i]) <= 0)
				return false;
		}
		return true;
	}

	// ---- Fonts and metrics ----

	/** Font index for a font (0 plain, 1 bold) and style flags (2: one size smaller); 6 and 7 are the built-in bitmap fonts. */
	public static int fontIndex(int font, int flags) {
		int size = fontMode;
		if ((flags & 2) != 0 && size > 0)
			size--;
		int index = clamp(size, 0, 2) * 2 + (font & 1);
		if (customFonts && !isBitmapFont(index) && BitmapFont.getFont(6 + (font & 1)) != null)
			index = 6 + (font & 1);
		return index;
	}

	/** Whether index draws with a BitmapFont: 6 and 7 always, 0-5 when the custom font is loaded. */
	public static boolean isBitmapFont(int index) {
		if (index >= 6)
			return true;
		return customFonts && BitmapFont.getFont(index) != null;
	}

	private static Font font(int index) {
		if (fontTable == null || fontTable[index] == null)
			return Font.getDefaultFont();
		return fontTable[index];
	}

	public static int fontHeight(int font, int flags) {
		int i = fontIndex(font, flags);
		return isBitmapFont(i) ? BitmapFont.getFont(i).lineHeight : font(i).getHeight();
	}

	public static int stringWidth(int font, String s, int flags) {
		int i = fontIndex(font, flags);
		return isBitmapFont(i) ? BitmapFont.getFont(i).stringWidth(s) : font(i).stringWidth(s);
	}

	public static int charWidth(int font, char c, int flags) {
		int i = fontIndex(font, flags);
		return isBitmapFont(i) ? BitmapFont.getFont(i).charWidth(c) : font(i).charWidth(c);
	}

	public static int charsWidth(int font, char[] chars, int flags) {
		return charsWidth(font, chars, 0, chars.length, flags);
	}

	public static int charsWidth(int font, char[] chars, int offset, int length, int flags) {
		int i = fontIndex(font, flags);
		return isBitmapFont(i) ? BitmapFont.getFont(i).charsWidth(chars, offset, length) : font(i).charsWidth(chars, offset, length);
	}

	/** Height of a number of text lines. */
	public static int computeHeight(int font, int lines, int flags) {
		return lines * fontHeight(font, flags);
	}

	// ---- Screen ----

	public static void show(Displayable d) {
		MainCanvas.display.setCurrent(d);
	}

	public static boolean showStatusBar() {
		return !MainCanvas.isFullScreen();
	}

	public static int getTopBarHeight() {
		return MainCanvas.statusBarHeight();
	}

	/** The soft key bar, as the canvas paints it. */
	public static int getBottomBarHeight() {
		return MainCanvas.commandBarHeight;
	}

	public static boolean isPanelShown() {
		return MainCanvas.panelSize() > 0;
	}

	/** The soft key bar with the commands of the three slots. */
	public static void drawSoftkeys(Graphics g, boolean pressed) {
		MainCanvas.instance.paintCommands(g, MainCanvas.leftSlot, MainCanvas.middleSlot, MainCanvas.rightSlot);
	}

	/**
	 * Clears the screen in the theme's background, as PlayerCanvas clears its own; the canvas
	 * paints the status bar over it unless in full screen.
	 */
	public static void paintBackground(Graphics g, boolean fullScreen) {
		g.setColor(darkTheme ? ImageUtils.palette[109] : 0xEEEEEE);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/** Title of the page shown, for the status bar. */
	public static String statusTitle() {
		BrowserPage page = MainCanvas.instance == null ? null : MainCanvas.instance.currentPage;
		return page == null || page.currentContent == null ? "" : Cp1251Text.nullToEmpty(page.currentContent.titleText);
	}

	/** X where the status title starts: after the page icon. */
	public static int titleX() {
		Image icon = MainCanvas.icons == null ? null : MainCanvas.icons[17];
		return icon == null ? 0 : icon.getWidth() + 2;
	}

	public static boolean isConnecting() {
		return loadStep >= 0;
	}

	/** User activity keeps the backlight on, and starts it again after a pause; idle lets it go off. */
	public static void setIdle(boolean idle) {
		if (!idle)
			startLight();
		BacklightController.keepAlive(idle);
	}

	/** The title counters of a text box follow its text. */
	public static void onTextChanged(PagedTextBox box) {
		box.updateTitle();
	}

	/** Action 9 shows the text that the page shown took into its buffer on a page of its own. */
	public static void runAction(int command) {
		BrowserPage page = MainCanvas.instance.currentPage;
		if (command == 9 && page != null && page.charBuffer != null)
			MainCanvas.instance.openPage(page.bufferTitle, null, 1, page, null, false).setTitle(page.bufferTitle, null, new String(page.charBuffer));
		else
			MainCanvas.executeCommand(command);
	}

	/** Drops the image cache and collects garbage. */
	public static void freeMemory() {
		ImageUtils.clearCache();
		System.gc();
	}

	/** Runs the collector passes times, waiting a little on lock between passes. */
	public static void collectGarbage(int passes, Object lock) {
		for (int i = 0; i < passes; i++) {
			System.gc();
			waitOn(lock, 10);
		}
	}

	/** 0 when the page is in no tab, 1 when it is in a tab but not shown, 2 when it is shown; select shows its tab. */
	public static int pageState(BrowserPage page, boolean select) {
		if (page == null)
			return 0;
		if (MainCanvas.instance != null && MainCanvas.instance.currentPage == page)
			return 2;
		for (int i = 0; LayerStack.stacks != null && i < LayerStack.stacks.length; i++) {
			if (LayerStack.stacks[i] != null && LayerStack.stacks[i].contains(page)) {
				if (select)
					LayerStack.switchTo(i, false);
				return 1;
			}
		}
		return 0;
	}

	/** The list row of a laid-out list page's focused link (rows are its links), or -1. */
	public static int selectedIndexIn(int focusedLink) {
		return focusedLink < 0 ? -1 : focusedLink;
	}

	/** The view that opens and edits the items of a page kind. */
	public static ItemView viewFor(int kind) {
		Integer key = new Integer(kind);
		ItemView view = (ItemView) itemViews.get(key);
		if (view == null) {
			view = new ItemView(pageItems, kind);
			itemViews.put(key, view);
		}
		return view;
	}

	/** The file browser. */
	public static FileBrowser browser() {
		return FileBrowser.instance;
	}

	/** The item the item menus work on: the focused item of the page shown. */
	public static UrlInfo currentItem() {
		return UrlInfo.current;
	}

	/** The document whose id is given, among the pages of every tab. */
	public static PageContent findDocument(int id) {
		for (int i = 0; LayerStack.stacks != null && i < LayerStack.stacks.length; i++) {
			Vector stack = LayerStack.stacks[i];
			for (int j = 0; stack != null && j < stack.size(); j++) {
				BrowserPage page = (BrowserPage) stack.elementAt(j);
				if (page.currentContent != null && page.currentContent.itemId == id)
					return page.currentContent;
			}
		}
		return null;
	}

	/** Address of the current document (forDocument) or of the current item. */
	public static String getCurrentUrl(boolean forDocument) {
		if (forDocument)
			return currentDoc == null ? null : currentDoc.url;
		UrlInfo item = currentItem();
		return item == null ? null : item.url;
	}

	/**
	 * An address the program serves itself: a command (Cp1251Text.isCommand) or one whose scheme is
	 * not http, https or file (e.g. "bookmark:", "listentry:3").
	 */
	public static boolean isInternalUrl(String url) {
		if (url == null)
			return false;
		if (Cp1251Text.isCommand(url))
			return true;
		int colon = url.indexOf(':');
		if (colon <= 0)
			return false;
		for (int i = 0; i < colon; i++) {
			char c = url.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' && i > 0 || c == '+' || c == '-'))
				return false;
		}
		String scheme = url.substring(0, colon).toLowerCase();
		return !scheme.equals("http") && !scheme.equals("https") && !scheme.equals("file");
	}

	/** Resolves a link target against the page shown; null for an empty target. */
	public static String resolveUrl(String target, boolean normalize) {
		if (Cp1251Text.isEmpty(target))
			return null;
		String base = BrowserPage.currentUrl(false);
		String url = Cp1251Text.isEmpty(base) || isInternalUrl(target) ? target : Url.buildString(new Url(new Url(base), target), true);
		return normalize ? Url.normalize(url) : url;
	}

	// ---- Animation ----

	/**
	 * Position at this time of a move from 'from' to 'to' that began at start (ms, as an int) and
	 * lasts duration ms; eased slows it toward the end. It never moves back past current.
	 */
	public static int animate(int current, int from, int to, int start, int duration, boolean eased) {
		int t = (int) System.currentTimeMillis() - start;
		if (t >= duration || duration <= 0)
			return to;
		if (t < 0)
			t = 0;
		int value;
		if (eased) {
			int rest = duration - t;
			value = to - (int) ((long) (to - from) * rest * rest / ((long) duration * duration));
		} else {
			value = from + (int) ((long) (to - from) * t / duration);
		}
		if (to >= current ? value < current : value > current)
			value = current;
		return value;
	}

	/** Moves current toward target so that it gets there duration ms after start; immediate jumps there. */
	public static int scrollTowards(int current, int target, int frameTime, long start, long duration, boolean immediate) {
		long left = start + duration - System.currentTimeMillis();
		if (immediate || left <= 0L || current == target)
			return target;
		long step = (long) (target - current) * Math.max(frameTime, 1) / left;
		if (step == 0L)
			step = target > current ? 1 : -1;
		int next = current + (int) step;
		return target > current ? Math.min(next, target) : Math.max(next, target);
	}

	// ---- Small helpers ----

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static long min(long a, long b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static long max(long a, long b) {
		return a > b ? a : b;
	}

	public static int abs(int a) {
		return a < 0 ? -a : a;
	}

	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	public static long nonNegative(long v) {
		return v < 0L ? 0L : v;
	}

	/** One 8-bit channel of a colour. */
	public static int channel(int argb, int shift) {
		return (argb >>> shift) & 0xFF;
	}

	public static int intAt(Object[] a, int i) {
		return a[i] instanceof Integer ? ((Integer) a[i]).intValue() : 0;
	}

	/** Big-endian int, as DataOutputStream writes it. */
	public static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	public static int indexOf(char c, int[] table) {
		for (int i = 0; i < table.length; i++) {
			if (table[i] == c)
				return i;
		}
		return -1;
	}

	/** Whether x, y lies in the rectangle {x, y, width, height}. */
	public static boolean contains(int x, int y, int[] r) {
		return r != null && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
	}

	/** Upper-case hex of the low digits of a value, zero-padded. */
	public static String toHex(int value, int digits) {
		StringBuffer b = new StringBuffer(digits);
		for (int i = digits - 1; i >= 0; i--)
			b.append("0123456789ABCDEF".charAt((value >>> (i << 2)) & 0xF));
		return b.toString();
	}

	/** Black on light colours, white on dark ones. */
	public static int contrastColor(int rgb) {
		int luma = (299 * channel(rgb, 16) + 587 * channel(rgb, 8) + 114 * channel(rgb, 0)) / 1000;
		return luma >= 128 ? 0x000000 : 0xFFFFFF;
	}

	/** The value of key in "a=1&b=2" (up to the next '&'), "" for a key without '=', null when absent. */
	public static String findParam(String src, String key) {
		if (src == null || key == null)
			return null;
		int from = 0;
		while (from <= src.length()) {
			int end = src.indexOf('&', from);
			if (end < 0)
				end = src.length();
			String part = src.substring(from, end);
			if (part.equals(key))
				return "";
			if (part.startsWith(key) && part.length() > key.length() && part.charAt(key.length()) == '=')
				return part.substring(key.length() + 1);
			from = end + 1;
		}
		return null;
	}

	public static long currentTime(boolean precise, boolean adjusted) {
		long t = System.currentTimeMillis();
		if (!precise)
			t -= t % 1000L;
		return adjusted ? Cp1251Text.adjustForTimeZone(t) : t;
	}

	/**
	 * UTF-8 to chars; returns the count written. Bad bytes are skipped, or end the decode with -1
	 * when strict.
	 */
	public static int decodeUtf8(byte[] b, int off, int len, char[] out, boolean strict) {
		int n = 0;
		int end = off + len;
		int i = off;
		while (i < end && n < out.length) {
			int c = b[i] & 0xFF;
			int need;
			int v;
			if (c < 0x80) {
				need = 0;
				v = c;
			} else if (c >= 0xC2 && c < 0xE0) {
				need = 1;
				v = c & 0x1F;
			} else if (c >= 0xE0 && c < 0xF0) {
				need = 2;
				v = c & 0x0F;
			} else {
				if (strict)
					return -1;
				i++;
				continue;
			}
			boolean ok = true;
			for (int k = 1; k <= need; k++) {
				if (i + k >= end || (b[i + k] & 0xC0) != 0x80) {
					ok = false;
					break;
				}
				v = v << 6 | b[i + k] & 0x3F;
			}
			if (!ok) {
				if (strict)
					return -1;
				i++;
				continue;
			}
			out[n++] = (char) v;
			i += need + 1;
		}
		return n;
	}

	/** Removes the null elements of a vector. */
	public static void removeNulls(Vector v) {
		for (int i = v.size(); --i >= 0;) {
			if (v.elementAt(i) == null)
				v.removeElementAt(i);
		}
	}

	// ---- Bookmark records (Object[], see FolderModel) ----

	/** Record type at [3]: 8 link, 12 folder, 10 special folder, 11 and 14 special. */
	public static byte typeOf(Object[] r) {
		return (byte) statusOf(r, 3);
	}

	public static boolean hasType(Object[] r, int type) {
		return typeOf(r) == type;
	}

	/** The int at r[index], 0 when it is not set. */
	public static int statusOf(Object[] r, int index) {
		return r != null && index < r.length && r[index] instanceof Integer ? ((Integer) r[index]).intValue() : 0;
	}

	public static Object[] entryAt(Vector v, int index) {
		return v != null && index >= 0 && index < v.size() ? (Object[]) v.elementAt(index) : null;
	}

	/** A record that shows nothing: none, marked for deletion (82) or without an address. */
	public static boolean isBlank(Object[] r) {
		return r == null || statusOf(r, 5) == 82 || Cp1251Text.isEmpty((String) r[0]);
	}

	/** A folder record, whose address is the folder marker (text 903). */
	public static boolean isPlaceholder(Object[] r) {
		return r != null && getText(903).equals(r[0]);
	}

	public static boolean matchesHash(byte[] a, byte[] b) {
		if (a == null || b == null || a.length != b.length)
			return a == b;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i])
				return false;
		}
		return true;
	}

	/** Gives a record a new sync hash and marks it for sync (97). */
	public static void resetEntry(Object[] r) {
		byte[] hash = new byte[16];
		fillRandomBytes(hash);
		r[7] = hash;
		r[5] = new Integer(97);
	}

	/** Marks a record changed for sync, taking the fields of value when it is another record. */
	public static void updateEntry(Object[] r, Object value) {
		if (value instanceof Object[] && value != r) {
			Object[] v = (Object[]) value;
			System.arraycopy(v, 0, r, 0, Math.min(v.length, r.length));
		}
		if (r.length > 5 && statusOf(r, 5) != 84)
			r[5] = new Integer(97);
	}

	/** Estimated size of a record field in bytes. */
	public static long sizeOf(Object o) {
		if (o instanceof String)
			return ((String) o).length() << 1;
		if (o instanceof byte[])
			return ((byte[]) o).length;
		if (o instanceof Integer)
			return 4L;
		if (o instanceof Long)
			return 8L;
		return 0L;
	}

	/** A new unique name. */
	public static String generateName() {
		return Cp1251Text.concat3(Long.toString(System.currentTimeMillis(), 36), "-", Integer.toString(random.nextInt() & 0x7FFFFFFF, 36));
	}

	/** A new bookmark record (10 fields) or speed dial/searcher record (9 fields), not yet synced. */
	public static Object[] newEntry(boolean bookmark) {
		Object[] r = new Object[bookmark ? 10 : 9];
		r[0] = "";
		r[1] = "";
		r[3] = new Integer(0);
		r[5] = new Integer(97);
		if (bookmark)
			r[9] = "";
		return r;
	}

	public static void insertEntry(Vector v, Object[] r, int index) {
		v.insertElementAt(r, min(index, v.size()));
	}

	/** Records from the lines "title|address" of text id; with data, from those bytes instead. */
	public static Vector loadDefaults(boolean bookmark, byte[] data, int textId) {
		if (data != null)
			return readRecords(data);
		Vector v = new Vector();
		String[] lines = Cp1251Text.splitOnChar(getText(textId), 0, '\n');
		for (int i = 0; lines != null && i < lines.length; i++) {
			int bar = lines[i].indexOf('|');
			if (bar <= 0)
				continue;
			Object[] r = newEntry(bookmark);
			r[1] = lines[i].substring(0, bar);
			r[0] = lines[i].substring(bar + 1);
			r[3] = new Integer(8);
			if (bookmark)
				r[9] = "/";
			v.addElement(r);
		}
		return v;
	}

	// ---- Types handed out by Core ----

	/** A protocol link: open while its connection is up. */
	public static final class Link {
		public boolean open;
		public Connection handle;
	}

	/** A connection job shown in a ListPanel: state 1-2 done (checks), 3-4 failed (crosses); mode 1 is timed. */
	public static final class Job {
		public int mode;
		public String name;
		public ListPanel panel;
		int state;

		public int getState() {
			return state;
		}
	}

	/** Which tabs (by id) are open. */
	public static final class TabRegistry {
		private final Vector open = new Vector();

		public void setOpen(int id, boolean isOpen) {
			Integer key = new Integer(id);
			open.removeElement(key);
			if (isOpen)
				open.addElement(key);
		}
	}

	/** The canvas's own settings, kept with Core's. */
	public static final class Settings {
		public boolean menuCommandEnabled;
	}

	/** Opens and edits the items (addresses) of a list page. */
	public static final class ItemView {
		public final Vector items;
		public final int kind;
		/** The page that took the items as text. */
		public BrowserPage downloader;

		ItemView(Vector items, int kind) {
			this.items = items;
			this.kind = kind;
		}

		/** Opens the address at index in the page shown. */
		public void openItem(int index) {
			if (index >= 0 && index < items.size() && items.elementAt(index) != null)
				MainCanvas.instance.currentPage.loadUrl((String) items.elementAt(index), null, null);
		}

		/** Shows the items as a list page with index highlighted. */
		public void showItems(int index) {
			SelectionList.show(kind, items, null, null, null, false, index, false, false, 0);
		}

		public void removeItem(int index) {
			if (index >= 0 && index < items.size())
				items.removeElementAt(index);
			showItems(min(index, items.size() - 1));
		}

		public void clearItems() {
			items.removeAllElements();
			showItems(-1);
		}
	}
}
