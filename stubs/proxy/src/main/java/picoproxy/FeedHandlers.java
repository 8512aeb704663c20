// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The Pico 3.5 opcodes of RSS, the start page and Tweet: 29 (a feed's headlines), 33 (the latest
 * articles of several feeds, merged by date), 32 (an article page), 43 (a headline's snippet page),
 * 34 (check a feed), 42 (the feeds' icons), 35/36/37 (search, top 10 and 10 random of the feeds the
 * server knows), 31 (the start page) and 30 (a stand-in for posting a tweet).
 *
 * The feeds the server knows are the sample feeds it serves itself ({@link SampleFeeds}) and every
 * feed a user has checked or read through it; a feed's popularity is the number of users it has
 * been seen with.
 */
public final class FeedHandlers {
	/** Headline thumbnails fit this box (pixels). */
	static final int THUMB = 32;
	/** The start page lists at most this many feeds' sites. */
	static final int START_FEEDS = 6;
	/** The 3.5 help pages on the start page: title, URL, icon letter. */
	static final String[][] HELP = {
			{"Users Guide", "http://" + BrowserHandlers.HELP_HOST + "/MobileApp/3.5/usersguide.html", "?"},
			{"About", "http://" + BrowserHandlers.HELP_HOST + "/MobileApp/3.5/about.html", "i"},
			{"Privacy", "http://" + BrowserHandlers.HELP_HOST + "/MobileApp/3.5/privacy.html", "P"},
			{"Support Pico", "http://support/", "S"}};

	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "pico-feeds");
		t.setDaemon(true);
		return t;
	});

	/** A feed the server knows. */
	static final class Known {
		final String url;
		String title, description, site, image;
		/** The ids of the users it was seen with. */
		final Set<String> users = new LinkedHashSet<>();

		Known(String url, String title, String description, String site, String image) {
			this.url = url;
			this.title = title;
			this.description = description;
			this.site = site;
			this.image = image;
		}
	}

	/** By feed URL, in the order the server learnt them. */
	private final Map<String, Known> known = new LinkedHashMap<>();
	private boolean samples;

	private FeedHandlers() {
	}

	/** Registers the handlers; the server calls {@link #listening} for each port it listens on. */
	public static FeedHandlers install(Dispatcher d) {
		FeedHandlers f = new FeedHandlers();
		d.register(29, f::headlines);
		d.register(33, f::latest);
		d.register(32, f::article);
		d.register(43, f::snippet);
		d.register(34, f::check);
		d.register(42, f::icons);
		d.register(35, (req, reply) -> f.results(req, reply, f.search(req.readUTF())));
		d.register(36, (req, reply) -> f.results(req, reply, f.top()));
		d.register(37, (req, reply) -> f.results(req, reply, f.random()));
		d.register(31, f::startPage);
		d.register(30, FeedHandlers::tweet);
		return f;
	}

	/** Serves the sample feeds on this server too; the first port is the one the known sample feeds name. */
	public synchronized void listening(HttpServer server, int port) {
		server.createContext("/feeds/", SampleFeeds::serve);
		if (!samples) {
			samples = true;
			for (String[] s : SampleFeeds.urls(port)) {
				String site = s[0].substring(0, s[0].length() - ".xml".length()) + "/";
				known.putIfAbsent(s[0], new Known(s[0], s[1], s[2], site, ""));
			}
		}
	}

	/**
	 * Notes a feed the server has read, and the user it was read for (if any: a client that has no id
	 * yet is a new user at each request, and is not counted).
	 */
	private void learn(Feeds.Feed f, User user) {
		synchronized (known) {
			Known k = known.computeIfAbsent(f.url, u -> new Known(u, "", "", "", ""));
			k.title = f.name();
			k.description = f.description;
			k.site = f.site;
			k.image = f.image;
			if (user != null && !user.isNew()) {
				k.users.add(user.id);
			}
		}
	}

	// ---- headlines

	/** 29: UTF feed URL; int offset; int count (0: all); bool thumbnails. */
	void headlines(Request req, Reply reply) throws Exception {
		String url = req.readUTF();
		int offset = req.readInt(), count = req.readInt();
		boolean thumbs = req.readBoolean();
		Feeds.Feed f = Feeds.get(req, url);
		learn(f, req.user);
		writeHeadlines(req, reply, page(usable(f.items), offset, count), thumbs, false);
	}

	/** 33: int offset; int count; int n; n x UTF feed URL; bool thumbnails. Feeds that fail are left out. */
	void latest(Request req, Reply reply) throws Exception {
		int offset = req.readInt(), count = req.readInt();
		List<String> urls = new ArrayList<>();
		for (int n = req.readInt(); n > 0; n--) {
			urls.add(req.readUTF());
		}
		boolean thumbs = req.readBoolean();
		List<CompletableFuture<Object>> fetches = new ArrayList<>();
		for (String url : urls) {
			fetches.add(async(() -> {
				try {
					return Feeds.get(req, url);
				} catch (ProxyException e) {
					return e;
				}
			}));
		}
		List<Feeds.Item> all = new ArrayList<>();
		ProxyException failure = null;
		for (CompletableFuture<Object> c : fetches) {
			Object o = c.join();
			if (o instanceof Feeds.Feed f) {
				learn(f, req.user);
				all.addAll(usable(f.items));
			} else {
				failure = (ProxyException) o;
			}
		}
		if (all.isEmpty() && failure != null) {
			throw failure;
		}
		all.sort(Feeds.NEWEST_FIRST);
		writeHeadlines(req, reply, page(all, offset, count), thumbs, true);
	}

	/** The items the client can list: those with a title and a link. */
	static List<Feeds.Item> usable(List<Feeds.Item> items) {
		List<Feeds.Item> out = new ArrayList<>();
		for (Feeds.Item i : items) {
			if (!i.title.isEmpty() && !i.link.isEmpty()) {
				out.add(i);
			}
		}
		return out;
	}

	static <T> List<T> page(List<T> all, int offset, int count) {
		int from = Math.max(0, Math.min(offset, all.size()));
		int to = count <= 0 ? all.size() : (int) Math.min(all.size(), (long) from + count);
		return all.subList(from, to);
	}

	/**
	 * Per headline: [UTF id;] UTF title; UTF link; bool hasImage; [int length; PNG]. The id (33) that
	 * 43 sends back is the URL of the item's feed: with the link, which 43 sends too, it names the item
	 * without any state on the server (a client without an id yet is a new user at each request).
	 */
	void writeHeadlines(Request req, Reply reply, List<Feeds.Item> items, boolean thumbs, boolean ids) throws IOException {
		List<CompletableFuture<byte[]>> pictures = new ArrayList<>();
		for (Feeds.Item i : items) {
			pictures.add(thumbs && !i.image.isEmpty() ? async(() -> thumbnail(req, i.image)) : CompletableFuture.completedFuture(null));
		}
		for (int n = 0; n < items.size(); n++) {
			Feeds.Item i = items.get(n);
			if (ids) {
				reply.out.writeUTF(PageWriter.fit(i.feed.url));
			}
			reply.out.writeUTF(PageWriter.fit(i.title));
			reply.out.writeUTF(PageWriter.fit(i.link));
			byte[] png = pictures.get(n).join();
			reply.out.writeBoolean(png != null);
			if (png != null) {
				reply.out.writeInt(png.length);
				reply.out.write(png);
			}
		}
	}

	static byte[] thumbnail(Request req, String url) {
		try {
			java.awt.image.BufferedImage img = FeedIcons.decode(WebClient.bytes(req, url, null));
			return img == null ? null : Images.png(FeedIcons.fit(img, THUMB));
		} catch (ProxyException | IOException | RuntimeException e) {
			return null;
		}
	}

	// ---- pages

	/** 32: UTF headline; UTF article URL. The article's page, cut to its article or main element when it has one. */
	void article(Request req, Reply reply) throws Exception {
		String headline = req.readUTF(), url = req.readUTF();
		WebClient.Result r = null;
		try {
			r = WebClient.fetch(req, WebClient.uri(BrowserHandlers.encodeRaw(url)), null, req.referer);
		} catch (ProxyException e) {
			// load() says why
		}
		if (r == null || r.status >= 400 || !(r.is("text/html") || r.is("application/xhtml") || r.contentType.isEmpty() && BrowserHandlers.looksLikeHtml(r.body))) {
			BrowserHandlers.load(req, reply, url, null);
			return;
		}
		Document doc = Jsoup.parse(new java.io.ByteArrayInputStream(r.body), r.charset(), r.uri.toString());
		Element main = doc.selectFirst("article");
		if (main == null) {
			main = doc.selectFirst("main, [role=main]");
		}
		if (main != null) {
			Document cut = Document.createShell(r.uri.toString());
			cut.body().appendChild(main.clone());
			doc = cut;
		}
		doc.title(headline.isBlank() || headline.equals("<headline>") ? doc.title() : headline);
		new HtmlRenderer(req).render(doc, r.uri.toString(), reply.page());
	}

	/**
	 * 43: UTF headline id (33) or feed URL (29), both the URL of the item's feed; UTF headline; UTF
	 * article URL. The item's title, feed and date, picture and summary, and a link to the article.
	 */
	void snippet(Request req, Reply reply) throws Exception {
		String feed = req.readUTF(), headline = req.readUTF(), link = req.readUTF();
		Feeds.Item item = null;
		try {
			for (Feeds.Item i : Feeds.get(req, feed).items) {
				if (i.link.equals(link) && (item == null || i.title.equals(headline))) {
					item = i;
				}
			}
		} catch (ProxyException e) {
			// the feed is gone: the page has the title and the link only
		}
		PageWriter w = reply.page();
		w.title(item == null ? headline : item.title);
		if (item != null) {
			String when = item.time == Long.MIN_VALUE ? "" : ", " + DateTimeFormatter.ofPattern("d MMM yyyy HH:mm 'UTC'", Locale.ENGLISH)
					.format(Instant.ofEpochMilli(item.time).atOffset(ZoneOffset.UTC));
			w.text(PageWriter.ITALIC, item.feed.name() + when + "\n");
			String summary = item.summary;
			if (req.images && !item.image.isEmpty() && summary.indexOf("<img") < 0) {
				byte[] data = null;
				try {
					java.awt.image.BufferedImage img = FeedIcons.decode(WebClient.bytes(req, item.image, link));
					data = img == null ? null : Images.png(Images.scale(img, Images.pageWidth(img.getWidth(), req.quality, false)));
				} catch (ProxyException e) {
					data = null;
				}
				if (data != null) {
					w.image(data, item.image, link, false);
				}
			}
			if (!summary.isEmpty()) {
				Document doc = Jsoup.parseBodyFragment(summary, link);
				new HtmlRenderer(req).render(doc, link, w);
			}
		}
		w.text(PageWriter.PLAIN, "\n");
		w.link(false, "Read full article", link, PageWriter.BOLD);
	}

	// ---- adding feeds

	/** 34: UTF feed URL. bool valid; UTF description; UTF title; int icon length; icon PNG. */
	void check(Request req, Reply reply) throws Exception {
		String url = req.readUTF().trim();
		Feeds.Feed f;
		try {
			f = Feeds.fetch(req, url);
		} catch (ProxyException e) {
			reply.out.writeBoolean(false);
			return;
		}
		req.user.<Map<String, Feeds.Feed>>state("feeds", ConcurrentHashMap::new).put(url, f);
		learn(f, null);
		byte[] icon = FeedIcons.of(req, f);
		reply.out.writeBoolean(true);
		reply.out.writeUTF(PageWriter.fit(f.description.isEmpty() ? f.site : f.description));
		reply.out.writeUTF(PageWriter.fit(f.name()));
		reply.out.writeInt(icon == null ? 0 : icon.length);
		if (icon != null) {
			reply.out.write(icon);
		}
	}

	/** 42: int n; n x UTF feed URL. Per feed, in that order: int length (0: none); PNG. */
	void icons(Request req, Reply reply) throws Exception {
		List<CompletableFuture<byte[]>> icons = new ArrayList<>();
		for (int n = req.readInt(); n > 0; n--) {
			String url = req.readUTF();
			icons.add(async(() -> {
				Feeds.Feed f;
				try {
					f = Feeds.get(req, url);
					learn(f, req.user);
				} catch (ProxyException e) {
					f = new Feeds.Feed(url); // its site's icon all the same
				}
				return FeedIcons.of(req, f);
			}));
		}
		for (CompletableFuture<byte[]> c : icons) {
			byte[] icon = c.join();
			reply.out.writeInt(icon == null ? 0 : icon.length);
			if (icon != null) {
				reply.out.write(icon);
			}
		}
	}

	/** 35: the known feeds whose title, description or address has every word (the client URL-encodes them). */
	List<Known> search(String encoded) {
		String words;
		try {
			words = URLDecoder.decode(encoded, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			words = encoded.replace('+', ' ');
		}
		List<String> terms = new ArrayList<>();
		for (String t : words.toLowerCase(Locale.ROOT).split("\\s+")) {
			if (!t.isEmpty()) {
				terms.add(t);
			}
		}
		List<Known> out = new ArrayList<>();
		for (Known k : top()) {
			String text = (k.title + " " + k.description + " " + k.url).toLowerCase(Locale.ROOT);
			boolean all = !terms.isEmpty();
			for (String t : terms) {
				all &= text.contains(t);
			}
			if (all) {
				out.add(k);
			}
		}
		return out;
	}

	/** 36: the known feeds, the most users first (then in the order the server learnt them), at most 10. */
	List<Known> top() {
		synchronized (known) {
			List<Known> all = new ArrayList<>(known.values());
			all.sort((a, b) -> Integer.compare(b.users.size(), a.users.size()));
			return all;
		}
	}

	/** 37: 10 known feeds picked at random. */
	List<Known> random() {
		List<Known> all = top();
		Collections.shuffle(all);
		return all;
	}

	/** Per feed (at most 10): UTF title; UTF URL; int icon length; icon PNG. None: the client says no results. */
	void results(Request req, Reply reply, List<Known> feeds) throws IOException {
		feeds = feeds.subList(0, Math.min(10, feeds.size()));
		List<CompletableFuture<byte[]>> icons = new ArrayList<>();
		for (Known k : feeds) {
			icons.add(async(() -> FeedIcons.of(req, k.url, k.site, k.image)));
		}
		for (int i = 0; i < feeds.size(); i++) {
			Known k = feeds.get(i);
			byte[] icon = icons.get(i).join();
			reply.out.writeUTF(PageWriter.fit(k.title.isEmpty() ? k.url : k.title));
			reply.out.writeUTF(PageWriter.fit(k.url));
			reply.out.writeInt(icon == null ? 0 : icon.length);
			if (icon != null) {
				reply.out.write(icon);
			}
		}
	}

	// ---- start page

	/**
	 * 31: UTF "&lt;Pico&gt;". int length; the start page that RecordPage shows: int count; per entry UTF
	 * title, UTF URL, int icon length, icon PNG. Its entries: the help pages, then the sites of the
	 * user's feeds (of the most read feeds while the server knows none of the user's).
	 */
	void startPage(Request req, Reply reply) throws Exception {
		List<String[]> entries = new ArrayList<>();
		List<CompletableFuture<byte[]>> icons = new ArrayList<>();
		for (String[] h : HELP) {
			entries.add(h);
			icons.add(CompletableFuture.completedFuture(FeedIcons.small(FeedIcons.letter(h[2].charAt(0), FeedIcons.colour(h[0]), FeedIcons.SIZE))));
		}
		List<Known> feeds = new ArrayList<>();
		for (Known k : top()) {
			if (k.users.contains(req.user.id)) {
				feeds.add(k);
			}
		}
		if (feeds.isEmpty()) {
			feeds = top();
		}
		for (Known k : feeds.subList(0, Math.min(START_FEEDS, feeds.size()))) {
			entries.add(new String[] {k.title.isEmpty() ? k.url : k.title, k.site.isEmpty() ? k.url : k.site});
			icons.add(async(() -> FeedIcons.of(req, k.url, k.site, k.image)));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			byte[] icon = icons.get(i).join();
			out.writeUTF(PageWriter.fit(entries.get(i)[0]));
			out.writeUTF(PageWriter.fit(entries.get(i)[1]));
			out.writeInt(icon == null ? 0 : icon.length);
			if (icon != null) {
				out.write(icon);
			}
		}
		reply.out.writeInt(bytes.size());
		bytes.writeTo(reply.out);
	}

	// ---- tweet

	/**
	 * 30: UTF Twitter user; UTF text. Twitter is a sign-in service that is not rebuilt: this stand-in
	 * keeps each user's posts and answers with the "Tweet Results" page showing what was posted.
	 */
	static void tweet(Request req, Reply reply) throws Exception {
		String account = req.readUTF().trim(), text = req.readUTF().trim();
		List<String[]> posts = req.user.state("tweets", () -> Collections.synchronizedList(new ArrayList<>()));
		PageWriter w = reply.page();
		w.title("Tweet Results");
		if (account.isEmpty()) {
			w.text(PageWriter.BOLD, "Not posted: no Twitter username (Settings > Twitter).\n");
		} else if (text.isEmpty()) {
			w.text(PageWriter.BOLD, "Not posted: the tweet is empty.\n");
		} else {
			String when = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm 'UTC'", Locale.ENGLISH).format(Instant.now().atOffset(ZoneOffset.UTC));
			posts.add(new String[] {account, text, when});
			w.text(PageWriter.BOLD, "Posted as " + account + ":\n");
			w.text(PageWriter.PLAIN, text + "\n");
			w.text(PageWriter.ITALIC, when + "\n");
		}
		List<String[]> all;
		synchronized (posts) {
			all = new ArrayList<>(posts);
		}
		if (!all.isEmpty()) {
			w.text(PageWriter.BOLD, "\nYour posts (" + all.size() + "):\n");
			for (int i = all.size() - 1; i >= 0; i--) {
				String[] p = all.get(i);
				w.text(PageWriter.PLAIN, p[1] + "\n");
				w.text(PageWriter.ITALIC, p[0] + ", " + p[2] + "\n");
			}
		}
	}

	private static <T> CompletableFuture<T> async(Supplier<T> work) {
		return CompletableFuture.supplyAsync(work, POOL);
	}
}
