package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** J23-44: Main > Contacts, the contact form, Edit and Delete. */
public class ContactsTest {
	static Driver app;

	@Before
	public void freshStart() {
		app = Driver.fresh(app);
	}

	/** Main > Contacts with no contacts: No to the import offer opens the New Contact form; Save adds the contact. */
	private void addFirstContact(String name, String email, String phone) {
		app.emptyContactsToNewContact();
		app.type("Display name: ", name).type("Email address: ", email).type("Phone number: ", phone);
		app.press("Save").waitFor("Contacts");
	}

	/** J23-44: New Contact, Edit (prefilled), Delete with confirmation; the contacts are stored. */
	@Test
	public void manageContacts() {
		addFirstContact("Ann", "ann@example.org", "5551234");
		assertEquals("[(Ann)ann@example.org,5551234]", Driver.entries(app.list()));
		app.press("New Contact").waitFor("New Contact");
		app.type("Display name: ", "Bob").type("Phone number: ", "5559876");
		app.press("Save").waitFor("Contacts");
		assertEquals("[(Ann)ann@example.org,5551234, (Bob)5559876]", Driver.entries(app.list()));

		app.highlight("(Ann)ann@example.org,5551234").press("Edit").waitFor("Edit Contact");
		assertEquals("ann@example.org", ((TextField) app.item("Email address: ")).getString());
		assertEquals("5551234", ((TextField) app.item("Phone number: ")).getString());
		app.type("Email address: ", "ann@example.net");
		app.press("Save").waitFor("Contacts");
		assertEquals("[(Ann)ann@example.net,5551234, (Bob)5559876]", Driver.entries(app.list()));

		// stored: a new start lists the same contacts
		app = app.restart();
		app.waitFor("Pico 2.3");
		app.highlight("Contacts").press("Select").waitFor("Contacts");
		assertEquals("[(Ann)ann@example.net,5551234, (Bob)5559876]", Driver.entries(app.list()));

		app.press("Back").waitFor("Pico 2.3");
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.check("Confirm deletions", true).press("Ok").waitFor("Pico 2.3");
		app.highlight("Contacts").press("Select").waitFor("Contacts");
		app.highlight("(Bob)5559876").press("Delete").waitFor("Confirm Action");
		assertEquals("Are you sure you want to delete 'Bob, 5559876'?", app.text());
		app.press("No").waitFor("Contacts");
		assertEquals(2, app.list().size());
		app.highlight("(Bob)5559876").press("Delete").waitFor("Confirm Action");
		app.press("Yes").waitFor("Contacts");
		assertEquals("[(Ann)ann@example.net,5551234]", Driver.entries(app.list()));
		// deleting the last contact leaves the (now empty) Contacts for the main list
		app.highlight("(Ann)ann@example.net,5551234").press("Delete").waitFor("Confirm Action");
		app.press("Yes").waitFor("Pico 2.3");
		app = app.restart();
		app.waitFor("Pico 2.3");
		app.emptyContactsToNewContact();
	}

	/** J23-44 rule: a contact with neither email nor phone gives the message and nothing is saved or changed. */
	@Test
	public void contactNeedsEmailOrPhone() {
		app.emptyContactsToNewContact();
		app.type("Display name: ", "Nobody");
		app.press("Save").waitFor("Error");
		assertEquals("You must specify at least an email address or phone number for each contact", app.text());
		app.press("Ok").waitFor("New Contact");
		app.press("Cancel").waitFor("Pico 2.3");
		app.emptyContactsToNewContact();

		app.type("Display name: ", "Ann").type("Phone number: ", "5551234");
		app.press("Save").waitFor("Contacts");
		app.highlight("(Ann)5551234").press("Edit").waitFor("Edit Contact");
		app.type("Phone number: ", "");
		app.press("Save").waitFor("Error");
		app.press("Ok").waitFor("Edit Contact");
		app.press("Cancel").waitFor("Contacts");
		// the refused edit left the contact as it was
		app.highlight("(Ann)5551234").press("Edit").waitFor("Edit Contact");
		assertEquals("5551234", ((TextField) app.item("Phone number: ")).getString());
	}
}
