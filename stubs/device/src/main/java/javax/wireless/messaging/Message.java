/*
 * Stand-in for the phone's messaging API (JSR-120 WMA javax.wireless.messaging.Message), which MicroEmulator
 * lacks. The stand-in phone's messages are in org.microemu.cldc.sms.
 */
package javax.wireless.messaging;

import java.util.Date;

/** A message sent or received through a MessageConnection. */
public interface Message {
	/** The address: for a message to send, where it goes; for a received one, where it came from. */
	String getAddress();

	/** Sets the address the message goes to, e.g. "sms://+5551234". */
	void setAddress(String addr);

	/** When the message was sent, or null when it has not been. */
	Date getTimestamp();
}
