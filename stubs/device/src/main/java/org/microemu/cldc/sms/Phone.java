/*
 * Stand-in for the phone's messaging (SMS and MMS, what JSR-120/205 WMA reaches on a phone), which
 * MicroEmulator lacks. There is no network: the phone keeps each message it sends, where a test reads it
 * (Phone.sent(): copies of the sent messages, read through the javax.wireless.messaging interfaces) and a
 * person reads it (appended to messages.txt in the folder that the system property "pico.outbox" names,
 * with each MMS part's bytes in a file beside it; without the property the messages are kept in memory
 * only). Its limits: an SMS of at most 3 segments, an MMS of at most 300 KB.
 */
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.TextMessage;

public final class Phone {
	/** The system property naming the folder where sent messages are written. */
	public static final String OUTBOX_PROPERTY = "pico.outbox";
	/** The most segments one SMS may take (the least that WMA asks of a phone). */
	public static final int MAX_SEGMENTS = 3;
	/** The largest MMS the phone sends, in bytes (parts and subject). */
	public static final int MAX_MMS_SIZE = 300 * 1024;

	private static final Vector sent = new Vector();
	private static int count;

	private Phone() {
	}

	/** Copies of the messages sent so far, oldest first (TextMessage, BinaryMessage or MultipartMessage). */
	public static synchronized Vector sent() {
		return (Vector) sent.clone();
	}

	/** Forgets the messages kept in memory (the outbox file stays). */
	public static synchronized void clear() {
		sent.removeAllElements();
	}

	/** Keeps a sent message: in memory and, when the outbox folder is set, in its file. */
	static synchronized void keep(Message copy) throws IOException {
		String dir = System.getProperty(OUTBOX_PROPERTY);
		if (dir != null && dir.length() > 0) {
			if (count == 0) {
				count = written(new File(dir, "messages.txt"));
			}
			write(new File(dir), ++count, copy);
		}
		sent.addElement(copy);
	}

	/** How many messages the outbox file holds already (a new run numbers on from there). */
	private static int written(File file) throws IOException {
		int n = 0;
		if (file.exists()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				for (String line; (line = in.readLine()) != null;) {
					n += line.startsWith("== ") ? 1 : 0;
				}
			} finally {
				in.close();
			}
		}
		return n;
	}

	private static void write(File dir, int n, Message m) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create the outbox folder " + dir);
		}
		StringBuffer b = new StringBuffer();
		String kind = m instanceof PhoneMultipartMessage ? "MMS" : "SMS";
		b.append("== ").append(n).append(' ').append(kind).append(' ')
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(m.getTimestamp())).append('\n');
		if (m instanceof PhoneMultipartMessage) {
			PhoneMultipartMessage mm = (PhoneMultipartMessage) m;
			addresses(b, "To", mm.getAddresses("to"));
			addresses(b, "Cc", mm.getAddresses("cc"));
			addresses(b, "Bcc", mm.getAddresses("bcc"));
			if (mm.getSubject() != null) {
				b.append("Subject: ").append(mm.getSubject()).append('\n');
			}
			String[] names = mm.headerNames();
			for (int i = 0; i < names.length; i++) {
				b.append(names[i]).append(": ").append(mm.getHeader(names[i])).append('\n');
			}
			MessagePart[] parts = mm.getMessageParts();
			for (int i = 0; parts != null && i < parts.length; i++) {
				MessagePart p = parts[i];
				String file = n + "-" + (i + 1) + "-" + safe(p.getContentLocation() != null ? p.getContentLocation()
						: p.getContentID());
				FileOutputStream out = new FileOutputStream(new File(dir, file));
				try {
					out.write(p.getContent());
				} finally {
					out.close();
				}
				b.append("Part ").append(i + 1).append(": ").append(p.getContentID()).append(' ')
						.append(p.getMIMEType());
				if (p.getEncoding() != null) {
					b.append("; charset=").append(p.getEncoding());
				}
				b.append(", ").append(p.getLength()).append(" bytes in ").append(file).append('\n');
				if (p.getMIMEType().startsWith("text/")) {
					String enc = p.getEncoding() != null ? p.getEncoding() : "UTF-8";
					b.append(indent(new String(p.getContent(), enc))).append('\n');
				}
			}
		} else {
			b.append("To: ").append(m.getAddress()).append('\n');
			if (m instanceof TextMessage) {
				b.append(indent(((TextMessage) m).getPayloadText())).append('\n');
			} else {
				b.append("  (").append(((PhoneBinaryMessage) m).getPayloadData().length).append(" bytes)\n");
			}
		}
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "messages.txt"), true), "UTF-8");
		try {
			w.write(b.toString());
		} finally {
			w.close();
		}
	}

	private static void addresses(StringBuffer b, String label, String[] a) {
		for (int i = 0; a != null && i < a.length; i++) {
			b.append(label).append(": ").append(a[i]).append('\n');
		}
	}

	private static String indent(String text) {
		StringBuffer b = new StringBuffer("  ");
		for (int i = 0; text != null && i < text.length(); i++) {
			char c = text.charAt(i);
			b.append(c);
			if (c == '\n') {
				b.append("  ");
			}
		}
		return b.toString();
	}

	private static String safe(String name) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			b.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
		}
		return b.toString();
	}

	static Date now() {
		return new Date();
	}
}
