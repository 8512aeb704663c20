package com.weldatec.pico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Saving bytes through the files module: Save image on a page (J23-27, as J35-39) and Save in the image viewer (J23-32). */
public class SaveFilesTest {
	static Driver app;
	static String url;
	static File c;

	@Before
	public void startOnPage() throws Exception {
		c = new File(Driver.files(), "c");
		FilesTest.clear(c);
		new File(c, "docs").mkdir();
		if (app == null) {
			app = Web.app(null);
			Web.openAdvanced(app);
			app.press("Images").waitFor("Image Settings");
			app.tick("On", true).tick("Low", true).press("Ok").waitFor("Advanced Settings");
			Web.closeAdvanced(app);
			BufferedImage wide = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(wide, "jpeg", jpeg);
			Web.file("/wide.jpg", "image/jpeg", jpeg.toByteArray());
			url = Web.page("/pictures.html", "<html><head><title>Pictures</title></head><body>"
					+ "<img src=\"wide.jpg\"></body></html>");
		}
		app = Web.app(app);
		Web.enterUrl(app, url);
	}

	/** Save to > c/ > Save here: the name form, prefilled with the suggested name. */
	static void chooseFolderC() {
		app.waitForList("Save to", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[docs/]");
		app.press("Save here").waitFor("Save file");
	}

	/** The width of the image in this file. */
	static int width(File f) throws IOException {
		return ImageIO.read(f).getWidth();
	}

	/** Save image on a page: the shown image (80 pixels wide at Low quality) is written as c/wide.jpg, then the page again. */
	@Test
	public void saveImageFromPage() throws IOException {
		Form page = Web.page(app, "Pictures");
		Web.press(Web.image(page, 0), "Save image");
		chooseFolderC();
		assertEquals("wide.jpg", app.value("File name:"));
		app.press("Ok").waitFor("Info");
		File saved = new File(c, "wide.jpg");
		assertEquals("Saved 'wide.jpg' (" + saved.length() + " bytes) in 'c/'", app.text());
		assertEquals(80, width(saved));
		app.press("Ok").waitFor("Pictures");
		assertTrue(app.screen() == page);
	}

	/** Save in the image viewer writes the full-size image under the name the user gives, then shows the viewer again. */
	@Test
	public void saveFromImageViewer() throws IOException {
		Web.press(Web.image(Web.page(app, "Pictures"), 0), "Fullsize image");
		for (int i = 0; i < 200 && !(app.screen() instanceof ImageViewer); i++) {
			Driver.sleep(25);
		}
		app.press("Save");
		chooseFolderC();
		app.type("File name:", "big.jpg").press("Ok").waitFor("Info");
		assertEquals(200, width(new File(c, "big.jpg")));
		app.press("Ok");
		for (int i = 0; i < 200 && !(app.screen() instanceof ImageViewer); i++) {
			Driver.sleep(25);
		}
		assertTrue(app.screen() instanceof ImageViewer);
	}

	/** A name that exists gives a message and leaves the file as it was; Ok goes back to the name. */
	@Test
	public void nameTaken() throws IOException {
		Files.write(new File(c, "wide.jpg").toPath(), new byte[] {7});
		Web.press(Web.image(Web.page(app, "Pictures"), 0), "Save image");
		chooseFolderC();
		app.press("Ok").waitFor("Error");
		assertEquals("A file named 'wide.jpg' already exists in 'c/'", app.text());
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(c, "wide.jpg").toPath()));
		app.press("Ok").waitFor("Save file");
	}

	/** A folder that can't be written (here: gone since it was chosen) gives a message and writes nothing. */
	@Test
	public void folderNotWritable() throws IOException {
		Web.press(Web.image(Web.page(app, "Pictures"), 0), "Save image");
		app.waitForList("Save to", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[docs/]");
		app.choose("docs/");
		app.waitForList("c/docs/", "[]");
		app.press("Save here").waitFor("Save file");
		new File(c, "docs").delete();
		app.press("Ok").waitFor("Error");
		assertEquals("Unable to save 'wide.jpg' in 'c/docs/'", app.text());
		assertEquals("[]", java.util.Arrays.toString(c.list()));
	}
}
