// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One user's cookies, kept by the server: filled from the Set-Cookie headers of the pages the user
 * browses (with "Cookies enabled"), sent back on later requests, and listed or deleted through
 * opcodes 13-16.
 */
public final class CookieJar extends CookieHandler {
	/** One stored cookie. */
	public static final class Cookie {
		public final String domain;
		public final boolean hostOnly;
		public final String name;
		public final String value;
		public final String path;
		/** Expiry in ms since the epoch; -1 for a session cookie. */
		public final long expires;
		public final boolean secure;

		Cookie(String domain, boolean hostOnly, String name, String value, String path, long expires, boolean secure) {
			this.domain = domain;
			this.hostOnly = hostOnly;
			this.name = name;
			this.value = value;
			this.path = path;
			this.expires = expires;
			this.secure = secure;
		}

		boolean expired() {
			return expires >= 0 && expires <= System.currentTimeMillis();
		}

		boolean matches(URI uri) {
			String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
			boolean hostOk = hostOnly ? host.equals(domain) : host.equals(domain) || host.endsWith("." + domain);
			String p = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			boolean pathOk = p.startsWith(path) && (p.length() == path.length() || path.endsWith("/") || p.charAt(path.length()) == '/');
			return hostOk && pathOk && (!secure || "https".equalsIgnoreCase(uri.getScheme())) && !expired();
		}

		/** The label/value pairs of the "Cookie details" screen. */
		public List<String[]> details() {
			List<String[]> d = new ArrayList<>();
			d.add(new String[] {"Name", name});
			d.add(new String[] {"Value", value});
			d.add(new String[] {"Domain", domain});
			d.add(new String[] {"Path", path});
			d.add(new String[] {"Expires", expires < 0 ? "At the end of the session" : new Date(expires).toString()});
			d.add(new String[] {"Secure", secure ? "Yes" : "No"});
			return d;
		}
	}

	private final List<Cookie> cookies = new ArrayList<>();

	@Override
	public synchronized Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
		StringBuilder b = new StringBuilder();
		for (Cookie c : cookies) {
			if (c.matches(uri)) {
				b.append(b.length() == 0 ? "" : "; ").append(c.name).append('=').append(c.value);
			}
		}
		return b.length() == 0 ? Map.of() : Map.of("Cookie", List.of(b.toString()));
	}

	@Override
	public synchronized void put(URI uri, Map<String, List<String>> responseHeaders) {
		for (Map.Entry<String, List<String>> h : responseHeaders.entrySet()) {
			if (h.getKey() == null || !h.getKey().equalsIgnoreCase("Set-Cookie")) {
				continue;
			}
			for (String header : h.getValue()) {
				List<HttpCookie> parsed;
				try {
					parsed = HttpCookie.parse(header);
				} catch (IllegalArgumentException e) {
					continue;
				}
				for (HttpCookie hc : parsed) {
					store(uri, hc);
				}
			}
		}
	}

	private void store(URI uri, HttpCookie hc) {
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
		String domain = hc.getDomain();
		boolean hostOnly = domain == null || domain.isEmpty();
		domain = hostOnly ? host : domain.toLowerCase().replaceFirst("^\\.", "");
		if (!hostOnly && !host.equals(domain) && !host.endsWith("." + domain)) {
			return; // a cookie for a domain the page does not belong to
		}
		String path = hc.getPath();
		if (path == null || !path.startsWith("/")) {
			String p = uri.getRawPath() == null ? "" : uri.getRawPath();
			int slash = p.lastIndexOf('/');
			path = slash <= 0 ? "/" : p.substring(0, slash);
		}
		long maxAge = hc.getMaxAge();
		long expires = maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000;
		final String d = domain, n = hc.getName(), pa = path;
		cookies.removeIf(c -> c.domain.equals(d) && c.name.equals(n) && c.path.equals(pa));
		if (maxAge != 0) {
			cookies.add(new Cookie(domain, hostOnly, hc.getName(), hc.getValue(), path, expires, hc.getSecure()));
		}
	}

	/** The domains that hold cookies, in the order first set. */
	public synchronized List<String> domains() {
		cookies.removeIf(Cookie::expired);
		Set<String> d = new LinkedHashSet<>();
		for (Cookie c : cookies) {
			d.add(c.domain);
		}
		return new ArrayList<>(d);
	}

	public synchronized List<Cookie> inDomain(String domain) {
		List<Cookie> l = new ArrayList<>();
		for (Cookie c : cookies) {
			if (c.domain.equals(domain) && !c.expired()) {
				l.add(c);
			}
		}
		return l;
	}

	/** Deletes the cookies of a domain (name null: all of them; domain null: every cookie); false if none was there. */
	public synchronized boolean delete(String domain, String name) {
		return cookies.removeIf(c -> (domain == null || c.domain.equals(domain)) && (name == null || c.name.equals(name)));
	}
}
