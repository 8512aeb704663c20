// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Small icons for the phone's lists: a feed's site favicon (from the site page's link rel=icon, else
 * /favicon.ico, else the feed's own image), in ICO, PNG, GIF, JPEG or BMP, re-encoded as a PNG of at
 * most {@link #SIZE} pixels a side; and icons drawn from a letter for the server's own pages.
 */
public final class FeedIcons {
	static final int SIZE = 16;
	/** Icons by site page (or feed image) URL; an empty array: none found. Kept for the server's life. */
	private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

	private FeedIcons() {
	}

	/** The feed's icon as a small PNG, or null. */
	public static byte[] of(Request req, Feeds.Feed feed) {
		return of(req, feed.url, feed.site, feed.image);
	}

	/** The icon of the feed at url whose site and own image are these ("" if unknown), or null. */
	public static byte[] of(Request req, String url, String site, String image) {
		site = site.isEmpty() ? url : site;
		String key = site + "\n" + image;
		byte[] icon = CACHE.get(key);
		if (icon == null) {
			icon = find(req, site, image);
			CACHE.put(key, icon == null ? new byte[0] : icon);
		}
		return icon == null || icon.length == 0 ? null : icon;
	}

	private static byte[] find(Request req, String site, String feedImage) {
		URI page;
		try {
			page = WebClient.uri(site);
		} catch (ProxyException e) {
			return feedImage.isEmpty() ? null : load(req, feedImage);
		}
		String root = page.getScheme() + "://" + page.getRawAuthority() + "/";
		for (String p : new String[] {page.toString(), root}) {
			try {
				WebClient.Result r = WebClient.fetch(req, URI.create(p), null, null);
				if (r.status < 400 && (r.is("text/html") || BrowserHandlers.looksLikeHtml(r.body))) {
					Document doc = Jsoup.parse(new java.io.ByteArrayInputStream(r.body), r.charset(), r.uri.toString());
					for (Element link : doc.select("link[rel][href]")) {
						if (link.attr("rel").toLowerCase().matches("(.*\\s)?(shortcut\\s+)?icon(\\s.*)?|apple-touch-icon")) {
							byte[] icon = load(req, link.absUrl("href"));
							if (icon != null) {
								return icon;
							}
						}
					}
				}
			} catch (ProxyException | IOException | RuntimeException e) {
				// no page there: try the next place
			}
			if (p.equals(root)) {
				break;
			}
		}
		byte[] icon = load(req, root + "favicon.ico");
		if (icon == null && !feedImage.isEmpty()) {
			icon = load(req, feedImage);
		}
		return icon;
	}

	/** The image at this URL as a small PNG, or null. */
	static byte[] load(Request req, String url) {
		try {
			return small(decode(WebClient.bytes(req, url, null)));
		} catch (ProxyException | IOException | RuntimeException e) {
			return null;
		}
	}

	/** The image scaled down to fit SIZE x SIZE, as PNG; null for null. */
	static byte[] small(BufferedImage img) throws IOException {
		if (img == null) {
			return null;
		}
		return Images.png(fit(img, SIZE));
	}

	/** The image scaled (keeping its proportions) to fit a box of this size; smaller images stay as they are. */
	static BufferedImage fit(BufferedImage img, int box) {
		if (img.getWidth() <= box && img.getHeight() <= box) {
			return img;
		}
		int width = img.getWidth() >= img.getHeight() ? box : Math.max(1, img.getWidth() * box / img.getHeight());
		return Images.scale(img, width);
	}

	/** PNG, JPEG, GIF and BMP through javax.imageio; ICO (PNG or bitmap entries) here. Null if none of these. */
	static BufferedImage decode(byte[] data) {
		if (data.length > 6 && data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0) {
			return ico(data);
		}
		return Images.decode(data);
	}

	/** The best entry of an ICO file: the largest up to 32 pixels, else the smallest. */
	static BufferedImage ico(byte[] data) {
		try {
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int count = b.getShort(4) & 0xffff;
			int best = -1, bestSize = 0;
			for (int i = 0; i < count; i++) {
				int size = b.get(6 + i * 16) & 0xff;
				size = size == 0 ? 256 : size;
				boolean better = best < 0 || (size <= 32 ? bestSize > 32 || size > bestSize : bestSize > 32 && size < bestSize);
				if (better) {
					best = i;
					bestSize = size;
				}
			}
			if (best < 0) {
				return null;
			}
			int length = b.getInt(6 + best * 16 + 8), offset = b.getInt(6 + best * 16 + 12);
			byte[] entry = new byte[length];
			System.arraycopy(data, offset, entry, 0, length);
			if (length > 8 && (entry[0] & 0xff) == 0x89 && entry[1] == 'P') {
				return Images.decode(entry);
			}
			return dib(ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A bitmap entry of an ICO: BITMAPINFOHEADER, palette, pixels bottom-up (1/4/8/24/32 bits), then the AND mask. */
	private static BufferedImage dib(ByteBuffer b) {
		int header = b.getInt(0), width = b.getInt(4), height = Math.abs(b.getInt(8)) / 2, bits = b.getShort(14);
		int colors = b.getInt(32);
		if (bits <= 8 && colors == 0) {
			colors = 1 << bits;
		}
		int palette = header, pixels = header + (bits <= 8 ? colors * 4 : 0);
		int stride = (width * bits + 31) / 32 * 4, maskStride = (width + 31) / 32 * 4;
		int mask = pixels + stride * height;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		boolean anyAlpha = false;
		for (int y = 0; y < height; y++) {
			int row = pixels + (height - 1 - y) * stride;
			for (int x = 0; x < width; x++) {
				int argb;
				if (bits == 32) {
					argb = b.getInt(row + x * 4);
					anyAlpha |= (argb >>> 24) != 0;
				} else if (bits == 24) {
					int p = row + x * 3;
					argb = 0xff000000 | (b.get(p + 2) & 0xff) << 16 | (b.get(p + 1) & 0xff) << 8 | (b.get(p) & 0xff);
				} else {
					int bit = x * bits, v = (b.get(row + bit / 8) & 0xff) >> (8 - bits - bit % 8) & ((1 << bits) - 1);
					argb = 0xff000000 | b.getInt(palette + v * 4) & 0xffffff;
				}
				img.setRGB(x, y, argb);
			}
		}
		if (bits < 32 || !anyAlpha) {
			for (int y = 0; y < height && mask + maskStride * height <= b.limit(); y++) {
				int row = mask + (height - 1 - y) * maskStride;
				for (int x = 0; x < width; x++) {
					boolean transparent = (b.get(row + x / 8) >> (7 - x % 8) & 1) != 0;
					int argb = img.getRGB(x, y);
					img.setRGB(x, y, transparent ? 0 : argb | 0xff000000);
				}
			}
		}
		return img;
	}

	/** A square icon of this size: the letter in white on the colour. */
	static BufferedImage letter(char c, Color color, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(color);
		g.fillRoundRect(0, 0, size, size, size / 3, size / 3);
		g.setColor(Color.WHITE);
		try {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 3 / 4));
			FontMetrics m = g.getFontMetrics();
			String s = String.valueOf(Character.toUpperCase(c));
			g.drawString(s, (size - m.stringWidth(s)) / 2, (size - m.getHeight()) / 2 + m.getAscent());
		} catch (RuntimeException | Error e) {
			// a machine without fonts: the plain square
		}
		g.dispose();
		return img;
	}

	/** A colour of its own for each name. */
	static Color colour(String name) {
		return Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.75f);
	}
}
