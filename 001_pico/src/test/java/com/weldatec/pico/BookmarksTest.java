package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Main > Browser > Bookmarks (3.5: Main > Web > Bookmarks): the bookmark folders and the bookmark
 * and folder forms. The programs seed different defaults (3.5 has no DuckDuckGo or National Geographic, and a Tech
 * folder).
 */
public class BookmarksTest {
	static Driver app;

	/** A fresh start with no record stores: default settings, and the default bookmarks are seeded again. */
	@Before
	public void freshStart() {
		app = ContactsTest.fresh(app);
		openBookmarks();
	}

	static void openBookmarks() {
		String web = Web.v35(app) ? "Web" : "Browser";
		app.highlight(web).press("Select").waitFor(web);
		app.highlight("Bookmarks").press("Select").waitFor("Bookmarks");
	}

	/** The top-level entries: these (", "-separated), then 3.5's Tech folder. */
	static String top(String entries) {
		return "[" + entries + (Web.v35(app) ? ", Tech]" : "]");
	}

	static final String ROOT = "Download apps & games, News, Portal, Search, Shopping, Social";

	/** Default folders with the folder icon; Open a folder, Back, Goto starts the page request. */
	@Test
	public void browseBookmarks() {
		assertEquals(top(ROOT), Driver.entries(app.list()));
		assertNotNull(app.list().getImage(0));
		app.highlight("News").press("Open").waitFor("News");
		assertEquals("[Aljazeera, BBC, CNN, " + (Web.v35(app) ? "" : "National Geographic, ")
				+ "New York Times, Reuters, The Daily Beast, The Guardian, The Onion, WikiLeaks, Yahoo! News]", Driver.entries(app.list()));
		assertNull(app.list().getImage(0));
		app.press("Back").waitFor("Bookmarks");
		app.highlight("Social").press("Open").waitFor("Social");
		app.highlight("Twitter").press("Goto");
		// no proxy listens: the worker's request fails and says so, then the list is back
		app.waitFor("Connection failed");
		app.dismiss().waitFor("Social");
	}

	/** New bookmark saves title and URL at the current level; the list reloads, after the folders. */
	@Test
	public void newBookmark() {
		app.press("New bookmark").waitFor("New Bookmark");
		app.type("Title: ", "Example").type("URL: ", "http://example.org");
		app.pressTo("Save", "Bookmarks");
		assertEquals(top(ROOT).replace("]", ", Example]"), Driver.entries(app.list()));
		assertTrue(app.commands().contains("Goto"));
	}

	/**
	 * New folder is listed among the folders; it opens empty and keeps its own bookmarks, as does one
	 * whose name has the same letters; no name adds none.
	 */
	@Test
	public void newFolder() {
		app.press("New folder").waitFor("New folder");
		app.pressTo("Save", "Bookmarks");
		assertEquals(top(ROOT), Driver.entries(app.list()));
		app.press("New folder").waitFor("New folder");
		app.type("Name", "Music");
		app.pressTo("Save", "Bookmarks");
		assertEquals(top("Download apps & games, Music, News, Portal, Search, Shopping, Social"), Driver.entries(app.list()));
		app.highlight("Music").press("Open").waitFor("Music");
		assertEquals("[]", Driver.entries(app.list()));
		app.press("New bookmark").waitFor("New Bookmark");
		app.type("Title: ", "Radio").type("URL: ", "http://radio.example");
		app.pressTo("Save", "Music");
		assertEquals("[Radio]", Driver.entries(app.list()));
		app.press("Back").waitFor("Bookmarks");
		app.highlight("News").press("Open").waitFor("News");
		assertEquals(-1, indexOf(app.list(), "Radio"));
		app.press("Back").waitFor("Bookmarks");
		app.press("New folder").waitFor("New folder");
		app.type("Name", "Sumic").pressTo("Save", "Bookmarks");
		app.highlight("Sumic").press("Open").waitFor("Sumic");
		assertEquals("[]", Driver.entries(app.list()));
	}

	/**
	 * Edit changes a bookmark in place; a renamed folder takes its bookmarks along (renamed back it lists
	 * each once, and a new folder of the name it had in between starts empty); a renamed bookmark takes none.
	 */
	@Test
	public void editBookmarkAndRenameFolder() {
		app.highlight("Shopping").press("Open").waitFor("Shopping");
		app.highlight("eBay").press("Edit").waitFor("Edit Bookmark");
		assertEquals(Web.v35(app) ? "http://www.ebay.com" : "http://m.ebay.com", app.value("URL: "));
		app.type("Title: ", "Auctions").type("URL: ", "http://ebay.example");
		app.pressTo("Save", "Shopping");
		assertEquals("[Amazon, Auctions, Taobao]", Driver.entries(app.list()));
		app.highlight("Auctions").press("Edit").waitFor("Edit Bookmark");
		assertEquals("http://ebay.example", app.value("URL: "));
		app.press("Cancel").waitFor("Shopping");
		app.press("Back").waitFor("Bookmarks");
		app.highlight("Shopping").press("Edit").waitFor("Edit Bookmark");
		app.type(Web.v35(app) ? "Folder name: " : "Folder name", "Stores");
		app.pressTo("Save", "Bookmarks");
		assertEquals(top("Download apps & games, News, Portal, Search, Social, Stores"), Driver.entries(app.list()));
		app.highlight("Stores").press("Open").waitFor("Stores");
		assertEquals("[Amazon, Auctions, Taobao]", Driver.entries(app.list()));
		app.press("Back").waitFor("Bookmarks");
		app.highlight("Stores").press("Edit").waitFor("Edit Bookmark");
		app.type(Web.v35(app) ? "Folder name: " : "Folder name", "Shopping");
		app.pressTo("Save", "Bookmarks");
		app.highlight("Shopping").press("Open").waitFor("Shopping");
		assertEquals("[Amazon, Auctions, Taobao]", Driver.entries(app.list()));
		app.press("Back").waitFor("Bookmarks");
		app.press("New folder").waitFor("New folder");
		app.type("Name", "Stores").pressTo("Save", "Bookmarks");
		app.highlight("Stores").press("Open").waitFor("Stores");
		assertEquals("[]", Driver.entries(app.list()));
		app.press("Back").waitFor("Bookmarks");
		app.press("New bookmark").waitFor("New Bookmark");
		app.type("Title: ", "Portal").type("URL: ", "http://portal.example");
		app.pressTo("Save", "Bookmarks");
		app.select(app.list().size() - 1, true).press("Edit").waitFor("Edit Bookmark");
		app.type("Title: ", "Search").pressTo("Save", "Bookmarks");
		app.highlight("Search").press("Open").waitFor("Search");
		assertEquals(-1, indexOf(app.list(), "AOL"));
	}

	/** With confirmed deletions on, Delete asks first; No keeps, Yes deletes a bookmark or a whole folder. */
	@Test
	public void deleteBookmarkAndFolder() {
		app.press("Back").waitFor(Web.v35(app) ? "Web" : "Browser");
		app.press(Web.v35(app) ? "Back" : "Exit").waitFor(Web.home(app));
		ContactsTest.confirmDeletions(app);
		openBookmarks();

		app.highlight("Search").press("Open").waitFor("Search");
		app.highlight("Bing").press("Delete").waitFor("Confirm Action");
		assertEquals("Are you sure you want to delete the bookmark: 'Bing'?", app.text());
		app.press("No").waitFor("Search");
		assertTrue(indexOf(app.list(), "Bing") >= 0);
		app.highlight("Bing").press("Delete").waitFor("Confirm Action");
		app.pressTo("Yes", "Search");
		assertEquals("[Baidu, " + (Web.v35(app) ? "" : "DuckDuckGo, ") + "Google, Yahoo!, Yandex]", Driver.entries(app.list()));

		app.press("Back").waitFor("Bookmarks");
		app.highlight("Search").press("Delete").waitFor("Confirm Action");
		assertEquals("Are you sure you want to delete the folder 'Search' and all the bookmarks and subfolders it contains?", app.text());
		app.pressTo("Yes", "Bookmarks");
		assertEquals(top("Download apps & games, News, Portal, Shopping, Social"), Driver.entries(app.list()));
		// a new folder of the same name starts empty: the old one's bookmarks went with it
		app.press("New folder").waitFor("New folder");
		app.type("Name", "Search").pressTo("Save", "Bookmarks");
		app.highlight("Search").press("Open").waitFor("Search");
		assertEquals("[]", Driver.entries(app.list()));
	}

	static int indexOf(List l, String text) {
		for (int i = 0; i < l.size(); i++) {
			if (text.equals(l.getString(i))) {
				return i;
			}
		}
		return -1;
	}
}
