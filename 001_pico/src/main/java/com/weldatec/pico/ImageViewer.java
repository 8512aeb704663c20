package com.weldatec.pico;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fullsize image screen: shows an image decoded from its bytes, scrolled with the arrow keys
 * or by dragging, and remembers the screen to return to and the image's bytes and name for Save
 * and SMS.
 */
class ImageViewer extends Canvas {
	private Displayable returnScreen;
	private byte[] imageData;
	private String imageName;
	private Image image;
	/** The image point shown at the top left corner of the screen. */
	private int offsetX;
	private int offsetY;
	private int dragX;
	private int dragY;

	ImageViewer(Displayable returnScreen, byte[] imageData, String imageName) {
		this.returnScreen = returnScreen;
		this.imageData = imageData;
		this.imageName = imageName;
		setTitle(imageName);
	}

	/** Decodes the image; false when the bytes are not an image the device can show. */
	boolean load() {
		image = null;
		try {
			image = Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
			image = null;
		}
		offsetX = 0;
		offsetY = 0;
		return image != null;
	}

	byte[] getImageData() {
		return imageData;
	}

	String getImageName() {
		return imageName;
	}

	Displayable getReturnScreen() {
		return returnScreen;
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (image != null) {
			clampOffset();
			// An image smaller than the screen is centred.
			int x = image.getWidth() < width ? (width - image.getWidth()) / 2 : -offsetX;
			int y = image.getHeight() < height ? (height - image.getHeight()) / 2 : -offsetY;
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void keyPressed(int keyCode) {
		scroll(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		scroll(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		dragX = x;
		dragY = y;
	}

	protected void pointerDragged(int x, int y) {
		offsetX += dragX - x;
		offsetY += dragY - y;
		dragX = x;
		dragY = y;
		repaint();
	}

	private void scroll(int keyCode) {
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return;
		}
		int stepX = getWidth() / 4;
		int stepY = getHeight() / 4;
		if (action == LEFT) {
			offsetX -= stepX;
		} else if (action == RIGHT) {
			offsetX += stepX;
		} else if (action == UP) {
			offsetY -= stepY;
		} else if (action == DOWN) {
			offsetY += stepY;
		} else {
			return;
		}
		repaint();
	}

	private void clampOffset() {
		int maxX = image.getWidth() - getWidth();
		int maxY = image.getHeight() - getHeight();
		offsetX = Math.max(0, Math.min(offsetX, maxX));
		offsetY = Math.max(0, Math.min(offsetY, maxY));
	}
}
