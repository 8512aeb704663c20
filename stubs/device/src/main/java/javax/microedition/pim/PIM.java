/*
 * Stand-in for the phone's address book as JSR-75 PIM reaches it (javax.microedition.pim.PIM), which
 * MicroEmulator lacks: only the contact list, read from the text file that the system property
 * "pico.addressbook" names (one contact a line, see FileContactList). Only what Pico's contacts-import
 * module calls.
 */
package javax.microedition.pim;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int EVENT_LIST = 2;
	public static final int TODO_LIST = 3;
	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	/** The system property that names the address book file; without it the address book is empty. */
	public static final String ADDRESS_BOOK_PROPERTY = "pico.addressbook";

	private static final PIM instance = new PIM();

	protected PIM() {
	}

	public static PIM getInstance() {
		return instance;
	}

	/**
	 * Opens the contact list as the file holds it now. This address book has no event or to-do list, and it
	 * is not written to.
	 */
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != CONTACT_LIST && pimListType != EVENT_LIST && pimListType != TODO_LIST) {
			throw new IllegalArgumentException("not a PIM list type: " + pimListType);
		}
		if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
			throw new IllegalArgumentException("not a PIM list mode: " + mode);
		}
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("this device has no event or to-do list");
		}
		if (mode != READ_ONLY) {
			throw new PIMException("this device's contact list opens read-only");
		}
		return new FileContactList(System.getProperty(ADDRESS_BOOK_PROPERTY));
	}
}
