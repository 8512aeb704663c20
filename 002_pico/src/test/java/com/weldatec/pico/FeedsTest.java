package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Main > RSS > My Feeds, Edit a feed. */
public class FeedsTest {
	static Driver app;

	@Before
	public void freshStart() {
		app = Driver.fresh35(app);
		openMyFeeds();
	}

	static void openMyFeeds() {
		app.highlight("RSS").press("Select").waitFor("RSS");
		app.highlight("My Feeds").press("Select").waitFor("My Feeds");
	}

	/** Edit shows the feed's name and URL; Save changes both, in the list (in name order) and in the store. */
	@Test
	public void editFeed() {
		app.highlight("Digg").press("Edit").waitFor("Edit Feed");
		assertEquals("Digg", app.value("Title: "));
		assertEquals("http://digg.com/rss/topstories.xml", app.value("RSS URL: "));
		app.type("Title: ", "Zed News").type("RSS URL: ", "http://zed.example/rss");
		app.pressTo("Save", "My Feeds");
		assertEquals(EDITED, Driver.entries(app.list()));
		app.highlight("Zed News").press("Edit").waitFor("Edit Feed");
		assertEquals("http://zed.example/rss", app.value("RSS URL: "));
		app.pressTo("Cancel", "My Feeds");

		// stored: a new start lists the same
		app = app.restart();
		app.startupFailed().waitFor("Pico 3.5");
		openMyFeeds();
		assertEquals(EDITED, Driver.entries(app.list()));
		app.highlight("Zed News").press("Edit").waitFor("Edit Feed");
		assertEquals("http://zed.example/rss", app.value("RSS URL: "));
	}

	static final String EDITED = "[BBC, CNN, Mashable!, reddit, The Onion, Wired, WWF, Zed News]";

	/** A feed without a URL is not saved and stays as it was; an empty name is listed as the URL. */
	@Test
	public void emptyFields() {
		app.highlight("CNN").press("Edit").waitFor("Edit Feed");
		app.type("Title: ", "CNN World").type("RSS URL: ", "");
		app.pressTo("Save", "My Feeds");
		assertEquals("[BBC, CNN, Digg, Mashable!, reddit, The Onion, Wired, WWF]", Driver.entries(app.list()));
		app.highlight("CNN").press("Edit").waitFor("Edit Feed");
		assertEquals("http://rss.cnn.com/rss/edition.rss", app.value("RSS URL: "));
		app.type("Title: ", "");
		app.pressTo("Save", "My Feeds");
		assertEquals("[BBC, Digg, http://rss.cnn.com/rss/edition.rss, Mashable!, reddit, The Onion, Wired, WWF]",
				Driver.entries(app.list()));
	}
}
