package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.Test;

/** File Explorer: the files module over a temp folder rooted as "c/" (attach and save: MailFilesTest, SaveFilesTest). */
public class FilesTest {
	static Driver app;
	static File c;

	@Before
	public void freshStart() throws IOException {
		c = new File(Driver.files(), "c");
		Driver.clear(c);
		write("docs/note.txt", "Hello from a file".getBytes("UTF-8"));
		write("pic.png", Web.resource("/ocr.png"));
		write("song.mp3", new byte[] {1, 2, 3});
		app = Driver.fresh(app);
		Driver.platformRequests().removeAllElements();
	}

	static void write(String path, byte[] bytes) throws IOException {
		File f = new File(c, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}

	/** Settings > "Confirm deletions" on or off (a fresh start may keep the setting of the test before). */
	static void confirmDeletions(boolean on) {
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.check("Confirm deletions", on).press("Ok").waitFor("Pico 2.3");
	}

	/**
	 * Main > File Explorer lists the roots, then a root's folders and files; a text file and an image open in
	 * a preview, another file is launched with platformRequest, and Back climbs to the main list.
	 */
	@Test
	public void browsePreviewLaunch() {
		app.highlight("File Explorer").press("Select");
		app.waitForList("File Explorer", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[docs/, pic.png, song.mp3]");
		app.choose("docs/");
		app.waitForList("c/docs/", "[note.txt]");
		app.choose("note.txt").waitFor("note.txt");
		assertEquals("Hello from a file", app.text());
		app.press("Back");
		app.waitForList("c/docs/", "[note.txt]");
		app.press("Back");
		app.waitForList("c/", "[docs/, pic.png, song.mp3]");
		app.choose("pic.png").waitFor("pic.png");
		Image image = ((ImageItem) ((javax.microedition.lcdui.Form) app.screen()).get(0)).getImage();
		assertTrue(image.getWidth() > 0);
		app.press("Back");
		app.waitForList("c/", "[docs/, pic.png, song.mp3]");
		app.choose("song.mp3");
		for (int i = 0; i < 200 && Driver.platformRequests().isEmpty(); i++) {
			Driver.sleep(25);
		}
		assertEquals("[file:///c/song.mp3]", Driver.platformRequests().toString());
		app.press("Back");
		app.waitForList("File Explorer", "[c/]");
		app.press("Back").waitFor("Pico 2.3");
	}

	/** New folder creates a folder; with "Confirm deletions" on, Delete asks first, No keeps and Yes deletes. */
	@Test
	public void createAndDeleteFolder() {
		confirmDeletions(true);
		app.highlight("File Explorer").press("Select");
		app.waitForList("File Explorer", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[docs/, pic.png, song.mp3]");
		app.press("New folder").waitFor("New folder");
		app.type("Name:", "music").press("Ok");
		app.waitForList("c/", "[docs/, music/, pic.png, song.mp3]");
		assertTrue(new File(c, "music").isDirectory());
		app.highlight("docs/").press("Delete").waitFor("Confirm Action");
		assertEquals("Are you sure you want to delete 'docs'?", app.text());
		app.press("No");
		app.waitForList("c/", "[docs/, music/, pic.png, song.mp3]");
		app.highlight("docs/").press("Delete").waitFor("Confirm Action");
		app.press("Yes");
		app.waitForList("c/", "[music/, pic.png, song.mp3]");
		assertTrue(!new File(c, "docs").exists());
	}

	/** With "Confirm deletions" off, Delete removes a file at once. */
	@Test
	public void deleteFileWithoutAsking() {
		confirmDeletions(false);
		app.highlight("File Explorer").press("Select");
		app.waitForList("File Explorer", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[docs/, pic.png, song.mp3]");
		app.highlight("song.mp3").press("Delete");
		app.waitForList("c/", "[docs/, pic.png]");
		assertTrue(!new File(c, "song.mp3").exists());
	}

	/** A folder name that exists gives a message and creates nothing. */
	@Test
	public void folderNameTaken() {
		app.highlight("File Explorer").press("Select");
		app.waitForList("File Explorer", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[docs/, pic.png, song.mp3]");
		app.press("New folder").waitFor("New folder");
		app.type("Name:", "docs").press("Ok");
		app.waitFor("Error");
		assertEquals("'docs' already exists in 'c/'", app.text());
		app.press("Ok").waitFor("New folder");
		app.press("Cancel");
		app.waitForList("c/", "[docs/, pic.png, song.mp3]");
	}
}
