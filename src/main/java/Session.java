/**
 * The file operation the user is running (archive load, save, copy).
 */
public final class Session {
	/** Set when the user stops the operation. */
	public static boolean aborted;

	/** The title of a job: the text of its key, or its name as it is. */
	public static String describe(String name) {
		int id = Core.keyCode(name);
		return id >= 0 ? Core.lookupText(id) : Cp1251Text.nullToEmpty(name);
	}
}
