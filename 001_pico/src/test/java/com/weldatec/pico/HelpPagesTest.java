package com.weldatec.pico;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * J23-63..66 (2.3: main list) and J35-80..83 (3.5: Main > Help): the help pages, which the proxy replacement serves
 * itself.
 */
public class HelpPagesTest {
	static Driver app;

	@Before
	public void startOnMainList() throws Exception {
		app = Web.app(app);
	}

	static String open(String entry, String title) {
		if (Web.v35(app)) {
			app.highlight("Help").press("Select").waitFor("Help");
		}
		app.highlight(entry).press("Select");
		return Web.texts(Web.page(app, title));
	}

	/** J23-63, J35-80 */
	@Test
	public void usersGuide() {
		assertTrue(open("Users Guide", "Users Guide").startsWith(Web.home(app) + " Users Guide"));
	}

	/** J23-64, J35-81 */
	@Test
	public void about() {
		assertTrue(open("About", "About").startsWith("About " + Web.home(app)));
	}

	/** J23-65, J35-82 */
	@Test
	public void privacy() {
		assertTrue(open("Privacy", "Privacy").indexOf("basic-auth credentials") > 0);
	}

	/** J23-66, J35-83 */
	@Test
	public void support() {
		String page = open("Support Pico", "Support Pico");
		assertTrue(page.indexOf("Connection port") > 0);
		assertTrue(page.indexOf("Pico 3.5: Settings, General") > 0);
	}
}
