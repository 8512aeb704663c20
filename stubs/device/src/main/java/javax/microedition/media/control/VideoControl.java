/*
 * Stand-in for the phone's MMAPI (JSR-135) VideoControl interface, which MicroEmulator's media subset lacks: shows
 * a player's video (the camera's viewfinder) and takes snapshots. The camera stand-in implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
	/** Display mode in which the video is drawn straight onto a Canvas. */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	int getDisplayX();

	int getDisplayY();

	void setVisible(boolean visible);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	int getSourceWidth();

	int getSourceHeight();

	int getDisplayWidth();

	int getDisplayHeight();

	/**
	 * The frame being shown, encoded as imageType says ("encoding=png", "encoding=jpeg&width=160&height=120", ...;
	 * null for the device's default); MediaException when the encoding is not supported.
	 */
	byte[] getSnapshot(String imageType) throws MediaException;
}
