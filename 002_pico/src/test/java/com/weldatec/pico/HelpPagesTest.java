package com.weldatec.pico;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** J35-80..83: the pages of Main > Help, which the proxy replacement serves itself. */
public class HelpPagesTest {
	static Driver app;

	@Before
	public void startOnMainList() throws Exception {
		app = Web.app(app);
	}

	static String open(String entry, String title) {
		app.highlight("Help").press("Select").waitFor("Help");
		app.highlight(entry).press("Select");
		return Web.texts(Web.page(app, title));
	}

	/** J35-80 */
	@Test
	public void usersGuide() {
		assertTrue(open("Users Guide", "Users Guide").startsWith("Pico 3.5 Users Guide"));
	}

	/** J35-81 */
	@Test
	public void about() {
		assertTrue(open("About", "About").startsWith("About Pico 3.5"));
	}

	/** J35-82 */
	@Test
	public void privacy() {
		assertTrue(open("Privacy", "Privacy").indexOf("basic-auth credentials") > 0);
	}

	/** J35-83 */
	@Test
	public void support() {
		assertTrue(open("Support Pico", "Support Pico").indexOf("Pico 3.5: Settings, General") > 0);
	}
}
