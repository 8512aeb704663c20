/*
 * Stand-in for the phone's messaging (JSR-120/205 WMA), which MicroEmulator lacks: the message addresses the
 * stand-in phone takes. SMS: "sms://" then a phone number ([+]digits) and an optional ":port", or ":port"
 * alone for a server connection. MMS: "mms://" then a phone number or an email address and an optional
 * ":application-id", or ":application-id" alone for a server connection.
 */
package org.microemu.cldc.sms;

final class Address {
	private Address() {
	}

	/**
	 * Splits a URL of this scheme ("sms" or "mms") into {recipient, port or application id}; the recipient is
	 * empty for a server connection, the port null when none is given. A URL the phone does not take throws
	 * IllegalArgumentException.
	 */
	static String[] parse(String scheme, String url) {
		String prefix = scheme + "://";
		if (url == null || !url.toLowerCase().startsWith(prefix)) {
			throw new IllegalArgumentException("not an " + scheme + ":// address: " + url);
		}
		String rest = url.substring(prefix.length());
		int colon = rest.indexOf(':');
		String who = colon < 0 ? rest : rest.substring(0, colon);
		String port = colon < 0 ? null : rest.substring(colon + 1);
		if (port != null && (port.length() == 0 || scheme.equals("sms") && !digits(port, false))) {
			throw new IllegalArgumentException("bad port in " + url);
		}
		if (who.length() == 0) {
			if (port == null) {
				throw new IllegalArgumentException("no recipient in " + url);
			}
		} else if (!digits(who, true) && !(scheme.equals("mms") && email(who))) {
			throw new IllegalArgumentException("not a phone number" + (scheme.equals("mms") ? " or email address" : "")
					+ ": " + who);
		}
		return new String[] {who, port};
	}

	/** A URL to send to: one with a recipient. */
	static void checkRecipient(String scheme, String url) {
		if (parse(scheme, url)[0].length() == 0) {
			throw new IllegalArgumentException("no recipient in " + url);
		}
	}

	private static boolean digits(String s, boolean plus) {
		int start = plus && s.startsWith("+") ? 1 : 0;
		if (s.length() == start) {
			return false;
		}
		for (int i = start; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	private static boolean email(String s) {
		int at = s.indexOf('@');
		if (at <= 0 || at != s.lastIndexOf('@') || at == s.length() - 1 || s.indexOf('.', at) < 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c <= ' ' || c > 126 || "<>()[],;\"\\".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}
}
