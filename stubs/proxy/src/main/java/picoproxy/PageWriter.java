// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes page records (protocol §4) in the layout of the client's version. Pico 2.3 reads record
 * types 1-18 only; Pico 3.5 also 20-22 and adds size bytes to text and links (§4.3). Where 2.3 has
 * no record for something (alert, gauge, title suffix), a plain text run says it instead, so the
 * stream never carries a type the client cannot read.
 */
public final class PageWriter {
	public static final int PLAIN = 0, BOLD = 1, ITALIC = 2, BOLD_ITALIC = 3;

	private final DataOutputStream out;
	private final boolean v35;

	public PageWriter(DataOutputStream out, boolean v35) {
		this.out = out;
		this.v35 = v35;
	}

	public boolean v35() {
		return v35;
	}

	/** A string cut to what one writeUTF can carry (65535 bytes of modified UTF-8). */
	static String fit(String s) {
		if (s == null) {
			return "";
		}
		int bytes = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			bytes += c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
			if (bytes > 65535) {
				return s.substring(0, i);
			}
		}
		return s;
	}

	private void utf(String s) throws IOException {
		out.writeUTF(fit(s));
	}

	/** Record 1, a text run: style 0-3 (plain, bold, italic, bold italic). Long text goes in several records. */
	public void text(int style, String text) throws IOException {
		text(style, 0, text);
	}

	/** Record 1 with a 3.5 size (0 base, 1 smaller, 2 larger; 2.3 has no size). */
	public void text(int style, int size, String text) throws IOException {
		String rest = text == null ? "" : text;
		do {
			String part = fit(rest);
			rest = rest.substring(part.length());
			out.writeByte(1);
			out.writeByte(style);
			if (v35) {
				out.writeByte(size);
			}
			out.writeUTF(part);
		} while (!rest.isEmpty());
	}

	/** Record 2, a mail attachment: data null for none (length -1). */
	public void attachment(String name, String ref, byte[] data, boolean isImage) throws IOException {
		out.writeByte(2);
		utf(name);
		utf(ref);
		if (data == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(data.length);
			out.write(data);
			out.writeBoolean(isImage);
		}
	}

	/** Record 3, a still image (PNG/JPEG bytes); src is the URL the server can fetch again, href the enclosing link or "". */
	public void image(byte[] data, String src, String href, boolean external) throws IOException {
		out.writeByte(3);
		out.writeBoolean(false);
		out.writeBoolean(external);
		out.writeInt(data.length);
		out.write(data);
		utf(src);
		utf(href);
	}

	/** Record 3, an animated image: frames with the time each stays on screen (ms). */
	public void animated(List<byte[]> frames, List<Integer> delays, String src, String href) throws IOException {
		out.writeByte(3);
		out.writeBoolean(true);
		if (v35) {
			out.writeBoolean(false);
		}
		utf(src);
		utf(href);
		out.writeInt(frames.size());
		for (int i = 0; i < frames.size(); i++) {
			out.writeInt(delays.get(i));
			out.writeInt(frames.get(i).length);
			out.write(frames.get(i));
		}
	}

	/** Record 4, a text link with an absolute href. */
	public void link(boolean external, String text, String href, int style) throws IOException {
		link(external, text, href, style, 0);
	}

	public void link(boolean external, String text, String href, int style, int size) throws IOException {
		out.writeByte(4);
		out.writeBoolean(external);
		utf(text);
		utf(href);
		out.writeByte(style);
		if (v35) {
			out.writeByte(size);
		}
	}

	/** Record 5, the page title. */
	public void title(String title) throws IOException {
		out.writeByte(5);
		utf(title);
	}

	/** Record 6, a Yes/No question (mail): Yes sends token+".Y". */
	public void question(String title, String text, String token) throws IOException {
		out.writeByte(6);
		utf(title);
		utf(text);
		utf(token);
	}

	/** Record 7, a contact for the client's address book. */
	public void contact(String name, String email, String phone) throws IOException {
		out.writeByte(7);
		utf(name);
		utf(email);
		utf(phone);
	}

	/** Record 8, the value the client keeps and sends back as its user id. */
	public void setting(String value) throws IOException {
		out.writeByte(8);
		utf(value);
	}

	/** Record 9, a URL the phone opens itself. */
	public void launch(String url) throws IOException {
		out.writeByte(9);
		utf(url);
	}

	/** Record 10, a form start; the client appends "?query" to a GET action, so give it without a query. */
	public void formStart(String action, boolean post) throws IOException {
		out.writeByte(10);
		utf(action);
		out.writeBoolean(post);
	}

	/** Record 11 type 1, a text field (maxSize at least 1 and the value's length). */
	public void textField(String name, int maxSize, String value) throws IOException {
		field(1, name, maxSize, value);
		if (v35) {
			out.writeBoolean(true);
		}
	}

	/** Record 11 type 2, a password field. */
	public void passwordField(String name, int maxSize, String value) throws IOException {
		field(2, name, maxSize, value);
	}

	private void field(int type, String name, int maxSize, String value) throws IOException {
		value = value == null ? "" : value;
		out.writeByte(11);
		out.writeByte(type);
		utf(name);
		out.writeInt(Math.max(Math.max(1, maxSize), value.length()));
		utf(value);
	}

	/**
	 * Record 11 type 3, a text submit button; 3.5 sends name=value of the pressed button and shows the value (the
	 * caption when the value is empty).
	 */
	public void submit(String caption, String name, String value) throws IOException {
		out.writeByte(11);
		out.writeByte(3);
		out.writeBoolean(false);
		utf(caption);
		out.writeInt(0);
		utf("");
		if (v35) {
			utf(name);
			utf(value == null || value.isEmpty() ? caption : value);
		}
	}

	/** Record 11 type 3 with an image; 3.5 adds a URL that the button loads instead of submitting ("" submits). */
	public void imageSubmit(byte[] image, String url) throws IOException {
		out.writeByte(11);
		out.writeByte(3);
		out.writeBoolean(true);
		out.writeInt(image.length);
		out.write(image);
		if (v35) {
			utf(url);
		}
	}

	/** Record 11 type 4, a hidden field. */
	public void hidden(String name, String value) throws IOException {
		out.writeByte(11);
		out.writeByte(4);
		utf(name);
		utf(value);
		utf("");
	}

	/** One option of a choice field: the parameter it submits as, its value, its text. */
	public static final class Option {
		final String param, value, text;
		final boolean selected;

		public Option(String param, String value, String text, boolean selected) {
			this.param = param;
			this.value = value;
			this.text = text;
			this.selected = selected;
		}
	}

	/** Record 11 type 5 (one choice) or 7 (several): selects, radio and checkbox groups. */
	public void choice(boolean multiple, List<Option> options) throws IOException {
		out.writeByte(11);
		out.writeByte(multiple ? 7 : 5);
		out.writeInt(options.size());
		for (Option o : options) {
			utf(o.param);
			utf(o.value);
			utf(o.text);
			out.writeBoolean(o.selected);
		}
		utf("");
	}

	/** Record 12, the end of the open form. */
	public void formEnd() throws IOException {
		out.writeByte(12);
	}

	/** Record 13, a phone number; telUrl is "tel:...". */
	public void phone(String text, String telUrl) throws IOException {
		out.writeByte(13);
		utf(text);
		utf(telUrl);
	}

	/** Record 14, media the phone plays from this URL directly (the player opens at once). */
	public void media(String url) throws IOException {
		out.writeByte(14);
		utf(url);
	}

	/** Record 15, an anchor name for the next item that has an action. */
	public void anchor(String name) throws IOException {
		out.writeByte(15);
		utf(name);
	}

	/** Record 17, the anchor to scroll to ("#name", "#top", "#bottom"). */
	public void scrollTo(String fragment) throws IOException {
		out.writeByte(17);
		utf(fragment.startsWith("#") ? fragment : "#" + fragment);
	}

	/** One link of a "(N) links" group. */
	public static final class Link {
		final boolean external;
		final String text, url;

		public Link(boolean external, String text, String url) {
			this.external = external;
			this.text = text;
			this.url = url;
		}
	}

	/** Record 18, consecutive links as one "(N) links" button. */
	public void linkGroup(List<Link> links) throws IOException {
		out.writeByte(18);
		out.writeInt(links.size());
		for (Link l : links) {
			out.writeBoolean(l.external);
			utf(l.text);
			utf(l.url);
			out.writeByte(0);
			if (v35) {
				out.writeByte(0);
			}
		}
	}

	/** 3.5 record 20, an alert (kind 0: titled "Alert"); 2.3 gets a bold text run. */
	public void alert(int kind, String message, String title) throws IOException {
		if (!v35) {
			text(BOLD, "\n" + (kind != 0 && title != null ? title + ": " : "") + message + "\n");
			return;
		}
		out.writeByte(20);
		out.writeInt(kind);
		utf(message);
		if (kind != 0) {
			utf(title);
		}
	}

	/** 3.5 record 21, text added to the title; 2.3 has none and gets nothing. */
	public void titleSuffix(String suffix) throws IOException {
		if (v35) {
			out.writeByte(21);
			utf(suffix);
		}
	}

	/** 3.5 record 22, a gauge; 2.3 gets the numbers as text. */
	public void gauge(String label, int max, int value) throws IOException {
		if (!v35) {
			text(PLAIN, "\n" + label + " " + value + "/" + max + "\n");
			return;
		}
		out.writeByte(22);
		utf(label);
		out.writeInt(max);
		out.writeInt(value);
	}
}
