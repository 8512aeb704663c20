/*
 * Stand-in for JSR-75 javax.microedition.pim.Contact (a contact of the phone's address book; MicroEmulator
 * has no PIM): the fields Pico's contacts-import module reads, with the API's values.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
	int EMAIL = 103;
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int TEL = 115;

	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;
}
