// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Turns an HTML document into page records (protocol §4.4): text runs with bold/italic, links,
 * images re-encoded as PNG at the requested quality, the title, forms and their fields, anchors,
 * and "(N) links" groups when the user's link-set setting asks for them.
 */
public final class HtmlRenderer {
	/** How many images one page fetches at most. */
	static final int MAX_IMAGES = 40;
	private static final Set<String> BLOCKS = Set.of("p", "div", "br", "li", "ul", "ol", "dl", "dt", "dd", "table",
			"tr", "blockquote", "pre", "hr", "h1", "h2", "h3", "h4", "h5", "h6", "section", "article", "header",
			"footer", "nav", "main", "aside", "address", "center", "fieldset", "legend", "caption", "figure",
			"figcaption", "form", "body", "option", "details", "summary");
	private static final Set<String> SKIP = Set.of("head", "script", "style", "noscript", "template", "svg",
			"object", "embed", "iframe", "frame", "frameset", "map", "area", "datalist", "canvas");
	private static final String SEPARATORS = "[\\s|\u00b7\u2022,;:/()\\[\\]-]*";

	/** A piece of the page before link runs are grouped. */
	private interface Tok {
		void write(PageWriter w) throws IOException;
	}

	private record Text(int style, String text) implements Tok {
		public void write(PageWriter w) throws IOException {
			w.text(style, text);
		}
	}

	private record Link(String text, String href, int style) implements Tok {
		public void write(PageWriter w) throws IOException {
			w.link(false, text, href, style);
		}
	}

	private final Request req;
	private final User user;
	private final List<Tok> toks = new ArrayList<>();
	private final StringBuilder run = new StringBuilder();
	private int runStyle;
	private int style;
	private boolean space = true;
	private int images;
	private String pageUrl;
	/** The open form's action and the fields it shows; null outside a form. */
	private Map<String, String> formFields;
	private Map<String, String> savedValues;
	private Set<String> groupsDone;
	/** Text after a checkbox or radio that became its option's text, so not shown again. */
	private final Set<Node> labels = new HashSet<>();

	public HtmlRenderer(Request req) {
		this.req = req;
		this.user = req.user;
	}

	/** An image a page carries itself (a mail body's cid: image): its bytes and the ref its record names. */
	public record LocalImage(byte[] data, String ref) {
	}

	/** Finds the page's own images by their src attribute (null: fetch it from the web). */
	private java.util.function.Function<String, LocalImage> localImages;

	/** For mail bodies: images that this finds by src are taken from it, not fetched. */
	public HtmlRenderer localImages(java.util.function.Function<String, LocalImage> find) {
		localImages = find;
		return this;
	}

	/** Writes the document as records; pageUrl is the address shown (its #fragment is scrolled to). */
	public void render(Document doc, String pageUrl, PageWriter w) throws IOException {
		this.pageUrl = pageUrl;
		String title = doc.title().trim();
		if (!title.isEmpty()) {
			w.title(title);
		}
		int hash = pageUrl.indexOf('#');
		if (hash >= 0 && hash + 1 < pageUrl.length()) {
			w.scrollTo(pageUrl.substring(hash));
		}
		walk(doc.body() == null ? doc : doc.body());
		flush();
		List<Tok> out = req.option(Request.OPT_LINK_SETS) ? group(toks, Math.max(1, req.minLinks)) : toks;
		for (Tok t : out) {
			t.write(w);
		}
	}

	/** Plain text as text runs, one line each. */
	public static void renderText(String text, PageWriter w) throws IOException {
		for (String line : text.replace("\r", "").split("\n")) {
			w.text(PageWriter.PLAIN, line + "\n");
		}
	}

	private void walk(Node node) {
		for (Node child : node.childNodes()) {
			if (child instanceof TextNode t) {
				if (!labels.contains(t)) {
					text(t.getWholeText(), inPre(t));
				}
			} else if (child instanceof Element e) {
				element(e);
			}
		}
	}

	private static boolean inPre(Node n) {
		for (Node p = n.parent(); p != null; p = p.parent()) {
			if (p instanceof Element e && (e.normalName().equals("pre") || e.normalName().equals("textarea"))) {
				return true;
			}
		}
		return false;
	}

	private void element(Element e) {
		String tag = e.normalName();
		if (SKIP.contains(tag) || e.hasAttr("hidden")) {
			return;
		}
		String id = e.id().isEmpty() && tag.equals("a") ? e.attr("name") : e.id();
		if (!id.isEmpty()) {
			flush();
			String anchor = id;
			toks.add(w -> w.anchor(anchor));
		}
		boolean block = BLOCKS.contains(tag);
		if (block) {
			lineBreak();
		}
		int saved = style;
		switch (tag) {
			case "b", "strong", "th" -> style |= PageWriter.BOLD;
			case "i", "em", "cite", "var", "dfn" -> style |= PageWriter.ITALIC;
			case "h1", "h2", "h3", "h4", "h5", "h6" -> style |= PageWriter.BOLD;
			case "li" -> text("- ", false);
			case "td" -> text(" ", false);
			default -> {
			}
		}
		switch (tag) {
			case "a" -> link(e);
			case "audio", "video" -> media(e);
			case "img" -> image(e, "");
			case "form" -> form(e);
			case "input" -> input(e);
			case "textarea" -> textarea(e);
			case "select" -> select(e);
			case "button" -> button(e);
			default -> walk(e);
		}
		style = saved;
		if (block) {
			lineBreak();
		}
	}

	private void text(String s, boolean pre) {
		if (pre) {
			String[] lines = s.replace("\r", "").split("\n", -1);
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) {
					lineBreak();
				}
				append(lines[i]);
			}
			return;
		}
		String collapsed = s.replaceAll("[\\s\u00a0]+", " ");
		if (space && collapsed.startsWith(" ")) {
			collapsed = collapsed.substring(1);
		}
		if (!collapsed.isEmpty()) {
			append(collapsed);
			space = collapsed.endsWith(" ");
		}
	}

	private void append(String s) {
		if (s.isEmpty()) {
			return;
		}
		if (run.length() > 0 && runStyle != style) {
			flush();
		}
		runStyle = style;
		run.append(s);
	}

	private void flush() {
		if (run.length() > 0) {
			toks.add(new Text(runStyle, run.toString()));
			run.setLength(0);
		}
	}

	/** Ends the line: the last text gets a trailing "\n", or a lone "\n" run says it. */
	private void lineBreak() {
		space = true;
		if (run.length() > 0) {
			while (run.length() > 0 && run.charAt(run.length() - 1) == ' ') {
				run.setLength(run.length() - 1);
			}
			run.append('\n');
			flush();
			return;
		}
		if (toks.isEmpty() || toks.get(toks.size() - 1) instanceof Text t && t.text().endsWith("\n")) {
			return;
		}
		toks.add(new Text(PageWriter.PLAIN, "\n"));
	}

	private void link(Element a) {
		String href = a.absUrl("href");
		if (href.isEmpty() && a.hasAttr("href") && a.attr("href").startsWith("myinfo:")) {
			href = a.attr("href");
		}
		if (href.isEmpty() || href.startsWith("javascript:")) {
			walk(a);
			return;
		}
		if (href.regionMatches(true, 0, "mailto:", 0, 7)) {
			// the phone takes all that follows "mailto:" as the address: it gets the address alone, unescaped
			int query = href.indexOf('?');
			href = "mailto:" + decode(href.substring(7, query < 0 ? href.length() : query).replace("+", "%2B"));
		}
		flush();
		String text = a.text().trim();
		boolean shown = false;
		for (Element img : a.select("img")) {
			shown |= image(img, href);
		}
		if (text.isEmpty() && !shown) {
			Element img = a.selectFirst("img[alt]");
			text = img != null && !img.attr("alt").isBlank() ? img.attr("alt").trim() : a.attr("title").trim();
		}
		if (text.isEmpty() && shown) {
			return;
		}
		int s = style | (a.selectFirst("b, strong") != null ? PageWriter.BOLD : 0) | (a.selectFirst("i, em") != null ? PageWriter.ITALIC : 0);
		if (href.regionMatches(true, 0, "tel:", 0, 4)) {
			String t = text.isEmpty() ? href.substring(4) : text, h = href;
			toks.add(w -> w.phone(t, h));
		} else {
			toks.add(new Link(text, href, s));
		}
		space = false;
	}

	/**
	 * An audio or video element as a link to its media (its src, or its first source's): following it gives the
	 * page that opens the phone's media player (record 14). Its fallback content is not shown.
	 */
	private void media(Element e) {
		String src = e.absUrl("src");
		for (Element source : e.select("source[src]")) {
			if (!src.isEmpty()) {
				break;
			}
			src = source.absUrl("src");
		}
		if (src.isEmpty()) {
			return;
		}
		String name = e.attr("title").trim();
		if (name.isEmpty()) {
			String path = src.replaceAll("[?#].*", "");
			name = path.substring(path.lastIndexOf('/') + 1);
			name = name.isEmpty() ? src : name;
		}
		flush();
		toks.add(new Link((e.normalName().equals("audio") ? "Audio: " : "Video: ") + name, src, style));
		space = false;
	}

	/** Adds the image (fetched, scaled by quality, as PNG); false when it isn't shown. */
	private boolean image(Element img, String href) {
		LocalImage local = localImages == null || !req.images ? null : localImages.apply(img.attr("src"));
		String src = local != null ? local.ref() : img.absUrl("src");
		if (!req.images || src.isEmpty() || images >= MAX_IMAGES) {
			return false;
		}
		try {
			byte[] data = local != null ? local.data() : WebClient.bytes(req, src, pageUrl);
			images++;
			if (req.option(Request.OPT_ANIMATED_GIFS)) {
				Images.Animation a = Images.frames(data);
				if (a != null) {
					int width = Images.pageWidth(a.frames.get(0).getWidth(), req.quality, false);
					List<byte[]> frames = new ArrayList<>();
					for (BufferedImage f : a.frames) {
						frames.add(Images.png(Images.scale(f, width)));
					}
					flush();
					toks.add(w -> w.animated(frames, a.delays, src, href));
					return true;
				}
			}
			BufferedImage image = Images.decode(data);
			if (image == null) {
				return false;
			}
			byte[] png = Images.png(Images.scale(image, Images.pageWidth(image.getWidth(), req.quality, false)));
			flush();
			toks.add(w -> w.image(png, src, href, false));
			space = false;
			return true;
		} catch (ProxyException | IOException | RuntimeException e) {
			return false;
		}
	}

	private void form(Element form) {
		if (formFields != null) {
			walk(form); // a form inside a form: its fields belong to the outer one
			return;
		}
		flush();
		String action = form.hasAttr("action") && !form.attr("action").isBlank() ? form.absUrl("action") : pageUrl;
		if (form.attr("action").startsWith("myinfo:")) {
			action = form.attr("action");
		}
		int hash = action.indexOf('#');
		if (hash >= 0) {
			action = action.substring(0, hash);
		}
		boolean post = "post".equalsIgnoreCase(form.attr("method"));
		String query = null;
		int q = action.indexOf('?');
		if (q >= 0 && !post) {
			query = action.substring(q + 1);
			action = action.substring(0, q);
		}
		String act = action;
		toks.add(w -> w.formStart(act, post));
		if (query != null) {
			for (String pair : query.split("&")) {
				if (!pair.isEmpty()) {
					String[] nv = pair.split("=", 2);
					String n = decode(nv[0]), v = nv.length > 1 ? decode(nv[1]) : "";
					toks.add(w -> w.hidden(n, v));
				}
			}
		}
		formFields = new LinkedHashMap<>();
		groupsDone = new HashSet<>();
		synchronized (user.formData) {
			Map<String, String> saved = user.formData.get(action);
			savedValues = saved == null ? Map.of() : new LinkedHashMap<>(saved);
		}
		walk(form);
		flush();
		toks.add(PageWriter::formEnd);
		user.formsShown.put(action, formFields);
		formFields = null;
		space = true;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private void field(Tok t) {
		flush();
		toks.add(t);
		space = true;
	}

	private String initial(String name, String value) {
		if (value.isEmpty() && req.option(Request.OPT_SAVE_FORM_DATA) && savedValues != null && savedValues.containsKey(name)) {
			return savedValues.get(name);
		}
		return value;
	}

	private void input(Element in) {
		String type = in.attr("type").toLowerCase();
		String name = in.attr("name");
		String value = in.attr("value");
		int max = parse(in.attr("maxlength"), 0);
		if (formFields != null && !name.isEmpty()) {
			formFields.putIfAbsent(name, type.isEmpty() ? "text" : type);
		}
		switch (type) {
			case "hidden" -> field(w -> w.hidden(name, value));
			case "password" -> field(w -> w.passwordField(name, max > 0 ? max : 64, value));
			case "submit", "button" -> {
				if (type.equals("submit") || in.hasAttr("value")) {
					String caption = value.isEmpty() ? "Submit" : value;
					field(w -> w.submit(caption, name, value));
				}
			}
			case "image" -> {
				String src = in.absUrl("src");
				byte[] png = null;
				if (req.images && !src.isEmpty()) {
					try {
						BufferedImage img = Images.decode(WebClient.bytes(req, src, pageUrl));
						if (img != null) {
							png = Images.png(Images.scale(img, Images.pageWidth(img.getWidth(), req.quality, false)));
						}
					} catch (ProxyException | IOException e) {
						png = null;
					}
				}
				byte[] image = png;
				String caption = in.attr("alt").isBlank() ? "Submit" : in.attr("alt");
				field(image != null ? w -> w.imageSubmit(image, "") : w -> w.submit(caption, name, value));
			}
			case "checkbox", "radio" -> group(in, type, name);
			case "reset", "file" -> {
			}
			default -> {
				String v = initial(name, value);
				field(w -> w.textField(name, max > 0 ? max : Math.max(256, v.length()), v));
			}
		}
	}

	/** All checkboxes (or radios) of one name in this form as one choice field, at the first of them. */
	private void group(Element first, String type, String name) {
		if (name.isEmpty() || groupsDone == null || !groupsDone.add(type + ":" + name)) {
			return;
		}
		Element form = first.closest("form");
		List<PageWriter.Option> options = new ArrayList<>();
		for (Element box : (form == null ? first.ownerDocument() : form).select("input[type=" + type + "]")) {
			if (name.equals(box.attr("name"))) {
				String value = box.hasAttr("value") ? box.attr("value") : "on";
				options.add(new PageWriter.Option(name, value, label(box, value), box.hasAttr("checked")));
			}
		}
		field(w -> w.choice(type.equals("checkbox"), options));
	}

	/** The text that names a checkbox or radio: its label, or the text right after it. */
	private String label(Element box, String fallback) {
		if (!box.id().isEmpty()) {
			Element l = box.ownerDocument().selectFirst("label[for=" + box.id() + "]");
			if (l != null && !l.text().isBlank()) {
				return l.text().trim();
			}
		}
		Element parent = box.closest("label");
		if (parent != null && !parent.text().isBlank()) {
			return parent.text().trim();
		}
		Node next = box.nextSibling();
		if (next instanceof TextNode t && !t.text().isBlank()) {
			labels.add(t);
			return t.text().trim();
		}
		return fallback;
	}

	private void textarea(Element t) {
		String name = t.attr("name");
		if (formFields != null && !name.isEmpty()) {
			formFields.putIfAbsent(name, "textarea");
		}
		String v = initial(name, t.wholeText());
		int max = parse(t.attr("maxlength"), 0);
		field(w -> w.textField(name, max > 0 ? max : Math.max(2000, v.length()), v));
	}

	private void select(Element s) {
		String name = s.attr("name");
		boolean multiple = s.hasAttr("multiple");
		List<PageWriter.Option> options = new ArrayList<>();
		boolean any = !s.select("option[selected]").isEmpty();
		for (Element o : s.select("option")) {
			String value = o.hasAttr("value") ? o.attr("value") : o.text();
			boolean sel = o.hasAttr("selected") || !any && !multiple && options.isEmpty();
			options.add(new PageWriter.Option(name, value, o.text().isBlank() ? value : o.text().trim(), sel));
		}
		if (formFields != null && !name.isEmpty()) {
			formFields.putIfAbsent(name, "select");
		}
		if (!options.isEmpty()) {
			field(w -> w.choice(multiple, options));
		}
	}

	private void button(Element b) {
		String type = b.attr("type").toLowerCase();
		if (type.isEmpty() || type.equals("submit")) {
			String caption = b.text().isBlank() ? "Submit" : b.text().trim();
			String name = b.attr("name"), value = b.attr("value");
			field(w -> w.submit(caption, name, value.isEmpty() ? caption : value));
		}
	}

	private static int parse(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Runs of at least min links with only spaces, breaks and separator marks between them become one
	 * "(N) links" group.
	 */
	static List<Tok> group(List<Tok> in, int min) {
		List<Tok> out = new ArrayList<>();
		int i = 0;
		while (i < in.size()) {
			if (!(in.get(i) instanceof Link)) {
				out.add(in.get(i++));
				continue;
			}
			List<Link> links = new ArrayList<>();
			int end = i; // index after the last link of the run
			int j = i;
			while (j < in.size()) {
				Tok t = in.get(j);
				if (t instanceof Link l) {
					links.add(l);
					end = ++j;
				} else if (t instanceof Text x && x.text().matches(SEPARATORS)) {
					j++;
				} else {
					break;
				}
			}
			if (links.size() >= min) {
				List<PageWriter.Link> group = new ArrayList<>();
				for (Link l : links) {
					group.add(new PageWriter.Link(false, l.text(), l.href()));
				}
				out.add(new Text(PageWriter.PLAIN, "\n"));
				out.add(w -> w.linkGroup(group));
				out.add(new Text(PageWriter.PLAIN, "\n"));
			} else {
				out.addAll(in.subList(i, end));
			}
			i = end;
		}
		return out;
	}
}
