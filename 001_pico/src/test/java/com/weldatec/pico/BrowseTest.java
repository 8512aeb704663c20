package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Browsing pages made for the test through the proxy
 * replacement (link sets on).
 */
public class BrowseTest {
	static Driver app;

	@Before
	public void startOnMainList() throws Exception {
		if (app == null) {
			app = Web.app(null);
			// 2.3: Settings > Advanced > "Link sets"; 3.5: Settings > "Link Sets"
			Web.settings(app, Web.v35(app) ? "Link Sets" : "Link sets", "Link sets")
					.tick("Enable grouping consecutive links into a '(N) links' button", true);
			Web.closeSettings(app);
		}
		app = Web.app(app);
	}

	/**
	 * Enter URL (3.5: > Go) shows the page's title and its text, a run per style
	 * (MicroEmulator's StringItem ignores fonts, so bold and italic themselves can't be seen here).
	 */
	@Test
	public void enterUrl() {
		String url = Web.page("/hello.html", "<html><head><title>Hello page</title></head>"
				+ "<body><p>Plain <b>strong words</b> and <i>slanted</i></p></body></html>");
		Web.enterUrl(app, url);
		Form page = Web.page(app, "Hello page");
		assertEquals("Plain\nstrong words\nand\nslanted", Web.texts(page));
	}

	/** A URL that can't be fetched shows the proxy's error, not an empty page. */
	@Test
	public void unreachableUrl() {
		Web.enterUrl(app, "http://127.0.0.1:1/nothing.html");
		app.waitFor("Unable to load http://127.0.0.1:1/nothing.html");
	}

	/** Select link loads the linked page; Reload fetches it again. */
	@Test
	public void followLinkAndReload() {
		final int[] visits = {0};
		Web.handle("/counted", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Web.answer(ex, 200, "text/html", "<html><head><title>Counted</title></head><body>Visit " + ++visits[0] + "</body></html>");
			}
		});
		Web.enterUrl(app, Web.page("/first.html", "<html><head><title>First page</title></head>"
				+ "<body>Go to <a href=\"counted\">the next page</a></body></html>"));
		Web.press(Web.item(Web.page(app, "First page"), "the next page"), "Select link");
		Form page = Web.page(app, "Counted");
		assertEquals("Visit 1", Web.texts(page));
		app.press("Reload");
		assertEquals("Visit 2", Web.texts(Web.page(app, "Counted", page)));
	}

	/** With link sets on: four links in a row are one "(4) links" button whose list opens each. */
	@Test
	public void linkSet() {
		Web.page("/c.html", "<html><head><title>Page C</title></head><body>See</body></html>");
		Web.enterUrl(app, Web.page("/menu.html", "<html><head><title>Menu</title></head><body>Pick:"
				+ "<a href=\"a.html\">A</a> | <a href=\"b.html\">B</a> | <a href=\"c.html\">C</a> | <a href=\"d.html\">D</a></body></html>"));
		Web.press(Web.item(Web.page(app, "Menu"), "(4) links"), "Select");
		app.waitFor("(4) links");
		assertEquals("[A, B, C, D]", Driver.entries(app.list()));
		app.highlight("C").press("Goto");
		assertEquals("See", Web.texts(Web.page(app, "Page C")));
	}

	/** A GET form submits its fields in the query, a POST form in the body. */
	@Test
	public void submitForms() {
		HttpHandler echo = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String got = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + Web.body(ex);
				Web.answer(ex, 200, "text/html", "<html><head><title>Echo</title></head><body>" + got + "</body></html>");
			}
		};
		Web.handle("/echo", echo);
		Web.enterUrl(app, Web.page("/forms.html", "<html><head><title>Forms</title></head><body>"
				+ "<form action=\"/echo\"><input name=\"q\"><input type=\"submit\" value=\"Search\"></form>"
				+ "<form action=\"/echo\" method=\"post\"><input name=\"msg\"><input type=\"submit\" value=\"Send\"></form>"
				+ "</body></html>"));
		Form page = Web.page(app, "Forms");
		Web.type(page, 0, "small phones");
		Web.press(Web.item(page, "Search"), "Submit");
		assertEquals("GET q=small+phones", Web.texts(Web.page(app, "Echo")));
		app.press("Back");
		page = Web.page(app, "Forms");
		Web.type(page, 1, "hi there");
		Web.press(Web.item(page, "Send"), "Submit");
		assertEquals("POST null msg=hi+there", Web.texts(Web.page(app, "Echo")));
	}

	/** Find first and Find next step through the matching texts; a missing one is reported. */
	@Test
	public void find() {
		Web.enterUrl(app, Web.page("/find.html", "<html><head><title>Fruit</title></head><body>"
				+ "<p>An apple a day</p><p>Pears</p><p>Apple pie</p></body></html>"));
		Web.page(app, "Fruit");
		app.press("Find").waitFor("Find");
		app.type("Search for: ", "apple").press("Find first");
		Web.page(app, "Fruit");
		assertEquals("An apple a day", match());
		app.press("Find").waitFor("Find");
		app.press("Find next");
		Web.page(app, "Fruit");
		assertEquals("Apple pie", match());
		app.press("Find").waitFor("Find");
		app.type("Search for: ", "plum").press("Find first");
		assertEquals("Search string not found", Web.texts(Web.page(app, "Info")));
	}

	/** The text of the item the last Find focused (2.3: its item; 3.5: its index on the page of the history). */
	static String match() {
		if (Web.v35(app)) {
			PageState page = (PageState) ((Vector) Driver.field(app.midlet, Pico.class, "history")).lastElement();
			return ((StringItem) page.form.get(page.foundIndex)).getText();
		}
		Vector stack = (Vector) Driver.field(app.midlet, Pico.class, "screenStack");
		return ((StringItem) ((PageState) stack.lastElement()).match).getText();
	}

	/**
	 * (Pico 3.5 only): with "Enable 'Set font'" on, a page starts with "A A A (Set font)" links; the third sets a
	 * large font.
	 */
	@Test
	public void setFont() {
		Assume.assumeTrue(Web.v35(app));
		Web.settings(app, "Browsing", "Browser Settings").tick("Enable 'Set font'", true);
		Web.closeSettings(app);
		Web.enterUrl(app, Web.page("/font.html", "<html><head><title>Sizes</title></head><body>Some words</body></html>"));
		Form page = Web.page(app, "Sizes");
		assertEquals("A \nA \nA \n(Set font)\nSome words", Web.texts(page));
		Web.press(page.get(2), "Select link");
		app.press("Back").waitFor("Web");
		app.press("Back").waitFor("Pico 3.5");
		Web.settings(app, "Browsing", "Browser Settings");
		assertTrue(app.checked("Large"));
		app.tick("Small", true).tick("Enable 'Set font'", false);
		Web.closeSettings(app);
	}

	/**
	 * Add bookmark offers the page's title and URL; saved, it is listed under Bookmarks. Cancelled from
	 * a bookmark's page, it returns to the page, whose Back leads through Bookmarks to the browser's list.
	 */
	@Test
	public void bookmarkPage() {
		String url = Web.page("/mark.html", "<html><head><title>Worth keeping</title></head><body>Text</body></html>");
		Web.enterUrl(app, url);
		Web.page(app, "Worth keeping");
		app.press("Add bookmark").waitFor("New Bookmark");
		assertEquals("Worth keeping", app.value("Title: "));
		assertEquals(url, app.value("URL: "));
		app.press("Ok").waitFor("Select destination");
		app.press("Save");
		Web.page(app, "Worth keeping");
		app = Web.started(app.restart());
		String browser = Web.v35(app) ? "Web" : "Browser";
		app.highlight(browser).press("Select").waitFor(browser);
		app.highlight("Bookmarks").press("Select").waitFor("Bookmarks");
		app.highlight("Worth keeping").press("Goto");
		assertEquals("Text", Web.texts(Web.page(app, "Worth keeping")));
		app.press("Add bookmark").waitFor("New Bookmark");
		app.press("Ok").waitFor("Select destination");
		app.press("Cancel").waitFor("New Bookmark");
		app.press("Cancel");
		Web.page(app, "Worth keeping");
		app.press("Back").waitFor("Bookmarks");
		app.press("Back").waitFor(browser);
	}

	/**
	 * Contact records (page record 7): a linked vCard file adds its contacts that have an email or a phone (name, first
	 * email, first phone) and lists them as Added; opened again, as Duplicate.
	 */
	@Test
	public void vCardContacts() {
		Web.file("/team.vcf", "text/plain", Web.utf8("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Vera Lang\r\nEMAIL;TYPE=INTERNET:vera@example.org\r\n"
				+ "TEL;TYPE=CELL:5550111\r\nEMAIL:v.lang@example.org\r\nEND:VCARD\r\nBEGIN:VCARD\r\nFN:Walt\r\nTEL:5550122\r\nEND:VCARD\r\n"
				+ "BEGIN:VCARD\r\nFN:Nobody\r\nEND:VCARD\r\n"));
		String url = Web.page("/team.html", "<html><head><title>Team</title></head><body><a href=\"team.vcf\">Our team</a></body></html>");
		String vera = Web.v35(app) ? "Vera Lang, vera@example.org, 5550111" : "(Vera Lang)vera@example.org,5550111";
		String walt = Web.v35(app) ? "Walt, 5550122" : "(Walt)5550122";
		String[] lines = {"Added: %s\n", "Duplicate: %s, skipping...\n"};
		for (int i = 0; i < 2; i++) {
			Web.enterUrl(app, url);
			Web.press(Web.item(Web.page(app, "Team"), "Our team"), "Select link");
			Form page = Web.page(app, Web.base + "/team.vcf");
			assertEquals(String.format(lines[i], vera) + "\n" + String.format(lines[i], walt), Web.texts(page));
			app = Web.started(app.restart());
		}
	}

	/** A visited page is listed in History under Today, and Goto opens it again. */
	@Test
	public void history() {
		Web.enterUrl(app, Web.page("/visited.html", "<html><head><title>Visited once</title></head><body>Seen</body></html>"));
		Web.page(app, "Visited once");
		app = Web.started(app.restart());
		String browser = Web.v35(app) ? "Web" : "Browser";
		app.highlight(browser).press("Select").waitFor(browser);
		app.highlight("History").press("Select").waitFor("History");
		app.highlight("Today").press("Open");
		Web.entry(app, "Visited once");
		app.highlight("Visited once").press("Goto");
		assertEquals("Seen", Web.texts(Web.page(app, "Visited once")));
	}

	/**
	 * A phone link dials through the phone; a mailto link asks for an email account first, then opens
	 * compose with To ticked: a stored contact (with a phone too) for its address, and the address alone of a link
	 * with a query.
	 */
	@Test
	public void contactLinks() {
		Vector dialled = Driver.platformRequests();
		Web.enterUrl(app, Web.page("/contact.html", "<html><head><title>Contact</title></head><body>"
				+ "<a href=\"tel:+15551234\">Call us</a> <a href=\"mailto:ann@example.org\">Ann</a></body></html>"));
		Form page = Web.page(app, "Contact");
		Web.press(Web.item(page, "Call us"), "Phone");
		assertTrue(dialled.contains("tel:+15551234"));
		Web.press(Web.item(page, "Ann"), "Email 'Ann'");
		assertTrue(Web.texts(Web.page(app, "Error")).startsWith("You must configure an email account first"));

		app = DraftsTest.app = Web.started(app.restart());
		AccountsTest.addAccount(app, "me@example.org");
		RecipientsTest.addContact(app, "Rita", "rita@example.org", "5550100");
		String url = Web.page("/mail.html", "<html><head><title>Mail us</title></head><body><a href=\"mailto:rita@example.org\">"
				+ "Rita</a> <a href=\"mailto:lucia@example.org?subject=Hello\">Lucia</a></body></html>");
		String[][] links = {{"Rita", "[(Rita)rita@example.org,5550100]"}, {"Lucia", "[lucia@example.org]"}};
		for (int i = 0; i < links.length; i++) {
			Web.enterUrl(app, url);
			Web.press(Web.item(Web.page(app, "Mail us"), links[i][0]), "Email '" + links[i][0] + "'");
			app.waitFor("Subject");
			app.press("To").waitFor("To");
			assertEquals(links[i][1], DraftsTest.checked());
			app = DraftsTest.app = Web.started(app.restart());
		}
	}
}
