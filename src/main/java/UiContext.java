/**
 * The bookmark view state that FolderModel reads: the model on show (shownModel) and the icon of an
 * entry that has none.
 */
public class UiContext {
	public static final UiContext ui = new UiContext();

	/**
	 * Empty image data: ImageUtils.decodeImage draws MainCanvas.icons[17], the default icon, for it.
	 */
	public static final byte[] placeholder = new byte[0];

	/**
	 * The folder model on show; its rootIndex is the key of the folder path in view. The bookmarks
	 * page sets it when it shows a model.
	 */
	public FolderModel shownModel = Core.bookmarks;
}
