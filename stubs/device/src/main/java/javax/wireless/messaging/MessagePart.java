/*
 * Stand-in for the phone's messaging API (JSR-205 WMA 2.0 javax.wireless.messaging.MessagePart), which
 * MicroEmulator lacks. The largest part the stand-in phone takes is its largest MMS
 * (org.microemu.cldc.sms.Phone.MAX_MMS_SIZE).
 */
package javax.wireless.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.microemu.cldc.sms.Phone;

/** One part of an MMS: content with its MIME type, content id, content location and text encoding. */
public class MessagePart {
	private final byte[] content;
	private final String mimeType;
	private final String contentId;
	private final String contentLocation;
	private final String encoding;

	public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
			String contentLocation, String enc) throws SizeExceededException {
		if (contents != null && (offset < 0 || length < 0 || offset + length > contents.length)) {
			throw new IllegalArgumentException("offset or length outside the contents");
		}
		if (mimeType == null || contentId == null) {
			throw new IllegalArgumentException("a message part needs a MIME type and a content id");
		}
		if (!ascii(contentId) || contentLocation != null && !ascii(contentLocation)) {
			throw new IllegalArgumentException("content id and location must be US-ASCII");
		}
		if (enc != null) {
			try {
				"".getBytes(enc);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException("unsupported encoding: " + enc);
			}
		}
		int n = contents == null ? 0 : length;
		if (n > Phone.MAX_MMS_SIZE) {
			throw new SizeExceededException("message part of " + n + " bytes; the phone sends at most "
					+ Phone.MAX_MMS_SIZE);
		}
		this.content = new byte[n];
		if (n > 0) {
			System.arraycopy(contents, offset, content, 0, n);
		}
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.contentLocation = contentLocation;
		this.encoding = enc;
	}

	public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc)
			throws SizeExceededException {
		this(contents, 0, contents == null ? 0 : contents.length, mimeType, contentId, contentLocation, enc);
	}

	public MessagePart(InputStream is, String mimeType, String contentId, String contentLocation, String enc)
			throws IOException, SizeExceededException {
		this(readAll(is), mimeType, contentId, contentLocation, enc);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (is != null) {
			byte[] b = new byte[4096];
			for (int n; (n = is.read(b)) > 0;) {
				out.write(b, 0, n);
				if (out.size() > Phone.MAX_MMS_SIZE) {
					throw new SizeExceededException("message part larger than " + Phone.MAX_MMS_SIZE + " bytes");
				}
			}
		}
		return out.toByteArray();
	}

	private static boolean ascii(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	/** A copy of the content. */
	public byte[] getContent() {
		byte[] copy = new byte[content.length];
		System.arraycopy(content, 0, copy, 0, content.length);
		return copy;
	}

	public InputStream getContentAsStream() {
		return new ByteArrayInputStream(content);
	}

	public String getContentID() {
		return contentId;
	}

	public String getContentLocation() {
		return contentLocation;
	}

	public String getEncoding() {
		return encoding;
	}

	public int getLength() {
		return content.length;
	}

	public String getMIMEType() {
		return mimeType;
	}
}
