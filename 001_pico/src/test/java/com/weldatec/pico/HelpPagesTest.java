/*
 * Each test opens one help entry and checks the text of the page it shows, which open gathers with
 * Web.texts from the page waited for by title.
 */
package com.weldatec.pico;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The help pages (2.3: main list; 3.5: Main > Help), which the proxy replacement serves
 * itself.
 */
public class HelpPagesTest {
	static Driver app;

	@Before
	public void startOnMainList() throws Exception {
		app = Web.app(app);
	}

	static String open(String entry, String title) {
		// On 3.5 the entries sit under a Help screen, so it is opened first; on 2.3 they are
		// picked directly.
		if (Web.v35(app)) {
			app.highlight("Help").press("Select").waitFor("Help");
		}
		app.highlight(entry).press("Select");
		return Web.texts(Web.page(app, title));
	}

	@Test
	public void usersGuide() {
		assertTrue(open("Users Guide", "Users Guide").startsWith(Web.home(app) + " Users Guide"));
	}

	@Test
	public void about() {
		assertTrue(open("About", "About").startsWith("About " + Web.home(app)));
	}

	@Test
	public void privacy() {
		// A check of greater than zero fails if the phrase starts the page text at index 0, so the
		// phrase must come after some earlier text.
		assertTrue(open("Privacy", "Privacy").indexOf("basic-auth credentials") > 0);
	}

	@Test
	public void support() {
		String page = open("Support Pico", "Support Pico");
		assertTrue(page.indexOf("Connection port") > 0);
		assertTrue(page.indexOf("Pico 3.5: Settings, General") > 0);
	}
}
