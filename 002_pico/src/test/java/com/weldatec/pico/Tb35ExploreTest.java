package com.weldatec.pico;
import org.junit.Test;
public class Tb35ExploreTest {
	static void p(Driver app, String s) { Driver.sleep(300); System.out.println(s + " " + Driver.describe(app.screen()) + app.commands() + (app.screen() instanceof javax.microedition.lcdui.List ? Driver.entries(app.list()) : "")); }
	@Test
	public void explore() {
		Driver app = Driver.fresh35(null);
		app.highlight("Web").press("Select").waitFor("Web");
		app.highlight("Bookmarks").press("Select").waitFor("Bookmarks");
		for (String f : new String[]{"News","Shopping","Search","Social","Tech"}) {
			app.highlight(f).press("Open"); p(app, f); app.press("Back"); p(app, "back");
		}
		app.highlight("Social").press("Open"); app.waitFor("Social"); app.highlight(app.list().getString(0)).press("Goto"); p(app, "goto");
		Driver.sleep(3000); p(app, "goto2");
		app = Driver.fresh35(app);
		p(app, "fresh");
	}
}
