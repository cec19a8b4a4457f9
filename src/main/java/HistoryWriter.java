import java.util.Vector;

/**
 * Writes the history of closed tabs into Core.historyList on a thread of its own, one entry at a
 * time; LayerStack waits until it is idle before handing over the next entry.
 */
public final class HistoryWriter implements Runnable {
	public static final HistoryWriter instance = new HistoryWriter();
	private final Vector queue = new Vector();
	private boolean running;

	/** Queues a history entry ({title, address, ...}) of the given kind. */
	public void save(int kind, Object[] entry) {
		synchronized (queue) {
			queue.addElement(new Object[]{new Integer(kind), entry});
			if (!running) {
				running = true;
				Core.startThread(this);
			}
		}
	}

	public static boolean isIdle() {
		synchronized (instance.queue) {
			return !instance.running && instance.queue.isEmpty();
		}
	}

	public void run() {
		while (true) {
			Object[] item;
			synchronized (queue) {
				if (queue.isEmpty()) {
					running = false;
					return;
				}
				item = (Object[]) queue.firstElement();
				queue.removeElementAt(0);
			}
			Object[] entry = (Object[]) item[1];
			if (entry != null && entry[1] != null) {
				Core.historyList.addElement(new Object[]{item[0], new Object[]{entry[0], entry[1]}});
			}
		}
	}
}
