/*
 * Stand-in for the phone's messaging API (JSR-120 WMA javax.wireless.messaging.TextMessage), which
 * MicroEmulator lacks.
 */
package javax.wireless.messaging;

/** A message whose payload is text (an SMS). */
public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String data);
}
