package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Main > RSS through the proxy replacement, on feeds made for the test on loopback (Alpha: RSS, 12 items, more than
 * a page; Beta: Atom, 3 newer ones; Gamma: 1), plus the start page, the feeds' icons and Tweet. The default feeds
 * point at internet hosts: they are edited to point at the test feeds, or deleted.
 */
public class RssTest {
	static Driver app;
	static String alpha, beta, gamma;
	/** A picture and a site icon that the proxy serves itself (its sample feeds): 96x64 and 32x32. */
	static final String PICTURE = "http://127.0.0.1:8080/feeds/news/1.png", ICON = "http://127.0.0.1:8080/feeds/news/icon.png";

	@Before
	public void startOnMainList() throws Exception {
		if (app == null) {
			Web.start();
			alpha = feed("alpha", "Alpha", 12, 10, false);
			beta = feed("beta", "Beta", 3, 11, true);
			gamma = feed("gamma", "Gamma", 1, 1, false);
			Web.page("/alpha/", "<html><head><link rel=\"icon\" href=\"" + ICON + "\"></head><body>Alpha's site</body></html>");
			Web.handle("/story/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					String name = ex.getRequestURI().getPath().substring(7);
					Web.answer(ex, 200, "text/html", "<html><head><title>Site</title></head><body><p>Menu</p><article><h1>"
							+ name + "</h1><p>Story of " + name + "</p></article></body></html>");
				}
			});
			app = Driver.fresh35(null);
			loopbackFeeds();
		}
		app = Web.app(app);
	}

	/**
	 * A feed at /name.xml of n items dated August (day), hour 10+i, RSS 2.0 (item i links to /story/Title-i and has a
	 * picture) or Atom.
	 */
	static String feed(String name, String title, int n, int day, boolean atom) {
		String site = Web.base + "/" + name + "/";
		StringBuffer b = new StringBuffer(atom ? "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>" + title
				+ "</title><link href=\"" + site + "\"/>" : "<rss version=\"2.0\"><channel><title>" + title + "</title><link>"
				+ site + "</link><description>About " + title + "</description>");
		for (int i = 1; i <= n; i++) {
			String link = Web.base + "/story/" + title + "-" + i, text = "Summary of &lt;b&gt;" + title + " " + i + "&lt;/b&gt;";
			b.append(atom ? "<entry><title>" + title + " " + i + "</title><link href=\"" + link + "\"/><updated>2026-08-" + day
					+ "T" + (10 + i) + ":00:00Z</updated><summary type=\"html\">" + text + "</summary></entry>"
					: "<item><title>" + title + " " + i + "</title><link>" + link + "</link><description>" + text
							+ "</description><pubDate>" + day + " Aug 2026 " + (10 + i) + ":00:00 GMT</pubDate><enclosure url=\""
							+ PICTURE + "\" type=\"image/png\"/></item>");
		}
		return Web.file("/" + name + ".xml", "application/xml", Web.utf8(b.append(atom ? "</feed>" : "</channel></rss>").toString()));
	}

	/**
	 * On a first start (its start-page request went to port 80): Connection port 8080, and in My Feeds three default
	 * feeds point at Alpha, Beta and Gamma, the others are deleted.
	 */
	static void loopbackFeeds() {
		Web.settings(app, "General", "General Settings").tick("8080", true);
		Web.closeSettings(app);
		rss("My Feeds");
		String[][] edits = {{"BBC", "Alpha", alpha}, {"CNN", "Beta", beta}, {"Mashable!", "Gamma", gamma}};
		for (int i = 0; i < edits.length; i++) {
			app.highlight(edits[i][0]).press("Edit").waitFor("Edit Feed");
			app.type("Title: ", edits[i][1]).type("RSS URL: ", edits[i][2]).pressTo("Save", "My Feeds");
		}
		String[] others = {"reddit", "Digg", "The Onion", "Wired", "WWF"};
		for (int i = 0; i < others.length; i++) {
			app.highlight(others[i]);
			app.pressTo("Delete", "My Feeds");
		}
		app.press("Back").waitFor("RSS");
		app.press("Back").waitFor("Pico 3.5");
	}

	/** Main > RSS > entry (My Feeds, Add Feed). */
	static void rss(String entry) {
		app.highlight("RSS").press("Select").waitFor("RSS");
		app.highlight(entry).press("Select").waitFor(entry);
	}

	/** Settings > RSS > Headlines: the view choice and the article choices, saved; back on the main list. */
	static void headlineSettings(String view, boolean snippet, boolean thumbnail) {
		Web.settings(app, "RSS", "RSS Settings").highlight("Headlines").press("Select").waitFor("Headline Settings");
		app.check(view, true).check("Show article snippet", snippet).check("Show preview thumbnail", thumbnail);
		app.press("Save").waitFor("RSS Settings");
		app.press("Back").waitFor("Settings");
		app.press("Back").waitFor("Pico 3.5");
	}

	/** The first n entries of the list on screen, in the form "[a, b]". */
	static String first(int n) {
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < n; i++) {
			b.append(i == 0 ? "" : ", ").append(app.list().getString(i));
		}
		return b.append(']').toString();
	}

	/**
	 * The first run that reaches the proxy stores its start page (the help pages, then feed sites)
	 * and shows it; Back loads the feeds' icons (Alpha's site icon, none for Beta) and gives the main list. Later
	 * runs show the stored page, even with the proxy down, and go straight back.
	 */
	@Test
	public void startPageAndFeedIcons() throws Exception {
		app = Driver.fresh35(app);
		loopbackFeeds();
		app = app.restart();
		app.waitFor("Pico");
		assertEquals("[Users Guide, About, Privacy, Support Pico]", first(4));
		assertEquals(10, app.list().size());
		app.choose("About");
		Web.page(app, "About");
		app.press("Back").waitFor("Pico");
		app.press("Back").waitFor("Pico 3.5");
		rss("My Feeds");
		assertEquals(16, app.list().getImage(0).getWidth());
		assertNull(app.list().getImage(1));
		Web.stopProxy();
		try {
			app = app.restart();
			app.waitFor("Pico");
			assertEquals("[Users Guide, About, Privacy, Support Pico]", first(4));
			app.press("Back").waitFor("Pico 3.5");
		} finally {
			Web.startProxy();
		}
	}

	/** Latest Articles merges the enabled feeds newest first, a page at a time; Load More adds the next page. */
	@Test
	public void latestArticles() {
		rss("Latest Articles");
		assertEquals("[Beta 3, Beta 2, Beta 1, Alpha 12, Alpha 11, Alpha 10, Alpha 9, Alpha 8, Alpha 7, Alpha 6, Load More...]",
				Driver.entries(app.list()));
		app.highlight("Load More...").press("Open");
		Web.entry(app, "Alpha 1");
		assertEquals("[Beta 3, Beta 2, Beta 1, Alpha 12, Alpha 11, Alpha 10, Alpha 9, Alpha 8, Alpha 7, Alpha 6, Alpha 5, "
				+ "Alpha 4, Alpha 3, Alpha 2, Alpha 1]", first(15));
	}

	/** My Feeds lists the feeds; a feed's headlines come newest first, one page and "Load More...". */
	@Test
	public void myFeeds() {
		rss("My Feeds");
		assertEquals("[Alpha, Beta]", first(2));
		app.choose("Alpha");
		app.waitForList("Alpha", "[Alpha 12, Alpha 11, Alpha 10, Alpha 9, Alpha 8, Alpha 7, Alpha 6, Alpha 5, Alpha 4, Alpha 3, Load More...]");
	}

	/** Main > RSS > My Feeds > Alpha: its headlines. */
	static void alpha() {
		rss("My Feeds");
		app.choose("Alpha");
		app.waitFor("Alpha");
	}

	/**
	 * A headline opens as its article (cut to the page's article element), with "Show article snippet" as
	 * the feed item's snippet page (and with "Show preview thumbnail" the rows show the items' pictures), and with
	 * "Launch browser" in the phone's browser.
	 */
	@Test
	public void readHeadline() throws Exception {
		alpha();
		app.highlight("Alpha 12").press("Open");
		assertEquals("Alpha-12\nStory of Alpha-12", Web.texts(Web.page(app, "Alpha 12")));
		app = Web.app(app);
		headlineSettings("Internal viewer", true, true);
		try {
			alpha();
			assertEquals(32, app.list().getImage(0).getWidth());
			app.highlight("Alpha 11").press("Open");
			assertEquals("Alpha, 10 Aug 2026 21:00 UTC\nSummary of\nAlpha 11\nRead full article", Web.texts(Web.page(app, "Alpha 11")));
			app = Web.app(app);
			headlineSettings("Launch browser", false, false);
			alpha();
			java.util.Vector launched = Driver.platformRequests();
			app.highlight("Alpha 10").press("Open");
			assertEquals(Web.base + "/story/Alpha-10", launched.lastElement());
		} finally {
			app = Web.app(app);
			headlineSettings("Internal viewer", false, false);
		}
	}

	/** Add Feed > entry: the list it shows. */
	static void addFeed(String entry) {
		rss("Add Feed");
		app.highlight(entry).press("Select");
	}

	/** The feed preview (its description) > Add: the feed is added. */
	static void addPreviewed(String title, String description) {
		app.waitFor(title);
		assertEquals("Feed Description\n\n" + description, app.text());
		app.pressTo("Add", title);
		assertEquals("RSS feed has been added successfully", app.text());
	}

	/**
	 * A URL that is not a feed gives "RSS feed could not be loaded"; a feed's URL gives its preview,
	 * Add adds it, and View opens its headlines.
	 */
	@Test
	public void addFeedByUrl() {
		String delta = feed("delta", "Delta", 2, 2, false);
		addFeed("RSS URL");
		app.waitFor("Enter RSS URL");
		app.type("URL: ", Web.base + "/alpha/").press("Ok").waitFor("Error");
		assertEquals("RSS feed could not be loaded", app.text());
		app.press("Ok").waitFor("Enter RSS URL");
		app.type("URL: ", delta).press("Ok");
		addPreviewed("Delta", "About Delta");
		app.press("View");
		app.waitForList("Delta", "[Delta 2, Delta 1, Load More...]");
	}

	/** A keyword search over the feeds the server knows; no match gives the no-results message. */
	@Test
	public void findFeedByKeyword() {
		addFeed("Search");
		app.waitFor("Search Keyword");
		app.type("Search words: ", "zzqq").press("Search").waitFor("Info");
		assertEquals("Your search found no results. Try entering different search terms and trying again.", app.text());
		app.press("Ok").waitFor("Search Keyword");
		app.type("Search words: ", "garden").press("Search");
		app.waitForList("Search Results", "[Green Thumb Gardening]");
		app.choose("Green Thumb Gardening");
		addPreviewed("Green Thumb Gardening", "Growing vegetables, flowers and herbs");
	}

	/** Top 10 Feeds and 10 Random Feeds list ten of the feeds the server knows; one is previewed and added. */
	@Test
	public void topAndRandomFeeds() {
		addFeed("10 Random Feeds");
		app.waitFor("10 Random Feeds");
		assertEquals(10, app.list().size());
		app.press("Back").waitFor("Add Feed");
		app.highlight("Top 10 Feeds").press("Select").waitFor("Top 10 Feeds");
		assertEquals(10, app.list().size());
		app.choose("Loopback News");
		addPreviewed("Loopback News", "Headlines from the loopback newsroom: city, country and world");
	}

	/** My Feeds > Delete removes the feed, also from the store. */
	@Test
	public void deleteFeed() throws Exception {
		rss("My Feeds");
		app.highlight("Gamma").pressTo("Delete", "My Feeds");
		assertEquals(-1, Driver.entries(app.list()).indexOf("Gamma"));
		app = Web.app(app);
		rss("My Feeds");
		assertEquals(-1, Driver.entries(app.list()).indexOf("Gamma"));
	}

	/**
	 * Share on a headline offers Share Using; Twitter asks for the username once, then the Tweet box
	 * holds the headline's link, and Ok posts it: "Tweet Results" shows what was posted.
	 */
	@Test
	public void shareHeadlineAsTweet() {
		alpha();
		app.highlight("Alpha 12").press("Share").waitFor("Share Using");
		app.choose("Twitter").waitFor("Twitter");
		app.type("Twitter username or email: ", "joe").press("Ok").waitFor("Tweet");
		assertEquals(Web.base + "/story/Alpha-12", ((javax.microedition.lcdui.TextBox) app.screen()).getString());
		app.press("Ok");
		assertTrue(Web.texts(Web.page(app, "Tweet Results")).startsWith("Posted as joe:\n" + Web.base + "/story/Alpha-12\n"));
	}
}
