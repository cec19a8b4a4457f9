/**
 * Settings of the document actions.
 */
public final class DocSettings {
	/** Documents with other than http addresses may be acted on. */
	public static boolean secureMode;
}
