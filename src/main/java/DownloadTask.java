import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

public class DownloadTask implements Runnable {
    public static DownloadTask current;
    public static ActionTask ticker;
    public static Timer timer;
    public static boolean notified;
    public int state;
    public long sizeLimit;
    public FileConnection2 file;
    public StringBuffer log;
    public HttpConnection connection;
    public short number;
    public boolean pending;
    public String[] params;
    public byte status;
    public int speed;
    public long sessionBytes;
    public boolean silent;
    public byte phase;
    public long lastTick;
    public byte rangeMode;
    public long lastRead;
    public long rangeStart;
    public long rangeStop;
    public int flagBits;
    public long heldSince;
    public int step;
    public long elapsedMillis;
    public int urlEncoding = 2;
    public long bytesDone;
    public int cancelCount;
    public long totalSize;
    public int retryCount;
    public long scheduledStart;
    public long startedAt;
    public String url;
    public long offset;
    public String referer;
    public String cookies;
    public String fileName;
    public String targetPath;
    public String folder;
    public String logText;
    public boolean firstRun;
    public boolean resumable;
    public boolean resume;
    public boolean uniqueName;
    public boolean retryable;
    public boolean suspended;

    public DownloadTask() {
    }

    public DownloadTask(String[] params, boolean retryable, boolean silent) {
        this.retryable = retryable;
        this.params = params;
        number = 0;
        status = -1;
        this.silent = silent;
        url = null;
        referer = null;
        cookies = null;
        fileName = null;
        targetPath = null;
        folder = null;
        rangeStart = 0L;
        rangeStop = -1L;
        resumable = false;
        flagBits = 0;
        resume = false;
        uniqueName = false;
        rangeMode = 0;
        heldSince = 0L;
        totalSize = 0L;
        bytesDone = 0L;
        sessionBytes = 0L;
        status = -1;
        file = null;
        startedAt = 0L;
        lastTick = -1L;
        scheduledStart = -1L;
    }

    private long copyStream(InputStream src, OutputStream dest, DownloadTask task, byte[] buf) {
        long result = 0L;
        long writeStart = -1L;
        long bytesInWindow = 0L;
        int speedLimit = (int) Core.speedLimit;
        while (true) {
            int bytesRead;
            boolean limitExceeded;
            try {
                if (!startTicker(this) || !task.isActive()) {
                    log(Cp1251Text.concat2("end:", String.valueOf(task.offset)), 1);
                    return result;
                }
                if (writeStart == -1L) {
                    writeStart = System.currentTimeMillis();
                    bytesInWindow = 0L;
                }
                bytesRead = src.read(buf);
                if (bytesRead == -1) {
                    log(Cp1251Text.concat2("end:", String.valueOf(task.offset)), 1);
                    return result;
                }
                markDirty();
                dest.write(buf, 0, bytesRead);
                if (Core.flushWrites) {
                    dest.flush();
                }
                limitExceeded = Core.checkLimit(bytesRead);
                task.offset += bytesRead;
                task.sessionBytes += bytesRead;
                task.bytesDone += bytesRead;
                result += bytesRead;
            } catch (Exception e) {
                task.appendLog(e.toString());
                return result;
            }
            try {
                // throttle to the configured speed limit
                if (Core.limitSpeed) {
                    bytesInWindow += bytesRead;
                    long elapsed = System.currentTimeMillis() - writeStart;
                    if (bytesInWindow >= speedLimit && elapsed > 0L && elapsed < 1000L) {
                        writeStart = -1L;
                        long rate = 1000L * bytesInWindow / elapsed;
                        if (rate > speedLimit) {
                            try {
                                for (long wait = Core.min(10000L, 1000L * (bytesInWindow / speedLimit) - elapsed);
                                     wait > 0L; wait -= 100L) {
                                    Core.waitOn(task, 100);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                if (limitExceeded) {
                    MainCanvas.showMessage(Core.getText(740));
                    task.appendLog(Core.getText(740));
                    TaskQueue.abortAll = true;
                }
            } catch (Exception e) {
                task.appendLog(e.toString());
                return result;
            }
        }
    }

    private static long parseContentRange(String content, boolean exact) {
        long result = -1L;
        if (content != null) {
            if (!exact) {
                int bytesPos = content.indexOf("bytes");
                if (bytesPos != -1) {
                    int dash = content.indexOf("-", bytesPos);
                    if (dash != -1) {
                        return Cp1251Text.parseLongOrDefault(content.substring(bytesPos + 6, dash), result);
                    }
                }
            }
            int slash = content.indexOf("/");
            if (slash != -1 && slash != -1 + content.length()) {
                return Cp1251Text.parseLongOrDefault(content.substring(slash + 1, content.length()), result);
            }
            if (content.toLowerCase().equals("bytes")) {
                return 0L;
            }
        }
        return result;
    }

    private static long getRangeLength(HttpConnection connection, boolean preferContentRange) {
        if (connection != null) {
            long result;
            try {
                result = parseContentRange(connection.getHeaderField("Content-Range"), preferContentRange);
            } catch (Exception e) {
                return -1L;
            }
            if (result == -1L) {
                try {
                    result = parseContentRange(connection.getHeaderField("Accept-Ranges"), preferContentRange);
                } catch (Exception e) {
                    return result;
                }
            }
            return result;
        }
        return -1L;
    }

    private static String defaultFileName(DownloadTask task) {
        String name = task.fileName;
        if (Cp1251Text.isEmpty(name)) {
            String host = "";
            if (task.url != null) {
                String decoded = Url.stripProtocolAndWww(task.url);
                int idx = decoded.indexOf("/");
                if (idx != -1) {
                    decoded = decoded.substring(0, idx);
                }
                host = decoded;
            }
            name = Cp1251Text.concat4(FileUtils.safeName(host), "_",
                    FileUtils.safeName(Cp1251Text.formatDateTime(Cp1251Text.currentAdjustedTime(), true)).replace(' ', '_'), ".ext");
        }
        return name;
    }

    private static String openUniqueFile(DownloadTask task, String filePath, boolean create, int retries) {
        String currentPath;
        synchronized (DownloadTask.class) {
            currentPath = filePath;
            try {
                boolean exists;
                task.file = (FileConnection2) FileManager.openFile(task.folder, filePath);
                boolean alreadyExists = task.file.exists();
                if (task.resume || task.rangeStop != -1L || !alreadyExists || !task.uniqueName) {
                    if (!task.resume && task.rangeStop == -1L && alreadyExists) {
                        if (MainCanvas.instance.ask(Cp1251Text.concat3(Core.getText(334), "\n", Core.getText(865)),
                                false, false, true, true, task, null) != 1) {
                            task.appendLog(Core.getText(639));
                            task.stopTransfer();
                            task.status = 8;
                            return null;
                        }
                        task.file.delete();
                        exists = false;
                    } else {
                        exists = alreadyExists;
                    }
                } else {
                    // add or bump a "(n)" counter until the name is free
                    String ext = FileUtils.extensionWithDot(filePath);
                    String base = filePath.substring(0, filePath.length() - ext.length());
                    StringBuffer sb = new StringBuffer(0);
                    int counter = 1;
                    do {
                        Core.closeQuietly(task.file);
                        sb.setLength(0);
                        currentPath = sb.append(base).append('(').append(counter).append(')').append(ext).toString();
                        int closeParen = base.lastIndexOf(')');
                        if (closeParen != -1 && closeParen == base.length() - 1) {
                            int openParen = base.lastIndexOf('(', closeParen);
                            if (openParen != -1) {
                                int numVal = Cp1251Text.parseIntOrNegOne(base.substring(openParen + 1, closeParen));
                                if (numVal != -1) {
                                    sb.setLength(0);
                                    currentPath = sb.append(base.substring(0, openParen))
                                            .append('(')
                                            .append(numVal + counter)
                                            .append(')')
                                            .append(ext)
                                            .toString();
                                }
                            }
                        }
                        task.file = (FileConnection2) FileManager.openFile(task.folder, currentPath);
                        counter++;
                        exists = task.file.exists();
                    } while (exists);
                }
                if (create && !exists) {
                    task.file.create();
                }
                return currentPath;
            } catch (Exception e) {
                Core.closeQuietly(task.file);
                task.appendLog(e.toString());
                if (retries > 0) {
                    currentPath = openUniqueFile(task, currentPath, create, retries - 1);
                }
            }
        }
        return currentPath;
    }

    private static String collectCookies(HttpConnection connection) {
        String value;
        StringBuffer sb = new StringBuffer();
        int i = 1;
        while (true) {
            try {
                String key = connection.getHeaderFieldKey(i);
                if (key == null) {
                    break;
                }
                value = connection.getHeaderField(i);
                if (value == null) {
                    break;
                }
                if (key.equalsIgnoreCase("Set-Cookie")) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(value);
                }
            } catch (Exception e) {
                break;
            }
            i++;
        }
        return sb.toString();
    }

    private static HttpConnection openConnection(String address, String referer, DownloadTask task) {
        Url parsed = new Url(address);
        int attempt = 0;
        HttpConnection conn = null;
        while (true) {
            int maxAttempts = Core.twoAttempts ? 2 : 1;
            if (attempt >= maxAttempts || !task.isActive()) {
                return conn;
            }
            try {
                String ua;
                setHeader(null, Cp1251Text.concat3("\0>> ", Cp1251Text.formatDateTime(System.currentTimeMillis(), true), "\0GET"),
                        Url.buildString(parsed, false), task.log);
                conn = Core.openConnection(Url.buildString(parsed, false), (byte) 0);
                if (conn != null) {
                    if (TaskQueue.sendUserAgent) {
                        if (Cp1251Text.isEmpty(Core.userAgent)) {
                            Core.userAgent = "Opera/9.80 (J2ME/MIDP; Opera Mini/4.2.14912/19.886; U; ru) Presto/2.5.25";
                            Core.userAgentOverride = true;
                        }
                        ua = Core.userAgent;
                    } else {
                        ua = null;
                    }
                    if (Cp1251Text.isNotEmpty(ua)) {
                        setHeader(conn, "User-Agent", ua, task.log);
                        TaskQueue.abortAll = Core.checkLimit(11 + ua.length());
                    }
                    if (Cp1251Text.isNotEmpty(referer)) {
                        setHeader(conn, "Referer", referer, task.log);
                        TaskQueue.abortAll = Core.checkLimit(8 + referer.length());
                    }
                    setHeader(conn, "Accept", "*/*", task.log);
                    TaskQueue.abortAll = Core.checkLimit(10);
                    if (Cp1251Text.isNotEmpty(parsed.username) && Cp1251Text.isNotEmpty(parsed.password)) {
                        String userInfo = Cp1251Text.concat3(parsed.username, ":", parsed.password);
                        if (userInfo.length() > 1) {
                            String b64 = new String(Cp1251Text.base64Encode(userInfo.getBytes(), 0, userInfo.length()));
                            setHeader(conn, "Authorization", Cp1251Text.concat2("Basic ", b64), null);
                            // credentials are kept out of the request log
                            setHeader(null, "Authorization", "Basic ***", task.log);
                            TaskQueue.abortAll = Core.checkLimit(19 + b64.length());
                        }
                    }
                    return conn;
                }
            } catch (ConnectionNotFoundException e) {
                task.appendLog(e.toString());
                task.appendLog(Core.getText(744));
            } catch (SecurityException e) {
                task.appendLog(Core.getText(39));
            } catch (IllegalArgumentException e) {
                task.appendLog(Core.getText(637));
                task.appendLog(e.toString());
            } catch (Exception e) {
                task.appendLog(e.toString());
                task.appendLog(Core.getText(343));
            }
            attempt++;
        }
    }

    private void checkFolder() throws IOException {
        if (!Core.skipFolderCheck) {
            try {
                if (!FileUtils.ensureFolder(folder)) {
                    throw new IOException();
                }
            } catch (Exception e) {
                appendLog(Core.getText(346));
                appendLog(e.toString());
                throw new IOException();
            }
        }
    }

    private void log(String message, int severity) {
        if (log != null) {
            StringBuffer sb = log.append("\0").append(Cp1251Text.formatDateTime(System.currentTimeMillis(), true)).append(" [");
            String level = severity == 0 ? "ERROR" : "INFO";
            sb.append(level).append("]:").append(message).append("\0");
        }
        markDirty();
    }

    private void setFileName(String value, boolean isFile) throws IOException {
        targetPath = value;
        if (!resume && (2 & TaskQueue.flags) != 0) {
            folder = TaskQueue.findMatchingValue(targetPath, Core.folderKeys, folder, Core.folderCaseSensitive);
            if (isFile) {
                checkFolder();
            }
        }
    }

    private static void setHeader(HttpConnection conn, String name, String value, StringBuffer log) throws IOException {
        if (conn != null) {
            conn.setRequestProperty(name, value);
        }
        if (log != null) {
            log.append(name).append(':').append(value).append('\0');
        }
    }

    private void init(boolean isRetry) throws IOException {
        Core.busy = true;
        if (this.params == null) return;
        String[] p = this.params;
        this.url = p[0];
        this.urlEncoding = Cp1251Text.parseIntOrDefault(p[10], 2);
        this.referer = p[1];
        this.cookies = p[2];
        this.fileName = Cp1251Text.lastSegment(Url.decodeUrl(Cp1251Text.lastSegment(p[3])));
        this.folder = FileUtils.folderOf(p[3]);
        this.flagBits = Cp1251Text.parseIntOrNegOne(p[4]);
        this.resume = Cp1251Text.isTrueString(p[5]);
        this.uniqueName = Cp1251Text.isTrueString(p[6]);
        if (takesServerName() && !this.resume) {
            this.fileName = Url.stripQuery(Cp1251Text.lastSegment(this.url));
        }
        this.fileName = FileUtils.safeName(this.fileName);
        setFileName(Url.decodeUrl(defaultFileName(this)), false);
        if (this.targetPath == null) {
            this.retryable = false;
            this.params = null;
            return;
        }
        if (isRetry) return;
        String rangeSpec = p[7];
        if (rangeSpec == null || rangeSpec.length() <= 2) return;
        int dash = rangeSpec.indexOf('-');
        if (dash <= 0) return;
        this.rangeStart = Cp1251Text.parseIntOrDefault(rangeSpec.substring(0, dash), 0);
        if (this.rangeStart < 0) {
            this.rangeStart = 0L;
        }
        if (dash < rangeSpec.length()) {
            this.rangeStop = Cp1251Text.parseIntOrDefault(rangeSpec.substring(dash + 1), -1);
        }
        if (this.rangeStop < this.rangeStart) {
            this.rangeStop = -1L;
        }
        this.resumable = Cp1251Text.isTrueString(p[8]);
    }

    private boolean canRetry() {
        if (Cp1251Text.isNotEmpty(this.logText) && isComplete()) {
            return true;
        }
        return false;
    }

    private static boolean startTicker(DownloadTask task) {
        boolean result;
        synchronized (DownloadTask.class) {
            task.lastTick = 0L;
            if (Core.isBlocked() || Core.checkLimit(0)) {
                TaskQueue.abortAll = true;
                task.appendLog(Core.getText(740));
                result = false;
            } else {
                if (ticker == null) {
                    ticker = new ActionTask(35);
                    ticker.repeat = true;
                }
                long now = System.currentTimeMillis();
                task.lastTick = now;
                task.lastRead = now;
                if (timer == null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(ticker, 0L, 1000L);
                }
                result = true;
            }
        }
        return result;
    }

    public static boolean download(BrowserPage page, String fileName, Thread thread) {
        String baseName;
        if (fileName.length() == 0) {
            baseName = "unnamed";
        } else {
            baseName = fileName;
        }
        if (page != null && page.getConnection() != null) {
            page.setBytesSent(0L);
            MainCanvas.instance.setControlsEnabled(false, page);
            InputStream inputStream = null;
            FileConnection2 conn = null;
            OutputStream fileOut = null;
            try {
                page.setContentLength(page.getConnection().getLength());
                if (page.getContentLength() == -1L) {
                    MainCanvas.showMessage(Core.getText(165));
                    return false;
                }
                if (!page.isStopped()) {
                    inputStream = page.getConnection().openInputStream();
                    String folder = Core.downloadDir == null ? Cp1251Text.concat2("file:///", FileUtils.rootDir) : Core.downloadDir;
                    conn = FileManager.open(Cp1251Text.concat2(folder, baseName), 3);
                }
                byte[] buffer;
                if (Core.limitSpeed && (Core.bufferKb << 10) > (((int) Core.speedLimit) >> 1)) {
                    buffer = new byte[((int) Core.speedLimit) >> 1];
                } else {
                    buffer = new byte[Core.bufferKb << 10];
                }
                String stem = baseName;
                String ext = "";
                int dotPos = baseName.lastIndexOf('.');
                if (dotPos > 0) {
                    stem = baseName.substring(0, dotPos);
                    ext = baseName.substring(dotPos);
                }
                String saveName = baseName;
                if (!page.isStopped()) {
                    int index = 1;
                    while (conn.exists()) {
                        Core.closeQuietly(conn);
                        String numbered = Cp1251Text.concat4(stem, "-", String.valueOf(index), ext);
                        index++;
                        String folder = Core.downloadDir == null ? Cp1251Text.concat2("file:///", FileUtils.rootDir) : Core.downloadDir;
                        conn = FileManager.open(Cp1251Text.concat2(folder, numbered), 3);
                        saveName = numbered;
                    }
                    conn.create();
                    fileOut = conn.openOutputStream();
                }
                long startTime = -1L;
                long totalRead = 0L;
                int speedLimit = (int) Core.speedLimit;
                boolean limitReached = false;
                while (!page.isStopped() && !limitReached) {
                    if (startTime == -1L) {
                        startTime = System.currentTimeMillis();
                        totalRead = 0L;
                    }
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    page.setBytesSent(page.getBytesSent() + bytesRead);
                    fileOut.write(buffer, 0, bytesRead);
                    if (Core.flushWrites) {
                        fileOut.flush();
                    }
                    limitReached = Core.checkLimit(bytesRead);
                    // throttle to the configured speed limit
                    if (Core.limitSpeed) {
                        totalRead += bytesRead;
                        long elapsed = System.currentTimeMillis() - startTime;
                        if (totalRead >= speedLimit && elapsed > 0L && elapsed < 1000L) {
                            startTime = -1L;
                            long bytesPerSec = (1000L * totalRead) / elapsed;
                            if (bytesPerSec > speedLimit) {
                                try {
                                    for (long wait = Core.min(10000L, 1000L * (totalRead / speedLimit) - elapsed);
                                         wait > 0L; wait -= 100L) {
                                        Core.waitOn(thread, 100);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                if (limitReached) {
                    MainCanvas.showMessage(Core.getText(740));
                } else if (page.isStopped()) {
                    MainCanvas.showMessage(Core.getText(166),
                            Cp1251Text.concat4(saveName, " (", String.valueOf((page.getBytesSent() + 1023L) >> 10), " kB)"), 1);
                } else {
                    MainCanvas.showMessage(Core.getText(167),
                            Cp1251Text.concat4(saveName, " (", String.valueOf((page.getBytesSent() + 1023L) >> 10), " kB)"), 3);
                }
                return true;
            } catch (Throwable t) {
                FileUtils.reportError(t);
                return false;
            } finally {
                page.setBytesSent(-1L);
                page.setStopped(false);
                Core.closeQuietly(fileOut);
                Core.closeQuietly(inputStream);
                Core.closeQuietly(conn);
                FileUtils.pageDone(page);
                if (!MainCanvas.isInBackground()) {
                    MainCanvas.instance.repaint();
                }
                MainCanvas.instance.setControlsEnabled(true, page);
            }
        }
        return false;
    }

    public static byte[] fetchBytes(String url) {
        byte[] result;
        if (PageContent.active) {
            HttpConnection httpConn = null;
            DataInputStream dataIn = null;
            try {
                byte[] buffer = new byte[Core.bufferKb << 10];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                httpConn = Core.openConnection(url, (byte) 0);
                dataIn = httpConn.openDataInputStream();
                while (true) {
                    if (!PageContent.active) break;
                    int bytesRead = dataIn.read(buffer);
                    if (bytesRead == -1) break;
                    Core.checkLimit(bytesRead);
                    baos.write(buffer, 0, bytesRead);
                }
                result = baos.toByteArray();
            } catch (Throwable t) {
                result = null;
            }
            Core.closeQuietly(dataIn);
            Core.closeQuietly(httpConn);
        } else {
            Core.closeQuietly(null);
            Core.closeQuietly(null);
            result = null;
        }
        return result;
    }

    private static void markDirty() {
        if (TaskQueue.navigator != null) {
            TaskQueue.navigator.dirty = true;
        }
    }

    private void transfer(boolean download) {
        if (Core.isBlocked()) {
            MainCanvas.showMessage(Core.getText(740));
            appendLog(Core.getText(740));
            return;
        }
        String currentUrl = this.url;
        String currentReferer = this.referer;
        InputStream sourceStream = null;
        OutputStream outputFile = null;
        this.startedAt = System.currentTimeMillis();
        this.sessionBytes = 0L;
        this.status = 0;
        this.logText = "";
        String dispositionName = null;
        if (this.log == null) {
            this.log = new StringBuffer(0);
        } else {
            this.log.setLength(0);
        }
        try {
            this.step = 0;
            if (download) {
                Core.closeQuietly(this.file);
            }
            long fileSize = 0L;
            if (download) {
                checkFolder();
            }
            if (download && (Core.fileApi == 2 || Core.fileApi == 3) && (this.resume || this.rangeStop != -1L)) {
                try {
                    this.file = (FileConnection2) FileManager.openFile(this.folder, this.targetPath);
                    fileSize = this.file.fileSize();
                } catch (Exception e) {
                }
                if (fileSize < 0L) {
                    fileSize = 0L;
                }
            }
            this.offset = this.rangeStart;
            if (this.rangeStop == -1L && this.resume && (Core.fileApi == 2 || Core.fileApi == 3)) {
                this.offset = fileSize;
                this.bytesDone = fileSize;
            }
            byte[] buffer;
            if (this.scheduledStart > 0L) {
                stopTransfer();
                buffer = null;
            } else {
                try {
                    if (Core.limitSpeed && (Core.bufferKb << 10) > (((int) Core.speedLimit) >> 1)) {
                        buffer = new byte[((int) Core.speedLimit) >> 1];
                    } else {
                        buffer = new byte[Core.bufferKb << 10];
                    }
                } catch (OutOfMemoryError outOfMemoryError) {
                    Core.freeMemory();
                    buffer = new byte[8192];
                }
            }
            this.totalSize = -1L;
            int statusCode = 0;
            String statusMessage = null;
            String resultUrl;
            while (true) {
                Core.closeQuietly(this.connection);
                this.step = 1;
                if (!isActive()) {
                    resultUrl = currentUrl;
                    break;
                }
                this.step = 2;
                String requestUrl;
                if (this.urlEncoding == 2) {
                    requestUrl = Url.normalize(currentUrl);
                } else {
                    requestUrl = this.urlEncoding == 1 ? Url.encode(currentUrl, false) : currentUrl;
                }
                resultUrl = requestUrl;
                markDirty();
                if (startTicker(this)) {
                    this.connection = openConnection(requestUrl, currentReferer, this);
                    if (this.connection == null) {
                        if (isActive()) {
                            throw new IOException();
                        }
                        stopTransfer();
                        break;
                    }
                }
                CookieJar.setCookie(this.connection.getHost(), this.cookies);
                this.step = 3;
                if (!download && Core.headOnly) {
                    this.connection.setRequestMethod("HEAD");
                }
                long rangeEnd;
                if (Core.chunked) {
                    rangeEnd = this.rangeStop == -1L ? this.offset + Core.chunkSize :
                            Core.min(this.offset + Core.chunkSize,
                                    this.offset + (this.rangeStop - this.offset));
                    if (this.totalSize > 0L && rangeEnd > 0L) {
                        rangeEnd = Core.min(this.offset + this.totalSize, rangeEnd);
                    }
                    if (this.sizeLimit > 0L) {
                        rangeEnd = Core.min(this.sizeLimit - 1L, rangeEnd);
                    }
                } else {
                    rangeEnd = this.rangeStop;
                }
                setHeader(this.connection, "Range",
                        Cp1251Text.concat4("bytes=", String.valueOf(this.offset), "-", (download && rangeEnd > 0L) ? String.valueOf(rangeEnd) : ""),
                        this.log);
                Core.checkLimit(30);
                markDirty();
                this.cookies = CookieJar.getCookie(this.connection.getHost());
                if (Cp1251Text.isNotEmpty(this.cookies)) {
                    setHeader(this.connection, "Cookie", this.cookies, this.log);
                    Core.checkLimit(7 + this.cookies.length());
                    markDirty();
                }
                this.step = 4;
                try {
                    statusCode = this.connection.getResponseCode();
                    statusMessage = this.connection.getResponseMessage();
                } catch (Throwable t) {
                    appendLog(Core.getText(641));
                    appendLog(t.toString());
                    throw new Exception("");
                }
                this.step = 5;
                try {
                    this.log.append("\0<< ").append(Cp1251Text.formatDateTime(System.currentTimeMillis(), true)).append("\0")
                            .append(statusCode).append(':').append(statusMessage).append('\0');
                    for (int index = 1; ; index++) {
                        String key = this.connection.getHeaderFieldKey(index);
                        if (key == null) {
                            break;
                        }
                        String value = this.connection.getHeaderField(index);
                        if (value == null) {
                            break;
                        }
                        this.log.append(key).append(':').append(value).append('\0');
                    }
                    TaskQueue.abortAll = Core.checkLimit(this.log.length());
                } catch (Exception e) {
                }
                markDirty();
                if (download && !Core.keepLog) {
                    this.log.setLength(0);
                }
                long rangeLength = getRangeLength(this.connection, true);
                if (rangeLength != -1L && statusCode == HttpConnection.HTTP_PARTIAL) {
                    this.rangeMode = 2;
                } else if (rangeLength != -1L && statusCode != HttpConnection.HTTP_PARTIAL || rangeLength == -1L && statusCode == HttpConnection.HTTP_PARTIAL) {
                    this.rangeMode = 2;
                } else {
                    this.rangeMode = 1;
                }
                if (rangeLength <= 0L) {
                    rangeLength = Cp1251Text.parseLongOrDefault(this.connection.getHeaderField("Content-Length"), -1L);
                    if (rangeLength == -1L) {
                        rangeLength = 0L;
                    }
                } else if (this.sizeLimit <= 0L) {
                    this.sizeLimit = rangeLength;
                }
                if (rangeLength > 0L) {
                    this.totalSize = rangeLength;
                }
                this.step = 6;
                CookieJar.setCookie(this.connection.getHost(), collectCookies(this.connection));
                this.cookies = CookieJar.getCookie(this.connection.getHost());
                this.step = 7;
                String nextUrl = requestUrl;
                String nextReferer = currentReferer;
                boolean redirected = false;
                if (statusCode >= HttpConnection.HTTP_MULT_CHOICE && statusCode <= HttpConnection.HTTP_TEMP_REDIRECT) {
                    this.step = 8;
                    String location = this.connection.getHeaderField("Location");
                    this.step = 9;
                    if (Cp1251Text.isEmpty(location)) {
                        location = requestUrl;
                    } else if (!Cp1251Text.startsWithPrefix(location.trim(), "http://") &&
                            !Cp1251Text.startsWithPrefix(location.trim(), "https://")) {
                        location = Url.buildString(new Url(new Url(requestUrl), location), true);
                    }
                    if (location != null) {
                        this.step = 10;
                        if (location.equals(requestUrl)) {
                            this.status = 3;
                            break;
                        }
                        nextUrl = Url.decodeUtf8Bytes(location);
                        if (download && takesServerName() && !this.resume) {
                            this.step = 11;
                            setFileName(Url.stripQuery(Cp1251Text.lastSegment(location)), false);
                        }
                        this.step = 12;
                        currentReferer = requestUrl;
                        redirected = true;
                    } else {
                        nextReferer = requestUrl;
                    }
                }
                if (!redirected) {
                    this.step = 13;
                    if (!isActive()) {
                        break;
                    }
                    this.step = 14;
                    if (statusCode != HttpConnection.HTTP_OK && statusCode != HttpConnection.HTTP_PARTIAL) {
                        this.step = 35;
                        if (statusCode == HttpConnection.HTTP_UNSUPPORTED_RANGE) {
                            this.status = 11;
                            break;
                        }
                        this.status = 3;
                        appendLog(Cp1251Text.concat3(String.valueOf(statusCode), ":", statusMessage));
                        break;
                    }
                    if (statusCode == HttpConnection.HTTP_PARTIAL && getRangeLength(this.connection, false) != this.offset) {
                        this.rangeMode = 1;
                    }
                    if (download && this.resume && this.rangeMode == 1) {
                        appendLog(Core.getText(347));
                    }
                    if (download && this.rangeMode == 1) {
                        if (this.resume) {
                            this.uniqueName = true;
                        }
                        this.resume = false;
                        this.offset = 0L;
                        this.bytesDone = 0L;
                    }
                    markDirty();
                    this.step = 15;
                    dispositionName = this.connection.getHeaderField("Content-Disposition");
                    if (dispositionName != null) {
                        this.step = 16;
                        String contentType = this.connection.getType();
                        if (Cp1251Text.isNotEmpty(dispositionName)) {
                            String lower = dispositionName.toLowerCase();
                            String rawName;
                            boolean utf8Specified;
                            int pos;
                            if ((pos = lower.indexOf("filename=")) != -1) {
                                rawName = dispositionName.substring(pos + 9);
                                boolean quoted = Cp1251Text.startsWithChar(rawName, '"');
                                if (quoted) {
                                    int closing = rawName.indexOf('"', 1);
                                    if (closing != -1) {
                                        rawName = Cp1251Text.lastSegment(rawName.substring(1, closing));
                                    }
                                } else {
                                    int end = rawName.indexOf(';');
                                    rawName = Cp1251Text.lastSegment((end != -1 ? rawName.substring(0, end) : rawName).trim());
                                }
                                utf8Specified = false;
                            } else if ((lower.indexOf("inline") != -1 || lower.indexOf("attachment") != -1) &&
                                    lower.indexOf("filename*=") != -1) {
                                int idx = lower.indexOf("filename*=");
                                String starPart = dispositionName.substring(idx + 10);
                                if (starPart.indexOf(';') != -1) {
                                    starPart = starPart.substring(0, starPart.indexOf(';'));
                                }
                                boolean hasUtf8 = starPart.toLowerCase().startsWith("utf-8");
                                int skip = 2 + starPart.indexOf("''");
                                if (skip == 1) {
                                    skip = hasUtf8 ? "utf-8".length() : 0;
                                }
                                rawName = Cp1251Text.lastSegment(Url.decodeUrl(starPart).substring(skip));
                                utf8Specified = hasUtf8;
                            } else {
                                rawName = Cp1251Text.lastSegment("");
                                utf8Specified = false;
                            }
                            if (utf8Specified) {
                                dispositionName = rawName;
                            } else {
                                dispositionName = Url.decodeUtf8Bytes(rawName);
                            }
                            if (!utf8Specified &&
                                    ((Cp1251Text.isNotEmpty(contentType) &&
                                            contentType.toLowerCase().indexOf("windows-1251") != -1) ||
                                            dispositionName.length() < rawName.length() >> 1)) {
                                dispositionName = Cp1251Text.decodeCp1251(rawName);
                            }
                        } else {
                            dispositionName = "";
                        }
                        this.step = 17;
                        if (dispositionName != null && this.targetPath != null && !this.targetPath.equals(dispositionName)) {
                            this.step = 18;
                            if (download && takesServerName() && !this.resume) {
                                setFileName(dispositionName, true);
                            }
                            this.step = 19;
                            if (this.status == 3) {
                                break;
                            }
                        }
                    }
                    markDirty();
                    this.step = 20;
                    long bytesCopied;
                    if (!download) {
                        bytesCopied = 0L;
                    } else {
                        if (outputFile == null) {
                            if (Cp1251Text.isEmpty(this.targetPath)) {
                                setFileName(defaultFileName(this), false);
                            }
                            if (TaskQueue.isFlagOneSet()) {
                                setFileName(Cp1251Text.applyReplacementRules(this.targetPath, true), false);
                            }
                            this.step = 21;
                            // Decoded, the name is cut to its last segment again, as in init, so it stays in its folder.
                            setFileName(Cp1251Text.lastSegment(Url.decodeUrl(this.targetPath)), true);
                            String unique = openUniqueFile(this, this.targetPath, true, 2);
                            if (Cp1251Text.isNotEmpty(unique)) {
                                setFileName(unique, true);
                            }
                            log(Cp1251Text.concat2("file: ", this.targetPath), 1);
                            this.step = 22;
                            if (statusCode == HttpConnection.HTTP_PARTIAL) {
                                this.step = 23;
                                if (this.rangeStop != -1L && this.offset > fileSize) {
                                    this.step = 24;
                                    if (this.resumable &&
                                            (Core.fileApi == 2 || Core.fileApi == 3)) {
                                        this.step = 25;
                                        outputFile = this.file.openOutputStreamAt(fileSize);
                                        for (int index = 0; index < this.offset - fileSize; index++) {
                                            outputFile.write(0);
                                        }
                                        outputFile.flush();
                                        Core.closeQuietly(outputFile);
                                    }
                                }
                                markDirty();
                                this.step = 26;
                                outputFile = this.file.openOutputStreamAt(this.offset);
                                if (this.totalSize <= 0L) {
                                    this.connection.getLength();
                                }
                            } else if (statusCode == HttpConnection.HTTP_OK) {
                                this.step = 27;
                                outputFile = this.file.openOutputStreamAt(0L);
                                if (this.offset > 0L && this.rangeMode == 2) {
                                    this.rangeMode = 0;
                                }
                                this.offset = 0L;
                                this.bytesDone = 0L;
                                this.totalSize = this.connection.getLength();
                            }
                        }
                        log(Cp1251Text.concat2("beg: ", String.valueOf(this.offset)), 1);
                        this.step = 28;
                        if (!isActive()) {
                            break;
                        }
                        this.step = 29;
                        long freeSpace = -1L;
                        if (Core.fileApi == 4) {
                            Core.freeMemory();
                            freeSpace = Core.min(Runtime.getRuntime().freeMemory() - 15000L,
                                    this.file.availableSize() - 1024L);
                        } else if (Core.checkSpace) {
                            freeSpace = this.file.availableSize() - 1024L;
                            log(Cp1251Text.concat2("free: ", String.valueOf(freeSpace)), 1);
                        }
                        if (Core.checkSpace) {
                            String question = TaskQueue.lowSpaceQuestion(freeSpace, this.totalSize,
                                    Core.fileApi != 4 && this.rangeMode == 2);
                            if (question != null && MainCanvas.instance.ask(question, false, false,
                                    true, true, this, null) != 1) {
                                appendLog(Core.getText(639));
                                stopTransfer();
                                this.status = 8;
                                break;
                            }
                        }
                        this.step = 30;
                        sourceStream = this.connection.openInputStream();
                        this.step = 31;
                        bytesCopied = copyStream(sourceStream, outputFile, this, buffer);
                        this.step = 32;
                        this.step = 33;
                        Core.closeQuietly(sourceStream);
                    }
                    this.step = 34;
                    if (this.status != 7 && this.status != 1 && this.status != 8) {
                        if (statusCode == HttpConnection.HTTP_OK) {
                            this.status = 9;
                            if (this.totalSize <= 0L) {
                                this.totalSize = this.rangeStart;
                            }
                            break;
                        }
                        if (this.offset > 0L && this.offset >= this.totalSize ||
                                download && bytesCopied == 0L) {
                            this.status = 10;
                            break;
                        }
                        if (this.rangeStop > 0L && this.offset >= this.rangeStop) {
                            this.status = 13;
                            break;
                        }
                        if (!download) {
                            this.status = 6;
                            break;
                        }
                    }
                    markDirty();
                    currentReferer = nextReferer;
                }
                if (!isActive() || Core.fileApi == 4) {
                    resultUrl = nextUrl;
                    break;
                }
                currentUrl = nextUrl;
            }
            markDirty();
            if (!download) {
                String previous = this.log.toString();
                this.log.setLength(0);
                this.log.append(Core.getText(354)).append('\0').append(resultUrl).append('\0');
                if (Cp1251Text.isNotEmpty(dispositionName)) {
                    this.log.append(Core.getText(449)).append('\0').append(dispositionName).append('\0');
                }
                this.log.append(Core.getText(355)).append('\0')
                        .append(Cp1251Text.formatDateTime(this.connection.getDate(), true)).append('\0')
                        .append(Core.getText(356)).append('\0')
                        .append(Cp1251Text.formatDateTime(this.connection.getLastModified(), true)).append('\0')
                        .append(Core.getText(357)).append('\0').append(statusMessage).append('\0')
                        .append(Core.getText(358)).append('\0').append(statusCode).append('\0')
                        .append(Core.getText(359)).append('\0').append(Cp1251Text.formatByteSize(this.totalSize))
                        .append(" (").append(this.totalSize).append(")").append('\0')
                        .append(Core.getText(360)).append('\0')
                        .append(this.rangeMode == 2 ? Core.getText(11) : Core.getText(12))
                        .append('\0').append('\u0001').append('\0');
                this.log.append(previous);
                if (takesServerName()) {
                    StringBuffer nameLine = this.log.append('\0').append('\u0002').append(Core.pathPrefix);
                    if (!Cp1251Text.isNotEmpty(dispositionName)) {
                        dispositionName = Url.stripQuery(Cp1251Text.lastSegment(Url.decodeUrl(resultUrl)));
                    }
                    nameLine.append(dispositionName).append('\0');
                }
            }
        } catch (Exception exception) {
            if (!download) {
                this.log.append('\u0000').append('\u0000').append(exception.toString());
            } else {
                appendLog(exception.toString());
            }
        } finally {
            this.lastTick = -1L;
            if (this.startedAt > 0L) {
                this.elapsedMillis = this.elapsedMillis + (System.currentTimeMillis() - this.startedAt);
            }
            this.startedAt = 0L;
            Core.closeQuietly(outputFile);
            try {
                if (this.file != null) {
                    FileMountTable.closeDirectory(Cp1251Text.rootPath(this.file.getURL()));
                }
            } catch (Throwable t) {
            }
            Core.closeQuietly(this.file);
            this.file = null;
            Core.closeQuietly(sourceStream);
            Core.closeQuietly(this.connection);
            this.connection = null;
        }
        if (download) {
            if (this.status != 7 && this.status != 1 && this.status != 8) {
                if (this.heldSince <= 0L && this.scheduledStart <= 0L) {
                    if (this.offset >= this.totalSize && this.offset != 0L) {
                        this.status = 12;
                    } else if (this.status != 3 && !isActive() && Cp1251Text.isEmpty(this.logText)) {
                        this.status = 1;
                    } else if (Cp1251Text.isNotEmpty(this.logText)) {
                        this.retryCount = 1 + this.retryCount;
                        this.status = 4;
                    }
                } else {
                    this.status = 5;
                }
            }
            markDirty();
            synchronized (TaskQueue.tasks) {
                if (Core.removeFinished && isSuccessful() && Cp1251Text.isEmpty(this.logText)) {
                    TaskQueue.tasks.removeElement(this);
                }
            }
            TaskQueue.renumberTasks();
            if (download) {
                Core.saveNeeded = true;
                Core.saveState();
            }
            markDirty();
            return;
        }
        MainCanvas.instance.setBusy(false, TaskQueue.navigator.owner);
        if (isRunning()) {
            TaskQueue.navigator.owner.setTitle(Core.lookupText(17462), null, this.log.toString());
        }
    }

    private boolean isIdle() {
        return !this.isRunning() && this.status == 0;
    }

    private boolean takesServerName() {
        return (1 & this.flagBits) != 0;
    }

    public final long getTotalSize() {
        return this.totalSize;
    }

    public final void scheduleStart(long start) {
        this.scheduledStart = start;
        this.heldSince = Cp1251Text.currentAdjustedTime();
        markDirty();
    }

    public final void stop(boolean requeue, boolean allowRetry) {
        if (this.heldSince != 0L || this.isFinished() || this.isIdle()) {
            this.heldSince = 0L;
            this.scheduledStart = -1L;
            if (requeue) {
                this.resume = allowRetry;
                this.pending = true;
                this.phase = 1;
                Core.startThread(this, Core.threadPriority);
            }
        }
        markDirty();
    }

    public final long getBytesDone() {
        return this.bytesDone;
    }

    public final String appendLog(String addition) {
        this.log(addition, 0);
        this.logText = Cp1251Text.concat3(this.logText, "\n", addition);
        markDirty();
        return this.logText;
    }

    public final int getStep() {
        return this.step;
    }

    public final int getSpeed() {
        this.speed = 0;
        if (this.startedAt != 0L) {
            long elapsed = System.currentTimeMillis() - this.startedAt;
            if (elapsed != 0L) {
                this.speed = (int) ((this.sessionBytes * 1000L) / elapsed);
            }
        }
        return this.speed;
    }

    public final int getStallTime() {
        long delta = 0L;
        if (this.lastTick > delta) {
            delta = this.lastTick - this.lastRead;
        }
        return (int) delta;
    }

    public final String getProgressText() {
        long percent = 0L;
        if (this.totalSize > 0L) {
            percent = (100L * this.bytesDone) / this.totalSize;
        }
        return Cp1251Text.concat5(String.valueOf(percent), "% ",
                Cp1251Text.formatByteSize(this.bytesDone), "/", Cp1251Text.formatByteSize(this.totalSize));
    }

    public final String getTargetPath() {
        return this.targetPath;
    }

    public final String getElapsedText() {
        long totalElapsed;
        if (this.startedAt == 0L) {
            totalElapsed = this.elapsedMillis;
        } else {
            totalElapsed = System.currentTimeMillis() - this.startedAt + this.elapsedMillis;
        }
        return Cp1251Text.concat3(Core.getText(373), " ",
                Cp1251Text.formatElapsed(totalElapsed, true));
    }

    public final boolean isActive() {
        if (TaskQueue.abortAll) {
            this.markStalled();
            return false;
        }
        return this.isRunning();
    }

    public final String getEtaText() {
        long etaSeconds;
        if (this.speed != 0) {
            etaSeconds = (this.totalSize - this.bytesDone) / this.speed;
        } else {
            etaSeconds = this.totalSize - this.bytesDone;
        }
        long etaMillis = Core.nonNegative(etaSeconds * 1000L);
        return Cp1251Text.concat3(Core.getText(370), " ",
                Cp1251Text.formatElapsed(Core.nonNegative(etaMillis), true));
    }

    public final void stopTransfer() {
        this.state = 0;
        String suffix = "stop";
        if (this.scheduledStart > 0) {
            suffix = Cp1251Text.concat3(":",
                    Cp1251Text.formatDateTime(this.scheduledStart, true), ")");
        }
        markDirty();
        log(suffix, 1);
    }

    public final boolean isRunning() {
        if (TaskQueue.abortAll || this.state != this.phase || this.phase == 0) {
            return false;
        }
        return true;
    }

    public final void retry() {
        if (isScheduled()) {
            stopTransfer();
            this.stop(false, false);
            this.suspend();
            return;
        }
        if (this.heldSince == 0L && this.isRunning()) {
            this.markStalled();
            return;
        }
        if (this.heldSince == 0L && !this.isRunning()) {
            this.heldSince = Cp1251Text.currentAdjustedTime();
        }
        if (this.heldSince == 0L && this.isFinished()) {
            stopTransfer();
        }
        this.stop(true, true);
    }

    public final boolean isStalled() {
        if (this.heldSince != 0 && this.suspended && this.status == 5) {
            return true;
        }
        return false;
    }

    public final void markStalled() {
        if (heldSince == 0L && this.isRunning()) {
            this.heldSince = Cp1251Text.currentAdjustedTime();
            this.resume = true;
            Core.saveNeeded = true;
        }
        this.stopTransfer();
    }

    public final boolean canRestart() {
        if (this.status == 0 && Cp1251Text.isNotEmpty(this.logText) && this.retryable && this.step < 34) {
            return true;
        }
        return false;
    }

    public final void suspend() {
        this.heldSince = Cp1251Text.currentAdjustedTime();
        this.suspended = true;
        this.resume = true;
        this.status = 5;
        stopTransfer();
    }

    public final boolean isFinished() {
        if (this.status == 4 || this.status == 7 || this.status == 1 ||
                this.status == 8 || (Cp1251Text.isNotEmpty(this.logText) && this.retryable && this.step < 34)) {
            return true;
        }
        return false;
    }

    public final void reset() {
        this.heldSince = 0L;
        this.suspended = false;
        this.status = 0;
    }

    public final boolean isSuccessful() {
        boolean isErrorState = this.status == 2 || (this.status >= 9 && this.status <= 13);
        if (isErrorState && this.retryable && this.step >= 34) {
            return true;
        }
        return false;
    }

    public final void restart() {
        if (!isRunning()) {
            this.resume = false;
            this.heldSince = 0L;
            this.startedAt = 0L;
            this.elapsedMillis = 0L;
            this.resetFile();
            this.reset();
            this.phase = 1;
            Core.startThread(this, Core.threadPriority);
        }
    }

    public final boolean isComplete() {
        if ((this.status == 5 && this.retryable) || isIdle()) {
            return true;
        }
        return false;
    }

    public final void resetFile() {
        try {
            Core.closeQuietly(this.file);
            this.file = (FileConnection2) FileManager.openFile(this.folder, this.targetPath, 2);
            this.file.delete();
        } catch (Exception e) {
        }
        Core.closeQuietly(this.file);
        this.bytesDone = 0L;
        this.totalSize = 0L;
    }

    public final boolean isScheduled() {
        if (this.scheduledStart > 0 && this.heldSince > 0L) {
            return true;
        }
        return false;
    }

    public final void cancel() {
        ActionTask task;
        stopTransfer();
        this.cancelCount = this.cancelCount + 1;
        this.status = 7;
        this.lastTick = -1L;
        task = new ActionTask(37);
        task.items.addElement(this.connection);
        Core.post(task);
        this.connection = null;
        Core.closeQuietly(this.file);
        Core.freeMemory();
    }

    @Override
    public final void run() {
        int queued;
        String itemKey;
        boolean noneRunning;
        this.logText = "";
        try {
            TaskQueue.stopped = false;
            markDirty();
            if (Core.isBlocked() || Core.checkLimit(0)) {
                MainCanvas.showMessage(Core.getText(740));
                throw new SecurityException(Core.getText(740));
            }
            if (this.phase == 2) {
                current = null;
                this.init(true);
                TaskQueue.navigator.owner.state = 1;
                TaskQueue.navigator.owner.setTitle(Core.lookupText(17462), null, "");
                MainCanvas.showPage(TaskQueue.navigator.owner);
                current = this;
                this.state = 2;
                this.transfer(false);
                this.state = 0;
            } else {
                MainCanvas.instance.setBusy(false, TaskQueue.navigator.owner);
                if (!this.pending) {
                    this.init(false);
                }
                if (this.retryable) {
                    TaskQueue.renumberTasks();
                    Core.busy = true;
                    if (Core.keepSelection && TaskQueue.navigator.owner.activeItem != null &&
                            ((itemKey = TaskQueue.navigator.owner.activeItem.getKey()) != null &&
                                    (Core.keyCode(itemKey) == 17457 ||
                                            Core.keyCode(itemKey) == 17458))) {
                        TaskQueue.navigator.owner.select(-1, -1);
                    } else {
                        if (this.firstRun) {
                            this.firstRun = false;
                            queued = TaskQueue.tasks.size();
                            TaskQueue.navigator.selected = Core.queueOrder == 0 ? -1 + queued : 0;
                        }
                        if (this.pending || notified || this.silent) {
                            TaskQueue.navigator.owner.state = 2;
                        } else {
                            TaskQueue.navigator.startRefresh();
                        }
                        if (TaskQueue.navigator.owner.activeItem != null && TaskQueue.navigator.owner.activeItem.needsRefresh) {
                            TaskQueue.navigator.selectCurrent();
                            markDirty();
                        }
                    }
                    if (!notified && TaskQueue.queueOpen) {
                        notified = true;
                    }
                    if (this.isStalled()) {
                        return;
                    }
                    this.state = 1;
                    this.transfer(true);
                    this.state = 0;
                }
            }
        } catch (Throwable t) {
            appendLog(t.toString());
        }
        this.pending = false;
        MainCanvas.instance.setBusy(true, TaskQueue.navigator.owner);
        current = null;
        if (this.phase == 2 && (this.isFinished() || Cp1251Text.isNotEmpty(this.logText))) {
            MainCanvas.showMessage(Cp1251Text.concat4("ec=", String.valueOf(this.step), "\n", this.logText));
        } else if (this.phase != 2 && Core.keepLog && this.log != null) {
            appendLog(this.log.toString().replace('\u0000', '\n'));
        }
        if ((this.status == 7 && Core.retryOnCancel &&
                ((Core.retryResumableOnly && this.rangeMode == 2) || !Core.retryResumableOnly) && this.cancelCount < Core.maxRetries) ||
                (this.status == 4 && Core.retryOnError && this.retryCount < Core.maxRetries)) {
            if (Core.retryDelay > 0) {
                scheduleStart((Core.retryDelay << 10) + Cp1251Text.currentAdjustedTime());
                TaskQueue.startTimer(true);
            }
            this.suspend();
            this.pending = true;
        }
        boolean scheduled = TaskQueue.hasScheduled();
        TaskQueue.startPending(this.silent);
        if (!this.isScheduled() &&
                (this.canRetry() || this.isFinished() || this.isSuccessful())) {
            TaskQueue.onTaskDone(1, this.phase != 1, this.isSuccessful());
        }
        if (!this.isScheduled() &&
                (this.canRetry() || this.isFinished() || this.isSuccessful()) &&
                ((TaskQueue.queueOpen && TaskQueue.pending.isEmpty()) || !TaskQueue.queueOpen) &&
                TaskQueue.countRunning() == 0) {
            TaskQueue.onTaskDone(2, this.phase != 1, this.isSuccessful());
        }
        if (TaskQueue.pending.isEmpty()) {
            TaskQueue.queueOpen = false;
        }
        MainCanvas.instance.update(TaskQueue.navigator.owner);
        MainCanvas.instance.setBusy(false, TaskQueue.navigator.owner);
        noneRunning = TaskQueue.countRunning() == 0;
        Core.busy = !noneRunning;
        if (!scheduled && !Core.busy && TaskQueue.countStalled() == 0) {
            MainCanvas.instance.update(TaskQueue.navigator.owner);
            TaskQueue.navigator.stopRefresh();
            TaskQueue.navigator.owner.state = 0;
        }
    }
}
