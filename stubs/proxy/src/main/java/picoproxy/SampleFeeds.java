// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.nodes.Entities;

/**
 * The sample feeds that the proxy replacement serves itself on loopback (listed in
 * resources picoproxy/feeds/samples.txt), so that runs and tests have feeds without the internet:
 * /feeds/NAME.xml (RSS 2.0 or Atom), its site /feeds/NAME/ (with a link rel=icon), its articles
 * /feeds/NAME/N.html, its icon /feeds/NAME/icon.png and a picture per item /feeds/NAME/N.png.
 */
public final class SampleFeeds {
	/** One sample feed. */
	static final class Sample {
		final String name, format, title, description;
		final List<String[]> items = new ArrayList<>(); // date, title, text

		Sample(String name, String format, String title, String description) {
			this.name = name;
			this.format = format;
			this.title = title;
			this.description = description;
		}
	}

	static final List<Sample> SAMPLES = load();
	private static final Pattern PATH = Pattern.compile("/feeds/([a-z0-9-]+)(\\.xml|/|/icon\\.png|/(\\d+)\\.(html|png))");

	private SampleFeeds() {
	}

	private static List<Sample> load() {
		List<Sample> out = new ArrayList<>();
		try (InputStream in = SampleFeeds.class.getResourceAsStream("feeds/samples.txt")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.trim().split("\\|", 4);
				if (Character.isWhitespace(line.charAt(0))) {
					out.get(out.size() - 1).items.add(f);
				} else {
					out.add(new Sample(f[0], f[1], f[2], f[3]));
				}
			}
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("picoproxy/feeds/samples.txt is missing", e);
		}
		return Collections.unmodifiableList(out);
	}

	/** The sample feeds' URLs and titles for a server on this port. */
	static List<String[]> urls(int port) {
		List<String[]> out = new ArrayList<>();
		for (Sample s : SAMPLES) {
			out.add(new String[] {"http://127.0.0.1:" + port + "/feeds/" + s.name + ".xml", s.title, s.description});
		}
		return out;
	}

	/** Serves the /feeds/ context. */
	static void serve(HttpExchange ex) throws IOException {
		Matcher m = PATH.matcher(ex.getRequestURI().getPath());
		Sample s = null;
		if (m.matches()) {
			for (Sample x : SAMPLES) {
				if (x.name.equals(m.group(1))) {
					s = x;
				}
			}
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host == null ? "127.0.0.1" : host) + "/feeds/";
		byte[] body;
		String type;
		int n = m.matches() && m.group(3) != null ? Integer.parseInt(m.group(3)) : -1;
		if (s == null || n >= 0 && (n < 1 || n > s.items.size())) {
			answer(ex, 404, "text/html; charset=utf-8", "<html><title>Not found</title><body>No such page</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (m.group(2).equals(".xml")) {
			type = s.format.equals("atom") ? "application/atom+xml; charset=utf-8" : "application/rss+xml; charset=utf-8";
			body = (s.format.equals("atom") ? atom(s, base) : rss(s, base)).getBytes(StandardCharsets.UTF_8);
		} else if (m.group(2).equals("/")) {
			type = "text/html; charset=utf-8";
			body = site(s).getBytes(StandardCharsets.UTF_8);
		} else if (m.group(2).equals("/icon.png")) {
			type = "image/png";
			body = Images.png(FeedIcons.letter(s.title.charAt(0), FeedIcons.colour(s.name), 32));
		} else if (m.group(4).equals("png")) {
			type = "image/png";
			body = Images.png(picture(s, n));
		} else {
			type = "text/html; charset=utf-8";
			body = article(s, n).getBytes(StandardCharsets.UTF_8);
		}
		answer(ex, 200, type, body);
	}

	private static String x(String s) {
		return Entities.escape(s);
	}

	private static LocalDateTime date(String[] item) {
		return LocalDateTime.parse(item[0].trim().replace(' ', 'T'));
	}

	static String rss(Sample s, String base) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>\n");
		b.append("<title>").append(x(s.title)).append("</title>\n<link>").append(base).append(s.name).append("/</link>\n")
				.append("<description>").append(x(s.description)).append("</description>\n");
		for (int i = 0; i < s.items.size(); i++) {
			String[] it = s.items.get(i);
			String link = base + s.name + "/" + (i + 1);
			b.append("<item><title>").append(x(it[1])).append("</title><link>").append(link).append(".html</link>")
					.append("<description>").append(x(it[2])).append("</description><pubDate>")
					.append(DateTimeFormatter.RFC_1123_DATE_TIME.format(date(it).atOffset(ZoneOffset.UTC)))
					.append("</pubDate><guid>").append(link).append(".html</guid><media:thumbnail url=\"").append(link)
					.append(".png\"/></item>\n");
		}
		return b.append("</channel></rss>\n").toString();
	}

	static String atom(Sample s, String base) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
		b.append("<title>").append(x(s.title)).append("</title><subtitle>").append(x(s.description)).append("</subtitle>\n")
				.append("<link rel=\"alternate\" href=\"").append(base).append(s.name).append("/\"/><id>").append(base)
				.append(s.name).append(".xml</id><updated>").append(date(s.items.get(0))).append(":00Z</updated>\n");
		for (int i = 0; i < s.items.size(); i++) {
			String[] it = s.items.get(i);
			String link = base + s.name + "/" + (i + 1);
			b.append("<entry><title>").append(x(it[1])).append("</title><link href=\"").append(link).append(".html\"/>")
					.append("<link rel=\"enclosure\" type=\"image/png\" href=\"").append(link).append(".png\"/><id>").append(link)
					.append(".html</id><updated>").append(date(it)).append(":00Z</updated><summary>").append(x(it[2]))
					.append("</summary></entry>\n");
		}
		return b.append("</feed>\n").toString();
	}

	static String site(Sample s) {
		StringBuilder b = new StringBuilder("<html><head><title>").append(x(s.title))
				.append("</title><link rel=\"icon\" type=\"image/png\" href=\"icon.png\"></head><body><h1>").append(x(s.title))
				.append("</h1><p>").append(x(s.description)).append("</p><ul>");
		for (int i = 0; i < s.items.size(); i++) {
			b.append("<li><a href=\"").append(i + 1).append(".html\">").append(x(s.items.get(i)[1])).append("</a></li>");
		}
		return b.append("</ul><p><a href=\"../").append(s.name).append(".xml\">RSS feed</a></p></body></html>").toString();
	}

	static String article(Sample s, int n) {
		String[] it = s.items.get(n - 1);
		return "<html><head><title>" + x(it[1]) + " - " + x(s.title) + "</title><link rel=\"icon\" href=\"icon.png\"></head><body>"
				+ "<p><a href=\"./\">" + x(s.title) + "</a></p><article><h1>" + x(it[1]) + "</h1><p><img src=\"" + n
				+ ".png\" alt=\"\"></p><p>" + x(it[2]) + "</p><p><i>" + x(it[0]) + " UTC</i></p></article>"
				+ "<p>More from <a href=\"./\">" + x(s.title) + "</a></p></body></html>";
	}

	/** A picture for item n: a gradient in the feed's colour. */
	static BufferedImage picture(Sample s, int n) {
		BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = FeedIcons.colour(s.name + n);
		g.setPaint(new GradientPaint(0, 0, c, 96, 64, c.darker().darker()));
		g.fillRect(0, 0, 96, 64);
		g.setColor(Color.WHITE);
		g.fillOval(60, 8, 24, 24);
		g.dispose();
		return img;
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
