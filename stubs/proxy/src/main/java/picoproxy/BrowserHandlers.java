// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The browser opcodes: 5 (load a URL), 10 (POST a form), 17 (full-size image), 18 (OCR of an image),
 * 23 (media bytes); the pseudo-URL myinfo:// and the proxy's own pages (users guide, about, privacy,
 * support), served from this module's resources without any network.
 */
public final class BrowserHandlers {
	/** The host of the app's help pages (2.3: /app/2.3/..., 3.5: /MobileApp/3.5/...). */
	static final String HELP_HOST = "proxy.vendor.example";
	/** Form fields that a basic-auth page sends back. */
	static final String AUTH_REALM = "pico-auth-realm", AUTH_USER = "pico-auth-user", AUTH_PASSWORD = "pico-auth-password";
	/** Field types whose values "Save form data" keeps. */
	static final Set<String> SAVED_TYPES = Set.of("text", "textarea", "email", "search", "url", "tel", "number", "date");

	/**
	 * Reads a mail part's bytes for 17/18 when the image is in a message (the request then holds
	 * MSGREF and the part ref): set by the mail handlers. Null: mail images are not available.
	 */
	public interface PartReader {
		byte[] read(Request req) throws Exception;
	}

	public static volatile PartReader mailParts;

	private BrowserHandlers() {
	}

	public static void install(Dispatcher d) {
		d.register(5, (req, reply) -> load(req, reply, req.readUTF(), null));
		d.register(10, (req, reply) -> {
			String url = req.readUTF();
			load(req, reply, url, req.readUTF());
		});
		d.register(17, BrowserHandlers::fullSize);
		d.register(18, BrowserHandlers::ocr);
		d.register(23, BrowserHandlers::media);
	}

	/** Loads a URL (GET, or POST when body is not null) and writes it as a page. */
	static void load(Request req, Reply reply, String url, String body) throws Exception {
		if (url.regionMatches(true, 0, "myinfo:", 0, 7)) {
			myInfo(req, reply, body);
			return;
		}
		String own = ownPage(url);
		if (own != null) {
			Document doc = Jsoup.parse(own, url);
			new HtmlRenderer(req).render(doc, url, reply.page());
			return;
		}
		url = encodeRaw(url);
		URI uri = WebClient.uri(url);
		String retry = null;
		if (body != null) {
			body = encodeRaw(body);
			Map<String, String> params = params(body);
			if (params.containsKey(AUTH_REALM)) {
				String realm = params.get(AUTH_REALM);
				User.Credential c = new User.Credential(uri.getHost(), realm, params.getOrDefault(AUTH_USER, ""),
						params.getOrDefault(AUTH_PASSWORD, ""));
				synchronized (req.user.realms) {
					req.user.realms.put(c.key(), c);
				}
				body = null; // the page itself is then fetched with the credentials
				retry = c.key();
			} else {
				saveFormData(req, url, params);
			}
		} else if (url.indexOf('?') > 0) {
			saveFormData(req, url.substring(0, url.indexOf('?')), params(url.substring(url.indexOf('?') + 1)));
		}
		WebClient.Result r = WebClient.fetch(req, uri, body, req.referer);
		if (r.status == 401) {
			if (retry != null) {
				synchronized (req.user.realms) {
					req.user.realms.remove(retry);
				}
			}
			authPage(reply.page(), url, r, retry != null);
			return;
		}
		String shown = r.uri.toString();
		if (url.indexOf('#') >= 0 && shown.indexOf('#') < 0) {
			shown += url.substring(url.indexOf('#'));
		}
		if (r.is("text/html") || r.is("application/xhtml") || r.contentType.isEmpty() && looksLikeHtml(r.body)) {
			Document doc;
			try (InputStream in = new java.io.ByteArrayInputStream(r.body)) {
				doc = Jsoup.parse(in, r.charset(), r.uri.toString());
			}
			new HtmlRenderer(req).render(doc, shown, reply.page());
		} else if (r.status >= 400) {
			throw new ProxyException("Unable to load " + url + ": HTTP " + r.status);
		} else if (r.is("text/vcard") || r.is("text/x-vcard") || r.is("text/directory")
				|| r.uri.getPath() != null && r.uri.getPath().toLowerCase().endsWith(".vcf")) {
			contacts(new String(r.body, r.charset() == null ? "UTF-8" : r.charset()), reply.page());
		} else if (r.is("image/")) {
			BufferedImage img = Images.decode(r.body);
			if (img == null) {
				throw new ProxyException("Unable to show the image at " + url);
			}
			PageWriter w = reply.page();
			w.image(Images.png(Images.scale(img, Images.pageWidth(img.getWidth(), req.quality, req.zoom))), url, "", false);
		} else if (r.is("audio/") || r.is("video/") || r.is("application/ogg")) {
			reply.page().media(url);
		} else if (r.is("text/")) {
			String charset = r.charset() == null ? "ISO-8859-1" : r.charset();
			HtmlRenderer.renderText(new String(r.body, charset), reply.page());
		} else {
			PageWriter w = reply.page();
			w.text(PageWriter.PLAIN, "This file (" + (r.contentType.isEmpty() ? "unknown type" : r.contentType) + ", "
					+ r.body.length + " bytes) can't be shown on the phone.\n");
		}
	}

	/**
	 * An address book (vCard file) as contact records, one per card: its name (FN), first email and first phone. The
	 * phone adds those it does not have yet. A card with neither an email nor a phone is left out.
	 */
	static void contacts(String vcf, PageWriter w) throws IOException {
		String name = "", email = "", phone = "";
		// a line that starts with a space or tab continues the one before
		for (String line : vcf.replaceAll("\\r?\\n[ \\t]", "").split("\\r?\\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			// "item1.TEL;TYPE=CELL" is the property TEL
			String property = line.substring(0, colon).split(";")[0].toUpperCase();
			property = property.substring(property.indexOf('.') + 1);
			String value = line.substring(colon + 1).trim().replaceAll("\\\\[nN]", " ").replaceAll("\\\\(.)", "$1");
			if (property.equals("BEGIN")) {
				name = email = phone = "";
			} else if (property.equals("FN")) {
				name = value;
			} else if (property.equals("EMAIL") && email.isEmpty()) {
				email = value;
			} else if (property.equals("TEL") && phone.isEmpty()) {
				phone = value.regionMatches(true, 0, "tel:", 0, 4) ? value.substring(4) : value;
			} else if (property.equals("END") && !(email.isEmpty() && phone.isEmpty())) {
				w.contact(name, email, phone);
			}
		}
	}

	static boolean looksLikeHtml(byte[] body) {
		String head = new String(body, 0, Math.min(body.length, 512), StandardCharsets.ISO_8859_1).toLowerCase();
		return head.contains("<html") || head.contains("<!doctype html") || head.contains("<body");
	}

	/** A page that asks for the user name and password of a basic-auth realm; it POSTs back to the same URL. */
	static void authPage(PageWriter w, String url, WebClient.Result r, boolean refused) throws IOException {
		String realm = r.realm == null ? "" : r.realm;
		w.title("Authentication required");
		if (refused) {
			w.text(PageWriter.BOLD, "The user name or password was not accepted.\n");
		}
		w.text(PageWriter.PLAIN, r.uri.getHost() + " asks for a user name and password"
				+ (realm.isEmpty() ? "" : " for \"" + realm + "\"") + ".\n");
		int hash = url.indexOf('#');
		w.formStart(hash < 0 ? url : url.substring(0, hash), true);
		w.hidden(AUTH_REALM, realm);
		w.text(PageWriter.PLAIN, "\nUser name:");
		w.textField(AUTH_USER, 64, "");
		w.text(PageWriter.PLAIN, "Password:");
		w.passwordField(AUTH_PASSWORD, 64, "");
		w.submit("Log in", "", "");
		w.formEnd();
	}

	/** With "Save form data" on, keeps the text values the user submitted to this form URL. */
	static void saveFormData(Request req, String action, Map<String, String> params) {
		Map<String, String> types = req.user.formsShown.get(action);
		if (!req.option(Request.OPT_SAVE_FORM_DATA) || types == null) {
			return;
		}
		synchronized (req.user.formData) {
			Map<String, String> saved = req.user.formData.computeIfAbsent(action, k -> new LinkedHashMap<>());
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (SAVED_TYPES.contains(types.get(p.getKey())) && !p.getValue().isEmpty()) {
					saved.put(p.getKey(), p.getValue());
				}
			}
			if (saved.isEmpty()) {
				req.user.formData.remove(action);
			}
		}
	}

	/** name=value pairs of a query or form body (later values of a name win). */
	static Map<String, String> params(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			if (!pair.isEmpty()) {
				String[] nv = pair.split("=", 2);
				m.put(HtmlRenderer.decode(nv[0]), nv.length > 1 ? HtmlRenderer.decode(nv[1]) : "");
			}
		}
		return m;
	}

	/** Percent-encodes (UTF-8) the characters the client leaves raw in URLs and form bodies: non-ASCII, spaces, quotes. */
	static String encodeRaw(String s) {
		StringBuilder b = new StringBuilder();
		for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
			int c = x & 0xff;
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
				b.append('%').append(String.format("%02X", c));
			} else {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	/**
	 * The HTML of the proxy's own pages, or null for any other URL: the users guide, about and privacy
	 * pages of both versions, and http://support/.
	 */
	static String ownPage(String url) throws IOException, ProxyException {
		URI uri;
		try {
			uri = new URI(url.trim());
		} catch (Exception e) {
			return null;
		}
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
		String path = uri.getPath() == null ? "" : uri.getPath();
		String resource;
		if (host.equals("support")) {
			resource = "support.html";
		} else if (host.equals(HELP_HOST) && path.matches("/app/2\\.3/\\w+\\.html")) {
			resource = "2.3/" + path.substring("/app/2.3/".length());
		} else if (host.equals(HELP_HOST) && path.matches("/MobileApp/3\\.5/\\w+\\.html")) {
			resource = "3.5/" + path.substring("/MobileApp/3.5/".length());
		} else if (host.equals(HELP_HOST)) {
			throw new ProxyException("Unable to load " + url + ": no such page");
		} else {
			return null;
		}
		try (InputStream in = BrowserHandlers.class.getResourceAsStream("pages/" + resource)) {
			if (in == null) {
				throw new ProxyException("Unable to load " + url + ": no such page");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** myinfo://: what the server keeps for this user, and a form to set name, email and phone (POSTed back here). */
	static void myInfo(Request req, Reply reply, String body) throws IOException {
		User u = req.user;
		boolean saved = false;
		if (body != null) {
			Map<String, String> p = params(encodeRaw(body));
			synchronized (u.info) {
				for (String k : new String[] {"name", "email", "phone"}) {
					u.info.put(k, p.getOrDefault(k, "").trim());
				}
			}
			saved = true;
		}
		Map<String, String> info;
		synchronized (u.info) {
			info = new LinkedHashMap<>(u.info);
		}
		PageWriter w = reply.page();
		w.title("My info");
		if (saved) {
			w.text(PageWriter.BOLD, "Your info was saved.\n");
		}
		w.text(PageWriter.PLAIN, "User id: " + u.id + "\n");
		int cookies = u.cookies.domains().size();
		int realms, forms;
		synchronized (u.realms) {
			realms = u.realms.size();
		}
		synchronized (u.formData) {
			forms = u.formData.size();
		}
		w.text(PageWriter.PLAIN, "Cookies kept for " + cookies + " site(s), basic-auth credentials for " + realms
				+ " realm(s), saved form data for " + forms + " form(s).\n");
		w.formStart("myinfo://", true);
		String[][] fields = {{"name", "Name:"}, {"email", "Email:"}, {"phone", "Phone:"}};
		for (String[] f : fields) {
			w.text(PageWriter.PLAIN, "\n" + f[1]);
			w.textField(f[0], 64, info.getOrDefault(f[0], ""));
		}
		w.submit("Save", "", "Save");
		w.formEnd();
	}

	/** The bytes of the image that 17 or 18 names: a mail part (through {@link #mailParts}) or a web URL. */
	static byte[] imageBytes(Request req) throws Exception {
		if (req.readBoolean()) {
			PartReader parts = mailParts;
			if (parts == null) {
				throw new ProxyException("Images in messages can't be read by this proxy yet");
			}
			return parts.read(req);
		}
		return WebClient.bytes(req, encodeRaw(req.readUTF()), req.referer);
	}

	/** 17: the image at its own size (at most 1024 wide) as PNG; false when it can't be had. */
	static void fullSize(Request req, Reply reply) throws Exception {
		byte[] png = null;
		try {
			BufferedImage img = Images.decode(imageBytes(req));
			if (img != null) {
				png = Images.png(img.getWidth() > 1024 ? Images.scale(img, 1024) : img);
			}
		} catch (ProxyException e) {
			png = null;
		}
		reply.out.writeBoolean(png != null);
		if (png != null) {
			reply.out.writeInt(png.length);
			reply.out.write(png);
		}
	}

	/** 18: the text of the image in the chosen language, as a page. */
	static void ocr(Request req, Reply reply) throws Exception {
		byte[] data = imageBytes(req);
		String language = req.readUTF();
		BufferedImage img = Images.decode(data);
		if (img == null) {
			throw new ProxyException("This image can't be read");
		}
		Ocr.Result r = Ocr.read(img, language);
		PageWriter w = reply.page();
		if (r.fallback() != null) {
			w.text(PageWriter.ITALIC, "No " + language + " text data on this server; read as " + r.fallback() + ".\n");
		}
		if (r.text().isEmpty()) {
			w.text(PageWriter.PLAIN, "No text was found in this image.\n");
		} else {
			HtmlRenderer.renderText(r.text(), w);
		}
	}

	/** 23: the bytes of a media URL; false when it can't be had. */
	static void media(Request req, Reply reply) throws Exception {
		byte[] data;
		try {
			data = WebClient.bytes(req, encodeRaw(req.readUTF()), req.referer);
		} catch (ProxyException e) {
			data = null;
		}
		reply.out.writeBoolean(data != null);
		if (data != null) {
			reply.out.writeInt(data.length);
			reply.out.write(data);
		}
	}
}
