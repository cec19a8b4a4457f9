import java.util.Vector;

/**
 * A timer task that does the work named by its code:
 * 35 download stall ticker, 36 download queue timer, 37 close items in the background,
 * 38 progress panel refresh, 46 tap timeout, 52 key popup timeout, 53 key long press,
 * 54 hide the viewer's controls.
 */
public class ActionTask extends java.util.TimerTask {
	private final int code;
	private MainCanvas canvas;
	public long startedAt;
	public boolean done;
	public boolean listMode;
	public boolean repeat;
	public boolean cancelled;
	public final Vector items;
	public Object target;
	public VirtualKeyboard keyboard;
	public BrowserPage owner;

	public ActionTask(int code) {
		this.code = code;
		this.items = new Vector(1);
	}

	/**
	 * arg and data are not read by any code.
	 */
	public ActionTask(MainCanvas canvas, int code, int arg, Object data) {
		this(code);
		this.canvas = canvas;
	}

	@Override
	public boolean cancel() {
		done = true;
		return super.cancel();
	}

	/**
	 * An error ends only this run: a task that threw would stop the timer it shares with others.
	 */
	@Override
	public void run() {
		try {
			work();
		} catch (Throwable t) {
		}
	}

	private void work() {
		switch (code) {
		case 35:
			tickDownloads();
			break;
		case 36:
			releaseDueTasks();
			TaskQueue.startNextTask();
			if (!TaskQueue.hasScheduled() && TaskQueue.countStalled() == 0) {
				TaskQueue.stopTimer(false);
			}
			break;
		case 37:
			for (int i = 0; i < items.size(); i++) {
				Core.closeQuietly(items.elementAt(i));
			}
			items.removeAllElements();
			done = true;
			break;
		case 38:
			// ListPanel.stopRefresh sets startedAt to -1 before it cancels.
			if (startedAt == -1L) {
				cancel();
				break;
			}
			ListPanel panel = listMode ? TaskQueue.navigator : (Core.job != null ? Core.job.panel : null);
			if (panel != null) {
				panel.refreshIfDirty();
			}
			break;
		case 46:
			// No second tap came in time.
			if (target instanceof PlayerCanvas) {
				((PlayerCanvas) target).tapCount = 0;
			}
			if (canvas != null) {
				canvas.resetTap();
			}
			done = true;
			break;
		case 52:
			if (owner != null && owner.inputBox != null && owner.inputBox.keyboard != null) {
				owner.inputBox.keyboard.clearPopup();
				MainCanvas.refresh();
			}
			done = true;
			break;
		case 53:
			if (keyboard != null) {
				keyboard.enableAltMode();
			}
			done = true;
			break;
		case 54:
			if (!cancelled && target != null) {
				((PlayerCanvas) target).hideControls();
			}
			done = true;
			break;
		}
	}

	/**
	 * A running task's lastTick follows the clock; startTicker resets lastTick and lastRead on
	 * each read, so lastTick - lastRead is the time without data. Past Core.timeout the
	 * connection is cancelled. Without repeat the ticker ends once no task is running.
	 */
	private void tickDownloads() {
		long now = System.currentTimeMillis();
		boolean running = false;
		Vector tasks = TaskQueue.tasks;
		for (int i = 0; tasks != null && i < tasks.size(); i++) {
			DownloadTask task = (DownloadTask) tasks.elementAt(i);
			if (task != null && task.isRunning() && task.lastTick > 0L) {
				running = true;
				task.lastTick = now;
				if (now - task.lastRead > Core.timeout) {
					task.cancel();
				}
			}
		}
		if (TaskQueue.navigator != null) {
			TaskQueue.navigator.dirty = true;
		}
		if (!running && !repeat) {
			cancel();
		}
	}

	/**
	 * A task whose start time has come leaves its schedule and waits, held, for a free slot, which
	 * TaskQueue.startNextTask gives it.
	 */
	private static void releaseDueTasks() {
		long now = Cp1251Text.currentAdjustedTime();
		Vector tasks = TaskQueue.tasks;
		for (int i = 0; tasks != null && i < tasks.size(); i++) {
			DownloadTask task = (DownloadTask) tasks.elementAt(i);
			if (task != null && task.isScheduled() && task.scheduledStart <= now) {
				task.scheduledStart = -1L;
				task.suspend();
			}
		}
	}
}
