package com.weldatec.pico;
import org.junit.Test;
public class Tb35ExploreTest {
	static void p(Driver app, String s) { Driver.sleep(300); System.out.println(s + " " + Driver.describe(app.screen()) + app.commands() + (app.screen() instanceof javax.microedition.lcdui.List ? Driver.entries(app.list()) : "")); }
	@Test
	public void explore() {
		Driver app = Driver.fresh35(null);
		app.highlight("Web").press("Select").waitFor("Web");
		app.highlight("Bookmarks").press("Select").waitFor("Bookmarks");
		app = app.restart();
		for (int i = 0; i < 10; i++) p(app, "r");
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println(e.getKey()); for (StackTraceElement t : e.getValue()) System.out.println("   " + t); }
	}
}
