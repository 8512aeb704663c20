package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.Test;

/** J23-27 (images), J23-32..34: a page's images at Low quality, full size, zoomed, and read by OCR. */
public class ImagesTest {
	static Driver app;
	static String url;

	@Before
	public void startOnMainList() throws Exception {
		if (app == null) {
			app = Web.app(null);
			Web.openAdvanced(app);
			app.press("Images").waitFor("Image Settings");
			app.tick("On", true).tick("Low", true).press("Ok").waitFor("Advanced Settings");
			Web.closeAdvanced(app);
			BufferedImage wide = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(wide, "jpeg", png);
			Web.file("/wide.jpg", "image/jpeg", png.toByteArray());
			Web.file("/ocr.png", "image/png", Web.resource("/ocr.png"));
			url = Web.page("/pictures.html", "<html><head><title>Pictures</title></head><body>"
					+ "<img src=\"wide.jpg\"> <img src=\"ocr.png\"></body></html>");
		}
		app = Web.app(app);
		Web.enterUrl(app, url);
	}

	static ImageItem picture(int n) {
		return Web.image(Web.page(app, "Pictures"), n);
	}

	/** J23-27: the page shows a 200-pixel JPEG re-encoded 80 pixels wide, as Low quality asks. */
	@Test
	public void imageAtLowQuality() {
		assertEquals(80, picture(0).getImage().getWidth());
	}

	/** J23-32: Fullsize image shows the image at its own width. */
	@Test
	public void fullSize() {
		Web.press(picture(0), "Fullsize image");
		for (int i = 0; i < 200 && !(app.screen() instanceof ImageViewer); i++) {
			Driver.sleep(25);
		}
		assertEquals(200, ((Image) Driver.field(app.screen(), ImageViewer.class, "image")).getWidth());
	}

	/** J23-33: Zoom image shows a "Zoom Image" page with the image twice as wide. */
	@Test
	public void zoom() {
		Web.press(picture(0), "Zoom image");
		Form page = Web.page(app, "Zoom Image");
		assertEquals(160, Web.image(page, 0).getImage().getWidth());
	}

	/** J23-34: OCR image in English gives an "OCR Results" page with the image's text. */
	@Test
	public void ocr() {
		Web.press(picture(1), "OCR image");
		app.waitFor("Document language");
		app.highlight("English").press("Ok");
		assertTrue(Web.texts(Web.page(app, "OCR Results")).indexOf("Hello Pico") >= 0);
	}
}
