/*
 * Stand-in for the phone's messaging API (JSR-120 WMA javax.wireless.messaging.BinaryMessage), which
 * MicroEmulator lacks.
 */
package javax.wireless.messaging;

/** A message whose payload is bytes. */
public interface BinaryMessage extends Message {
	byte[] getPayloadData();

	void setPayloadData(byte[] data);
}
