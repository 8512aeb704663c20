/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMException (the phone's address book; MicroEmulator has no
 * PIM): only what Pico's contacts-import module and the stand-in address book use.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException(String detail) {
		super(detail);
	}
}
