/*
 * Turns on the Save page command, loads and saves a page served through the proxy, then stops the
 * proxy, restarts the program and reopens that page from Saved Pages. The finally block starts the
 * proxy again even when an assertion fails, so later tests can still load pages.
 */
package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A page saved with "Save page" opens again from Saved Pages with the proxy stopped.
 */
public class SavedPagesTest {
	@Test
	public void saveAndReopenOffline() throws Exception {
		Driver app = Web.app(null);
		boolean v35 = Web.v35(app);
		// 2.3: Settings > Advanced > "Saved pages"; 3.5: Settings > Cache
		Web.settings(app, v35 ? "Cache" : "Saved pages", "Saved Pages Settings").tick("Enable 'Save page' command", true);
		Web.closeSettings(app);
		Web.enterUrl(app, Web.page("/keep.html", "<html><head><title>Keep me</title></head><body>"
				+ "Offline <a href=\"/elsewhere\">copy</a></body></html>"));
		Web.page(app, "Keep me");
		app.press("Save page");
		// The main-list entry is named Web in 3.5 and Browser in 2.3, and the same word appears in
		// the saved-location message.
		String browser = v35 ? "Web" : "Browser";
		assertEquals("Web page has been successfully saved in 'Pico -> " + browser + " -> Saved Pages'",
				Web.texts(Web.page(app, "Info")));
		// With the proxy stopped, the page can only open from the saved copy.
		Web.stopProxy();
		try {
			app = Web.started(app.restart());
			app.highlight(browser).press("Select").waitFor(browser);
			app.highlight("Saved Pages").press("Select").waitFor("Saved Pages");
			app.highlight("Keep me").press("Open");
			assertEquals("Offline\ncopy", Web.texts(Web.page(app, "Keep me")));
		} finally {
			Web.startProxy();
		}
	}
}
