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
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.Test;

/** Saving bytes through the files module in both programs: Save image on a page and Save in the image viewer. */
public class SaveFilesTest {
	static Driver app;
	static String url;
	static File c;

	@Before
	public void startOnPage() throws Exception {
		c = new File(Driver.files(), "c");
		Driver.clear(c);
		new File(c, "docs").mkdir();
		if (app == null) {
			app = Web.app(null);
			Web.settings(app, "Images", "Image Settings").tick("On", true).tick("Low", true);
			Web.closeSettings(app);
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

	/**
	 * An image command on the page's first image: 2.3's "Save image" or "Fullsize image", 3.5's Image > Image Ops
	 * entry; returns the screen it was chosen on.
	 */
	static Displayable imageCommand(String command) {
		ImageItem image = Web.image(Web.page(app, "Pictures"), 0);
		Displayable on = app.screen();
		if (Web.v35(app)) {
			Web.press(image, "Image");
			on = app.waitFor("Image Ops");
			app.highlight(command).press("Select");
		} else {
			Web.press(image, command + " image");
		}
		return on;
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

	/**
	 * Save image on a page: the shown image (80 pixels wide at Low quality) is written as c/wide.jpg, then the screen
	 * Save was chosen on again (2.3 the page, 3.5 Image Ops).
	 */
	@Test
	public void saveImageFromPage() throws IOException {
		Displayable from = imageCommand("Save");
		chooseFolderC();
		assertEquals("wide.jpg", app.value("File name:"));
		app.press("Ok").waitFor("Info");
		File saved = new File(c, "wide.jpg");
		assertEquals("Saved 'wide.jpg' (" + saved.length() + " bytes) in 'c/'", app.text());
		assertEquals(80, width(saved));
		app.press("Ok").waitFor(from.getTitle());
		assertTrue(app.screen() == from);
	}

	/** Save in the image viewer writes the full-size image under the name the user gives, then shows the viewer again. */
	@Test
	public void saveFromImageViewer() throws IOException {
		imageCommand("Fullsize");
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
		imageCommand("Save");
		chooseFolderC();
		app.press("Ok").waitFor("Error");
		assertEquals("A file named 'wide.jpg' already exists in 'c/'", app.text());
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(c, "wide.jpg").toPath()));
		app.press("Ok").waitFor("Save file");
	}

	/** A folder that can't be written (here: gone since it was chosen) gives a message and writes nothing. */
	@Test
	public void folderNotWritable() throws IOException {
		imageCommand("Save");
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
