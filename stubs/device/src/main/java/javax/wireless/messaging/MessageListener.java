/*
 * Stand-in for the phone's messaging API (JSR-120 WMA javax.wireless.messaging.MessageListener), which
 * MicroEmulator lacks.
 */
package javax.wireless.messaging;

/** Told when a message arrives on a server connection. */
public interface MessageListener {
	void notifyIncomingMessage(MessageConnection conn);
}
