/*
 * Stand-in for the phone's messaging API (JSR-120/205 WMA javax.wireless.messaging.MessageConnection), which
 * MicroEmulator lacks. Connector.open("sms://...") and ("mms://...") give one through the stand-in phone's
 * handlers org.microemu.cldc.sms.Connection and org.microemu.cldc.mms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

/** A connection that sends (client mode, "sms://+5551234") or receives (server mode, "sms://:5000") messages. */
public interface MessageConnection extends javax.microedition.io.Connection {
	String TEXT_MESSAGE = "text";
	String BINARY_MESSAGE = "binary";
	String MULTIPART_MESSAGE = "multipart";

	/** A new message of this type, addressed to the connection's address on a client connection. */
	Message newMessage(String type);

	Message newMessage(String type, String address);

	void send(Message msg) throws IOException, InterruptedIOException;

	Message receive() throws IOException, InterruptedIOException;

	void setMessageListener(MessageListener l) throws IOException;

	/** The number of network segments the message needs; 0 when it cannot be sent. */
	int numberOfSegments(Message msg);
}
