/*
 * Stand-in for the phone's messaging API (JSR-205 WMA 2.0 javax.wireless.messaging.MultipartMessage), which
 * MicroEmulator lacks.
 */
package javax.wireless.messaging;

/** An MMS: "to", "cc" and "bcc" addresses, a subject, headers and parts. */
public interface MultipartMessage extends Message {
	/** Adds an address of this type ("to", "cc" or "bcc"); false when it is there already. */
	boolean addAddress(String type, String address);

	void addMessagePart(MessagePart part) throws SizeExceededException;

	/** The first "to" address (or, for a received message, the sender). */
	String getAddress();

	/** The addresses of this type, or null when there are none. */
	String[] getAddresses(String type);

	String getHeader(String headerField);

	MessagePart getMessagePart(String contentID);

	/** The parts, or null when there are none. */
	MessagePart[] getMessageParts();

	String getStartContentId();

	String getSubject();

	boolean removeAddress(String type, String address);

	void removeAddresses();

	void removeAddresses(String type);

	boolean removeMessagePart(MessagePart part);

	boolean removeMessagePartId(String contentID);

	boolean removeMessagePartLocation(String contentLocation);

	/** Replaces the first "to" address (adds one when there is none). */
	void setAddress(String addr);

	/** Sets a header the phone supports, e.g. "X-Mms-Priority" to "high", "normal" or "low". */
	void setHeader(String headerField, String headerValue);

	void setStartContentId(String contentId);

	void setSubject(String subject);
}
