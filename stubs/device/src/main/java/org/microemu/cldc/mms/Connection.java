/*
 * Stand-in for the phone's MMS (JSR-205 WMA 2.0 "mms://" connections), which MicroEmulator lacks:
 * MicroEmulator's Connector opens a scheme through the class org.microemu.cldc.<scheme>.Connection, and this
 * one gives the stand-in phone's MessageConnection (see org.microemu.cldc.sms.Phone for where sent messages
 * go).
 */
package org.microemu.cldc.mms;

import java.io.IOException;

import org.microemu.cldc.sms.PhoneMessageConnection;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		return new PhoneMessageConnection("mms", name);
	}
}
