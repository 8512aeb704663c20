/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMList (the phone's address book; MicroEmulator has no PIM):
 * only what Pico's contacts-import module calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	void close() throws PIMException;
}
