package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Settings > Advanced (3.5: Settings): what the proxy replacement
 * keeps for the user (cookies, basic auth, form data, My info).
 */
public class ProxyDataTest {
	static Driver app;

	@Before
	public void startOnMainList() throws Exception {
		app = Web.app(app, "Cookies enabled", "Save form data");
	}

	/** A page's cookie is sent back on reload, then listed by domain and name, shown and deleted. */
	@Test
	public void cookies() {
		String url = Web.handle("/cookie", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String sent = ex.getRequestHeaders().getFirst("Cookie");
				ex.getResponseHeaders().add("Set-Cookie", "flavour=oatmeal; Path=/");
				Web.answer(ex, 200, "text/html", "<html><head><title>Jar</title></head><body>Sent: " + sent + "</body></html>");
			}
		});
		Web.enterUrl(app, url);
		Form page = Web.page(app, "Jar");
		assertEquals("Sent: null", Web.texts(page));
		app.press("Reload");
		assertEquals("Sent: flavour=oatmeal", Web.texts(Web.page(app, "Jar", page)));
		app = Web.started(app.restart());
		Web.settings(app, "Cookies", "Cookie domains");
		assertEquals("[127.0.0.1]", Driver.entries(app.list()));
		app.highlight("127.0.0.1").press("Open").waitFor("Cookie names for: 127.0.0.1");
		assertEquals("[flavour]", Driver.entries(app.list()));
		app.highlight("flavour").press("Details").waitFor("Cookie details");
		assertTrue(Web.texts((Form) app.screen()).indexOf("Value: \noatmeal") >= 0);
		app.press("Delete");
		assertEquals("Cookie was successfully deleted", Web.texts(Web.page(app, "Info")));
	}

	/** A 401 page asks for credentials; they open the page and are listed, shown and deleted. */
	@Test
	public void basicAuth() {
		String url = Web.handle("/vault", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				if ("Basic YW5uOm9wZW4=".equals(ex.getRequestHeaders().getFirst("Authorization"))) { // ann:open
					Web.answer(ex, 200, "text/html", "<html><head><title>Vault</title></head><body>Welcome Ann</body></html>");
				} else {
					ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Safe\"");
					Web.answer(ex, 401, "text/html", "<html><body>Locked</body></html>");
				}
			}
		});
		Web.enterUrl(app, url);
		Form page = Web.page(app, "Authentication required");
		Web.type(page, 0, "ann");
		Web.type(page, 1, "open");
		Web.press(Web.item(page, "Log in"), "Submit");
		assertEquals("Welcome Ann", Web.texts(Web.page(app, "Vault")));
		app = Web.started(app.restart());
		Web.settings(app, Web.v35(app) ? "Basic Auth" : "Basic auth", "Basic Authentication Realms");
		assertEquals("[Safe (127.0.0.1)]", Driver.entries(app.list()));
		app.press("Details").waitFor("Basic Authentication details");
		assertTrue(Web.texts((Form) app.screen()).indexOf("Username: \nann") >= 0);
		app.press("Delete");
		assertEquals("Basic authentication credentials were successfully deleted", Web.texts(Web.page(app, "Info")));
	}

	/**
	 * A submitted form's text (not its password) is saved, listed, shown, and fills the form next time;
	 * Details on an element the proxy no longer keeps says so.
	 */
	@Test
	public void savedFormData() throws IOException {
		Web.page("/thanks", "<html><head><title>Thanks</title></head><body>Signed up</body></html>");
		String form = Web.page("/signup.html", "<html><head><title>Sign up</title></head><body><form action=\"/thanks\" method=\"post\">"
				+ "Nick <input name=\"nick\"> Password <input type=\"password\" name=\"pass\"> <input type=\"submit\" value=\"Join\"></form></body></html>");
		Web.enterUrl(app, form);
		Form page = Web.page(app, "Sign up");
		Web.type(page, 0, "picofan");
		Web.type(page, 1, "secret");
		Web.press(Web.item(page, "Join"), "Submit");
		Web.page(app, "Thanks");
		app = Web.started(app.restart());
		Web.settings(app, Web.v35(app) ? "Form Data" : "Form data", "Saved Form URLs");
		assertEquals("[" + Web.base + "/thanks]", Driver.entries(app.list()));
		app.press("Open").waitFor("Saved Form Elements");
		assertEquals("[nick]", Driver.entries(app.list()));
		app.press("Details").waitFor("Saved Form Element Details");
		assertEquals("picofan", app.value("nick: "));
		app = Web.started(app.restart());
		Web.enterUrl(app, form);
		assertEquals("picofan", ((javax.microedition.lcdui.TextField) Web.page(app, "Sign up").get(1)).getString());
		app = Web.started(app.restart());
		Web.settings(app, Web.v35(app) ? "Form Data" : "Form data", "Saved Form URLs");
		app.press("Open").waitFor("Saved Form Elements");
		// a restarted proxy no longer keeps the data: Details says so and returns to the list
		Web.stopProxy();
		Web.startProxy();
		app.press("Details").waitFor("Error");
		assertEquals("Failed to load this form element", app.text());
		app.press("Ok").waitFor("Saved Form Elements");
	}

	/** My info shows the user's page; saving it gives the Ok that returns to Advanced (3.5: Settings). */
	@Test
	public void myInfo() {
		Web.settings(app, Web.v35(app) ? "My Info" : "My info", "My info");
		Form page = Web.page(app, "My info");
		Web.type(page, 0, "Ann Example");
		Web.press(Web.item(page, "Save"), "Submit");
		page = Web.page(app, "My info", page);
		assertTrue(Web.texts(page).startsWith("Your info was saved."));
		app.press("Ok").waitFor(Web.v35(app) ? "Settings" : "Advanced Settings");
	}
}
