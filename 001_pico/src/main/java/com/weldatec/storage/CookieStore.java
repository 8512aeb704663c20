package com.weldatec.storage;

import com.weldatec.pico.MediaPlayerForm;
import javax.microedition.lcdui.Command;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Optional camera module: shows the camera's video in the media form and takes snapshots
 * over MMAPI (VideoControl). getInstance loads the implementation class by name; when it is
 * missing the program offers no photo capture.
 */
public abstract class CookieStore {
	/**
	 * Returns the implementation, or null when it cannot be made. Throws ClassNotFoundException
	 * when the implementation class is not there.
	 */
	public static CookieStore getInstance() throws ClassNotFoundException {
		try {
			return (CookieStore) Class.forName("com.weldatec.storage.CookieStoreImpl").newInstance();
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (NoClassDefFoundError e) {
			// the implementation is there but the device lacks the API it uses
			return null;
		}
	}

	/**
	 * Puts the video of player into form; false when the player has no video.
	 */
	public abstract boolean attachVideo(Player player, MediaPlayerForm form);

	/**
	 * Takes a snapshot in the given encoding (null: the device's default).
	 */
	public abstract byte[] captureSnapshot(String encoding) throws MediaException;

	/**
	 * Receives the commands of the media form that the form does not handle itself.
	 */
	public abstract void handleCommand(Command command);
}
