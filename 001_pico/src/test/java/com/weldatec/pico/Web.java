package com.weldatec.pico;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import picoproxy.ProxyServer;

/**
 * For the network tests: the proxy replacement in this JVM on 127.0.0.1:8080 (the JAD's Pico-Proxy with "Connection
 * port" 8080), web pages made by the test on another loopback port, and the steps a user takes in the browser.
 */
public class Web {
	static ProxyServer proxy;
	static HttpServer site;
	/** "http://127.0.0.1:PORT" of the test pages. */
	static String base;
	private static final Map<String, Object[]> files = new ConcurrentHashMap<String, Object[]>();

	/** Starts the proxy (waiting up to a minute for 8080 to be free) and the test site, once per JVM. */
	static synchronized void start() throws IOException {
		if (proxy == null) {
			startProxy();
		}
		if (site == null) {
			site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			site.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					Object[] f = files.get(ex.getRequestURI().getPath());
					if (f == null) {
						answer(ex, 404, "text/html", "<html><title>Not found</title><body>No such page</body></html>");
					} else {
						answer(ex, 200, (String) f[0], (byte[]) f[1]);
					}
				}
			});
			site.start();
			base = "http://127.0.0.1:" + site.getAddress().getPort();
		}
	}

	static synchronized void startProxy() throws IOException {
		for (int i = 0;; i++) {
			try {
				proxy = ProxyServer.start(8080);
				return;
			} catch (BindException e) {
				if (i == 120) {
					throw e;
				}
				Driver.sleep(500);
			}
		}
	}

	static synchronized void stopProxy() {
		proxy.stop();
		proxy = null;
	}

	/**
	 * Presses the command while every request on the proxy's port is answered with status 0 and nothing after it (an
	 * answer cut short after its status byte), waits for this screen, then starts the proxy again.
	 */
	static void pressCutShort(Driver app, String command, String title) throws IOException {
		stopProxy();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				body(ex);
				answer(ex, 200, "application/octet-stream", new byte[] {0});
			}
		});
		s.start();
		try {
			app.press(command).waitFor(title);
		} finally {
			s.stop(0);
			startProxy();
		}
	}

	/** Serves this HTML at base + path. */
	static String page(String path, String html) {
		return file(path, "text/html; charset=utf-8", utf8(html));
	}

	static String file(String path, String type, byte[] data) {
		files.put(path, new Object[] {type, data});
		return base + path;
	}

	/** Serves base + path through the handler (for pages that look at the request). */
	static String handle(String path, HttpHandler handler) {
		site.createContext(path, handler);
		return base + path;
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return new String(b.toByteArray(), "UTF-8");
	}

	static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
		answer(ex, code, type, utf8(body));
	}

	static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] resource(String name) throws IOException {
		InputStream in = Web.class.getResourceAsStream(name);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/** Whether the MIDlet is Pico 3.5. */
	static boolean v35(Driver app) {
		return "3.5".equals(app.midlet.getAppProperty("MIDlet-Version"));
	}

	/** The title of the program's main list. */
	static String home(Driver app) {
		return v35(app) ? "Pico 3.5" : "Pico 2.3";
	}

	/**
	 * Waits for the main list after a start. Pico 3.5 first asks the proxy for its start page: its error (or the
	 * worker's "Connection failed") is dismissed, the start page left with Back.
	 */
	static Driver started(Driver app) {
		if (v35(app)) {
			// The start page is fetched once (then kept): its alert or page shows a moment after the worker ends.
			for (int i = 0; i < 400; i++) {
				Thread w = (Thread) Driver.field(app.midlet, Pico.class, "worker");
				javax.microedition.lcdui.Displayable d = app.screen();
				if ((w == null || w.getState() == Thread.State.TERMINATED) && (d instanceof javax.microedition.lcdui.Alert
						|| "Pico".equals(d.getTitle()))) {
					break;
				}
				Driver.sleep(25);
			}
			javax.microedition.lcdui.Displayable d = app.screen();
			if (d instanceof javax.microedition.lcdui.Alert) {
				app.dismiss();
			} else if ("Pico".equals(d.getTitle())) {
				app.press("Back");
			}
		}
		app.waitFor(home(app));
		return app;
	}

	/**
	 * Starts the MIDlet (or starts it anew, keeping its record stores) with the proxy and site running; the first
	 * time, sets "Connection port" 8080 (2.3 Settings > Advanced, 3.5 Settings > General) and ticks the named
	 * browsing choices (2.3 Advanced, 3.5 Browsing).
	 */
	static Driver app(Driver app, String... advanced) throws IOException {
		start();
		if (app != null) {
			return started(app.restart());
		}
		app = started(Driver.start());
		if (v35(app)) {
			settings(app, "General", "General Settings").tick("8080", true);
			closeSettings(app);
			noInternetFeeds(app);
			if (advanced.length > 0) {
				settings(app, "Browsing", "Browser Settings");
			}
		} else {
			openAdvanced(app);
			app.tick("8080", true);
		}
		for (int i = 0; i < advanced.length; i++) {
			app.tick(advanced[i], true);
		}
		if (!v35(app) || advanced.length > 0) {
			closeSettings(app);
		}
		return app;
	}

	/**
	 * Pico 3.5: deletes the feeds of RSS > My Feeds. The default feeds point at internet hosts, whose icons the Back
	 * of the first start page that the proxy gives would load; tests use feeds on loopback.
	 */
	static void noInternetFeeds(Driver app) {
		app.highlight("RSS").press("Select").waitFor("RSS");
		app.highlight("My Feeds").press("Select").waitFor("My Feeds");
		while (app.list().size() > 0) {
			app.pressTo("Delete", "My Feeds");
		}
		app.press("Back").waitFor("RSS");
		app.press("Back").waitFor("Pico 3.5");
	}

	static void openAdvanced(Driver app) {
		app.waitFor("Pico 2.3");
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.press("Advanced").waitFor("Advanced Settings");
	}

	static void closeAdvanced(Driver app) {
		app.press("Ok").waitFor("Settings");
		app.press("Ok").waitFor("Pico 2.3");
	}

	/** From the main list, opens a settings screen: a list entry of 3.5 Settings, or a command of 2.3 Advanced. */
	static Driver settings(Driver app, String entry, String title) {
		if (v35(app)) {
			app.highlight("Settings").press("Select").waitFor("Settings");
			app.highlight(entry).press("Select");
		} else {
			openAdvanced(app);
			app.press(entry);
		}
		app.waitFor(title);
		return app;
	}

	/** Saves a settings form opened by settings() and returns to the main list. */
	static void closeSettings(Driver app) {
		if (v35(app)) {
			app.press("Save").waitFor("Settings");
			app.press("Back").waitFor("Pico 3.5");
		} else {
			if (!"Advanced Settings".equals(app.screen().getTitle())) {
				app.press("Ok").waitFor("Advanced Settings");
			}
			closeAdvanced(app);
		}
	}

	/** Main > Browser (3.5: Web) > Enter URL, types the URL and presses Ok (3.5: Go). */
	static void enterUrl(Driver app, String url) {
		boolean v35 = v35(app);
		app.waitFor(home(app));
		app.highlight(v35 ? "Web" : "Browser").press("Select").waitFor(v35 ? "Web" : "Browser");
		app.highlight("Enter URL").press("Select").waitFor("Enter URL");
		app.type("URL: ", url).press(v35 ? "Go" : "Ok");
	}

	/** Waits for the page with this title to finish loading (its "Loading..." ticker gone) and returns it. */
	static Form page(Driver app, String title) {
		return page(app, title, null);
	}

	/** Like page(app, title), for a page that replaces the one shown (e.g. after Reload, or a form sent to itself). */
	static Form page(Driver app, String title, Form old) {
		for (int i = 0; i < 400; i++) {
			javax.microedition.lcdui.Displayable d = app.screen();
			if (d instanceof Form && d != old && title.equals(d.getTitle()) && d.getTicker() == null) {
				return (Form) d;
			}
			Driver.sleep(25);
		}
		throw new AssertionError("expected page '" + title + "', showing " + Driver.describe(app.screen())
				+ (app.screen() instanceof Form ? " " + texts((Form) app.screen()) : ""));
	}

	/** The texts of the page's string items, one a line. */
	static String texts(Form f) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof StringItem) {
				b.append(b.length() == 0 ? "" : "\n").append(((StringItem) f.get(i)).getText());
			}
		}
		return b.toString();
	}

	/** The page item whose text is this. */
	static Item item(Form f, String text) {
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof StringItem && text.equals(((StringItem) f.get(i)).getText())) {
				return f.get(i);
			}
		}
		throw new AssertionError("no item '" + text + "' in " + texts(f));
	}

	/** The n-th image of the page (0 first). */
	static ImageItem image(Form f, int n) {
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof ImageItem && n-- == 0) {
				return (ImageItem) f.get(i);
			}
		}
		throw new AssertionError("too few images on " + Driver.describe(f));
	}

	/** Presses an item command (e.g. "Select link" on a link) as a user does. */
	static void press(Item it, String command) {
		Vector cmds = new Vector((Vector) Driver.field(it, Item.class, "commands"));
		cmds.addElement(Driver.field(it, Item.class, "defaultCommand"));
		for (int i = 0; i < cmds.size(); i++) {
			javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) cmds.elementAt(i);
			if (c != null && command.equals(c.getLabel())) {
				Driver.act(() -> ((ItemCommandListener) Driver.field(it, Item.class, "commandListener")).commandAction(c, it));
				return;
			}
		}
		throw new AssertionError("no command '" + command + "' on item " + it);
	}

	/** Types into the n-th text field of the page (0 first). */
	static void type(Form f, int n, String text) {
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof javax.microedition.lcdui.TextField && n-- == 0) {
				javax.microedition.lcdui.TextField field = (javax.microedition.lcdui.TextField) f.get(i);
				Driver.act(() -> field.setString(text));
				return;
			}
		}
		throw new AssertionError("too few text fields on " + Driver.describe(f));
	}

	/** Waits until the current list has this entry (e.g. after Open, when the next list has the same title). */
	static void entry(Driver app, String text) {
		for (int i = 0; i < 200; i++) {
			javax.microedition.lcdui.Displayable d = app.screen();
			if (d instanceof javax.microedition.lcdui.List) {
				javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
				for (int j = 0; j < l.size(); j++) {
					if (text.equals(l.getString(j))) {
						return;
					}
				}
			}
			Driver.sleep(25);
		}
		throw new AssertionError("no list with '" + text + "', showing " + Driver.describe(app.screen()));
	}
}
