/*
 * Wraps an LCDUI Command so it can carry an optional extra text and be built with an empty label,
 * which the base class receives as ".".
 */
import javax.microedition.lcdui.Command;

public final class BlankLabelCommand extends Command
{
	public static int commandPriority;

	public static int commandKind;

	public static int commandGroup;

	public static int commandStyle;

	public static int commandMode;

	public static int commandLevel;

	public static int commandFlag;

	public String extraText;

	// An empty label is stored as "." and shown as an empty string again
	@Override
	public final String getLabel()
	{
		String label = super.getLabel();
		// A label given as "." is also returned as an empty string, because it cannot be told
		// apart from the substitute.
		if (label.equals("."))
		{
			label = "";
		}

		return label;
	}

	public BlankLabelCommand(String label, int commandType, int priority)
	{
		this(label, commandType, priority, null);
	}

	public BlankLabelCommand(String label, int commandType, int priority, String extraText)
	{
		// The label must not be null, since its length is read before the super call.
		super(label.length() <= 0 ? "." : label, commandType, priority);
		this.extraText = extraText;
	}
}
