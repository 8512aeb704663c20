/*
 * Stand-in for the phone's messaging API (JSR-205 WMA 2.0 javax.wireless.messaging.SizeExceededException),
 * which MicroEmulator lacks.
 */
package javax.wireless.messaging;

import java.io.IOException;

/** A message part or a whole message is larger than the phone can send. */
public class SizeExceededException extends IOException {
	public SizeExceededException(String reason) {
		super(reason);
	}
}
