/**
 * Runs one background job chosen by taskType, which each constructor fixes, and resets taskType to
 * 16777215 when run ends or throws. Types 6 and 9 do nothing, and 16777215, left by the
 * (BrowserPage, String) constructor, takes the final page-load branch. The (int, PageHandler),
 * (int, int) and (int, String) constructors ignore their int and use types 1, 13 and 12. The exit
 * task, type 4, registers itself in the static current and blocks until Core.pendingFlags is zero
 * before finishing the load or shutting down.
 */
public final class TaskThread extends Thread
{
	/**
	 * Set by the exit-task constructor, waited on in the type 4 loop, and cleared after shutdown.
	 */
	public static TaskThread current;

	public int taskType = 16777215;

	public InputBox requestBody;

	public PageHandler handler;

	public BrowserPage page;

	public String url;

	public boolean exitConfirmed;

	public int commandId;

	public String referer;

	public boolean clearCaches;

	public boolean reloadHistory;

	public boolean reloadCookies;

	public boolean reloadGeneral;

	public boolean resetAll;

	@Override
	public final void run()
	{
		try
		{
			if (this.taskType == 13)
			{
				MainCanvas.executeCommand(this.commandId);
			}
			else if (this.taskType == 12)
			{
				Storage.handleFile(this.url);
			}
			else if (this.taskType == 11)
			{
				MainCanvas.instance.reloadPage();
			}
			else if (this.taskType == 10)
			{
				PageHandler.fetchingTitles = true;

				// Fetch the title of every bookmark entry until cancelled
				try
				{
					// The size is read on each pass, and clearing fetchingTitles stops the loop
					// before the next entry.
					for (int index = 0; index < Core.bookmarks.entries.size() && PageHandler.fetchingTitles; ++index)
					{
						Object[] entry = Core.entryAt(Core.bookmarks.entries, index);
						if (entry != null && Cp1251Text.isNotEmpty((String) entry[0]) && !entry[0].equals("www."))
						{
							long startTime = System.currentTimeMillis();
							// Cleared first so a result left by an earlier entry is never copied
							// into this one.
							PageHandler.titleResult = null;
							this.page.loadUrl(Cp1251Text.concat3("server:gettitle", "?u=", Url.encode((String) entry[0], true)), null, null);

							// Waits in 50 ms steps while the page loads or a modal layer is on
							// top, until cancelled or Core.titleTimeout ms after this entry began.
							while ((this.page.getLoadingContent() != null || LayerStack.findTopModal(this.page) != null) && PageHandler.fetchingTitles && System.currentTimeMillis() - startTime < Core.titleTimeout)
							{
								Core.waitOn(this, 50);
							}

							if (PageHandler.titleResult != null)
							{
								entry[1] = PageHandler.titleResult[1];
								entry[2] = PageHandler.titleResult[2];
								Core.updateEntry(entry, entry);
								LayerStack.applyToLayers(45056, false);
							}
						}
					}
				}
				catch (Exception e)
				{
				}

				// Reached after the loop ends or after an exception swallowed by the empty catch,
				// so the flag is cleared and the bookmarks saved either way.
				PageHandler.fetchingTitles = false;
				Core.saveEntries(Core.bookmarks.entries, true);
			}
			else if (this.taskType == 9)
			{
				// Nothing to do for this task type
			}
			else if (this.taskType == 8)
			{
				LayerStack.closeMarkedLayers();
			}
			else if (this.taskType == 7)
			{
				// A full reset skips the selective reloads and the saveSettings call below.
				if (this.resetAll)
				{
					Core.applySettings(Storage.readAllSettings());
					Core.afterAllSettings();
				}
				else
				{
					if (this.clearCaches)
					{
						Core.clearPageCache();
						Core.clearImages();
					}

					if (this.reloadHistory)
					{
						Core.applySettings(Storage.readHistorySettings());
						MainCanvas.instance.refreshBookmarks(null);
					}

					if (this.reloadCookies)
					{
						Core.applySettings(Storage.readCookieSettings());
					}

					if (this.reloadGeneral)
					{
						Core.applySettings(Storage.readGeneralSettings());
						MainCanvas.updateLayout();
					}

					Core.saveSettings();
				}

				// Both branches end by clearing the busy state and showing text 999.
				Core.setBusy(false);
				MainCanvas.showMessage("", Core.getText(999), 0);
			}
			else if (this.taskType == 6)
			{
				// Nothing to do for this task type
			}
			else if (this.taskType == 5)
			{
				Core.handleScheduled();
			}
			else if (this.taskType == 4)
			{
				// Bits 1 and 2 mark an open primary or secondary link, bit 4 a marked layer stack.
				// Example: only the secondary link open plus a marked stack gives 6.
				if (Core.primaryLink != null && Core.primaryLink.open)
				{
					Core.pendingFlags |= 1;
				}

				if (Core.secondaryLink != null && Core.secondaryLink.open)
				{
					Core.pendingFlags |= 2;
				}

				boolean idle = true;
				int stackIndex = 0;

				while (LayerStack.stacks != null && stackIndex < LayerStack.stacks.length)
				{
					// The post-increment tests the current index first; the loop stops at the
					// first marked stack.
					if (LayerStack.isMarked(stackIndex++))
					{
						idle = false;
						break;
					}
				}

				if (!idle)
				{
					Core.pendingFlags |= 4;
				}

				if ((Core.promptOnExit || (Core.pendingFlags & 4) != 0) && MainCanvas.instance != null && Core.pendingFlags > 0)
				{
					// After the prompt is answered, the load is finished instead of shutting down,
					// unless exitConfirmed changes while waiting.
					this.exitConfirmed = false;
					BrowserPage.showPrompt(Core.getText(531));
				}
				else
				{
					// Without a prompt the flags are cleared so the wait below ends at once, and
					// exitConfirmed, still true from the constructor, leads to shutdown.
					Core.pendingFlags = 0;
				}

				// Wait until the pending work has been answered or cleared
				while (Core.pendingFlags != 0)
				{
					// Polls every 500 ms on the static current, not necessarily this object.
					Core.waitOn(current, 500);
				}

				if (!this.exitConfirmed)
				{
					MainCanvas.instance.finishLoad(this.page);
				}
				else
				{
					Core.shutdown(true);
					current = null;
				}
			}
			else if (this.taskType == 3)
			{
				// The lookup result is stored only when storage is enabled and the url is
				// non-empty; the post happens in every case.
				if (!Storage.disabled && Cp1251Text.isNotEmpty(this.url))
				{
					Storage.lastLookup = Storage.lookup(this.url);
				}

				this.handler.client.post(Core.getText(60), this.handler.endpoint, this.referer);
			}
			else if (this.taskType == 2)
			{
				this.requestBody.setText(this.requestBody.getFilteredText());
			}
			else if (this.taskType != 1)
			{
				if (this.taskType == -1)
				{
					if (Storage.upload(this.handler.client, this.url, this.handler.uploadTarget))
					{
						// "a/b.txt" gives "b.txt", and a url without a slash is used
						// whole.
						String fileName = this.url.substring(1 + this.url.lastIndexOf('/'));
						this.handler.client.post(Core.getText(60), this.handler.endpoint, Cp1251Text.concat2("s=1&u=", fileName));
					}

					// Cleared whether or not the upload succeeded.
					this.handler.uploading = false;
				}
				else
				{
					// Finishes the current load, loads url into the top layer and reports the
					// outcome for task kinds 1 and 2.
					MainCanvas.instance.finishLoad(this.page);
					boolean loaded = Net.loadPage(LayerStack.findTop(null, false), this.url, this);
					TaskQueue.onTaskDone(1, false, loaded);
					TaskQueue.onTaskDone(2, false, loaded);
				}
			}
			else
			{
				// Type 1 posts "s=0" to the handler's endpoint.
				this.handler.client.post(Core.getText(60), this.handler.endpoint, "s=0");
			}
		}
		finally
		{
			this.taskType = 16777215;
		}
	}

	public TaskThread(int type, PageHandler handler)
	{
		this.taskType = 1;
		this.handler = handler;
	}

	public TaskThread(InputBox requestBody)
	{
		this.taskType = 2;
		this.requestBody = requestBody;
	}

	public TaskThread(PageHandler handler, String url, String referer)
	{
		this.taskType = 3;
		this.handler = handler;
		this.url = url;
		// A null referer leaves the field null for the type 3 post.
		if (referer != null)
		{
			this.referer = referer;
		}
	}

	public TaskThread(int type, int commandId)
	{
		this.taskType = 13;
		this.commandId = commandId;
	}

	public TaskThread(int type, String url)
	{
		this.taskType = 12;
		this.url = url;
	}

	public TaskThread(PageHandler handler, String url)
	{
		this.taskType = -1;
		this.handler = handler;
		this.url = url;
	}

	public TaskThread(BrowserPage page, String url)
	{
		// taskType keeps its default of 16777215, so run takes the page-load branch.
		this.page = page;
		this.url = url;
	}

	public TaskThread(int taskType, BrowserPage page)
	{
		this.taskType = taskType;
		this.page = page;
	}

	public TaskThread(BrowserPage page)
	{
		this.taskType = 4;
		this.exitConfirmed = true;
		current = this;
		this.page = page;
	}

	/**
	 * These flags are read only by the type 7 branch of run.
	 */
	public TaskThread(int taskType, boolean clearCaches, boolean reloadHistory, boolean reloadCookies, boolean reloadGeneral, boolean resetAll)
	{
		this.taskType = taskType;
		this.clearCaches = clearCaches;
		this.reloadHistory = reloadHistory;
		this.reloadCookies = reloadCookies;
		this.reloadGeneral = reloadGeneral;
		this.resetAll = resetAll;
	}
}
