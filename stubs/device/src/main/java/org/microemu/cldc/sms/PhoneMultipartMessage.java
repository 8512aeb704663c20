/*
 * Stand-in for the phone's messaging (JSR-205 WMA 2.0), which MicroEmulator lacks: the stand-in phone's MMS.
 * Headers it takes: X-Mms-Priority (high, normal, low), X-Mms-Delivery-Time (milliseconds),
 * X-Mms-Delivery-Report and X-Mms-Read-Report (Yes, No), X-Mms-Sender-Visibility (Show, Hide).
 */
package org.microemu.cldc.sms;

import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

class PhoneMultipartMessage implements MultipartMessage {
	private static final String[] TYPES = {"to", "cc", "bcc"};
	private static final String[] HEADERS = {"X-Mms-Priority", "X-Mms-Delivery-Time", "X-Mms-Delivery-Report",
			"X-Mms-Read-Report", "X-Mms-Sender-Visibility"};

	private final Vector[] addresses = {new Vector(), new Vector(), new Vector()};
	private final String[] headers = new String[HEADERS.length];
	private final Vector parts = new Vector();
	private String subject;
	private String startContentId;
	private Date timestamp;

	PhoneMultipartMessage(String address) {
		if (address != null) {
			addAddress("to", address);
		}
	}

	private static int type(String type) {
		for (int i = 0; type != null && i < TYPES.length; i++) {
			if (TYPES[i].equalsIgnoreCase(type)) {
				return i;
			}
		}
		throw new IllegalArgumentException("address type must be to, cc or bcc: " + type);
	}

	public boolean addAddress(String type, String address) {
		Vector v = addresses[type(type)];
		Address.checkRecipient("mms", address);
		if (v.contains(address)) {
			return false;
		}
		v.addElement(address);
		return true;
	}

	public String getAddress() {
		return addresses[0].isEmpty() ? null : (String) addresses[0].elementAt(0);
	}

	public void setAddress(String addr) {
		if (addr == null) {
			if (!addresses[0].isEmpty()) {
				addresses[0].removeElementAt(0);
			}
			return;
		}
		Address.checkRecipient("mms", addr);
		addresses[0].removeElement(addr);
		if (addresses[0].isEmpty()) {
			addresses[0].addElement(addr);
		} else {
			addresses[0].setElementAt(addr, 0);
		}
	}

	public String[] getAddresses(String type) {
		Vector v = addresses[type(type)];
		if (v.isEmpty()) {
			return null;
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	public boolean removeAddress(String type, String address) {
		return addresses[type(type)].removeElement(address);
	}

	public void removeAddresses() {
		for (int i = 0; i < addresses.length; i++) {
			addresses[i].removeAllElements();
		}
	}

	public void removeAddresses(String type) {
		addresses[type(type)].removeAllElements();
	}

	boolean hasRecipient() {
		return !addresses[0].isEmpty() || !addresses[1].isEmpty() || !addresses[2].isEmpty();
	}

	private static int header(String field) {
		for (int i = 0; field != null && i < HEADERS.length; i++) {
			if (HEADERS[i].equalsIgnoreCase(field)) {
				return i;
			}
		}
		return -1;
	}

	public void setHeader(String headerField, String headerValue) {
		int h = header(headerField);
		if (h < 0) {
			throw new IllegalArgumentException("the phone does not set the header " + headerField);
		}
		if (headerValue != null) {
			String[] allowed = h == 0 ? new String[] {"high", "normal", "low"} : h == 2 || h == 3
					? new String[] {"Yes", "No"} : h == 4 ? new String[] {"Show", "Hide"} : null;
			boolean ok = allowed == null;
			for (int i = 0; allowed != null && i < allowed.length; i++) {
				if (allowed[i].equalsIgnoreCase(headerValue)) {
					headerValue = allowed[i];
					ok = true;
				}
			}
			if (h == 1) {
				try {
					Long.parseLong(headerValue);
					ok = true;
				} catch (NumberFormatException e) {
					ok = false;
				}
			}
			if (!ok) {
				throw new IllegalArgumentException("bad value for " + HEADERS[h] + ": " + headerValue);
			}
		}
		headers[h] = headerValue;
	}

	public String getHeader(String headerField) {
		int h = header(headerField);
		return h < 0 ? null : headers[h];
	}

	/** The names of the headers that are set. */
	String[] headerNames() {
		Vector v = new Vector();
		for (int i = 0; i < HEADERS.length; i++) {
			if (headers[i] != null) {
				v.addElement(HEADERS[i]);
			}
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/** The size the phone counts against its largest MMS: the parts and the subject. */
	int size() {
		int n = subject == null ? 0 : subject.length();
		for (int i = 0; i < parts.size(); i++) {
			n += ((MessagePart) parts.elementAt(i)).getLength();
		}
		return n;
	}

	public void addMessagePart(MessagePart part) throws SizeExceededException {
		if (part == null) {
			throw new NullPointerException();
		}
		if (getMessagePart(part.getContentID()) != null) {
			throw new IllegalArgumentException("a part with content id " + part.getContentID() + " is there already");
		}
		if (size() + part.getLength() > Phone.MAX_MMS_SIZE) {
			throw new SizeExceededException("the message would be larger than " + Phone.MAX_MMS_SIZE + " bytes");
		}
		parts.addElement(part);
	}

	public MessagePart getMessagePart(String contentID) {
		for (int i = 0; i < parts.size(); i++) {
			MessagePart p = (MessagePart) parts.elementAt(i);
			if (p.getContentID().equals(contentID)) {
				return p;
			}
		}
		return null;
	}

	public MessagePart[] getMessageParts() {
		if (parts.isEmpty()) {
			return null;
		}
		MessagePart[] a = new MessagePart[parts.size()];
		parts.copyInto(a);
		return a;
	}

	public boolean removeMessagePart(MessagePart part) {
		return parts.removeElement(part);
	}

	public boolean removeMessagePartId(String contentID) {
		if (contentID == null) {
			throw new NullPointerException();
		}
		return parts.removeElement(getMessagePart(contentID));
	}

	public boolean removeMessagePartLocation(String contentLocation) {
		if (contentLocation == null) {
			throw new NullPointerException();
		}
		boolean removed = false;
		for (int i = parts.size() - 1; i >= 0; i--) {
			if (contentLocation.equals(((MessagePart) parts.elementAt(i)).getContentLocation())) {
				parts.removeElementAt(i);
				removed = true;
			}
		}
		return removed;
	}

	public String getStartContentId() {
		return startContentId;
	}

	public void setStartContentId(String contentId) {
		startContentId = contentId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	/** The copy the phone keeps once it is sent. */
	PhoneMultipartMessage sentCopy(Date when) {
		PhoneMultipartMessage m = new PhoneMultipartMessage(null);
		for (int i = 0; i < addresses.length; i++) {
			for (int j = 0; j < addresses[i].size(); j++) {
				m.addresses[i].addElement(addresses[i].elementAt(j));
			}
		}
		System.arraycopy(headers, 0, m.headers, 0, headers.length);
		for (int i = 0; i < parts.size(); i++) {
			m.parts.addElement(parts.elementAt(i));
		}
		m.subject = subject;
		m.startContentId = startContentId;
		m.timestamp = timestamp = when;
		return m;
	}
}
