package com.weldatec.pico;

import javax.microedition.lcdui.*;
import org.junit.Test;

public class RssExploreTest {
	static void show(Driver app, String tag) {
		Displayable d = app.screen();
		String s = tag + ": " + Driver.describe(d);
		if (d instanceof List) { s += " " + Driver.entries((List) d); s += " imgs:"; for (int i = 0; i < ((List) d).size(); i++) s += ((List) d).getImage(i) == null ? "0" : "1"; }
		if (d instanceof Form) s += " {" + Web.texts((Form) d).replace("\n", "|") + "} ";
		if (d != null && !(d instanceof Alert)) s += " cmds " + app.commands();
		System.out.println(s);
	}
	static String rss(String title, int n, int day) {
		StringBuffer b = new StringBuffer("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title + "</title><link>" + Web.base + "/" + title + "/</link><description>About " + title + "</description>");
		for (int i = 1; i <= n; i++) b.append("<item><title>" + title + " " + i + "</title><link>" + Web.base + "/" + title + i + ".html</link><description>Text &lt;b&gt;" + i + "&lt;/b&gt;</description><enclosure url=\"" + Web.base + "/pic.png\" type=\"image/png\" length=\"1\"/><pubDate>" + String.format("%02d", day) + " Jul 2026 " + String.format("%02d", i) + ":00:00 GMT</pubDate></item>");
		return b.append("</channel></rss>").toString();
	}
	@Test
	public void explore() throws Exception {
		Driver app = Web.app(null);
		String a = Web.file("/a.xml", "application/rss+xml", Web.utf8(rss("Alpha", 12, 10)));
		Web.page("/Alpha/", "<html><head><title>Alpha site</title><link rel=\"icon\" href=\"/pic.png\"></head><body>x</body></html>");
		Web.file("/pic.png", "image/png", Web.resource("/m.png"));
		Web.page("/Alpha12.html", "<html><head><title>A12</title></head><body><p>menu</p><article><h2>Twelve</h2><p>Body of twelve</p></article></body></html>");
		show(app, "main");
		app.highlight("RSS").press("Select"); app.waitFor("RSS");
		app.highlight("My Feeds").press("Select"); app.waitFor("My Feeds");
		for (int i = 0; i < 8; i++) { app.press("Delete"); Driver.sleep(100); }
		app.press("Add feed"); app.waitFor("Add Feed");
		app.highlight("RSS URL").press("Select"); app.waitFor("Enter RSS URL");
		app.type("URL: ", Web.base + "/Alpha/").press("Ok"); Driver.sleep(3000); show(app, "notfeed");
		app.dismiss(); Driver.sleep(300); show(app, "dismissed");
		app.type("URL: ", a).press("Ok"); app.waitFor("Alpha"); app.press("Add"); app.waitFor("RSS feed has been added successfully");
		app.press("View"); Driver.sleep(2000); show(app, "view");
		app.highlight("Alpha 12").press("Open"); Driver.sleep(2000); show(app, "article");
		app.press("Back"); Driver.sleep(500); show(app, "back");
		app.press("Back"); Driver.sleep(500); show(app, "back");
		app.press("Back"); Driver.sleep(500); show(app, "back");
		app.highlight("Add Feed").press("Select"); app.waitFor("Add Feed");
		app.highlight("Search").press("Select"); app.waitFor("Search Keyword");
		app.type("Search words: ", "zzqq").press("Search"); Driver.sleep(2000); show(app, "nores");
		app.dismiss(); Driver.sleep(300); show(app, "dismissed");
		app.type("Search words: ", "garden").press("Search"); Driver.sleep(2000); show(app, "res");
		app.highlight("Green Thumb Gardening").press("Select"); Driver.sleep(2000); show(app, "preview");
		app.press("Add"); Driver.sleep(300); show(app, "added");
		app.press("Back"); Driver.sleep(300); show(app, "back");
		app.press("Back"); Driver.sleep(300); show(app, "back");
		app.press("Back"); Driver.sleep(300); show(app, "back");
		app.highlight("Top 10 Feeds").press("Select"); Driver.sleep(2000); show(app, "top");
		app.press("Back"); Driver.sleep(300);
		app.highlight("10 Random Feeds").press("Select"); Driver.sleep(2000); show(app, "random");
		app.press("Back"); Driver.sleep(300); app.press("Back"); Driver.sleep(300); show(app, "rss");
		app.press("Back"); Driver.sleep(300);
		app.highlight("Settings").press("Select"); app.waitFor("Settings");
		app.highlight("RSS").press("Select"); Driver.sleep(300); show(app, "rss settings");
		app.highlight("Headlines").press("Select"); Driver.sleep(300); show(app, "headline settings");
		app.check("Show article snippet", true).check("Show preview thumbnail", true);
		app.press("Save"); Driver.sleep(300); show(app, "saved");
		app.press("Back"); Driver.sleep(300); app.press("Back"); Driver.sleep(300); show(app, "main?");
		app.highlight("RSS").press("Select"); app.waitFor("RSS");
		app.highlight("Latest Articles").press("Select"); Driver.sleep(2500); show(app, "latest");
		app.highlight("Alpha 11").press("Open"); Driver.sleep(2000); show(app, "snippet");
		app.press("Back"); Driver.sleep(500); show(app, "back");
		app.press("Back"); Driver.sleep(500);
		app.highlight("My Feeds").press("Select"); app.waitFor("My Feeds"); show(app, "myfeeds");
		app.highlight("Alpha").press("Delete"); Driver.sleep(300); show(app, "deleted");
		app = app.restart(); Driver.sleep(3000); show(app, "restart");
		app.press("Back"); Driver.sleep(2500); show(app, "after back");
		app.highlight("RSS").press("Select"); app.waitFor("RSS");
		app.highlight("My Feeds").press("Select"); app.waitFor("My Feeds"); show(app, "myfeeds");
	}
}
