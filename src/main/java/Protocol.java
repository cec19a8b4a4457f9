/**
 * The link to the server. Pages here are fetched straight over HTTP (see PageContent), so the link is
 * the page requests waiting in Core.requestQueue and the loads running in the tabs.
 */
public final class Protocol {
	/** Set while the program is being suspended. */
	public static boolean closing;

	/** A saved field in the form it is stored in; the direct fetch keeps fields as they are. */
	public static String convert(String field) {
		return field;
	}

	/** Drops the waiting page requests; abort also closes the contents waiting for them. */
	public static void flush(boolean abort) {
		synchronized (Core.requestQueue) {
			for (int i = 0; abort && i < Core.requestQueue.size(); i++) {
				Object[] request = (Object[]) Core.requestQueue.elementAt(i);
				if (request != null && request[8] instanceof PageContent) {
					((PageContent) request[8]).close(2);
				}
			}
			Core.requestQueue.removeAllElements();
		}
	}

	/** Stops every load in the tabs. */
	public static void shutdown(boolean now) {
		PageContent.active = false;
		for (int i = 0; LayerStack.stacks != null && i < LayerStack.stacks.length; i++) {
			for (int j = 0; LayerStack.stacks[i] != null && j < LayerStack.stacks[i].size(); j++) {
				BrowserPage page = (BrowserPage) LayerStack.stacks[i].elementAt(j);
				if (page.loadingContent != null) {
					page.loadingContent.cancel();
					page.loadingContent = null;
				}
			}
		}
	}
}
