package com.weldatec.pico;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * One page or message view on Pico's screen stack: its form, the actions bound to its items, its
 * web forms and animated images, the flags it was requested with (reused by Reload and by links
 * on it) and, when saving is on, the copy of its response that "Save page"/"Save msg" stores.
 */
class PageState {
	/** The form that shows the page. */
	Form form;
	/** The page's item actions (CommandBinding), in page order. */
	Vector actions;
	/** The page's web forms (Section). */
	Vector formData;
	/** The page's animated images (ImageGroup), whose threads release() stops. */
	Vector images;
	/** Lists and items opened within the page, unwound one per Back; null until the first. */
	Vector pendingItems;
	/** The response copy for "Save page"/"Save msg" (type byte, 64-byte title slot, ...), or null. */
	byte[] snapshot;
	/** The page type: the opcode that loaded it (4 = message body, 5/10/18 = web pages). */
	byte type;
	/** The page URL, or the message part reference. */
	String url;
	/** The item that the last Find matched, or null. */
	Item match;
	/** Request flag: images on. */
	boolean loadImages;
	/** Request flag: image quality (0 low, 1 medium, 2 high). */
	byte imageQuality;
	/** Request flag: the worker keeps a copy of the response for saving. */
	boolean keepCopy;
	/** 3.5: the "Zoom Image" page, which Back drops without release() for the image menu. */
	boolean isTemporary;
	/** 3.5: the form index of the item that the last Find matched, or -1. */
	int foundIndex = -1;

	/**
	 * The owner, when given, listens to the form's item changes (typing shortcuts in text
	 * fields).
	 */
	PageState(Pico owner, String title, String url, byte type, boolean loadImages, byte imageQuality,
			boolean keepCopy) {
		form = new Form(title);
		if (owner != null) {
			form.setItemStateListener(owner);
		}
		this.url = url;
		this.type = type;
		this.loadImages = loadImages;
		this.imageQuality = imageQuality;
		this.keepCopy = keepCopy;
		actions = new Vector();
		formData = new Vector();
		images = new Vector();
	}

	/** 3.5: as above; isTemporary marks the zoomed image page. */
	PageState(Pico owner, String title, String url, byte type, boolean loadImages, byte imageQuality,
			boolean keepCopy, boolean isTemporary) {
		this(owner, title, url, type, loadImages, imageQuality, keepCopy);
		this.isTemporary = isTemporary;
	}

	/** Stops the animated images and drops the saved copy; the page is being left for good. */
	void release() {
		for (int i = 0; i < images.size(); i++) {
			ImageGroup group = (ImageGroup) images.elementAt(i);
			group.stopped = true;
			if (group.animationThread != null) {
				group.animationThread.interrupt();
			}
		}
		images.removeAllElements();
		snapshot = null;
	}
}
