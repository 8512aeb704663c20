/*
 * Stand-in for JSR-75 javax.microedition.pim.ContactList (the phone's address book; MicroEmulator has no
 * PIM): only what Pico's contacts-import module calls.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
