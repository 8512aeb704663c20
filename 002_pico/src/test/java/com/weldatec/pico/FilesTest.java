package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Main > Files, the files module over a temp folder rooted as "c/". */
public class FilesTest {
	/**
	 * Files lists the roots and a root's entries, previews a text file, makes a folder and deletes it (asking first with
	 * "Confirm any deletion" on), and Back climbs to the main list.
	 */
	@Test
	public void browsePreviewCreateDelete() throws Exception {
		File c = new File(Driver.files(), "c");
		Files.write(new File(c, "note.txt").toPath(), "Hello from a file".getBytes("UTF-8"));
		Driver app = Driver.start();
		app.waitFor("Connection failed");
		app.dismiss();
		app.waitFor("Pico 3.5");
		AccountsTest.confirmDeletions(app);
		app.highlight("Files").press("Select");
		app.waitForList("Files", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[note.txt]");
		app.choose("note.txt").waitFor("note.txt");
		assertEquals("Hello from a file", app.text());
		app.press("Back");
		app.waitForList("c/", "[note.txt]");
		app.press("New folder").waitFor("New folder");
		app.type("Name:", "music").press("Ok");
		app.waitForList("c/", "[music/, note.txt]");
		assertTrue(new File(c, "music").isDirectory());
		app.highlight("music/").press("Delete").waitFor("Confirm Action");
		app.press("Yes");
		app.waitForList("c/", "[note.txt]");
		app.press("Back");
		app.waitForList("Files", "[c/]");
		app.press("Back").waitFor("Pico 3.5");
	}
}
