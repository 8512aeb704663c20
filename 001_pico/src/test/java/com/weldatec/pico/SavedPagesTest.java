package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J23-29, J23-30: a page saved with "Save page" opens again from Saved Pages with the proxy stopped. */
public class SavedPagesTest {
	@Test
	public void saveAndReopenOffline() throws Exception {
		Driver app = Web.app(null);
		Web.openAdvanced(app);
		app.press("Saved pages").waitFor("Saved Pages Settings");
		app.tick("Enable 'Save page' command", true).press("Ok").waitFor("Advanced Settings");
		Web.closeAdvanced(app);
		Web.enterUrl(app, Web.page("/keep.html", "<html><head><title>Keep me</title></head><body>"
				+ "Offline <a href=\"/elsewhere\">copy</a></body></html>"));
		Web.page(app, "Keep me");
		app.press("Save page");
		assertEquals("Web page has been successfully saved in 'Pico -> Browser -> Saved Pages'", Web.texts(Web.page(app, "Info")));
		Web.stopProxy();
		try {
			app = app.restart();
			app.waitFor("Pico 2.3");
			app.highlight("Browser").press("Select").waitFor("Browser");
			app.highlight("Saved Pages").press("Select").waitFor("Saved Pages");
			app.highlight("Keep me").press("Open");
			assertEquals("Offline\ncopy", Web.texts(Web.page(app, "Keep me")));
		} finally {
			Web.startProxy();
		}
	}
}
