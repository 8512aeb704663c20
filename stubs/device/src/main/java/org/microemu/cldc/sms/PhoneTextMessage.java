/*
 * Stand-in for the phone's messaging (JSR-120 WMA), which MicroEmulator lacks: the stand-in phone's SMS text
 * message.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

class PhoneTextMessage implements TextMessage {
	private String address;
	private String text;
	private Date timestamp;

	PhoneTextMessage(String address) {
		setAddress(address);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String addr) {
		if (addr != null) {
			Address.parse("sms", addr);
		}
		address = addr;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getPayloadText() {
		return text;
	}

	public void setPayloadText(String data) {
		text = data;
	}

	/** The copy the phone keeps once it is sent. */
	PhoneTextMessage sentCopy(Date when) {
		PhoneTextMessage m = new PhoneTextMessage(address);
		m.text = text == null ? "" : text;
		m.timestamp = timestamp = when;
		return m;
	}
}
