// Stand-in for the JSR-135 video control (javax.microedition.media.control.VideoControl), which MicroEmulator's MMAPI lacks, for builds; its players offer none.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	/**
	 * Mode 0 gives the video as a GUI object (an Item for LCDUI); mode 1 draws it on the Canvas given.
	 */
	public Object initDisplayMode(int mode, Object container);

	public void setDisplayFullScreen(boolean fullScreen) throws MediaException;

	public void setVisible(boolean visible);
}
