package com.weldatec.pico;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** J23-63..66: the help pages of the main list, which the proxy replacement serves itself. */
public class HelpPagesTest {
	static Driver app;

	@Before
	public void startOnMainList() throws Exception {
		app = Web.app(app);
	}

	static String open(String entry, String title) {
		app.highlight(entry).press("Select");
		return Web.texts(Web.page(app, title));
	}

	/** J23-63 */
	@Test
	public void usersGuide() {
		assertTrue(open("Users Guide", "Users Guide").startsWith("Pico 2.3 Users Guide"));
	}

	/** J23-64 */
	@Test
	public void about() {
		assertTrue(open("About", "About").startsWith("About Pico 2.3"));
	}

	/** J23-65 */
	@Test
	public void privacy() {
		assertTrue(open("Privacy", "Privacy").indexOf("basic-auth credentials") > 0);
	}

	/** J23-66 */
	@Test
	public void support() {
		assertTrue(open("Support Pico", "Support Pico").indexOf("Connection port") > 0);
	}
}
