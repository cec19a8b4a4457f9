/**
 * A page handler whose handleEvent ignores every event; it installs itself as its own active
 * handler.
 */
public final class NullTask extends PageHandler
{
	@Override
	public final void handleEvent(int eventType, BrowserPage loader, int value, boolean flag, EventData data)
	{
	}

	public NullTask()
	{
		this.activeHandler = this;
	}
}
