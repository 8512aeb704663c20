// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The mail opcodes, done with Jakarta Mail against the server, port, protocol and user that each
 * request carries (protocol §2 and §3): 1 suggested server settings, 3 message and folder lists, 4
 * a message or one of its parts as a page, 6 details, 7 delete, 8 search, 9 send, 11/12 mark read
 * and unread, 22 the bytes of a part; and the mail images that 17 and 18 ask for. Mail errors go
 * back the way the client reads them: an error record at the end of a list, the failure flag of a
 * send, false for a part; elsewhere the server's message in an Alert.
 */
public final class MailHandlers {
	/** A part larger than this (bytes) is shown only after the user agrees (page record 6). */
	static final int LARGE_PART = 100 * 1024;
	/** At most this many search matches per account. */
	static final int MAX_MATCHES = 100;
	/**
	 * The ports tried for each of the six protocols, in the order of the opcode-1 answer (POP,
	 * POP(Secure), IMAP, IMAP(Secure), SMTP, SMTP(Secure)): the standard ones, and for a server on
	 * this machine first the same plus 3000, where test servers listen.
	 */
	static final int[][] PORTS = {{110}, {995}, {143}, {993}, {587, 25}, {465}};
	/** The conventional host names tried for each protocol, before the domain itself. */
	static final String[][] HOSTS = {{"pop", "pop3", "mail"}, {"pop", "pop3", "mail"}, {"imap", "mail"}, {"imap", "mail"},
			{"smtp", "mail"}, {"smtp", "mail"}};

	private MailHandlers() {
	}

	public static void install(Dispatcher d) {
		d.register(1, MailHandlers::suggest);
		d.register(3, MailHandlers::list);
		d.register(4, MailHandlers::show);
		d.register(6, MailHandlers::details);
		d.register(7, (req, reply) -> update(req, reply, 7));
		d.register(8, MailHandlers::search);
		d.register(9, MailHandlers::send);
		d.register(11, (req, reply) -> update(req, reply, 11));
		d.register(12, (req, reply) -> update(req, reply, 12));
		d.register(22, MailHandlers::partBytes);
		BrowserHandlers.mailParts = MailHandlers::imagePart;
	}

	// ---- 1: suggested server settings -------------------------------------------------------

	/**
	 * 1: the servers of an address's domain, worked out from the domain: for each protocol the
	 * conventional host names (pop., imap., smtp., mail., the domain itself) on the standard port,
	 * the first that accepts a connection (SSL ones: and an SSL handshake); for a domain on this
	 * machine (localhost), 127.0.0.1 on the standard ports plus 3000 (where test servers listen),
	 * then on the standard ports. Status 0 when nothing answers.
	 */
	static void suggest(Request req, Reply reply) throws Exception {
		String email = req.readUTF().trim();
		String domain = email.substring(email.lastIndexOf('@') + 1).trim().toLowerCase(Locale.ROOT);
		if (domain.startsWith("[") && domain.endsWith("]")) {
			domain = domain.substring(1, domain.length() - 1);
		}
		boolean local = domain.equals("localhost") || domain.endsWith(".localhost") || MailAccount.loopback(domain);
		List<CompletableFuture<String[]>> found = new ArrayList<>();
		for (int i = 0; i < PORTS.length; i++) {
			List<String[]> candidates = new ArrayList<>();
			if (local) {
				for (int port : PORTS[i]) {
					candidates.add(new String[] {"127.0.0.1", String.valueOf(port + 3000)});
				}
				for (int port : PORTS[i]) {
					candidates.add(new String[] {"127.0.0.1", String.valueOf(port)});
				}
			} else if (!domain.isEmpty() && domain.indexOf('.') > 0) {
				for (int port : PORTS[i]) {
					for (String prefix : HOSTS[i]) {
						candidates.add(new String[] {prefix + "." + domain, String.valueOf(port)});
					}
					candidates.add(new String[] {domain, String.valueOf(port)});
				}
			}
			boolean secure = i % 2 == 1;
			found.add(CompletableFuture.supplyAsync(() -> firstAnswering(candidates, secure)));
		}
		String[][] hosts = new String[PORTS.length][];
		boolean any = false;
		for (int i = 0; i < PORTS.length; i++) {
			hosts[i] = found.get(i).join();
			any |= hosts[i] != null;
		}
		DataOutputStream out = reply.out;
		out.writeInt(any ? 1 : 0);
		if (!any) {
			return;
		}
		for (String[] h : hosts) {
			out.writeUTF(h == null ? "" : h[0]);
			out.writeInt(h == null ? 0 : Integer.parseInt(h[1]));
		}
		out.writeUTF(local ? "The mail server on this machine answered on these ports."
				: "These servers answered for " + domain + "; check them under Advanced if mail does not arrive.");
	}

	/**
	 * The first host and port that accept a connection within a few seconds (for the secure
	 * protocols: and complete an SSL handshake, with any certificate on this machine); null if none does.
	 */
	static String[] firstAnswering(List<String[]> candidates, boolean secure) {
		for (String[] c : candidates) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(c[0], Integer.parseInt(c[1])), 3000);
				if (secure) {
					s.setSoTimeout(3000);
					SSLSocketFactory f = MailAccount.loopback(c[0]) ? trustAll() : (SSLSocketFactory) SSLSocketFactory.getDefault();
					try (SSLSocket ssl = (SSLSocket) f.createSocket(s, c[0], Integer.parseInt(c[1]), false)) {
						ssl.startHandshake();
					}
				}
				return c;
			} catch (IOException | RuntimeException | GeneralSecurityException e) {
				// not this one
			}
		}
		return null;
	}

	/** SSL that takes any certificate: only for servers on this machine (test servers make their own). */
	static SSLSocketFactory trustAll() throws GeneralSecurityException {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		return ctx.getSocketFactory();
	}

	// ---- 3: message and folder lists --------------------------------------------------------

	/** 3: per account, a page of messages (newest first) and, for a first page of IMAP, the sub-folders. */
	static void list(Request req, Reply reply) throws Exception {
		int n = req.readInt();
		ProxyException error = null;
		int errorAccount = 0;
		for (int i = 0; i < n; i++) {
			MailAccount a = MailAccount.read(req);
			int start = req.readInt();
			String folder = req.readUTF();
			ByteArrayOutputStream entries = new ByteArrayOutputStream();
			try {
				listAccount(req, a, start, folder, new DataOutputStream(entries));
			} catch (ProxyException e) {
				if (error == null) {
					error = e;
					errorAccount = a.index;
				}
			} catch (MessagingException e) {
				if (error == null) {
					error = MailAccount.failure(e, a.host, a.port);
					errorAccount = a.index;
				}
			}
			entries.writeTo(reply.out);
		}
		if (error != null) {
			// the error record must be the last: the client stops reading at it
			reply.out.writeInt(-1);
			reply.out.writeInt(errorAccount);
			reply.out.writeUTF(PageWriter.fit(error.getMessage()));
		}
	}

	static void listAccount(Request req, MailAccount a, int start, String requested, DataOutputStream out)
			throws ProxyException, MessagingException, IOException {
		try (MailAccount.Mailbox box = a.new Mailbox(requested, Folder.READ_ONLY)) {
			String folder = box.folder.getFullName();
			if (start < 0 && a.imap()) {
				for (Folder sub : subFolders(box, a, requested)) {
					int unread = 0;
					try {
						unread = (sub.getType() & Folder.HOLDS_MESSAGES) != 0 ? Math.max(0, sub.getUnreadMessageCount()) : 0;
					} catch (MessagingException e) {
						// a folder that can't be looked into is still listed
					}
					out.writeInt(a.index);
					out.writeInt(-1);
					out.writeUTF(PageWriter.fit(sub.getName()));
					out.writeInt(unread);
					out.writeBoolean(unread > 0);
					out.writeUTF(PageWriter.fit(folder));
					out.writeUTF(PageWriter.fit(sub.getFullName()));
				}
			}
			// the messages at or below start (by UID for IMAP, by number for POP3), oldest first
			Message[] all;
			if (start < 0) {
				all = box.folder.getMessages();
			} else if (box.folder instanceof UIDFolder u) {
				all = start < 1 ? new Message[0] : u.getMessagesByUID(1, start);
			} else {
				int top = Math.min(start, box.folder.getMessageCount());
				all = top < 1 ? new Message[0] : box.folder.getMessages(1, top);
			}
			FetchProfile fp = new FetchProfile();
			fp.add(FetchProfile.Item.ENVELOPE);
			fp.add(FetchProfile.Item.FLAGS);
			if (box.folder instanceof UIDFolder) {
				fp.add(UIDFolder.FetchProfileItem.UID);
			}
			if (a.spamFilter) {
				fp.add("X-Spam-Flag");
				fp.add("X-Spam-Status");
			}
			int shown = 0;
			int limit = a.pageSize > 0 ? a.pageSize : 10;
			// newest first, fetching the headers of a page (and some for what the spam filter drops) at a time
			for (int end = all.length; end > 0 && shown < limit;) {
				int from = Math.max(0, end - Math.max(limit, 20));
				Message[] chunk = Arrays.copyOfRange(all, from, end);
				box.folder.fetch(chunk, fp);
				for (int i = chunk.length - 1; i >= 0 && shown < limit; i--) {
					Message m = chunk[i];
					int no = box.number(m);
					if (start >= 0 && no > start || a.spamFilter && spam(m)) {
						continue;
					}
					entry(out, a, box, m, no, folder);
					shown++;
				}
				end = from;
			}
		}
	}

	/** The folders listed above the messages of a folder: its sub-folders (for the start, the top ones but INBOX). */
	static List<Folder> subFolders(MailAccount.Mailbox box, MailAccount a, String requested) throws MessagingException {
		List<Folder> parents = new ArrayList<>();
		if (requested.isEmpty() && a.startFolder.isEmpty()) {
			parents.add(box.store.getDefaultFolder());
		}
		parents.add(box.folder);
		List<Folder> subs = new ArrayList<>();
		Set<String> seen = ConcurrentHashMap.newKeySet();
		seen.add(box.folder.getFullName());
		for (Folder p : parents) {
			if ((p.getType() & Folder.HOLDS_FOLDERS) == 0) {
				continue;
			}
			for (Folder f : a.subscribedOnly ? p.listSubscribed("%") : p.list("%")) {
				if (seen.add(f.getFullName()) && !f.getFullName().equalsIgnoreCase("INBOX")) {
					subs.add(f);
				}
			}
		}
		return subs;
	}

	/** One message entry of a list (§2.3). */
	static void entry(DataOutputStream out, MailAccount a, MailAccount.Mailbox box, Message m, int no, String folder)
			throws MessagingException, IOException {
		out.writeInt(a.index);
		out.writeInt(no);
		out.writeUTF(PageWriter.fit(subject(m)));
		out.writeBoolean(!read(a, box, m));
		out.writeUTF(PageWriter.fit(folder));
		InternetAddress from = first(m.getFrom());
		out.writeUTF(PageWriter.fit(from == null || from.getPersonal() == null ? "" : from.getPersonal()));
		out.writeUTF(PageWriter.fit(from == null ? "" : from.getAddress()));
		List<InternetAddress> others = new ArrayList<>();
		for (Message.RecipientType t : new Message.RecipientType[] {Message.RecipientType.TO, Message.RecipientType.CC}) {
			Address[] list = m.getRecipients(t);
			for (int i = 0; list != null && i < list.length; i++) {
				if (list[i] instanceof InternetAddress ia && !ia.getAddress().equalsIgnoreCase(a.email)) {
					others.add(ia);
				}
			}
		}
		out.writeInt(others.size());
		for (InternetAddress ia : others) {
			out.writeUTF(PageWriter.fit(ia.getPersonal() == null ? "" : ia.getPersonal()));
			out.writeUTF(PageWriter.fit(ia.getAddress()));
		}
		out.writeUTF(date(m));
		out.writeUTF(PageWriter.fit(preview(m, a.previewChars)));
	}

	static String subject(Message m) throws MessagingException {
		String s = m.getSubject();
		return s == null || s.isBlank() ? "(no subject)" : s.trim();
	}

	static String date(Message m) throws MessagingException {
		Date d = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
		return d == null ? "" : new SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH).format(d);
	}

	static InternetAddress first(Address[] list) {
		return list != null && list.length > 0 && list[0] instanceof InternetAddress ia ? ia : null;
	}

	static String show(Address[] list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; list != null && i < list.length; i++) {
			b.append(i == 0 ? "" : ", ").append(list[i] instanceof InternetAddress ia ? ia.toUnicodeString() : list[i].toString());
		}
		return b.toString();
	}

	/** Whether a spam filter on the way marked the message. */
	static boolean spam(Message m) throws MessagingException {
		String[] flag = m.getHeader("X-Spam-Flag");
		String[] status = m.getHeader("X-Spam-Status");
		String subject = m.getSubject() == null ? "" : m.getSubject().trim().toUpperCase(Locale.ROOT);
		return flag != null && flag[0].trim().toUpperCase(Locale.ROOT).startsWith("YES")
				|| status != null && status[0].trim().toUpperCase(Locale.ROOT).startsWith("YES")
				|| subject.startsWith("[SPAM]") || subject.startsWith("***SPAM***");
	}

	/** Whether the user has read the message: the IMAP \Seen flag, or the proxy's mark for POP3. */
	static boolean read(MailAccount a, MailAccount.Mailbox box, Message m) throws MessagingException {
		if (a.imap()) {
			return m.isSet(Flags.Flag.SEEN);
		}
		return MARKS.contains(a.key() + "\n" + box.uid(m));
	}

	/**
	 * Read marks of POP3 messages, which the server does not keep: account key + "\n" + UID. Kept
	 * per mailbox, as IMAP servers keep \Seen: every client of the account sees the same marks.
	 */
	private static final Set<String> MARKS = ConcurrentHashMap.newKeySet();

	static void markRead(MailAccount a, MailAccount.Mailbox box, Message m, boolean read) throws MessagingException {
		if (a.imap()) {
			m.setFlag(Flags.Flag.SEEN, read);
		} else if (read) {
			MARKS.add(a.key() + "\n" + box.uid(m));
		} else {
			MARKS.remove(a.key() + "\n" + box.uid(m));
		}
	}

	/** The first characters of the message's text, on one line. */
	static String preview(Message m, int chars) {
		if (chars <= 0) {
			return "";
		}
		try {
			MessageParts parts = new MessageParts(m);
			String text = parts.text();
			if (text == null) {
				return "";
			}
			text = text.replaceAll("[\\s\u00a0]+", " ").trim();
			return text.length() > chars ? text.substring(0, chars) : text;
		} catch (Exception e) {
			return "";
		}
	}

	// ---- 4: a message or a part as a page ----------------------------------------------------

	/** 4: MSGREF and a part ref: "" the message, "n.m" a part, "n.m.Y" a part the user agreed to load. */
	static void show(Request req, Reply reply) throws Exception {
		MailAccount a = MailAccount.read(req);
		String folder = req.readUTF();
		int no = req.readInt();
		String ref = req.readUTF();
		boolean zoom = req.zoom;
		if (ref.startsWith("fullsize:")) {
			ref = ref.substring("fullsize:".length());
			zoom = true;
		}
		boolean agreed = ref.endsWith(".Y");
		if (agreed) {
			ref = ref.substring(0, ref.length() - 2);
		}
		try (MailAccount.Mailbox box = a.new Mailbox(folder, Folder.READ_WRITE)) {
			Message m = box.message(no);
			MessageParts parts = new MessageParts(m);
			PageWriter w = reply.page();
			if (ref.isEmpty()) {
				messagePage(req, w, m, parts, "");
				markRead(a, box, m, true);
				return;
			}
			Part part = MessageParts.find(m, ref);
			if (part == null) {
				throw new ProxyException("This message has no part " + ref);
			}
			partPage(req, w, m, part, ref, zoom, agreed);
		} catch (MessagingException e) {
			throw MailAccount.failure(e, a.host, a.port);
		}
	}

	/** The headers, the text and the attachments of a message (or of a message attached to one, under prefix). */
	static void messagePage(Request req, PageWriter w, Message m, MessageParts parts, String prefix)
			throws MessagingException, IOException {
		if (prefix.isEmpty()) {
			w.title(subject(m));
		} else {
			w.text(PageWriter.BOLD, "\nSubject: " + subject(m) + "\n");
		}
		w.text(PageWriter.PLAIN, "From: " + show(m.getFrom()) + "\n");
		if (m.getRecipients(Message.RecipientType.TO) != null) {
			w.text(PageWriter.PLAIN, "To: " + show(m.getRecipients(Message.RecipientType.TO)) + "\n");
		}
		if (m.getRecipients(Message.RecipientType.CC) != null) {
			w.text(PageWriter.PLAIN, "Cc: " + show(m.getRecipients(Message.RecipientType.CC)) + "\n");
		}
		if (!date(m).isEmpty()) {
			w.text(PageWriter.PLAIN, "Date: " + date(m) + "\n");
		}
		w.text(PageWriter.PLAIN, "\n");
		Set<String> used = ConcurrentHashMap.newKeySet();
		if (parts.body != null) {
			bodyPage(req, w, parts, parts.body, used);
		}
		for (Map.Entry<String, Part> e : parts.inline.entrySet()) {
			if (!used.contains(e.getKey()) && req.images && image(req, w, e.getValue(), e.getKey(), false)) {
				used.add(e.getKey());
			}
		}
		List<Map.Entry<String, Part>> rest = new ArrayList<>();
		for (Map.Entry<String, Part> e : parts.inline.entrySet()) {
			if (!used.contains(e.getKey())) {
				rest.add(e);
			}
		}
		rest.addAll(parts.attachments.entrySet());
		if (!rest.isEmpty()) {
			w.text(PageWriter.BOLD, "\nAttachments:\n");
		}
		for (Map.Entry<String, Part> e : rest) {
			attachment(req, w, e.getValue(), e.getKey());
		}
	}

	/** The body part of a message: HTML through the page renderer (its cid: images from the message), or text. */
	static void bodyPage(Request req, PageWriter w, MessageParts parts, Part body, Set<String> used)
			throws MessagingException, IOException {
		if (body.isMimeType("text/html")) {
			Document doc = Jsoup.parse(MessageParts.text(body), "");
			doc.select("title").remove();
			new HtmlRenderer(req).localImages(src -> {
				String ref = parts.ref(src);
				if (ref == null) {
					return null;
				}
				try {
					used.add(ref);
					return new HtmlRenderer.LocalImage(MessageParts.bytes(parts.inline.get(ref)), ref);
				} catch (IOException | MessagingException e) {
					return null;
				}
			}).render(doc, "", w);
			w.text(PageWriter.PLAIN, "\n");
		} else {
			HtmlRenderer.renderText(MessageParts.text(body), w);
		}
	}

	/** Record 3 for an image part, scaled for the page (twice as wide for Zoom); false when it isn't an image. */
	static boolean image(Request req, PageWriter w, Part p, String ref, boolean zoom) throws IOException, MessagingException {
		BufferedImage img = Images.decode(MessageParts.bytes(p));
		if (img == null) {
			return false;
		}
		w.image(Images.png(Images.scale(img, Images.pageWidth(img.getWidth(), req.quality, zoom))), ref, "", false);
		return true;
	}

	/** Record 2 for an attachment: images with a small copy when images are on. */
	static void attachment(Request req, PageWriter w, Part p, String ref) throws IOException, MessagingException {
		String name = MessageParts.name(p, ref);
		if (req.images && p.isMimeType("image/*")) {
			BufferedImage img = Images.decode(MessageParts.bytes(p));
			if (img != null) {
				w.attachment(name, ref, Images.png(Images.scale(img, Images.pageWidth(img.getWidth(), req.quality, false))), true);
				return;
			}
		}
		w.attachment(name, ref, null, false);
	}

	/** One part as a page: an image (zoomed on request), text, HTML, an attached message, or what it is. */
	static void partPage(Request req, PageWriter w, Message m, Part part, String ref, boolean zoom, boolean agreed)
			throws MessagingException, IOException {
		String name = MessageParts.name(part, ref);
		if (part.isMimeType("image/*")) {
			if (!zoom) {
				// a zoomed image keeps the client's own title, "Zoom Image"
				w.title(name);
			}
			if (!image(req, w, part, ref, zoom)) {
				w.text(PageWriter.PLAIN, "This image can't be shown on the phone.\n");
			}
			return;
		}
		byte[] data = MessageParts.bytes(part);
		if (!agreed && data.length > LARGE_PART && (part.isMimeType("text/*") || part.isMimeType("message/rfc822"))) {
			w.title(name);
			w.text(PageWriter.PLAIN, name + " is " + (data.length / 1024) + " KB.\n");
			w.question("Large attachment", "'" + name + "' is " + (data.length / 1024) + " KB. Load it anyway?", ref);
			return;
		}
		if (part.isMimeType("message/rfc822")) {
			Object content = part.getContent();
			if (content instanceof Message inner) {
				w.title(subject(inner));
				MessageParts parts = new MessageParts(inner, ref);
				messagePage(req, w, inner, parts, ref);
				return;
			}
		}
		if (part.isMimeType("text/*")) {
			w.title(name);
			MessageParts parts = new MessageParts(m);
			bodyPage(req, w, parts, part, ConcurrentHashMap.newKeySet());
			return;
		}
		w.title(name);
		w.text(PageWriter.PLAIN, name + " (" + MessageParts.type(part) + ", " + data.length
				+ " bytes) can't be shown on the phone; save it to open it.\n");
	}

	// ---- 6, 7, 11, 12, 22: one message ----------------------------------------------------------

	/** 6: the header fields of a message as name/value pairs. */
	static void details(Request req, Reply reply) throws Exception {
		MailAccount a = MailAccount.read(req);
		String folder = req.readUTF();
		int no = req.readInt();
		try (MailAccount.Mailbox box = a.new Mailbox(folder, Folder.READ_ONLY)) {
			Message m = box.message(no);
			List<String[]> pairs = new ArrayList<>();
			pairs.add(new String[] {"From", show(m.getFrom())});
			addIf(pairs, "Reply-To", m.getReplyTo() != null && !show(m.getReplyTo()).equals(show(m.getFrom())) ? show(m.getReplyTo()) : "");
			addIf(pairs, "To", show(m.getRecipients(Message.RecipientType.TO)));
			addIf(pairs, "Cc", show(m.getRecipients(Message.RecipientType.CC)));
			pairs.add(new String[] {"Subject", subject(m)});
			addIf(pairs, "Date", date(m));
			int size = m.getSize();
			addIf(pairs, "Size", size < 0 ? "" : size < 1024 ? size + " bytes" : (size + 512) / 1024 + " KB");
			MessageParts parts = new MessageParts(m);
			addIf(pairs, "Attachments", parts.attachments.isEmpty() ? "" : String.valueOf(parts.attachments.size()));
			pairs.add(new String[] {"Folder", box.folder.getFullName()});
			pairs.add(new String[] {"Status", read(a, box, m) ? "Read" : "Unread"});
			reply.out.writeInt(pairs.size());
			for (String[] p : pairs) {
				reply.out.writeUTF(PageWriter.fit(p[0]));
				reply.out.writeUTF(PageWriter.fit(p[1]));
			}
		} catch (MessagingException e) {
			throw MailAccount.failure(e, a.host, a.port);
		}
	}

	private static void addIf(List<String[]> pairs, String name, String value) {
		if (value != null && !value.isEmpty()) {
			pairs.add(new String[] {name, value});
		}
	}

	/** 7, 11, 12: delete, mark read, mark unread; answers the rows done. One session per account and folder. */
	static void update(Request req, Reply reply, int op) throws Exception {
		int n = req.readInt();
		Map<String, List<Object[]>> groups = new LinkedHashMap<>();
		for (int i = 0; i < n; i++) {
			MailAccount a = MailAccount.read(req);
			int row = req.readInt();
			String folder = req.readUTF();
			int no = req.readInt();
			groups.computeIfAbsent(a.key() + "\n" + a.protocol + "\n" + a.folderName(folder), k -> new ArrayList<>())
					.add(new Object[] {a, row, folder, no});
		}
		List<Integer> done = new ArrayList<>();
		ProxyException error = null;
		for (List<Object[]> group : groups.values()) {
			MailAccount a = (MailAccount) group.get(0)[0];
			try (MailAccount.Mailbox box = a.new Mailbox((String) group.get(0)[2], Folder.READ_WRITE)) {
				for (Object[] e : group) {
					Message m = box.message((Integer) e[3]);
					if (op == 7) {
						m.setFlag(Flags.Flag.DELETED, true);
						box.expungeOnClose();
					} else {
						markRead(a, box, m, op == 11);
					}
					done.add((Integer) e[1]);
				}
			} catch (ProxyException e) {
				error = error == null ? e : error;
			} catch (MessagingException e) {
				error = error == null ? MailAccount.failure(e, a.host, a.port) : error;
			}
		}
		if (done.isEmpty() && error != null) {
			throw error;
		}
		for (int row : done) {
			reply.out.writeInt(row);
		}
	}

	/** 22: the decoded bytes of a part; false when it can't be had. */
	static void partBytes(Request req, Reply reply) throws Exception {
		byte[] data;
		try {
			data = partData(req);
		} catch (ProxyException e) {
			data = null;
		}
		reply.out.writeBoolean(data != null);
		if (data != null) {
			reply.out.writeInt(data.length);
			reply.out.write(data);
		}
	}

	/** For 17 and 18: the bytes of the image part that MSGREF and the part ref name. */
	static byte[] imagePart(Request req) throws Exception {
		return partData(req);
	}

	static byte[] partData(Request req) throws IOException, ProxyException {
		MailAccount a = MailAccount.read(req);
		String folder = req.readUTF();
		int no = req.readInt();
		String ref = req.readUTF();
		if (ref.startsWith("fullsize:")) {
			ref = ref.substring("fullsize:".length());
		}
		try (MailAccount.Mailbox box = a.new Mailbox(folder, Folder.READ_ONLY)) {
			Part part = MessageParts.find(box.message(no), ref);
			if (part == null) {
				throw new ProxyException("This message has no part " + ref);
			}
			return MessageParts.bytes(part);
		} catch (MessagingException e) {
			throw MailAccount.failure(e, a.host, a.port);
		}
	}

	// ---- 8: search ------------------------------------------------------------------------------

	/** 8: messages of each account whose chosen fields hold every word; no error records (§2.3). */
	static void search(Request req, Reply reply) throws Exception {
		String words = req.readUTF().trim();
		boolean[] fields = new boolean[5];
		for (int i = 0; i < 5; i++) {
			fields[i] = req.readBoolean();
		}
		int n = req.readInt();
		List<MailAccount> accounts = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			accounts.add(MailAccount.read(req));
		}
		SearchTerm term = term(words, fields);
		if (term == null) {
			return;
		}
		for (MailAccount a : accounts) {
			ByteArrayOutputStream entries = new ByteArrayOutputStream();
			try (MailAccount.Mailbox box = a.new Mailbox("", Folder.READ_ONLY)) {
				Message[] found = box.folder.search(term);
				DataOutputStream out = new DataOutputStream(entries);
				String folder = box.folder.getFullName();
				for (int i = found.length - 1, shown = 0; i >= 0 && shown < MAX_MATCHES; i--, shown++) {
					entry(out, a, box, found[i], box.number(found[i]), folder);
				}
			} catch (ProxyException | MessagingException e) {
				// the client skips an account's error in a search answer unshown: it is only logged
				System.err.println("search in " + a.key() + ": " + e.getMessage());
				continue;
			}
			entries.writeTo(reply.out);
		}
	}

	/** Every word in at least one chosen field (From, To, Cc, Subject, body); null when nothing can match. */
	static SearchTerm term(String words, boolean[] fields) {
		List<SearchTerm> all = new ArrayList<>();
		for (String word : words.split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			List<SearchTerm> any = new ArrayList<>();
			if (fields[0]) {
				any.add(new FromStringTerm(word));
			}
			if (fields[1]) {
				any.add(new RecipientStringTerm(Message.RecipientType.TO, word));
			}
			if (fields[2]) {
				any.add(new RecipientStringTerm(Message.RecipientType.CC, word));
			}
			if (fields[3]) {
				any.add(new SubjectTerm(word));
			}
			if (fields[4]) {
				any.add(new BodyTerm(word));
			}
			if (any.isEmpty()) {
				return null;
			}
			all.add(any.size() == 1 ? any.get(0) : new OrTerm(any.toArray(new SearchTerm[0])));
		}
		if (all.isEmpty()) {
			return null;
		}
		return all.size() == 1 ? all.get(0) : new AndTerm(all.toArray(new SearchTerm[0]));
	}

	// ---- 9: send ----------------------------------------------------------------------------------

	/** 9: builds the message (reply and forward quote the original) and sends it; answers true on failure. */
	static void send(Request req, Reply reply) throws Exception {
		boolean failed;
		try {
			sendMail(req);
			failed = false;
		} catch (Exception e) {
			System.err.println("send failed: " + e);
			failed = true;
		}
		reply.out.writeBoolean(failed);
	}

	static void sendMail(Request req) throws Exception {
		String fromName = req.readUTF();
		String fromEmail = req.readUTF().trim();
		boolean secure = req.readBoolean();
		String host = req.readUTF().trim();
		int port = req.readInt();
		String user = req.readUTF().trim();
		String password = req.readUTF();
		String signature = req.readUTF();
		boolean plain = req.readBoolean();
		boolean bccSelf = req.readBoolean();
		String encoding = req.readUTF().trim();
		int mode = req.readByte();
		boolean forward = false;
		MailAccount original = null;
		String originalFolder = null;
		int originalNo = 0;
		if (mode > 0) {
			forward = req.readBoolean();
			original = MailAccount.read(req);
			originalFolder = req.readUTF();
			originalNo = req.readInt();
		}
		String subject = req.readUTF();
		List<InternetAddress> to = recipients(req, encoding), cc = recipients(req, encoding), bcc = recipients(req, encoding);
		String body = req.readUTF();
		int count = req.readInt();
		List<Object[]> files = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			if (req.readBoolean()) {
				String name = req.readUTF();
				req.readLong();
				files.add(new Object[] {name, req.readBytes(req.readInt())});
			}
		}
		if (req.v35() && req.hasMore() && req.readBoolean()) {
			// 3.5's shared image: its name (e.g. the image's file name on the page), length, bytes
			files.add(new Object[] {req.readUTF(), req.readBytes(req.readInt())});
		}
		String charset = charset(encoding);
		if (host.isEmpty() || port <= 0) {
			throw new ProxyException("no SMTP server");
		}
		String protocol = secure ? "smtps" : "smtp";
		Session session = MailAccount.session(protocol, host);
		session.getProperties().put("mail." + protocol + ".host", host);
		session.getProperties().put("mail." + protocol + ".port", String.valueOf(port));
		session.getProperties().put("mail." + protocol + ".auth", String.valueOf(!user.isEmpty()));
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(fromEmail, fromName.isEmpty() ? null : fromName, charset));
		msg.setSubject(subject, charset);
		msg.setSentDate(new Date());
		msg.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
		msg.setRecipients(Message.RecipientType.CC, cc.toArray(new InternetAddress[0]));
		if (bccSelf) {
			bcc.add(new InternetAddress(fromEmail));
		}
		msg.setRecipients(Message.RecipientType.BCC, bcc.toArray(new InternetAddress[0]));
		StringBuilder text = new StringBuilder(body);
		if (!signature.isBlank()) {
			text.append(text.length() == 0 ? "" : "\n\n").append(signature);
		}
		List<Part> carried = new ArrayList<>();
		MailAccount.Mailbox box = null;
		try {
			if (original != null) {
				try {
					box = original.new Mailbox(originalFolder, Folder.READ_ONLY);
					quote(msg, box.message(originalNo), text, forward, carried);
				} catch (ProxyException | MessagingException e) {
					if (forward) {
						// there is nothing to forward without the original
						throw e;
					}
					// a reply still goes, without the quote
					System.err.println("reply without quote: " + e.getMessage());
				}
			}
			MimeMultipart alt = null;
			if (!plain) {
				alt = new MimeMultipart("alternative");
				MimeBodyPart p = new MimeBodyPart();
				p.setText(text.toString(), charset);
				MimeBodyPart h = new MimeBodyPart();
				h.setText(html(text.toString()), charset, "html");
				alt.addBodyPart(p);
				alt.addBodyPart(h);
			}
			if (files.isEmpty() && carried.isEmpty()) {
				if (plain) {
					msg.setText(text.toString(), charset);
				} else {
					msg.setContent(alt);
				}
			} else {
				MimeMultipart mixed = new MimeMultipart("mixed");
				MimeBodyPart textPart = new MimeBodyPart();
				if (plain) {
					textPart.setText(text.toString(), charset);
				} else {
					textPart.setContent(alt);
				}
				mixed.addBodyPart(textPart);
				for (Object[] f : files) {
					String name = fileName((String) f[0]);
					MimeBodyPart a = new MimeBodyPart();
					a.setDataHandler(new jakarta.activation.DataHandler(
							new jakarta.mail.util.ByteArrayDataSource((byte[]) f[1], type(name))));
					a.setFileName(MimeUtility.encodeText(name, charset, null));
					a.setDisposition(Part.ATTACHMENT);
					mixed.addBodyPart(a);
				}
				for (Part p : carried) {
					MimeBodyPart a = new MimeBodyPart();
					byte[] data = MessageParts.bytes(p);
					String type = MessageParts.type(p);
					a.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(data, type)));
					if (p.getFileName() != null) {
						a.setFileName(p.getFileName());
					}
					a.setDisposition(Part.ATTACHMENT);
					mixed.addBodyPart(a);
				}
				msg.setContent(mixed);
			}
			msg.saveChanges();
		} finally {
			if (box != null) {
				box.close();
			}
		}
		if (msg.getAllRecipients() == null || msg.getAllRecipients().length == 0) {
			throw new ProxyException("no recipients");
		}
		if (user.isEmpty()) {
			Transport.send(msg);
		} else {
			Transport.send(msg, user, password);
		}
	}

	/** Reply: the original's text quoted under the new text, and the thread headers. Forward: its text and its attachments. */
	static void quote(MimeMessage msg, Message m, StringBuilder text, boolean forward, List<Part> carried)
			throws MessagingException, IOException {
		MessageParts parts = new MessageParts(m);
		String original = parts.text() == null ? "" : parts.text().replace("\r", "");
		if (forward) {
			text.append("\n\n---------- Forwarded message ----------\n");
			text.append("From: ").append(show(m.getFrom())).append('\n');
			text.append("Date: ").append(date(m)).append('\n');
			text.append("Subject: ").append(subject(m)).append('\n');
			text.append("To: ").append(show(m.getRecipients(Message.RecipientType.TO))).append("\n\n");
			text.append(original);
			carried.addAll(parts.attachments.values());
			carried.addAll(parts.inline.values());
			return;
		}
		text.append("\n\nOn ").append(date(m)).append(", ").append(show(m.getFrom())).append(" wrote:\n");
		for (String line : original.split("\n", -1)) {
			text.append("> ").append(line).append('\n');
		}
		String[] id = m.getHeader("Message-ID");
		if (id != null && id.length > 0) {
			msg.setHeader("In-Reply-To", id[0]);
			String[] refs = m.getHeader("References");
			msg.setHeader("References", (refs != null && refs.length > 0 ? refs[0] + " " : "") + id[0]);
		}
	}

	/** A recipient list (§2.4); entries with no address are left out. */
	static List<InternetAddress> recipients(Request req, String encoding) throws IOException, MessagingException {
		int n = req.readInt();
		List<InternetAddress> list = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			String name = req.readUTF().trim(), address = req.readUTF().trim();
			if (!address.isEmpty()) {
				InternetAddress ia = new InternetAddress(address, name.isEmpty() ? null : name, charset(encoding));
				ia.validate();
				list.add(ia);
			}
		}
		return list;
	}

	static String charset(String encoding) {
		try {
			return encoding.isEmpty() || !Charset.isSupported(encoding) ? "UTF-8" : Charset.forName(encoding).name();
		} catch (RuntimeException e) {
			return "UTF-8";
		}
	}

	static String html(String text) {
		StringBuilder b = new StringBuilder("<html><body>");
		for (String line : text.split("\n", -1)) {
			b.append(org.jsoup.nodes.Entities.escape(line)).append("<br>\n");
		}
		return b.append("</body></html>").toString();
	}

	/** The file name of an attachment the client names by its file URL. */
	static String fileName(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		try {
			name = URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// not encoded
		}
		return name.isEmpty() ? "attachment" : name;
	}

	static String type(String name) {
		String t = URLConnection.guessContentTypeFromName(name);
		return t == null ? "application/octet-stream" : t;
	}

	// ---- the parts of a message --------------------------------------------------------------

	/**
	 * The parts of a message by ref ("1", "2.1", ...: the IMAP numbering, a message attached to
	 * another continuing its parent's ref): the body shown, the images it names by Content-ID or
	 * shows inline, and the attachments.
	 */
	static final class MessageParts {
		Part body;
		/** The plain-text form of an HTML body, when the message has one. */
		Part plain;
		final Map<String, Part> inline = new LinkedHashMap<>();
		final Map<String, Part> attachments = new LinkedHashMap<>();
		private final Map<String, String> cids = new LinkedHashMap<>();

		MessageParts(Message m) throws MessagingException, IOException {
			this(m, "");
		}

		/** The parts of a message whose own ref is prefix ("" for the message itself). */
		MessageParts(Message m, String prefix) throws MessagingException, IOException {
			walk(m, prefix, true);
		}

		private static String child(String ref, int i) {
			return ref.isEmpty() ? String.valueOf(i) : ref + "." + i;
		}

		private void walk(Part p, String ref, boolean root) throws MessagingException, IOException {
			if (p.isMimeType("multipart/*")) {
				Object c = p.getContent();
				if (!(c instanceof Multipart mp)) {
					return;
				}
				if (p.isMimeType("multipart/alternative")) {
					// the richest form is shown; a plain form is kept for previews and quotes
					int best = -1, bestScore = -1;
					for (int i = 0; i < mp.getCount(); i++) {
						Part c2 = mp.getBodyPart(i);
						int score = c2.isMimeType("text/html") || c2.isMimeType("multipart/related") ? 3
								: c2.isMimeType("multipart/*") ? 2 : c2.isMimeType("text/plain") ? 1 : 0;
						if (score > bestScore) {
							best = i;
							bestScore = score;
						}
						if (plain == null && body == null && c2.isMimeType("text/plain")) {
							plain = c2;
						}
					}
					if (best >= 0) {
						walk(mp.getBodyPart(best), child(ref, best + 1), false);
					}
					return;
				}
				for (int i = 0; i < mp.getCount(); i++) {
					walk(mp.getBodyPart(i), child(ref, i + 1), false);
				}
				return;
			}
			String own = root ? child(ref, 1) : ref;
			String disposition = p.getDisposition();
			boolean attached = Part.ATTACHMENT.equalsIgnoreCase(disposition);
			if (body == null && !attached && (p.isMimeType("text/plain") || p.isMimeType("text/html"))) {
				body = p;
				return;
			}
			if (p.isMimeType("image/*") && !attached) {
				inline.put(own, p);
				String[] cid = p.getHeader("Content-ID");
				if (cid != null && cid.length > 0) {
					cids.put(cid[0].trim().replaceAll("^<|>$", ""), own);
				}
				return;
			}
			attachments.put(own, p);
		}

		/** The ref of the image that an HTML body names as "cid:...". */
		String ref(String src) {
			if (src == null || !src.regionMatches(true, 0, "cid:", 0, 4)) {
				return null;
			}
			String id = src.substring(4);
			try {
				id = URLDecoder.decode(id, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// as it is
			}
			return cids.get(id);
		}

		/** The message's text: the body as it is, or an HTML body's text. */
		String text() throws MessagingException, IOException {
			if (body == null) {
				return null;
			}
			if (body.isMimeType("text/html") && plain != null) {
				return text(plain);
			}
			String t = text(body);
			return body.isMimeType("text/html") ? Jsoup.parse(t).wholeText() : t;
		}

		/** The part with this ref (the numbering above), or null. */
		static Part find(Message m, String ref) throws MessagingException, IOException {
			Part p = m;
			for (String step : ref.split("\\.")) {
				int i;
				try {
					i = Integer.parseInt(step);
				} catch (NumberFormatException e) {
					return null;
				}
				Object c = p.isMimeType("message/rfc822") || p.isMimeType("multipart/*") ? p.getContent() : null;
				if (c instanceof Message inner) {
					p = inner;
					c = p.isMimeType("multipart/*") ? p.getContent() : null;
				}
				if (c instanceof Multipart mp) {
					if (i < 1 || i > mp.getCount()) {
						return null;
					}
					p = mp.getBodyPart(i - 1);
				} else if (i != 1) {
					return null;
				}
			}
			return p;
		}

		/** A text part's text, in its charset (an unknown one read as Latin-1). */
		static String text(Part p) throws MessagingException, IOException {
			try {
				Object c = p.getContent();
				if (c instanceof String s) {
					return s;
				}
			} catch (UnsupportedEncodingException e) {
				// below
			}
			return new String(bytes(p), StandardCharsets.ISO_8859_1);
		}

		static byte[] bytes(Part p) throws MessagingException, IOException {
			try (InputStream in = p.getInputStream()) {
				return in.readAllBytes();
			}
		}

		static String type(Part p) throws MessagingException {
			String t = p.getContentType();
			int semi = t == null ? -1 : t.indexOf(';');
			return t == null ? "application/octet-stream" : (semi < 0 ? t : t.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
		}

		/** The name a part is shown under: its file name, an attached message's subject, or its type. */
		static String name(Part p, String ref) throws MessagingException {
			String f = null;
			try {
				f = p.getFileName();
				if (f != null) {
					f = MimeUtility.decodeText(f);
				}
			} catch (UnsupportedEncodingException | RuntimeException e) {
				// as it is
			}
			if (f != null && !f.isBlank()) {
				return f.trim();
			}
			if (p.isMimeType("message/rfc822")) {
				try {
					if (p.getContent() instanceof Message inner) {
						return subject(inner) + ".eml";
					}
				} catch (IOException e) {
					// below
				}
			}
			return "Part " + ref + " (" + type(p) + ")";
		}
	}
}
