/*
 * Stand-in for the phone's messaging (JSR-120 WMA), which MicroEmulator lacks: the stand-in phone's binary
 * SMS.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

class PhoneBinaryMessage implements BinaryMessage {
	private String address;
	private byte[] data;
	private Date timestamp;

	PhoneBinaryMessage(String address) {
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

	public byte[] getPayloadData() {
		return data;
	}

	public void setPayloadData(byte[] data) {
		this.data = data;
	}

	/** The copy the phone keeps once it is sent. */
	PhoneBinaryMessage sentCopy(Date when) {
		PhoneBinaryMessage m = new PhoneBinaryMessage(address);
		m.data = data == null ? new byte[0] : (byte[]) data.clone();
		m.timestamp = timestamp = when;
		return m;
	}
}
