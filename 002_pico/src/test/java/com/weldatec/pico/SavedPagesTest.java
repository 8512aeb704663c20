package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J35-33, J35-34: a page saved with "Save page" opens again from Saved Pages with the proxy stopped. */
public class SavedPagesTest {
	@Test
	public void saveAndReopenOffline() throws Exception {
		Driver app = Web.app(null);
		Web.settings(app, "Cache", "Saved Pages Settings").tick("Enable 'Save page' command", true);
		Web.closeSettings(app);
		Web.enterUrl(app, Web.page("/keep.html", "<html><head><title>Keep me</title></head><body>"
				+ "Offline <a href=\"/elsewhere\">copy</a></body></html>"));
		Web.page(app, "Keep me");
		app.press("Save page");
		assertEquals("Web page has been successfully saved in 'Pico -> Web -> Saved Pages'", Web.texts(Web.page(app, "Info")));
		Web.stopProxy();
		try {
			app = Web.started(app.restart());
			app.highlight("Web").press("Select").waitFor("Web");
			app.highlight("Saved Pages").press("Select").waitFor("Saved Pages");
			app.highlight("Keep me").press("Open");
			assertEquals("Offline\ncopy", Web.texts(Web.page(app, "Keep me")));
		} finally {
			Web.startProxy();
		}
	}
}
