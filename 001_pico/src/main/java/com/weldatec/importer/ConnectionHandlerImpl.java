package com.weldatec.importer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * The contacts-import module over JSR-75 PIM: reads the phone's contact list, read-only, as
 * {name, email, phone} rows. On a phone without PIM the constructor fails with
 * NoClassDefFoundError and ConnectionHandler.getInstance gives null.
 */
public class ConnectionHandlerImpl extends ConnectionHandler {
	private final PIM pim;

	public ConnectionHandlerImpl() {
		pim = PIM.getInstance();
	}

	/**
	 * Returns one String[3] {name, email, phone} per contact that has an email address or a phone
	 * number (a value not asked for is ""), or null when the contact list cannot be read (no
	 * permission, or the list cannot be opened).
	 */
	public Vector readContacts(boolean names, boolean emails, boolean phones) {
		ContactList list = null;
		try {
			list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			Vector rows = new Vector();
			for (Enumeration e = list.items(); e.hasMoreElements();) {
				Contact c = (Contact) e.nextElement();
				String email = emails ? first(list, c, Contact.EMAIL) : "";
				String phone = phones ? first(list, c, Contact.TEL) : "";
				if (email.length() == 0 && phone.length() == 0) {
					// Pico keeps only contacts it can write to or call
					continue;
				}
				rows.addElement(new String[] {names ? name(list, c) : "", email, phone});
			}
			return rows;
		} catch (PIMException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} finally {
			if (list != null) {
				try {
					list.close();
				} catch (PIMException e) {
					// nothing more to read
				}
			}
		}
	}

	/** The formatted name, else the given and family names of the structured name, else "". */
	private static String name(ContactList list, Contact c) {
		String name = first(list, c, Contact.FORMATTED_NAME);
		if (name.length() == 0 && list.isSupportedField(Contact.NAME) && c.countValues(Contact.NAME) > 0) {
			String[] parts = c.getStringArray(Contact.NAME, 0);
			String given = part(parts, Contact.NAME_GIVEN);
			String family = part(parts, Contact.NAME_FAMILY);
			name = (given + " " + family).trim();
		}
		return name;
	}

	private static String part(String[] parts, int index) {
		return parts != null && index < parts.length && parts[index] != null ? parts[index].trim() : "";
	}

	/** The first value of a string field, trimmed, or "" when the list lacks the field or the contact has none. */
	private static String first(ContactList list, Contact c, int field) {
		if (!list.isSupportedField(field) || c.countValues(field) == 0) {
			return "";
		}
		String value = c.getString(field, 0);
		return value == null ? "" : value.trim();
	}
}
