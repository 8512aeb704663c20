package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** J23-47: Main > Phone, the dialer form and its Contacts picker. */
public class PhoneTest {
	static Driver app;

	/** A fresh start with two contacts, Ann (email only) and Bob (phone), then Main > Phone. */
	@Before
	public void freshStartWithContacts() {
		app = Driver.fresh(app);
		app.emptyContactsToNewContact();
		app.type("Display name: ", "Ann").type("Email address: ", "ann@example.org").press("Save").waitFor("Contacts");
		app.press("New Contact").waitFor("New Contact");
		app.type("Display name: ", "Bob").type("Phone number: ", "5559876").press("Save").waitFor("Contacts");
		app.press("Back").waitFor("Pico 2.3");
		app.highlight("Phone").press("Select").waitFor("Phone");
		Driver.platformRequests().removeAllElements();
	}

	/** J23-47: Contacts offers the contacts with a number and copies the chosen contact's number into Phone #, and Phone asks the device to dial it. */
	@Test
	public void dialContactNumber() {
		assertEquals("", ((TextField) app.item("Phone #: ")).getString());
		app.press("Contacts").waitFor("To");
		// only contacts with a phone number are offered
		assertEquals("[(Bob)5559876]", Driver.entries(app.list()));
		app.choose("(Bob)5559876").press("Ok").waitFor("Phone");
		assertEquals("5559876", ((TextField) app.item("Phone #: ")).getString());
		app.press("Phone");
		assertEquals("[tel:5559876]", Driver.platformRequests().toString());
	}

	/** J23-47 error: with no number, Phone gives "Missing phone number" and dials nothing. */
	@Test
	public void missingNumber() {
		app.press("Phone").waitFor("Error");
		assertEquals("Missing phone number", app.text());
		app.press("Ok").waitFor("Phone");
		assertEquals(0, Driver.platformRequests().size());
	}
}
