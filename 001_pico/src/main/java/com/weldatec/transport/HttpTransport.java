package com.weldatec.transport;

import com.weldatec.files.AttachmentLoader;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Optional SMS and MMS module: sends plain SMS and multipart MMS (to phone numbers or email
 * addresses) over JSR-205 WMA 2.0. getInstance loads the implementation class by name; when it is
 * missing the program offers no MMS.
 */
public abstract class HttpTransport {
	/**
	 * Returns the implementation, or null when it cannot be made. Throws ClassNotFoundException
	 * when the implementation class is not there.
	 */
	public static HttpTransport getInstance() throws ClassNotFoundException {
		try {
			return (HttpTransport) Class.forName("com.weldatec.transport.HttpTransportImpl").newInstance();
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
	 * Sends text as SMS in the given character encoding, showing progress and the outcome
	 * itself; returnScreen is the screen to go back to and composeForm the screen the message came
	 * from (a Form, or in Pico 3.5 also a TextBox).
	 */
	public abstract void send(Display display, Vector recipients, String text, String smsEncoding,
			Displayable returnScreen, Displayable composeForm);

	/**
	 * Sends an MMS: the files named in attachmentList (read through files) and image (of type
	 * imageType, e.g. "jpg") if not null. priority is 0 high, 1 normal, 2 low.
	 */
	public abstract void send(Display display, AttachmentLoader files, Vector recipients, boolean hasEmailRecipient,
			String text, int priority, boolean readReceipt, boolean anonymous, String smsEncoding,
			List attachmentList, byte[] image, String imageType, Displayable returnScreen, Displayable composeForm);
}
