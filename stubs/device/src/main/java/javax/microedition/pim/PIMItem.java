/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMItem (an entry of the phone's address book; MicroEmulator
 * has no PIM): only what Pico's contacts-import module calls.
 */
package javax.microedition.pim;

public interface PIMItem {
	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);
}
