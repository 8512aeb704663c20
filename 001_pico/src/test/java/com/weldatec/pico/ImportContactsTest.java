package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Import phone contacts, from the stand-in address book (Driver.BOOK). */
public class ImportContactsTest {
	static Driver app;

	/**
	 * Import on the contact list adds the contacts not yet in Pico (Ann is not added twice); the offer
	 * on an empty list adds all.
	 */
	@Test(timeout = 60000)
	public void importPhoneContacts() throws Exception {
		File book = Driver.addressBook();
		app = ContactsTest.fresh(app);
		app.emptyContactsToNewContact();
		app.type("Display name: ", "Ann Lee").type("Email address: ", "ann@example.org").type("Phone number: ", "5551234");
		app.press("Save").waitFor("Contacts");
		app.press("Import").importing(book).waitFor("Info");
		assertEquals("Added: 2 contacts", app.text());
		app.pressTo("Ok", "Contacts");
		String all = "[(Ann Lee)ann@example.org,5551234, (Bob)5559876, (Cid)cid@example.org]";
		assertEquals(all, Driver.entries(app.list()));

		app = ContactsTest.fresh(app);
		app.highlight("Contacts").press("Select").waitFor("Confirm Action");
		assertEquals("Import contacts from phone contact list into Pico?", app.text());
		app.press("Yes").importing(book).waitFor("Info");
		assertEquals("Added: 3 contacts", app.text());
		app.pressTo("Ok", "Contacts");
		assertEquals(all, Driver.entries(app.list()));
	}
}
