/**
 * Brings the program up off the event thread: the device set-up, the first tab and its page, then
 * the start screens of Bootstrap.showStartup.
 */
public final class StartupTask implements Runnable {
	private final View view;

	public StartupTask(View view) {
		this.view = view;
	}

	public void run() {
		Bootstrap.initPlatform();
		MainCanvas.loadProgress = 4;
		MainCanvas.refresh();
		MainCanvas.initCommands();
		LayerStack.initStack();
		MainCanvas.ready = true;
		Core.startLight();
		MainCanvas.loadProgress = 9;
		MainCanvas.refresh();
		// initStack builds the first tab without loading it; its page gets the start page that
		// LayerStack.initLayer gives every other new tab.
		BrowserPage first = LayerStack.getTopItem(LayerStack.currentIndex);
		first.showInternal(Core.startWithHome ? 45056 : 8201);
		Bootstrap.showStartup(view);
		// showStartup shows a page only in the splash case, and then only a menu page.
		if (MainCanvas.instance.currentPage == null) {
			MainCanvas.showPage(first);
		}
	}
}
