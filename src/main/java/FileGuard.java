/**
 * Files whose content is locked to the phone (DRM forward lock) and must not be sent or changed.
 */
public final class FileGuard {
	public static boolean isProtected(String fileName) {
		String name = Cp1251Text.nullToEmpty(fileName).toLowerCase();
		return name.endsWith(".dcf") || name.endsWith(".dm");
	}
}
