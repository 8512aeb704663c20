// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * RSS and Atom feeds: fetched for a user (through {@link WebClient}), parsed with jsoup's XML parser
 * (RSS 2.0, RSS 1.0/RDF and Atom 1.0), their items newest first.
 */
public final class Feeds {
	/** How long a user's fetched feed is reused (paging through it, opening its items). */
	static final long FRESH_MS = 60_000;

	private Feeds() {
	}

	/** One feed as parsed. */
	public static final class Feed {
		/** The address the feed was asked for (as the client keeps it). */
		public final String url;
		public String title = "";
		public String description = "";
		/** The feed's web site (RSS channel link, Atom alternate link); "" if none. */
		public String site = "";
		/** The feed's own image (RSS image url, Atom icon or logo); "" if none. */
		public String image = "";
		/** Newest first; items without a date after the dated ones, in feed order. */
		public final List<Item> items = new ArrayList<>();
		final long fetched = System.currentTimeMillis();

		Feed(String url) {
			this.url = url;
		}

		/** The title, or the host of the feed's address when it has none. */
		public String name() {
			if (!title.isBlank()) {
				return title;
			}
			try {
				return WebClient.uri(url).getHost();
			} catch (ProxyException e) {
				return url;
			}
		}
	}

	/** One item (RSS item, Atom entry). */
	public static final class Item {
		public final Feed feed;
		public final String title;
		public final String link;
		/** The summary as HTML (or plain text). */
		public final String summary;
		/** An image of the item (enclosure, media thumbnail, first image of the summary); "" if none. */
		public final String image;
		/** Milliseconds since 1970, or Long.MIN_VALUE when the item has no date. */
		public final long time;
		/** Its place in the feed, for items of equal date. */
		final int order;

		Item(Feed feed, String title, String link, String summary, String image, long time, int order) {
			this.feed = feed;
			this.title = title;
			this.link = link;
			this.summary = summary;
			this.image = image;
			this.time = time;
			this.order = order;
		}
	}

	/** Newest first; undated items last; ties in feed order. */
	static final Comparator<Item> NEWEST_FIRST = Comparator.comparingLong((Item i) -> -Math.max(i.time, Long.MIN_VALUE + 1))
			.thenComparingInt(i -> i.order);

	/** The feed at this address for this user: reused when fetched in the last minute, else fetched and parsed. */
	public static Feed get(Request req, String url) throws ProxyException {
		Map<String, Feed> cache = req.user.state("feeds", java.util.concurrent.ConcurrentHashMap::new);
		Feed f = cache.get(url);
		if (f != null && System.currentTimeMillis() - f.fetched < FRESH_MS) {
			return f;
		}
		f = fetch(req, url);
		cache.put(url, f);
		return f;
	}

	/** Fetches and parses the feed; a ProxyException says why it is not one. */
	public static Feed fetch(Request req, String url) throws ProxyException {
		URI uri = WebClient.uri(BrowserHandlers.encodeRaw(url.trim()));
		WebClient.Result r = WebClient.fetch(req, uri, null, null);
		if (r.status >= 400) {
			throw new ProxyException("RSS feed could not be loaded: " + url + ": HTTP " + r.status);
		}
		Feed f = parse(url, r.uri.toString(), r.body);
		if (f == null) {
			throw new ProxyException("RSS feed could not be loaded: " + url + " is not an RSS or Atom feed");
		}
		return f;
	}

	/** The feed in these bytes, or null when they are not RSS or Atom. */
	static Feed parse(String url, String base, byte[] body) {
		Document doc;
		try {
			doc = Jsoup.parse(new ByteArrayInputStream(body), null, base, Parser.xmlParser());
		} catch (IOException | RuntimeException e) {
			return null;
		}
		Element root = null;
		for (Element e : doc.children()) {
			root = e;
			break;
		}
		if (root == null) {
			return null;
		}
		String kind = root.normalName();
		Feed f = new Feed(url);
		List<Element> entries;
		if (kind.equals("rss") || kind.equals("rdf:rdf")) {
			Element channel = child(root, "channel");
			if (channel == null) {
				return null;
			}
			f.title = plain(text(channel, "title"));
			f.description = plain(text(channel, "description"));
			f.site = absolute(base, text(channel, "link"));
			Element image = child(channel, "image");
			if (image == null) {
				image = child(root, "image");
			}
			f.image = image == null ? "" : absolute(base, image.hasAttr("rdf:resource") ? image.attr("rdf:resource") : text(image, "url"));
			entries = children(kind.equals("rss") ? channel : root, "item");
			if (entries.isEmpty()) {
				entries = children(root, "item");
			}
		} else if (kind.equals("feed")) {
			f.title = plain(text(root, "title"));
			f.description = plain(text(root, "subtitle"));
			f.site = absolute(base, atomLink(root, "alternate"));
			f.image = absolute(base, text(root, "icon").isEmpty() ? text(root, "logo") : text(root, "icon"));
			entries = children(root, "entry");
		} else {
			return null;
		}
		int order = 0;
		for (Element e : entries) {
			String title = plain(text(e, "title"));
			String link = kind.equals("feed") ? atomLink(e, "alternate") : text(e, "link");
			if (link.isEmpty() && e.hasAttr("rdf:about")) {
				link = e.attr("rdf:about");
			}
			if (link.isEmpty() && kind.equals("rss")) {
				Element guid = child(e, "guid");
				if (guid != null && !"false".equalsIgnoreCase(guid.attr("isPermaLink")) && guid.text().trim().matches("(?i)https?://.*")) {
					link = guid.text().trim();
				}
			}
			link = absolute(base, link);
			String summary = markup(child(e, kind.equals("feed") ? "summary" : "description"));
			if (summary.isEmpty()) {
				summary = markup(child(e, kind.equals("feed") ? "content" : "content:encoded"));
			}
			if (title.isEmpty()) {
				title = plain(summary);
				title = title.length() > 80 ? title.substring(0, 77) + "..." : title;
			}
			String date = "";
			for (String name : new String[] {"pubdate", "published", "updated", "dc:date", "issued", "modified"}) {
				date = text(e, name);
				if (!date.isEmpty()) {
					break;
				}
			}
			f.items.add(new Item(f, title, link, summary, absolute(link.isEmpty() ? base : link, itemImage(e, summary)),
					parseDate(date), order++));
		}
		f.items.sort(NEWEST_FIRST);
		return f;
	}

	/** The URL of the item's image: an image enclosure, a media thumbnail or content, or the summary's first img. */
	static String itemImage(Element item, String summary) {
		for (Element c : item.children()) {
			String n = c.normalName(), type = c.attr("type").toLowerCase(Locale.ROOT);
			if (n.equals("enclosure") && type.startsWith("image/") && c.hasAttr("url")) {
				return c.attr("url");
			}
			if (n.equals("link") && "enclosure".equals(c.attr("rel")) && type.startsWith("image/")) {
				return c.attr("href");
			}
			if (n.equals("media:thumbnail") && c.hasAttr("url")) {
				return c.attr("url");
			}
			if (n.equals("media:content") && c.hasAttr("url") && ("image".equals(c.attr("medium")) || type.startsWith("image/"))) {
				return c.attr("url");
			}
			if (n.equals("media:group")) {
				String inGroup = itemImage(c, "");
				if (!inGroup.isEmpty()) {
					return inGroup;
				}
			}
			if (n.equals("itunes:image") && c.hasAttr("href")) {
				return c.attr("href");
			}
		}
		if (summary.indexOf('<') >= 0) {
			Element img = Jsoup.parseBodyFragment(summary).selectFirst("img[src]");
			if (img != null) {
				return img.attr("src");
			}
		}
		return "";
	}

	private static String atomLink(Element parent, String rel) {
		String any = "";
		for (Element l : children(parent, "link")) {
			String r = l.attr("rel").isEmpty() ? "alternate" : l.attr("rel");
			if (r.equals(rel)) {
				return l.attr("href");
			}
			if (any.isEmpty() && !r.equals("self") && !r.equals("enclosure")) {
				any = l.attr("href");
			}
		}
		return any;
	}

	static Element child(Element parent, String name) {
		for (Element c : parent.children()) {
			if (c.normalName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	static List<Element> children(Element parent, String name) {
		List<Element> out = new ArrayList<>();
		for (Element c : parent.children()) {
			if (c.normalName().equals(name)) {
				out.add(c);
			}
		}
		return out;
	}

	private static String text(Element parent, String name) {
		Element c = child(parent, name);
		return c == null ? "" : c.text().trim();
	}

	/** An element's content as HTML: its child elements (Atom xhtml) or its text (escaped HTML, CDATA, plain). */
	private static String markup(Element e) {
		if (e == null) {
			return "";
		}
		if (!e.children().isEmpty()) {
			Element div = child(e, "div");
			return (div != null && e.children().size() == 1 ? div.html() : e.html()).trim();
		}
		return e.wholeText().trim();
	}

	/** HTML or text as one line of plain text. */
	static String plain(String s) {
		if (s.indexOf('<') < 0 && s.indexOf('&') < 0) {
			return s.replaceAll("\\s+", " ").trim();
		}
		return Jsoup.parseBodyFragment(s).text().trim();
	}

	static String absolute(String base, String href) {
		if (href == null || href.isBlank()) {
			return "";
		}
		try {
			return URI.create(base.replace(" ", "%20")).resolve(href.trim().replace(" ", "%20")).toString();
		} catch (RuntimeException e) {
			return href.trim();
		}
	}

	private static final Pattern RFC822 = Pattern.compile(
			"(?:[A-Za-z]+,?\\s*)?(\\d{1,2})\\s+([A-Za-z]{3})[A-Za-z]*\\.?\\s+(\\d{2,4})\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([A-Za-z]+|[+-]\\d{2}:?\\d{2})?.*");
	private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";
	private static final Map<String, Integer> ZONES = Map.of("EST", -5, "EDT", -4, "CST", -6, "CDT", -5, "MST", -7, "MDT", -6,
			"PST", -8, "PDT", -7);

	/** An RFC 822 (RSS) or ISO 8601 (Atom, Dublin Core) date as milliseconds; Long.MIN_VALUE when there is none. */
	static long parseDate(String s) {
		s = s == null ? "" : s.trim();
		if (s.isEmpty()) {
			return Long.MIN_VALUE;
		}
		Matcher m = RFC822.matcher(s);
		if (m.matches()) {
			int month = MONTHS.indexOf(m.group(2).toLowerCase(Locale.ROOT));
			if (month >= 0 && month % 3 == 0) {
				int year = Integer.parseInt(m.group(3));
				year = year < 100 ? year + (year < 70 ? 2000 : 1900) : year;
				String z = m.group(7) == null ? "GMT" : m.group(7).toUpperCase(Locale.ROOT);
				int offsetMinutes = 0;
				if (z.startsWith("+") || z.startsWith("-")) {
					String digits = z.replace(":", "");
					offsetMinutes = (Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5)))
							* (z.startsWith("-") ? -1 : 1);
				} else if (ZONES.containsKey(z)) {
					offsetMinutes = ZONES.get(z) * 60;
				}
				try {
					return LocalDateTime.of(year, month / 3 + 1, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(4)),
							Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)))
							.toInstant(ZoneOffset.ofTotalSeconds(offsetMinutes * 60)).toEpochMilli();
				} catch (RuntimeException e) {
					return Long.MIN_VALUE;
				}
			}
		}
		try {
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			// not with an offset
		}
		try {
			return Instant.parse(s).toEpochMilli();
		} catch (RuntimeException e) {
			// not an instant
		}
		try {
			return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (RuntimeException e) {
			// no time
		}
		try {
			return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (RuntimeException e) {
			return Long.MIN_VALUE;
		}
	}
}
