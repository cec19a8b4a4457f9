/*
 * Holds the global download queue as static state. tasks holds live DownloadTask objects shown
 * through navigator, and pending holds 11-slot String[] records that wait for a free slot. addTask
 * turns a record into a DownloadTask and starts its thread, and startPending moves records from
 * pending into tasks while countRunning stays below maxRunning. writeTask/readTask and
 * writeRecord/readStrings serialize in matching field order. A Timer fires ActionTask(36) every 2
 * or 60 seconds. stopAllTasks and removeAllTasks set stopped and close the queue, which makes
 * startPending and startNextTask do nothing. initStoragePath or reloadTasks must run first,
 * because they create both vectors through ensureQueues.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

public final class TaskQueue extends DownloadTask {

  /**
   * A list index here is the same index navigator.selected uses, and renumberTasks keeps each
   * task.number equal to its 1-based position.
   */
  public static Vector tasks;

  /**
   * Compared with the event argument of onTaskDone to decide which completion kind alerts.
   */
  public static int alertEvent;

  /**
   * A one-shot target path override. applyConfig sets it and targetPathFor reads and clears it.
   */
  public static String pendingPath = "";

  public static boolean defaultResume = false;

  public static boolean defaultUniqueName = true;

  /**
   * startPending works only while this is true. stopAllTasks and removeAllTasks set it false.
   */
  public static boolean queueOpen;

  /**
   * Records added by enqueue and removed by startPending or clearPending.
   */
  public static Vector pending;

  public static Timer timer;

  public static ActionTask timerTask;

  public static long timeoutStart;

  public static long lastUpdateTime;

  public static boolean ready = false;

  public static int soundType;

  /**
   * Bits 1 and 2 are tested by isFlagOneSet and isFlagTwoSet. buildTaskArray copies the value into
   * slot 4 and applyConfig overwrites it from slot 4.
   */
  public static int flags = 1;

  public static boolean vibrate = false;

  public static String defaultUrl = "", defaultReferer, defaultRange, defaultCookies;

  public static boolean locked = false;

  public static boolean changed = false;

  public static boolean dirty = false;

  /**
   * Set by stopAllTasks and removeAllTasks, and checked by startPending and startNextTask before
   * they start anything.
   */
  public static boolean stopped = false;

  // Set when the traffic limit is reached; running tasks then stop (DownloadTask.isRunning).
  public static boolean abortAll;

  public static String successSequence = "FE01FD3F540457045704FF04540457045704FF0452045204540452045004";

  /**
   * Same value as the fallback that readTask and applyConfig use when the stored text does not
   * parse.
   */
  public static int defaultUrlEncoding = 2;

  public static PlayerCanvas screen;

  public static int vibrateMillis = 500;

  public static boolean notify = false;

  public static ListPanel navigator;

  public static boolean sendUserAgent = false;

  public static boolean started = false;

  public static boolean fastTimer = false;

  /**
   * The cap that countRunning is checked against in startPending, startNextTask and addTask.
   */
  public static byte maxRunning = 3;

  public static int soundVolume = 0;

  public static final Object lock = new Object();

  public static String failureSequence = "FE01FD3F540457045704FF04540457045704FF0452045204540452045004";

  public static boolean hasSchedule, defaultResumable;

  public static boolean loaded, enabled = true;

  public static String successTone = "90,500";

  public static String failureSoundPath, successSoundPath, failureTone = "90,500";

  // Counts tasks that are running or waiting to start (status -1).
  public static int countRunning() {
    int counter = 0;
    // When tasks is null this locks a throwaway Vector, and the loop runs zero times. The scan
    // runs from the last index down to 0.
    synchronized (tasks != null ? tasks : new Vector()) {
      for (int i = (tasks != null ? tasks.size() : 0); i-- > 0; ) {
        DownloadTask task = (DownloadTask) (tasks != null ? tasks.elementAt(i) : null);
        if (task != null) {
          if (task.isRunning() || (task.status == -1)) {
            counter++;
          }
        }
      }
    }
    return counter;
  }

  public static DownloadTask selectedTask() {
    // A null tasks list or an out-of-range selection gives null, but navigator must already be
    // set.
    return ((tasks != null) && (navigator.selected >= 0) && (navigator.selected < tasks.size())) ? (DownloadTask) tasks
        .elementAt(navigator.selected) : null;
  }

  /**
   * Fields must be read in exactly the order writeTask writes them. The n argument becomes the
   * task's position number, and urlEncoding falls back to 2 when the stored text does not parse.
   */
  public static DownloadTask readTask(DataInputStream dis, short n) throws IOException {
    // Fields not in the stream, such as suspended, startedAt or retryCount, keep whatever the
    // no-argument constructor gives them.
    DownloadTask task = new DownloadTask();
    task.number = n;
    task.url = dis.readUTF();
    task.referer = dis.readUTF();
    task.cookies = dis.readUTF();
    task.fileName = dis.readUTF();
    task.targetPath = dis.readUTF();
    task.folder = dis.readUTF();
    task.rangeStart = dis.readLong();
    task.rangeStop = dis.readLong();
    task.resumable = dis.readBoolean();
    task.flagBits = dis.readByte();
    task.resume = dis.readBoolean();
    task.uniqueName = dis.readBoolean();
    task.retryable = dis.readBoolean();
    task.heldSince = dis.readLong();
    task.elapsedMillis = dis.readLong();
    task.bytesDone = dis.readLong();
    task.totalSize = dis.readLong();
    task.status = dis.readByte();
    task.step = dis.readByte();
    task.scheduledStart = dis.readLong();
    task.urlEncoding = Cp1251Text.parseIntOrDefault(dis.readUTF(), 2);
    return task;
  }

  public static String getReferer() {
    String param = null;
    // Returns null when there is no current page or content. A URL that isCommand accepts is
    // replaced by defaultReferer, which may itself be null.
    if ((MainCanvas.instance.currentPage != null) && (MainCanvas.instance.currentPage.currentContent != null)) {
      String referer = Url.normalize(MainCanvas.instance.currentPage.currentContent.url);
      if (Cp1251Text.isCommand(referer)) {
        referer = defaultReferer;
      }
      param = referer;
    }
    return param;
  }

  /**
   * Returns null unless free < size. File API 4 or RMS storage takes priority over resumable, and
   * only the resumable variant appends text 340.
   */
  protected static String lowSpaceQuestion(long free, long size, boolean resumable) {
    StringBuffer question = new StringBuffer(0);
    if (free < size) {
      if ((Core.fileApi == 4) || resumable || Core.rmsStorage) {
        if ((Core.fileApi == 4) || Core.rmsStorage) {
          // Example: free 100 and size 500 with RMS storage gives text 338, then 336 followed by
          // "100", then 337 followed by "500", on separate lines.
          return question.append(Core.getText(338)).append('\n').append(Core.getText(336)).append(free).append('\n').append(
              Core.getText(337)).append(size).toString();
        } else {
          return question.append(Core.getText(339)).append('\n').append(Core.getText(336)).append(free).append('\n').append(
              Core.getText(337)).append(size).append('\n').append(Core.getText(340)).toString();
        }
      } else {
        return question.append(Core.getText(335)).append('\n').append(Core.getText(336)).append(free).append('\n').append(
            Core.getText(337)).append(size).toString();
      }
    }
    return null;
  }

  /**
   * A non-empty pendingPath is used once and then cleared. Otherwise the path is downloadDir plus
   * the URL's file name without its query.
   */
  public static String targetPathFor(String url) {
    String pending = pendingPath;
    // Cleared before the result is chosen, so a second call falls back to the URL-based path.
    pendingPath = "";
    String path = Cp1251Text.concat2(Core.downloadDir, Url.stripQuery(Cp1251Text.lastSegment(url)));
    return Cp1251Text.isEmpty(pending) ? path : pending;
  }

  /**
   * Each entry is {semicolon-separated patterns, result}. Entries with an empty result are skipped
   * and the first pattern that matches wins. A null text or an empty list gives def.
   */
  static String findMatchingValue(String text, Vector entries, String def, boolean caseSensitive) {
    if ((text == null) || (entries == null) || entries.isEmpty()) {
      return def;
    }
    // Entries are tried in vector order and the patterns of each entry from left to right.
    for (int i = 0; i < entries.size(); i++) {
      String[] entry = (String[]) entries.elementAt(i);
      if (!Cp1251Text.isEmpty(entry[1])) {
        String[] parts = Cp1251Text.splitOnChar(entry[0], 0, ';');
        for (int j = 0; j < parts.length; j++) {
          if (Cp1251Text.wildcardMatch(text, parts[j], caseSensitive)) {
            return entry[1];
          }
        }
      }
    }
    return def;
  }

  /**
   * Picks the download directory in this order: the current value, then the first file root, then
   * a platform default. On file API 3 with platformVariant -1 it stays "/".
   */
  public static void initStoragePath() {
    // These flags and dirChosen are reset even when downloadDir already has a value.
    loaded = true;
    started = true;
    Core.dirChosen = false;
    if (Cp1251Text.isEmpty(Core.downloadDir)) {
      String[] roots = FileManager.listRootNames();
      if ((roots != null) && (roots.length > 0)) {
        Core.downloadDir = roots[0];
      }
    }
    if (Cp1251Text.isEmpty(Core.downloadDir)) {
      String rootPath = "/";
      // Example: fileApi 3 with platformVariant 2 gives "0:/", and fileApi 4 gives "RMS:/".
      if ((Core.fileApi == 1) || (Core.fileApi == 5)) {
        rootPath = "a/";
      } else if (Core.fileApi == 2) {
        rootPath = "0:/";
      } else if (Core.fileApi == 3) {
        if (Core.platformVariant == 1) {
          rootPath = "c/";
        } else if (Core.platformVariant == 2) {
          rootPath = "0:/";
        } else if (Core.platformVariant != -1) {
          rootPath = "c:/";
        }
      } else if (Core.fileApi == 4) {
        rootPath = "RMS:/";
      }
      Core.downloadDir = rootPath;
    }
    // Must follow the directory choice so tasks and pending exist before anything queues work.
    ensureQueues();
  }

  protected static void onTaskDone(int event, boolean quiet, boolean success) {
    // Only the kind of event alertEvent names (1 after a task, 2 after the last) clears the busy
    // state and alerts.
    if (alertEvent == event) {
      Core.setBusy(false);
      if (!quiet && vibrate) {
        MainCanvas.vibrate(vibrateMillis);
      }
      if ((!quiet) && (soundType != 0)) {
        PlayerCanvas.playSound(success);
      }
    }
  }

  /**
   * Field order must stay identical to readTask. Null strings are written as "", so readTask gets
   * "" back instead of null.
   */
  public static void writeTask(DataOutputStream stream, DownloadTask task) throws IOException {
    stream.writeUTF(Cp1251Text.nullToEmpty(task.url));
    stream.writeUTF(Cp1251Text.nullToEmpty(task.referer));
    stream.writeUTF(Cp1251Text.nullToEmpty(task.cookies));
    stream.writeUTF(Cp1251Text.nullToEmpty(task.fileName));
    stream.writeUTF(Cp1251Text.nullToEmpty(task.targetPath));
    stream.writeUTF(Cp1251Text.nullToEmpty(task.folder));
    stream.writeLong(task.rangeStart);
    stream.writeLong(task.rangeStop);
    stream.writeBoolean(task.resumable);
    stream.writeByte(task.flagBits);
    stream.writeBoolean(task.resume);
    stream.writeBoolean(task.uniqueName);
    stream.writeBoolean(task.retryable);
    stream.writeLong(task.heldSince);
    stream.writeLong(task.elapsedMillis);
    stream.writeLong(task.bytesDone);
    stream.writeLong(task.totalSize);
    stream.writeByte(task.status);
    stream.writeByte(task.step);
    stream.writeLong(task.scheduledStart);
    // Sticky: once any task has a scheduled start this stays true until stopTimer(false) clears it.
    hasSchedule |= task.scheduledStart > 0L ? true : false;
    // Written last as text, which readTask parses with a fallback of 2.
    stream.writeUTF(String.valueOf(task.urlEncoding));
  }

  /**
   * record needs at least 11 elements; readStrings reads them back in the same order.
   */
  public static void writeRecord(DataOutputStream dos, String[] record) throws IOException {
    dos.writeUTF(Cp1251Text.nullToEmpty(record[0]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[1]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[2]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[3]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[4]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[5]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[6]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[7]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[8]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[9]));
    dos.writeUTF(Cp1251Text.nullToEmpty(record[10]));
  }

  public static void startPending(boolean silent) {
    // Uses the same class monitor as addTask's block, and Java monitors are reentrant, so the
    // nested call does not block.
    synchronized (TaskQueue.class) {
      if (queueOpen && (pending != null) && !stopped) {
        for (int i = 0; i < pending.size(); i++) {
          // Checked before each record, and the first time the cap is reached the loop stops and
          // the rest stay pending.
          if (countRunning() < maxRunning) {
            Core.waitOn(lock, 100);
            if (pending.elementAt(i) != null) {
              String[] task = (String[]) pending.elementAt(i);
              // Removing first shifts the next record into index i, and the i-- below cancels the
              // loop's i++ so that record is handled next.
              pending.removeElementAt(i);
              pending.trimToSize();
              // i is never -1 here, so addTask never sets firstRun for tasks started from pending.
              // A false result means the task came out stalled and the loop ends.
              boolean started = addTask(task, true, i, silent);
              if (!started) {
                break;
              }
              i--;
            }
          } else {
            break;
          }
        }
        // addTask sets saveNeeded, so any started record causes a save before the monitor is
        // released.
        if (Core.saveNeeded) {
          Core.saveState();
        }
      }
    }
  }

  public static void applyConfig(String[] strings) {
    // The page scroll is reset and the page shown again even when the array is rejected below.
    MainCanvas.instance.currentPage.currentContent.scrollY = 0;
    MainCanvas.showPage(MainCanvas.instance.currentPage);
    if ((strings != null) && (Cp1251Text.nullToEmpty(strings[0]).length() > 0) && (!"http://".equals(strings[0]))) {
      defaultUrl = strings[0];
      defaultReferer = Cp1251Text.nullToEmpty(strings[1]);
      defaultCookies = Cp1251Text.nullToEmpty(strings[2]);
      pendingPath = Url.decodeUrl(Cp1251Text.nullToEmpty(strings[3]));
      flags = Cp1251Text.parseIntOrNegOne(strings[4]);
      defaultResume = Cp1251Text.isTrueString(strings[5]);
      defaultUniqueName = Cp1251Text.isTrueString(strings[6]);
      defaultRange = strings[7];
      defaultResumable = Cp1251Text.isTrueString(strings[8]);
      // The URL encoding is always taken from the last slot, whatever the array length.
      defaultUrlEncoding = Cp1251Text.parseIntOrDefault(strings[(strings.length - 1)], 2);
    } else {
      return;
    }
  }

  /**
   * Restarts at most one stalled task that has no scheduled start per call, and only while the running
   * count is below maxRunning.
   */
  protected static boolean startNextTask() {
    int maxActive = maxRunning;
    if (!stopped) {
      // countRunning is evaluated again on each pass, so the loop stops as soon as the cap is
      // reached.
      for (int i = 0; i < tasks.size() && countRunning() < maxActive; i++) {
        DownloadTask task = (DownloadTask) tasks.elementAt(i);
        if ((task != null) && task.isStalled() && (task.scheduledStart <= 0)) {
          // reset is called before the thread is started again.
          task.reset();
          Core.startThread(task, Core.threadPriority);
          return true;
        }
      }
    }
    return false;
  }

  public static boolean removeTask(int index, boolean remove) {
    // Index -1 means the task selected in navigator, and an index at or past the end gives false.
    DownloadTask task = (index == -1) ? selectedTask()
        : ((index < tasks.size()) ? (DownloadTask) tasks.elementAt(index) : null);
    if (task != null) {
      // The transfer is stopped before the task leaves the list, and renumbering afterwards keeps
      // the numbers contiguous. With remove true, resetFile is also called on the task's file.
      task.stopTransfer();
      tasks.removeElement(task);
      renumberTasks();
      if (remove) {
        task.resetFile();
      }
      return true;
    }
    return false;
  }

  /**
   * Always returns true. The record is not started here, and saveNeeded only marks state for a
   * later save.
   */
  public static boolean enqueue(String[] task) {
    if (pending == null) {
      pending = new Vector(1);
    }
    pending.addElement(task);
    Core.saveNeeded = true;
    return true;
  }

  // Returns false when the created task is left stalled.
  public static boolean addTask(String[] info, boolean immediate, int idx, boolean silent) {
    synchronized (TaskQueue.class) {
      // Only immediate tasks join tasks, with phase 1. Others get phase 2 and stay out of the
      // list, but a thread is still started for every task.
      DownloadTask task = new DownloadTask(info, immediate, silent);
      if (immediate) {
        task.phase = 1;
        task.firstRun = (idx == -1) ? true : false;
        // With queueOrder 0 new tasks are appended, otherwise they go to the front, and
        // renumbering then shifts every number.
        if ((Core.queueOrder == 0) || tasks.isEmpty()) {
          tasks.addElement(task);
        } else {
          tasks.insertElementAt(task, 0);
        }
        renumberTasks();
        Core.saveNeeded = true;
        // A missing or unparsable slot 9 gives -1, which is never in the future, so no start is
        // set.
        long start = Cp1251Text.parseLongOrDefault(info[9], -1);
        if (start > Cp1251Text.currentAdjustedTime()) {
          task.scheduleStart(start);
          // Scheduled tasks use the 60-second timer mode.
          startTimer(false);
        }
        // Strictly greater, so the task is suspended only when the count, read after it was added,
        // is above maxRunning.
        if (countRunning() > maxRunning) {
          task.suspend();
        }
      } else {
        task.phase = 2;
      }
      Core.startThread(task, Core.threadPriority);
      return task.isStalled() ? false : true;
    }
  }

  public static String[] snapshot(DownloadTask task) {
    if (task != null) {
      // Slots 0 to 8 follow buildTaskArray's order, but slot 3 joins folder and targetPath and
      // slot 9 holds bytesDone, not a start time. A null task gives null.
      String[] data = new String[18];
      data[0] = task.url;
      data[1] = task.referer;
      data[2] = task.cookies;
      data[3] = Cp1251Text.concat2(task.folder, task.targetPath);
      data[4] = String.valueOf(task.flagBits);
      data[5] = String.valueOf(task.resume);
      data[6] = String.valueOf(task.uniqueName);
      // Example: rangeStart 0 and rangeStop -1 give "0-", and rangeStop 999 gives "0-999".
      data[7] = Cp1251Text.concat3(String.valueOf(task.rangeStart), "-",
          (task.rangeStop == -1) ? "" : String.valueOf(task.rangeStop));
      data[8] = String.valueOf(task.resumable);
      data[9] = String.valueOf(task.bytesDone);
      data[10] = String.valueOf(task.totalSize);
      data[11] = String.valueOf(task.number);
      data[12] = String.valueOf(task.suspended);
      data[13] = (task.heldSince != 0) ? String.valueOf(task.heldSince) : "";
      // startedAt is used when it is non-zero, otherwise elapsedMillis.
      data[14] = String.valueOf((task.startedAt != 0) ? task.startedAt : task.elapsedMillis);
      data[15] = (task.scheduledStart != 0) ? String.valueOf(task.scheduledStart) : "";
      // A text line that joins cancelCount, retryCount, status, step and logText with ':' after a
      // fixed label.
      data[16] = Cp1251Text.concat10("ct:ce:s:e:t ", String.valueOf(task.cancelCount), ":",
          String.valueOf(task.retryCount), ":", String.valueOf(task.status), ":", String
              .valueOf(task.step), ":", task.logText);
      data[17] = String.valueOf(task.urlEncoding);
      return data;
    }
    return null;
  }

  public static String[] readStrings(DataInputStream dis) throws IOException {
    // Reads 11 strings in the order writeRecord writes them. readUTF never returns null, so empty
    // slots come back as "".
    String[] record = new String[11];
    record[0] = dis.readUTF();
    record[1] = dis.readUTF();
    record[2] = dis.readUTF();
    record[3] = dis.readUTF();
    record[4] = dis.readUTF();
    record[5] = dis.readUTF();
    record[6] = dis.readUTF();
    record[7] = dis.readUTF();
    record[8] = dis.readUTF();
    record[9] = dis.readUTF();
    record[10] = dis.readUTF();
    return record;
  }

  public static String[] createTask(String s) {
    String referer = Cp1251Text.nullToEmpty(getReferer());
    // This call uses up any pendingPath.
    String local = targetPathFor(s);
    // Passes null cookies and range, resumable false, start "0" and URL encoding 2.
    return buildTaskArray(s, referer, null, local, null, false, String.valueOf(0), 2);
  }

  /**
   * Slot layout is the one read by applyConfig and addTask: slot 9 is parsed as a start time and
   * slot 10 holds the URL encoding. Slots 4 to 6 capture the current global settings.
   */
  public static String[] buildTaskArray(String url, String referrer, String cookies, String fullPath,
      String range, boolean resumable, String start, int urlEncoding) {
    String[] record = new String[11];
    record[0] = url;
    record[1] = referrer;
    record[2] = cookies;
    record[3] = fullPath;
    record[4] = String.valueOf(flags);
    record[5] = String.valueOf(defaultResume);
    record[6] = String.valueOf(defaultUniqueName);
    record[7] = range;
    record[8] = String.valueOf(resumable);
    record[9] = start;
    record[10] = String.valueOf(urlEncoding);
    return record;
  }

  public static int countStalled() {
    int counter = 0;
    if (tasks != null) {
      // Unlike countRunning, this skips locking entirely when tasks is null.
      synchronized (tasks) {
        for (int i = tasks.size(); i-- > 0; ) {
          DownloadTask task = (DownloadTask) tasks.elementAt(i);
          if ((task != null) && task.isStalled()) {
            counter++;
          }
        }
      }
    }
    return counter;
  }

  public static String getPendingCount() {
    return (pending != null) ? String.valueOf(pending.size()) : "0";
  }

  public static void resetNavigator() {
    (MainCanvas.instance.currentPage).currentContent.scrollY = 0;
    // navigator must be non-null here.
    navigator.owner.select(-1, -1);
  }

  public static void attachNavigator(boolean param) {
    // A new ListPanel on the current page replaces the old one when there is no navigator, no
    // owner, or pageState returns 0. Otherwise the existing panel is moved to the current page.
    if ((navigator == null) || (navigator.owner == null) || (Core.pageState(navigator.owner, false) == 0)) {
      navigator = null;
      navigator = new ListPanel(MainCanvas.instance.currentPage);
      navigator.readOnly = false;
    } else {
      if (Core.pageState(navigator.owner, false) == 1) {
        // In state 1 a page that is still loading has its selection cleared before the owner
        // changes.
        if ((navigator.owner.currentContent != null) && (navigator.owner.currentContent.loading)) {
          navigator.owner.select(-1, -1);
        }
        Core.pageState(navigator.owner, false);
      }
      navigator.owner = MainCanvas.instance.currentPage;
    }
  }

  public static boolean hasScheduled() {
    if (tasks != null) {
      for (int i = 0; i < tasks.size(); i++) {
        DownloadTask task = (DownloadTask) tasks.elementAt(i);
        // Reads the list without locking it.
        if ((task != null) && task.isScheduled() && (task.scheduledStart > -1)) {
          return true;
        }
      }
    }
    return false;
  }

  public static String getTaskCount() {
    return (tasks != null) ? String.valueOf(tasks.size()) : "0";
  }

  protected static void renumberTasks() {
    int index = 0;
    if (tasks != null) {
      // Null entries do not use up a number. Example: [A, null, B] gives A number 1 and B number
      // 2.
      synchronized (tasks != null ? tasks : new Vector()) {
        for (int i = 0; i < tasks.size(); i++) {
          DownloadTask task = (DownloadTask) tasks.elementAt(i);
          if (task != null) {
            index++;
            task.number = (short) index;
          }
        }
      }
    }
  }

  public static void stopAllTasks(boolean resetOnly) {
    if (tasks != null) {
      // The queue is closed before the loop and stopped is set only after every task is handled. A
      // null list changes neither flag.
      queueOpen = false;
      synchronized (tasks != null ? tasks : new Vector()) {
        for (int i = 0; i < tasks.size(); i++) {
          DownloadTask task = (DownloadTask) tasks.elementAt(i);
          if (task != null) {
            // With resetOnly true, running tasks are suspended and the rest marked stalled. With
            // false, every task is marked stalled.
            if ((!resetOnly) || !task.isRunning()) {
              task.markStalled();
            } else {
              task.suspend();
            }
          }
        }
      }
      stopped = true;
    }
  }

  public static boolean moveNavigatorForward() {
    MainCanvas.instance.closePopup();
    navigator.selected = navigator.selected + 1;

    // If the new index lies outside firstVisible to lastVisible+1, the selection jumps to
    // firstVisible and the method returns true.
    if ((navigator.firstVisible != -1)
        && ((navigator.selected < navigator.firstVisible) || (navigator.selected > (navigator.lastVisible + 1)))) {
      navigator.selected = navigator.firstVisible;
      MainCanvas.instance.repaint();
      return true;
    } else {
      // Clamped to the last task. The result is true only when the selection is visible and still
      // before lastVisible.
      if (navigator.selected >= tasks.size()) {
        navigator.selected = tasks.size() - 1;
      }
      if (navigator.isSelectionVisible()) {
        if (navigator.selected < navigator.lastVisible) {
          MainCanvas.instance.repaint();
          return true;
        }
      }
      return false;
    }
  }

  public static String getActiveCount() {
    return (tasks != null) ? String.valueOf(countRunning()) : "0";
  }

  public static void clearPending() {
    if (pending != null) {
      pending.removeAllElements();
      Core.saveNeeded = true;
      Core.saveState();
    }
  }

  public static void removeAllTasks(boolean remove) {
    // Both flags are set first so startPending cannot refill the list while it empties.
    stopped = true;
    queueOpen = false;
    if (navigator != null) {
      navigator.stopRefresh();
    }
    for (int i = 0; (tasks != null) && (i < tasks.size()); i++) {
      // A successful removal shifts the next task into index i, and i-- keeps it from being
      // skipped.
      if (removeTask(i, remove)) {
        i--;
      }
    }
    Core.saveNeeded = true;
    Core.saveState();
  }

  public static boolean moveNavigatorBack() {
    MainCanvas.instance.closePopup();
    navigator.selected = navigator.selected - 1;
    // The mirror of moveNavigatorForward: leaving the window from firstVisible-1 to lastVisible
    // jumps to lastVisible, and otherwise the index is clamped at 0.
    if ((navigator.firstVisible != -1)
        && ((navigator.selected < (navigator.firstVisible - 1)) || (navigator.selected > navigator.lastVisible))) {
      navigator.selected = navigator.lastVisible;
      MainCanvas.instance.repaint();
      return true;
    } else {
      if (navigator.selected < 0) {
        navigator.selected = 0;
      }
      if (navigator.isSelectionVisible() && (navigator.selected >= navigator.firstVisible)) {
        MainCanvas.instance.repaint();
        return true;
      }
      return false;
    }
  }

  public static void showPendingDialog() {
    // pending must be non-null, and the label shows its size in brackets.
    String pendingLabel = Cp1251Text.concat4(Core.getText(0), " [", String.valueOf(pending.size()), "]");
    MainCanvas.showMessage(400, Core.getText(556), pendingLabel, 3);
  }

  /**
   * A mode change cancels the running timer so the new period applies: 2 s when fast is true, 60
   * s otherwise. With the same mode and a live timer nothing changes.
   */
  public static void startTimer(boolean fast) {
    if ((fastTimer != fast)) {
      stopTimer(true);
      fastTimer = fast;
    }

    // A new timer task is created only when none exists, which is always the case after a mode
    // change has called stopTimer.
    if (timerTask == null) {
      timerTask = new ActionTask(36);
    }

    if (timer == null) {
      timer = new Timer();
      // Fires immediately, then at a fixed rate of 2000 or 60000 ms.
      timer.scheduleAtFixedRate(timerTask, 0, fast ? 2000 : 60000);
    }
  }

  public static boolean isFlagOneSet() {
    // Tests the lowest bit, so the default flags value 1 gives true.
    return ((1 & flags) != 0) ? true : false;
  }

  public static void showDateField() {
    Form f = new Form(Core.getText(705));
    DateField date = new DateField(Core.getText(64), DateField.DATE_TIME, TimeZone.getDefault());
    Date d = new Date();
    // The picker starts at currentAdjustedTime. Commands 9 and 10 are handled by MainCanvas as the
    // item command listener.
    d.setTime(Cp1251Text.currentAdjustedTime());
    date.setDate(d);
    f.append(date);
    date.addCommand(MainCanvas.commands[9]);
    date.addCommand(MainCanvas.commands[10]);
    date.setItemCommandListener(MainCanvas.instance);
    Core.show(f);
  }

  /**
   * cancelOnly only cancels the timer; hasSchedule and the redraw flag are kept, as startTimer needs
   * when switching modes.
   */
  public static void stopTimer(boolean cancelOnly) {
    // Both references are nulled after cancelling, which makes the next startTimer build a fresh
    // task and timer.
    Core.cancelTask(timerTask);
    timerTask = null;
    Core.cancelTimer(timer);
    timer = null;
    if (cancelOnly) {
      return;
    }
    hasSchedule = false;
    Core.redrawNeeded = true;
  }

  public static boolean isFlagTwoSet() {

    return ((2 & flags) != 0) ? true : false;
  }

  public static void reloadTasks() {
    // An existing list is saved before loading. ensureQueues then guarantees vectors for
    // Core.loadTasks to fill, and the result is saved again.
    if (tasks != null) {
      Core.saveState();
    }
    ensureQueues();
    Core.loadTasks(tasks);
    Core.saveState();
  }

  private static void ensureQueues() {
    // Storage is opened on every call, but each vector is created only when null, so existing
    // contents are kept.
    Core.openStorage();
    if (tasks == null) {
      tasks = new Vector(0);
    }
    if (pending == null) {
      pending = new Vector(0);
    }
  }
}
