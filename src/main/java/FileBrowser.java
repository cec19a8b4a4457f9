import java.util.Enumeration;
import java.util.Vector;

/**
 * Only what other classes call until the file browser page is written: the browser (instance),
 * refresh() after an archive is saved, and the selected file that the image viewer and the media
 * player step through (selectFile, selectedPath, next and previous image or track).
 */
public class FileBrowser {
	static final String[] IMAGES={".png", ".jpg", ".jpeg", ".gif", ".bmp"};

	public static FileBrowser instance=new FileBrowser();

	/**
	 * The folder of the selected file, ending in '/', its files in listing order, and the index of
	 * the selected one.
	 */
	public String folder="";
	public String[] names=new String[0];
	public int selected=-1;
	/**
	 * The player started for the current track.
	 */
	public PlayerCanvas player;

	/**
	 * Lists the folder again and repaints.
	 */
	public void refresh() {
		if(selected>=0) selectFile(selectedPath());
		if(MainCanvas.instance!=null) MainCanvas.instance.repaint();
	}

	/**
	 * Selects the file at path ("root1/dir/a.png") among the files of its folder.
	 */
	public void selectFile(String path) {
		folder=Bookmarks.folderOf(path);
		String name=Cp1251Text.lastSegment(path);
		Vector files=new Vector();
		FileConnection2 dir=null;
		try {
			dir=(FileConnection2)FileManager.openFile(null, folder, 1);
			for(Enumeration e=dir.list2(); e.hasMoreElements(); ) {
				String entry=(String)e.nextElement();
				if(!entry.endsWith("/")) files.addElement(entry);
			}
		} catch (Throwable t) {
		} finally {
			Core.closeQuietly(dir);
		}
		if(!files.contains(name)) files.addElement(name);
		names=new String[files.size()];
		files.copyInto(names);
		selected=files.indexOf(name);
	}

	public String selectedPath() {
		return selected<0?null:Cp1251Text.concat2(folder, names[selected]);
	}

	public void nextImage() {
		showImage(1);
	}

	public void previousImage() {
		showImage(-1);
	}

	/**
	 * Selects the next image file in the given direction, wrapping round, and shows it in the
	 * viewer on show.
	 */
	private void showImage(int step) {
		if(selected<0||MediaFiles.viewer==null) return;
		for(int i=1; i<names.length; i++) {
			int k=((selected+step*i)%names.length+names.length)%names.length;
			String lower=Cp1251Text.toLowerCyrillicString(names[k]);
			for(int j=0; j<IMAGES.length; j++) {
				if(lower.endsWith(IMAGES[j])) {
					selected=k;
					MediaFiles.viewer.loadImage(selectedPath());
					return;
				}
			}
		}
	}

	public void nextTrack() {
		playTrack(1);
	}

	public void previousTrack() {
		playTrack(-1);
	}

	/**
	 * Stops the current track and plays the one step away in PlayerCanvas.playlist (names in the
	 * selected file's folder); nothing happens at either end of the list.
	 */
	private void playTrack(int step) {
		String[] list=PlayerCanvas.playlist;
		if(list==null) return;
		int i=PlayerCanvas.playlistIndex+step;
		if(i<0||i>=list.length) return;
		PlayerCanvas.playlistIndex=i;
		if(player!=null) player.stop();
		selectFile(Cp1251Text.concat2(folder, list[i]));
		player=new PlayerCanvas(Cp1251Text.concat2("file:///", selectedPath()), true);
	}
}
