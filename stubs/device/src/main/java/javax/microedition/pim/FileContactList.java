/*
 * Stand-in for the phone's contact list (what JSR-75 PIM.openPIMList(CONTACT_LIST, READ_ONLY) gives on a
 * phone; MicroEmulator has no PIM). It reads the address book file when opened: UTF-8 text, one contact a
 * line as "name;email;phone" (an empty or missing field: the contact has no such value), blank lines and
 * lines starting with '#' skipped. Without a file the address book is empty.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class FileContactList implements ContactList {
	private final Vector contacts = new Vector();
	private boolean open = true;

	FileContactList(String path) throws PIMException {
		if (path == null || path.length() == 0) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().length() == 0 || line.trim().startsWith("#")) {
						continue;
					}
					String[] fields = line.split(";", -1);
					FileContact c = new FileContact();
					c.set(Contact.FORMATTED_NAME, fields, 0);
					c.set(Contact.EMAIL, fields, 1);
					c.set(Contact.TEL, fields, 2);
					contacts.addElement(c);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			System.err.println("address book stand-in: cannot read " + path + ": " + e);
			throw new PIMException("cannot read the address book " + path + ": " + e.getMessage());
		}
	}

	public Enumeration items() throws PIMException {
		check();
		return contacts.elements();
	}

	public boolean isSupportedField(int field) {
		return field == Contact.FORMATTED_NAME || field == Contact.EMAIL || field == Contact.TEL;
	}

	public void close() throws PIMException {
		check();
		open = false;
	}

	private void check() throws PIMException {
		if (!open) {
			throw new PIMException("the contact list is closed");
		}
	}
}

/** One contact of the file: at most one value for each of its fields. */
class FileContact implements Contact {
	private final Hashtable values = new Hashtable();

	void set(int field, String[] fields, int at) {
		if (at < fields.length && fields[at].trim().length() > 0) {
			values.put(new Integer(field), fields[at].trim());
		}
	}

	public int countValues(int field) {
		return values.containsKey(new Integer(field)) ? 1 : 0;
	}

	public String getString(int field, int index) {
		if (index != 0 || countValues(field) == 0) {
			throw new IndexOutOfBoundsException("no value " + index + " for field " + field);
		}
		return (String) values.get(new Integer(field));
	}

	public String[] getStringArray(int field, int index) {
		// the file holds no structured (string array) fields
		throw new IndexOutOfBoundsException("no value " + index + " for field " + field);
	}
}
