package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The forms under Main > Settings. Save stores a form's choices in the record store, so a
 * restart shows them; Cancel (or Back) stores nothing.
 */
public class SettingsTest {
	static Driver app;

	/** Each test starts without stored data (settings at their defaults, the 8 default feeds). */
	@Before
	public void startFresh() {
		app = Driver.fresh35(app);
	}

	/** Opens Settings > entry from the main list. */
	static void open(String entry, String title) {
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.highlight(entry).press("Select").waitFor(title);
	}

	/** Closes Settings (back to the main list) and starts anew. */
	static void restart() {
		app.pressTo("Back", "Pico 3.5");
		app.press("Exit");
		app = app.restart();
		app.startupFailed().waitFor("Pico 3.5");
	}

	/** The General choices are stored by Save and shown after a restart; Cancel keeps the stored ones. */
	@Test
	public void general() {
		open("General", "General Settings");
		assertFalse(app.checked("Confirm any deletion"));
		assertTrue(app.checked("80"));
		app.tick("Confirm any deletion", true).tick("Enable typing shortcuts", true).tick("8080", true);
		app.pressTo("Save", "Settings");
		app.pressTo("Back", "Pico 3.5");
		app.press("Exit");
		app = app.restart();
		// The start-up request goes to port 8080 now and fails there with an Alert "Error", unless a network test runs
		// its proxy on 8080 at the same time: that answers with the start page, and the rest cannot be checked here.
		for (int i = 0; i < 200 && !(app.screen() instanceof Alert) && !(app.screen() instanceof RecordPage); i++) {
			Driver.sleep(25);
		}
		Assume.assumeFalse("a proxy answered on port 8080", app.screen() instanceof RecordPage);
		app.waitFor("Error");
		app.dismiss().waitFor("Pico 3.5");
		open("General", "General Settings");
		assertTrue(app.checked("Confirm any deletion"));
		assertTrue(app.checked("Enable typing shortcuts"));
		assertTrue(app.checked("8080"));
		assertEquals("", app.value("Password to lock application: "));
		app.tick("Confirm any deletion", false).pressTo("Cancel", "Settings");
		app.highlight("General").press("Select").waitFor("General Settings");
		assertTrue(app.checked("Confirm any deletion"));
	}

	/**
	 * "Require selection with 'Select' command" is stored; with it on, tapping a list entry (the list's own
	 * select) opens nothing, the Select command still does.
	 */
	@Test
	public void touchscreen() {
		open("Touchscreen", "Touchscreen Setting");
		app.tick("Require selection with 'Select' command", true).pressTo("Save", "Settings");
		restart();
		app.highlight("Settings").press("Select").waitFor("Settings");
		List settings = app.list();
		app.choose("Touchscreen");
		Driver.sleep(200);
		assertTrue(app.screen() == settings);
		app.press("Select").waitFor("Touchscreen Setting");
		assertTrue(app.checked("Require selection with 'Select' command"));
	}

	/** Font size and browsing options are stored. */
	@Test
	public void browsing() {
		open("Browsing", "Browser Settings");
		assertTrue(app.checked("Small"));
		app.tick("Large", true).tick("Identify as firefox", true).tick("JavaScript enabled", true)
				.tick("Enable 'Set font'", true).pressTo("Save", "Settings");
		restart();
		open("Browsing", "Browser Settings");
		assertTrue(app.checked("Large"));
		assertTrue(app.checked("Identify as firefox"));
		assertFalse(app.checked("Cookies enabled"));
		assertTrue(app.checked("JavaScript enabled"));
		assertTrue(app.checked("Enable 'Set font'"));
	}

	/** The Twitter name is stored by Save; Cancel leaves the stored one. */
	@Test
	public void twitter() {
		open("Twitter", "Twitter");
		app.type("Twitter username or email: ", "ann@example.com").pressTo("Save", "Settings");
		app.highlight("Twitter").press("Select").waitFor("Twitter");
		app.type("Twitter username or email: ", "bob").pressTo("Cancel", "Settings");
		restart();
		open("Twitter", "Twitter");
		assertEquals("ann@example.com", app.value("Twitter username or email: "));
	}

	/** Turning images On offers the quality; both are stored. */
	@Test
	public void images() {
		open("Images", "Image Settings");
		assertTrue(app.checked("Off"));
		assertEquals(1, ((Form) app.screen()).size());
		app.tick("On", true).tick("High", true).pressTo("Save", "Settings");
		restart();
		open("Images", "Image Settings");
		assertTrue(app.checked("On"));
		assertTrue(app.checked("High"));
		app.tick("Off", true);
		assertEquals(1, ((Form) app.screen()).size());
	}

	/** 'Save page' offers the page limit; a negative limit is stored as 1. */
	@Test
	public void cache() {
		open("Cache", "Saved Pages Settings");
		assertEquals(2, ((Form) app.screen()).size());
		app.tick("Enable 'Save msg' command", true).tick("Enable 'Save page' command", true);
		app.type("Max number of web pages to keep in memory: ", "-5").pressTo("Save", "Settings");
		restart();
		open("Cache", "Saved Pages Settings");
		assertTrue(app.checked("Enable 'Save msg' command"));
		assertTrue(app.checked("Enable 'Save page' command"));
		assertEquals("1", app.value("Max number of web pages to keep in memory: "));
		app.tick("Enable 'Save page' command", false);
		assertEquals(2, ((Form) app.screen()).size());
	}

	/** Grouping links offers the minimum set size; a size under 2 is stored as 2. */
	@Test
	public void linkSets() {
		open("Link Sets", "Link sets");
		assertEquals(1, ((Form) app.screen()).size());
		app.tick("Enable grouping consecutive links into a '(N) links' button", true);
		assertEquals("4", app.value("Minimum number of links in a set: "));
		app.type("Minimum number of links in a set: ", "1").pressTo("Save", "Settings");
		restart();
		open("Link Sets", "Link sets");
		assertTrue(app.checked("Enable grouping consecutive links into a '(N) links' button"));
		assertEquals("2", app.value("Minimum number of links in a set: "));
	}

	/**
	 * RSS > Headlines stores the listing size (not a number: 10), the viewer and the article options; RSS >
	 * Latest Articles lists the feeds, and a feed unticked there stays unticked.
	 */
	@Test
	public void rss() {
		open("RSS", "RSS Settings");
		app.highlight("Headlines").press("Select").waitFor("Headline Settings");
		assertEquals("10", app.value("Headlines per listing: "));
		app.type("Headlines per listing: ", "25").tick("Launch browser", true).tick("Show preview thumbnail", true);
		app.pressTo("Save", "RSS Settings");
		app.highlight("Latest Articles").press("Select").waitFor("Active Feeds");
		assertEquals("[BBC, CNN, Mashable!, reddit, Digg, The Onion, Wired, WWF]", Driver.entries(app.list()));
		assertTrue(app.list().isSelected(1));
		app.select(1, false);
		app.pressTo("Save", "Settings");
		restart();
		open("RSS", "RSS Settings");
		app.highlight("Headlines").press("Select").waitFor("Headline Settings");
		assertEquals("25", app.value("Headlines per listing: "));
		assertTrue(app.checked("Launch browser"));
		assertFalse(app.checked("Show article snippet"));
		assertTrue(app.checked("Show preview thumbnail"));
		app.type("Headlines per listing: ", "").pressTo("Save", "RSS Settings");
		app.highlight("Headlines").press("Select").waitFor("Headline Settings");
		assertEquals("10", app.value("Headlines per listing: "));
		app.pressTo("Cancel", "RSS Settings");
		app.highlight("Latest Articles").press("Select").waitFor("Active Feeds");
		assertTrue(app.list().isSelected(0));
		assertFalse(app.list().isSelected(1));
	}
}
