package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Main > Contacts, the contact form, Edit and Delete. */
public class ContactsTest {
	static Driver app;

	@Before
	public void freshStart() {
		app = fresh(app);
	}

	/** Waits for the main list after a start with no proxy: in Pico 3.5 its start-up request fails first. */
	static Driver started(Driver app) {
		(Web.v35(app) ? app.startupFailed() : app).waitFor(Web.home(app));
		return app;
	}

	/** Driver.fresh, or Driver.fresh35 in Pico 3.5. */
	static Driver fresh(Driver app) {
		return app == null ? started(Driver.start()) : Web.v35(app) ? Driver.fresh35(app) : Driver.fresh(app);
	}

	/** From the main list, turns "Confirm deletions" (3.5: General > "Confirm any deletion") on and goes back there. */
	static void confirmDeletions(Driver app) {
		app.highlight("Settings").press("Select").waitFor("Settings");
		if (Web.v35(app)) {
			app.highlight("General").press("Select").waitFor("General Settings");
			app.check("Confirm any deletion", true).press("Save").waitFor("Settings");
			app.press("Back");
		} else {
			app.check("Confirm deletions", true).press("Ok");
		}
		app.waitFor(Web.home(app));
	}

	/** New Contact, Edit (prefilled), Delete with confirmation; the contacts are stored. */
	@Test
	public void manageContacts() {
		// no contacts yet: No to the import offer opens the New Contact form
		app.emptyContactsToNewContact();
		app.type("Display name: ", "Ann").type("Email address: ", "ann@example.org").type("Phone number: ", "5551234");
		app.pressTo("Save", "Contacts");
		assertEquals("[(Ann)ann@example.org,5551234]", Driver.entries(app.list()));
		app.press("New Contact").waitFor("New Contact");
		app.type("Display name: ", "Bob").type("Phone number: ", "5559876");
		app.pressTo("Save", "Contacts");
		assertEquals("[(Ann)ann@example.org,5551234, (Bob)5559876]", Driver.entries(app.list()));

		app.highlight("(Ann)ann@example.org,5551234").press("Edit").waitFor("Edit Contact");
		assertEquals("ann@example.org", app.value("Email address: "));
		assertEquals("5551234", app.value("Phone number: "));
		app.type("Email address: ", "ann@example.net");
		app.pressTo("Save", "Contacts");
		assertEquals("[(Ann)ann@example.net,5551234, (Bob)5559876]", Driver.entries(app.list()));

		// stored: a new start lists the same contacts
		app = started(app.restart());
		app.highlight("Contacts").press("Select").waitFor("Contacts");
		assertEquals("[(Ann)ann@example.net,5551234, (Bob)5559876]", Driver.entries(app.list()));

		app.press("Back").waitFor(Web.home(app));
		confirmDeletions(app);
		app.highlight("Contacts").press("Select").waitFor("Contacts");
		app.highlight("(Bob)5559876").press("Delete").waitFor("Confirm Action");
		assertEquals("Are you sure you want to delete '" + (Web.v35(app) ? "(Bob)5559876" : "Bob, 5559876") + "'?", app.text());
		app.pressTo("No", "Contacts");
		assertEquals(2, app.list().size());
		app.highlight("(Bob)5559876").press("Delete").waitFor("Confirm Action");
		app.pressTo("Yes", "Contacts");
		assertEquals("[(Ann)ann@example.net,5551234]", Driver.entries(app.list()));
		// deleting the last contact leaves the (now empty) Contacts for the main list
		app.highlight("(Ann)ann@example.net,5551234").press("Delete").waitFor("Confirm Action");
		app.pressTo("Yes", Web.home(app));
		app = started(app.restart());
		app.emptyContactsToNewContact();
	}

	/** A contact with neither email nor phone gives the message and nothing is saved or changed. */
	@Test
	public void contactNeedsEmailOrPhone() {
		app.emptyContactsToNewContact();
		app.type("Display name: ", "Nobody");
		app.press("Save").waitFor("Error");
		assertEquals("You must specify at least an email address or phone number for each contact", app.text());
		app.press("Ok").waitFor("New Contact");
		app.press("Cancel").waitFor(Web.home(app));
		app.emptyContactsToNewContact();

		app.type("Display name: ", "Ann").type("Phone number: ", "5551234");
		app.pressTo("Save", "Contacts");
		app.highlight("(Ann)5551234").press("Edit").waitFor("Edit Contact");
		app.type("Phone number: ", "");
		app.press("Save").waitFor("Error");
		app.press("Ok").waitFor("Edit Contact");
		app.press("Cancel").waitFor("Contacts");
		// the refused edit left the contact as it was
		assertEquals("[(Ann)5551234]", Driver.entries(app.list()));
		app.highlight("(Ann)5551234").press("Edit").waitFor("Edit Contact");
		assertEquals("5551234", app.value("Phone number: "));
	}
}
