package com.weldatec.pico;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * An animated image of a page (record 3 with frames): its frames are shown one after another in
 * one ImageItem by animationThread, until stopped is set.
 */
class ImageGroup implements Runnable {
	/** The number of frames. */
	int count;
	/** Per frame, the time it stays on screen, in milliseconds. */
	int[] delays;
	/** The frames (Image; null where a frame did not decode). */
	Vector images;
	/** The item that shows the current frame. */
	ImageItem imageItem;
	/** The thread that runs this group. */
	Thread animationThread;
	/** Set to end the frame cycling. */
	boolean stopped;

	/** Shortest time a frame stays on screen, for frames without a usable time. */
	private static final int MIN_DELAY = 100;

	/** 3.5: makes the item showing the first frame; null when there are no frames. */
	ImageItem createItem() {
		if (images != null && images.size() != 0) {
			imageItem = new ImageItem(null, (Image) images.elementAt(0), ImageItem.LAYOUT_DEFAULT, null);
		}
		return imageItem;
	}

	/** 3.5: starts animationThread, which cycles the frames. */
	void finish() {
		animationThread = new Thread(this);
		animationThread.setPriority(4);
		stopped = false;
		animationThread.start();
	}

	public void run() {
		if (imageItem == null || images == null || count < 2) {
			return;
		}
		int frame = 0;
		while (!stopped) {
			int delay = frame < delays.length ? delays[frame] : 0;
			try {
				Thread.sleep(delay < MIN_DELAY ? MIN_DELAY : delay);
			} catch (InterruptedException e) {
				return;
			}
			if (stopped) {
				return;
			}
			frame = (frame + 1) % count;
			final Image image = frame < images.size() ? (Image) images.elementAt(frame) : null;
			if (image != null) {
				// the item is changed on the display's event thread, which paints it
				Pico.display.callSerially(new Runnable() {
					public void run() {
						imageItem.setImage(image);
					}
				});
			}
		}
	}
}
