package com.weldatec.relay;

import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Optional plain-SMS module: sends a text message to phone numbers over JSR-120 WMA.
 * getInstance loads the implementation class by name; when it is missing (and the SMS and MMS
 * module too) the program offers no SMS.
 */
public abstract class ProxyRelay {
	/**
	 * Returns the implementation, or null when it cannot be made. Throws ClassNotFoundException
	 * when the implementation class is not there.
	 */
	public static ProxyRelay getInstance() throws ClassNotFoundException {
		try {
			return (ProxyRelay) Class.forName("com.weldatec.relay.ProxyRelayImpl").newInstance();
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (NoClassDefFoundError e) {
			// the implementation is there but the device lacks the API it uses
			return null;
		}
	}

	/**
	 * Sends text to each phone number in recipients, showing progress and the outcome itself;
	 * returnScreen is the screen to go back to and composeForm the screen the message came from
	 * (a Form, or in Pico 3.5 also a TextBox).
	 */
	public abstract void send(Display display, Vector recipients, String text, Displayable returnScreen,
			Displayable composeForm);
}
