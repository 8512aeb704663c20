/*
 * Stand-in for the phone's SMS (JSR-120 WMA "sms://" connections), which MicroEmulator lacks: MicroEmulator's
 * Connector opens a scheme through the class org.microemu.cldc.<scheme>.Connection, and this one gives the
 * stand-in phone's MessageConnection (see Phone for where sent messages go).
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		return new PhoneMessageConnection("sms", name);
	}
}
