package com.weldatec.transport;

import com.weldatec.files.AttachmentLoader;
import com.weldatec.pico.Pico;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * The SMS and MMS module over JSR-120/205 WMA. The short send sends a TextMessage to sms://number
 * for each recipient; the long one a MultipartMessage to mms://number or mms://email for each
 * recipient, with the text, the attachment files (read through the files module) and the image as
 * its parts, and its priority, delivery report and sender visibility as headers. Each send runs on
 * its own thread with a progress gauge, then shows a result screen whose Ok goes back to the
 * program's screen ("Message sent") or, after a failure, to the message. Each message sent counts
 * in the SMS or MMS counters of Statistics.
 */
public class HttpTransportImpl extends HttpTransport {
	private static final String[] PRIORITIES = {"high", "normal", "low"};
	/** File extensions and the MIME types of the parts made from such files. */
	private static final String[] TYPES = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "png",
			"image/png", "bmp", "image/bmp", "wbmp", "image/vnd.wap.wbmp", "txt", "text/plain", "htm", "text/html",
			"html", "text/html", "vcf", "text/x-vcard", "vcs", "text/x-vcalendar", "amr", "audio/amr", "mid",
			"audio/midi", "midi", "audio/midi", "mp3", "audio/mpeg", "wav", "audio/x-wav", "3gp", "video/3gpp",
			"mp4", "video/mp4", "jar", "application/java-archive", "jad", "text/vnd.sun.j2me.app-descriptor"};

	public HttpTransportImpl() {
		// A phone without WMA 2.0 runs the program without this module, as when the class is missing.
		try {
			Class.forName("javax.wireless.messaging.MultipartMessage");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError("javax.wireless.messaging is not available");
		}
	}

	public void send(Display display, Vector recipients, String text, String smsEncoding, Displayable returnScreen,
			Displayable composeForm) {
		new Thread(new Job(display, recipients, text, smsEncoding, returnScreen, composeForm)).start();
	}

	public void send(Display display, AttachmentLoader files, Vector recipients, boolean hasEmailRecipient,
			String text, int priority, boolean readReceipt, boolean anonymous, String smsEncoding,
			List attachmentList, byte[] image, String imageType, Displayable returnScreen, Displayable composeForm) {
		Job job = new Job(display, recipients, text, smsEncoding, returnScreen, composeForm);
		job.mms = true;
		job.files = files;
		job.priority = priority;
		job.readReceipt = readReceipt;
		job.anonymous = anonymous;
		job.attachments = new Vector();
		for (int i = 0; attachmentList != null && i < attachmentList.size(); i++) {
			job.attachments.addElement(attachmentList.getString(i));
		}
		job.image = image;
		job.imageType = imageType;
		new Thread(job).start();
	}

	/** Keeps the digits of a phone number and a leading '+'; spaces, dashes, dots and brackets go. */
	static String number(String phone) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if (" -().\t/".indexOf(c) < 0) {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** The MIME type for a file name or extension; application/octet-stream when unknown. */
	static String mimeType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		for (int i = 0; i < TYPES.length; i += 2) {
			if (TYPES[i].equals(ext)) {
				return TYPES[i + 1];
			}
		}
		return "application/octet-stream";
	}

	/** The file name of a file URL or path, in US-ASCII as a content location must be. */
	static String fileName(String url) {
		String name = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')) + 1);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			b.append(c > ' ' && c < 127 ? c : '_');
		}
		return b.length() == 0 ? "file" : b.toString();
	}

	static String reason(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/** One send: progress, the messages, the result. */
	static class Job implements Runnable, CommandListener {
		private final Display display;
		private final Vector recipients;
		private final String text;
		private final String encoding;
		private final Displayable returnScreen;
		private final Displayable composeForm;
		boolean mms;
		AttachmentLoader files;
		int priority = 1;
		boolean readReceipt;
		boolean anonymous;
		Vector attachments;
		byte[] image;
		String imageType;
		private final Command okCommand = new Command("Ok", Command.OK, 1);
		private Displayable next;

		Job(Display display, Vector recipients, String text, String encoding, Displayable returnScreen,
				Displayable composeForm) {
			this.display = display;
			this.recipients = recipients;
			this.text = text == null ? "" : text;
			this.encoding = encoding == null || encoding.trim().length() == 0 ? null : encoding.trim();
			this.returnScreen = returnScreen;
			this.composeForm = composeForm;
		}

		public void run() {
			int n = recipients.size();
			Form progress = new Form(mms ? "Sending MMS" : "Sending SMS");
			Gauge gauge = new Gauge(mms ? "Preparing message" : null, false, n, 0);
			progress.append(gauge);
			display.setCurrent(progress);
			StringBuffer failures = new StringBuffer();
			Vector parts = null;
			String payload = text;
			try {
				if (mms) {
					parts = parts();
				} else if (encoding != null) {
					// The text as the phone sends it in this character encoding.
					payload = new String(text.getBytes(encoding), encoding);
				}
			} catch (UnsupportedEncodingException e) {
				failures.append("Unsupported SMS character encoding: '" + encoding + "'");
				n = 0;
			} catch (Exception e) {
				failures.append(reason(e));
				n = 0;
			}
			for (int i = 0; i < n; i++) {
				String to = ((String) recipients.elementAt(i)).trim();
				gauge.setLabel("Sending message " + (i + 1) + " of " + n + " to " + to);
				try {
					if (mms) {
						sendMms(to, parts);
						Pico.mmsSinceReset++;
						Pico.mmsThisMonth++;
					} else {
						sendSms(to, payload);
						Pico.smsSinceReset++;
						Pico.smsThisMonth++;
					}
				} catch (Exception e) {
					failures.append(failures.length() == 0 ? "" : "\n");
					failures.append("Unable to send message to '" + to + "': " + reason(e));
				}
				gauge.setValue(i + 1);
			}
			Form result;
			if (failures.length() == 0) {
				result = new Form("Info");
				result.append("Message sent");
				next = returnScreen;
			} else {
				result = new Form("Error");
				result.append(failures.toString());
				next = composeForm != null ? composeForm : returnScreen;
			}
			result.addCommand(okCommand);
			result.setCommandListener(this);
			display.setCurrent(result);
		}

		/** The parts of the MMS: the text, each attachment file, the image. */
		private Vector parts() throws IOException {
			Vector parts = new Vector();
			String enc = encoding != null ? encoding : "UTF-8";
			if (text.length() > 0) {
				parts.addElement(new MessagePart(text.getBytes(enc), "text/plain", "text", "text.txt", enc));
			}
			for (int i = 0; i < attachments.size(); i++) {
				String url = (String) attachments.elementAt(i);
				String name = fileName(url);
				byte[] data;
				try {
					data = files.read(url);
				} catch (IOException e) {
					throw new IOException("Unable to read attachment '" + name + "': " + reason(e));
				}
				parts.addElement(new MessagePart(data, mimeType(name), "file" + (i + 1), name, null));
			}
			if (image != null) {
				String type = imageType == null || imageType.length() == 0 ? "jpg" : imageType.toLowerCase();
				parts.addElement(new MessagePart(image, mimeType(type).startsWith("image/") ? mimeType(type)
						: "image/" + type, "image", "image." + type, null));
			}
			return parts;
		}

		private void sendSms(String to, String payload) throws IOException {
			MessageConnection conn = (MessageConnection) Connector.open("sms://" + number(to));
			try {
				TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(payload);
				conn.send(message);
			} finally {
				conn.close();
			}
		}

		private void sendMms(String to, Vector parts) throws IOException {
			String address = "mms://" + (to.indexOf('@') >= 0 ? to : number(to));
			MessageConnection conn = (MessageConnection) Connector.open(address);
			try {
				MultipartMessage message = (MultipartMessage) conn.newMessage(MessageConnection.MULTIPART_MESSAGE);
				message.setHeader("X-Mms-Priority", PRIORITIES[priority >= 0 && priority < 3 ? priority : 1]);
				if (readReceipt) {
					optionalHeader(message, "X-Mms-Delivery-Report", "Yes");
					optionalHeader(message, "X-Mms-Read-Report", "Yes");
				}
				if (anonymous) {
					optionalHeader(message, "X-Mms-Sender-Visibility", "Hide");
				}
				for (int i = 0; i < parts.size(); i++) {
					message.addMessagePart((MessagePart) parts.elementAt(i));
				}
				conn.send(message);
			} finally {
				conn.close();
			}
		}

		/** Sets a header that WMA lets a phone refuse; a phone that refuses it sends without it. */
		private static void optionalHeader(MultipartMessage message, String field, String value) {
			try {
				message.setHeader(field, value);
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			}
		}

		public void commandAction(Command c, Displayable d) {
			display.setCurrent(next);
		}
	}
}
