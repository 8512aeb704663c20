package com.weldatec.pico;
import org.junit.Test;
public class Tb35ExploreTest {
	static void p(Driver app, String s) { Driver.sleep(300); System.out.println(s + " " + Driver.describe(app.screen()) + app.commands() + (app.screen() instanceof javax.microedition.lcdui.List ? Driver.entries(app.list()) : "")); }
	@Test
	public void explore() {
		Driver app = Driver.fresh35(null);
		String v = System.getProperty("v", "0");
		if (v.contains("w")) app.highlight("Web").press("Select").waitFor("Web");
		if (v.contains("b")) app.highlight("Bookmarks").press("Select").waitFor("Bookmarks");
		if (v.contains("s")) Driver.sleep(1000);
		app = app.restart();
		for (int i = 0; i < 8; i++) p(app, "r" + v);
	}
}
