package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Main > Phone, the dialer form and its Contacts picker. */
public class PhoneTest {
	static Driver app;

	/** A fresh start with two contacts, Ann (email only) and Bob (phone), then Main > Phone. */
	@Before
	public void freshStartWithContacts() {
		app = ContactsTest.fresh(app);
		app.emptyContactsToNewContact();
		app.type("Display name: ", "Ann").type("Email address: ", "ann@example.org").pressTo("Save", "Contacts");
		app.press("New Contact").waitFor("New Contact");
		app.type("Display name: ", "Bob").type("Phone number: ", "5559876").pressTo("Save", "Contacts");
		app.press("Back").waitFor(Web.home(app));
		app.highlight("Phone").press("Select").waitFor("Phone");
		Driver.platformRequests().removeAllElements();
	}

	/**
	 * Contacts offers the contacts with a number and copies the chosen one's number into Phone #; Phone
	 * asks the device to dial it; Cancel returns to the main list.
	 */
	@Test
	public void dialContactNumber() {
		assertEquals("", app.value("Phone #: "));
		app.press("Contacts").waitFor("To");
		// only contacts with a phone number are offered
		assertEquals("[(Bob)5559876]", Driver.entries(app.list()));
		app.choose("(Bob)5559876").press("Ok").waitFor("Phone");
		assertEquals("5559876", app.value("Phone #: "));
		app.press("Phone");
		assertEquals("[tel:5559876]", Driver.platformRequests().toString());
		app.press("Cancel").waitFor(Web.home(app));
	}

	/** With no number, Phone gives "Missing phone number" and dials nothing. */
	@Test
	public void missingNumber() {
		app.press("Phone").waitFor("Error");
		assertEquals("Missing phone number", app.text());
		app.press("Ok").waitFor("Phone");
		assertEquals(0, Driver.platformRequests().size());
	}
}
