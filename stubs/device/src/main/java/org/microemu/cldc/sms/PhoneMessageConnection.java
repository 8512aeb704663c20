/*
 * Stand-in for the phone's messaging (JSR-120/205 WMA MessageConnection), which MicroEmulator lacks. A client
 * connection ("sms://+5551234", "mms://ann@example.org") sends text and binary SMS or MMS; the phone keeps
 * each sent message (see Phone). Nothing arrives on a server connection ("sms://:5000"): there is no network.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.SizeExceededException;
import javax.wireless.messaging.TextMessage;

/**
 * Sends nothing anywhere: send checks the address and then the segment count (SMS) or size (MMS),
 * and hands a timestamped copy to Phone.keep where a real phone would transmit the message. On a
 * server connection, receive never returns a message; it blocks until close or an interrupt and
 * then throws InterruptedIOException.
 */
public class PhoneMessageConnection implements MessageConnection {
	/** The characters an SMS carries in 7 bits; those of GSM_EXTENDED take two. Any other needs 16-bit SMS. */
	private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final String GSM_EXTENDED = "\f^{}\\[~]|\u20ac";

	private final String scheme;
	private final String url;
	private final boolean server;
	private boolean open = true;
	private MessageListener listener;

	/** A connection of this scheme ("sms" or "mms") to the URL given to Connector.open. */
	public PhoneMessageConnection(String scheme, String url) {
		this.scheme = scheme;
		this.url = url;
		this.server = Address.parse(scheme, url)[0].length() == 0;
	}

	public Message newMessage(String type) {
		return newMessage(type, server ? null : url);
	}

	public Message newMessage(String type, String address) {
		if (scheme.equals("sms") && TEXT_MESSAGE.equals(type)) {
			return new PhoneTextMessage(address);
		} else if (scheme.equals("sms") && BINARY_MESSAGE.equals(type)) {
			return new PhoneBinaryMessage(address);
		} else if (scheme.equals("mms") && MULTIPART_MESSAGE.equals(type)) {
			return new PhoneMultipartMessage(address);
		}
		throw new IllegalArgumentException("a " + scheme + " connection makes no " + type + " message");
	}

	public void send(Message msg) throws IOException, InterruptedIOException {
		if (msg == null) {
			throw new NullPointerException();
		}
		if (!open) {
			throw new IOException("the connection is closed");
		}
		Message copy;
		if (scheme.equals("sms") && (msg instanceof PhoneTextMessage || msg instanceof PhoneBinaryMessage)) {
			if (msg.getAddress() == null) {
				throw new IllegalArgumentException("the message has no address");
			}
			Address.checkRecipient("sms", msg.getAddress());
			int segments = numberOfSegments(msg);
			if (segments == 0) {
				throw new IllegalArgumentException("the message is longer than " + Phone.MAX_SEGMENTS
						+ " SMS segments");
			}
			copy = msg instanceof PhoneTextMessage ? (Message) ((PhoneTextMessage) msg).sentCopy(Phone.now())
					: ((PhoneBinaryMessage) msg).sentCopy(Phone.now());
		} else if (scheme.equals("mms") && msg instanceof PhoneMultipartMessage) {
			PhoneMultipartMessage mm = (PhoneMultipartMessage) msg;
			if (!mm.hasRecipient()) {
				throw new IllegalArgumentException("the message has no address");
			}
			if (mm.getMessageParts() == null && mm.getSubject() == null) {
				throw new IllegalArgumentException("the message is empty");
			}
			if (mm.size() > Phone.MAX_MMS_SIZE) {
				throw new SizeExceededException("the message is larger than " + Phone.MAX_MMS_SIZE + " bytes");
			}
			copy = mm.sentCopy(Phone.now());
		} else {
			throw new IllegalArgumentException("a " + scheme + " connection does not send this message");
		}
		Phone.keep(copy);
	}

	public synchronized Message receive() throws IOException, InterruptedIOException {
		if (!open) {
			throw new IOException("the connection is closed");
		}
		if (!server) {
			throw new IOException("a client connection receives nothing");
		}
		// Nothing arrives: wait until the connection is closed.
		while (open) {
			try {
				wait();
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new InterruptedIOException("the connection was closed");
	}

	public void setMessageListener(MessageListener l) throws IOException {
		if (!open) {
			throw new IOException("the connection is closed");
		}
		if (!server) {
			throw new IOException("a client connection takes no listener");
		}
		// The listener is only stored here and cleared by close. Since no message ever arrives,
		// notifyIncomingMessage is never called on it, whereas a real phone calls it when a
		// message comes in.
		listener = l;
	}

	public int numberOfSegments(Message msg) {
		int n;
		if (msg instanceof PhoneMultipartMessage) {
			return ((PhoneMultipartMessage) msg).size() <= Phone.MAX_MMS_SIZE ? 1 : 0;
		} else if (msg instanceof TextMessage) {
			String text = ((TextMessage) msg).getPayloadText();
			text = text == null ? "" : text;
			int septets = 0;
			for (int i = 0; i < text.length() && septets >= 0; i++) {
				char c = text.charAt(i);
				septets = GSM.indexOf(c) >= 0 ? septets + 1 : GSM_EXTENDED.indexOf(c) >= 0 ? septets + 2 : -1;
			}
			if (septets >= 0) {
				n = septets <= 160 ? 1 : (septets + 152) / 153;
			} else {
				n = text.length() <= 70 ? 1 : (text.length() + 66) / 67;
			}
		} else if (msg instanceof BinaryMessage) {
			byte[] data = ((BinaryMessage) msg).getPayloadData();
			int length = data == null ? 0 : data.length;
			n = length <= 140 ? 1 : (length + 133) / 134;
		} else {
			return 0;
		}
		return n <= Phone.MAX_SEGMENTS ? n : 0;
	}

	public synchronized void close() throws IOException {
		open = false;
		listener = null;
		notifyAll();
	}
}
