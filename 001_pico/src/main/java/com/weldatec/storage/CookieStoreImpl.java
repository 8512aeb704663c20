package com.weldatec.storage;

import com.weldatec.pico.MediaPlayerForm;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

/**
 * The camera module over MMAPI: the player's VideoControl shows its video in the media form as an
 * Item, and snapshots are taken from the video last attached.
 */
public class CookieStoreImpl extends CookieStore {
	/** The video control of the player last attached; snapshots come from it. */
	private VideoControl video;

	public boolean attachVideo(Player player, MediaPlayerForm form) {
		VideoControl control;
		Object item;
		try {
			control = (VideoControl) player.getControl("VideoControl");
			if (control == null) {
				return false;
			}
			item = control.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);
		} catch (IllegalStateException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (!(item instanceof Item)) {
			return false;
		}
		form.append((Item) item);
		control.setVisible(true);
		video = control;
		return true;
	}

	/**
	 * Snapshot of the attached video; encoding is a name such as "jpeg" or "png", or null for the
	 * device's default.
	 */
	public byte[] captureSnapshot(String encoding) throws MediaException {
		if (video == null) {
			throw new MediaException("No video to take a snapshot of");
		}
		try {
			return video.getSnapshot(encoding == null ? null : "encoding=" + encoding);
		} catch (IllegalStateException e) {
			throw new MediaException(e.getMessage());
		}
	}

	/**
	 * The form gives here the commands it does not handle; the camera adds none to the form, so
	 * none of them is the camera's.
	 */
	public void handleCommand(Command command) {
	}
}
