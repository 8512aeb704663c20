package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * A page's images at Low quality, full size, zoomed, and
 * read by OCR (2.3: the image's item commands; 3.5: Image > Image Ops).
 */
public class ImagesTest {
	static Driver app;
	static String url;

	@Before
	public void startOnMainList() throws Exception {
		if (app == null) {
			app = Web.app(null);
			Web.settings(app, "Images", "Image Settings").tick("On", true).tick("Low", true);
			Web.closeSettings(app);
			Web.file("/wide.jpg", "image/jpeg", encode(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpeg"));
			BufferedImage text = new BufferedImage(360, 80, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = text.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 360, 80);
			g.setColor(Color.BLACK);
			g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 32));
			g.drawString("Hello Pico", 20, 50);
			Web.file("/ocr.png", "image/png", encode(text, "png"));
			url = Web.page("/pictures.html", "<html><head><title>Pictures</title></head><body>"
					+ "<img src=\"wide.jpg\"> <img src=\"ocr.png\"></body></html>");
		}
		app = Web.app(app);
		Web.enterUrl(app, url);
	}

	static byte[] encode(BufferedImage image, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** On the n-th image of the page: 2.3 the item command "<op> image", 3.5 Image > Image Ops > "<op>". */
	static void imageOp(int n, String op) {
		javax.microedition.lcdui.ImageItem picture = Web.image(Web.page(app, "Pictures"), n);
		if (Web.v35(app)) {
			Web.press(picture, "Image");
			app.waitFor("Image Ops");
			app.highlight(op).press("Select");
		} else {
			Web.press(picture, op + " image");
		}
	}

	/** The page shows a 200-pixel JPEG re-encoded 80 pixels wide, as Low quality asks. */
	@Test
	public void imageAtLowQuality() {
		assertEquals(80, Web.image(Web.page(app, "Pictures"), 0).getImage().getWidth());
	}

	/** Fullsize image (3.5: Fullsize) shows the image at its own width. */
	@Test
	public void fullSize() {
		imageOp(0, "Fullsize");
		for (int i = 0; i < 200 && !(app.screen() instanceof ImageViewer); i++) {
			Driver.sleep(25);
		}
		assertEquals(200, ((Image) Driver.field(app.screen(), ImageViewer.class, "image")).getWidth());
	}

	/** Zoom image (3.5: Zoom) shows a "Zoom Image" page with the image twice as wide. */
	@Test
	public void zoom() {
		imageOp(0, "Zoom");
		assertEquals(160, Web.image(Web.page(app, "Zoom Image"), 0).getImage().getWidth());
	}

	/** OCR image (3.5: OCR) in English gives an "OCR Results" page with the image's text. */
	@Test
	public void ocr() {
		imageOp(1, "OCR");
		app.waitFor("Document language");
		app.highlight("English").press("Ok");
		assertTrue(Web.texts(Web.page(app, "OCR Results")).indexOf("Hello Pico") >= 0);
	}
}
